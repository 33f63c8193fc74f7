/*
 * Operator token that holds an opcode number shown in its printed form.
 */
package compiler;

public class TokenOperator extends Token {
        public int opcode;
        @Override
        public String toString() {
                return "TokenOperator@"+index+":"+str+"("+opcode+")";
        }
}
