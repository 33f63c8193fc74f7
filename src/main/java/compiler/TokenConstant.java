/*
 * Complex token that holds a number, which add copies into its slot.
 */
package compiler;

public class TokenConstant extends TokenComplex {
        public double value=0;

        @Override
        public String toString() {
                return "Constant@"+index+":"+str+":"+value;
        }
}
