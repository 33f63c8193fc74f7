/*
 * Keyword token that differs from Token only in its printed form.
 */
package compiler;

public class TokenKeyword extends Token {
        @Override
        public String toString() {
                return "Keyword@"+index+":"+str;
        }
}
