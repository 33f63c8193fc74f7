/*
 * Token that holds separate real and imaginary part tokens, printed together in braces.
 */
package compiler;

public class TokenComplex extends Token {
        public Token real;
        public Token imag;

        @Override
        public String toString() {
            return "Complex@"+index+":"+str+":"+"{"+real+","+imag+"}";
        }
}
