/*
 * Unchecked error that marks the offending token, when one is given, and keeps the explanation
 * text.
 */
package compiler;

class SyntaxError extends RuntimeException {
    String explanation;
    public static final int EXTERNAL = 1;
    public static final int INTERNAL = 0;

    public SyntaxError(Token tok, String explain) {
        if (tok != null) {
            tok.error = true;
        }
        explanation = explain;
    }

}
