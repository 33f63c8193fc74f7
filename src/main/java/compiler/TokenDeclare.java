/*
 * Declaration token that pairs an identifier with its initial value token.
 */
package compiler;

public class TokenDeclare extends Token {
        public TokenIdent ident=null;
        public Token value=null;

        public TokenDeclare() {
            this.str="'declare";
        }
}
