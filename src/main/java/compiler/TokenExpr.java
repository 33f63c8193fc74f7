/*
 * Token subclass that adds no fields or behavior of its own.
 */
package compiler;

public class TokenExpr extends Token {
    
}
