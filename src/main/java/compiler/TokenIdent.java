/*
 * Identifier token; its text, prefixed with the workspace, becomes a storage name.
 */
package compiler;

public class TokenIdent extends Token {
        @Override
        public String toString() {
                return "Ident@"+index+":"+str;
        }
}
