/*
 * Formats numbers for dumps: exact zero and whole values print plainly, tiny values print as "~0",
 * mid-range values use fixed point, and the rest use exponent notation.
 */
package compiler;

public class Utilities
{
    public static String fmtNum(double real,double imag)
    {                String rval="{"+fmtNum(real)+","+fmtNum(imag)+"}";
                    return rval;
    }
    public static String fmtNum(double num)
    {
                // The int cast saturates at the int limits, so 1e10 is not treated as whole and
                // prints as "1.000e+10".
                int asint=(int)num;
                if (num==0) return "0";
                if (num==asint) return ""+asint;
                if (Math.abs(num)<1e-12) return "~0";
                // Eight-wide, five-decimal fixed point, so 3.14159265 gives " 3.14159".
                if (1e-6<Math.abs(num) && Math.abs(num)<1e6) return String.format("%1$8.5f",num);
                return String.format("%1$5.3e", num);
    }
}
