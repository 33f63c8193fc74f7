package compiler;

//leftover text that goes into a residual comment
public class TokenResidual extends Token {
        @Override
        public String toString() {
                // str holds the leftover text.
                return "Residual@"+index+":"+str;
        }
}
