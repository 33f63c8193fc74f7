/*
 * String literal token that keeps its value apart from the source text in str.
 */
package compiler;

public class TokenString extends Token {
        public String value="";
        @Override
        public String toString() {
                return "TokenString@"+index+":"+str+":"+value;
        }
}
