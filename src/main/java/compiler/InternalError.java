package compiler;

/**
 * Internal error reports a compiler internal problem.
 */

public class InternalError extends RuntimeException
{
    String msg;
    /**
     * Prints the message to standard output when constructed, even if never thrown.
     */
    public InternalError(String m) {
	super(m);
	System.out.println("INTERNAL ERROR " + m);
	msg = m;
    }
}
