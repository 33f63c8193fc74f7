package compiler;

public class Token {
        /**
         * This holds the end offset of the token in the source text.
         */
        public int index=0;   //index in the original text...index of end of token...
        public String str="";  //string representation of the token in the instruction...
        public boolean error=false;
        int subtype=0;
        
        @Override
        public String toString() {
                return "TokenUNKNOWN@"+index+":"+str;
        }
}
