/*
 * Splits a source string into a list of tokens. crack(String) resets the scanner and then
 * repeatedly tries four recognizers in a fixed order: string, identifier or keyword, number, and
 * operator. Each recognizer first skips whitespace and // comments, which sets start, and after
 * consuming a lexeme it calls initToken to record the text from start to scan. If nothing matches
 * before the end of input, a one-character residual token is emitted, so the loop always advances.
 * src, scan, start and tokens are instance fields, so one instance scans one string at a time.
 */
package compiler;

import java.util.ArrayList;

public class Cracker {

    private ArrayList<Token> tokens;
    private String src;

    /**
     * Stores the text between start and scan, so the caller must have set start through takeWhite
     * and consumed the whole lexeme first.
     */
    private Token initToken(Token t) {
	t.index = start;
	t.str = src.substring(start,scan);
	tokens.add(t);
	return t;
    }

    private int scan = 0, start;
    private static final int EOF = -1;

    private boolean atEOF() {
	if (scan >= src.length())
	    return true;
	return false;
    }

    /**
     * Returns EOF (-1) past the end, so no character comparison matches there.
     */
    private int peek() {
	if (!atEOF())
	    return src.charAt(scan);
	return EOF;
    }

    private boolean ifIs(int ch) {
	if (peek() == ch)
	    return true;
	return false;
    }

    /**
     * Never moves past the end; it always returns true so it can sit inside conditions.
     */
    private boolean takeChar() {
	if (!atEOF()) scan++;
	return true;
    }

    private boolean takeIf(int ch) {
	if (ifIs(ch)) { takeChar(); return true; }
	return false;
    }

    /**
     * Matches the exact substring at scan. For example, at "<=5", takeIf("<=") advances scan by 2,
     * and at "<" alone it fails without moving.
     */
    private boolean takeIf(String s) {
	int sz = s.length();
	int remaining = src.length() - scan;
	if (sz > remaining)
	    return false;
	if (!s.equals(src.substring(scan,scan+sz)))
	    return false;
	scan+=sz;
	return true;
    }

    /**
     * At end of input peek gives -1, which indexOf never finds, so this is false there.
     */
    private boolean  atEOL() {
	if (EOF != "\r\n".indexOf(peek()))
	    return true;
	return false;
    }
    
    private boolean isWhite() {
	if (EOF != " \t\r\n".indexOf(peek())) 
	    return true;
	return false;
    }

    /**
     * The recursive call also skips whitespace and further comment lines after a comment. start is
     * set last so the next token begins after all skipped text.
     */
    private void takeWhite() {
	while (isWhite())
	    takeChar();
	if (takeIf("//")) {
	    while (!atEOF() && !atEOL())
		takeChar();
	    takeWhite();
	}
	start = scan;
    }

    String letters =
	"abcdefghijklmnop" +
	"qrstuvwxyz" +
	"ABCDEFGHIJKLMNOP" +
	"QRSTUVWXYZ";
    private boolean isLetter() {
	if (EOF != letters.indexOf(peek())) 
	    return true;
	return false;
    }

    private boolean isIdentLeader() {
	if (EOF != "_$".indexOf(peek()))
	    return true;
	return false;
    }
    
    private boolean isDigit() {
	if (EOF != "0123456789".indexOf(peek())) 
	    return true;
	return false;
    }

    /**
     * Maps the escape letters n, r and t to control characters; any other character, such as a
     * backslash or a quote, stands for itself.
     */
    private int quotedChar(int i) {
	if (i == 'n')
	    i = '\n';
	if (i == 'r')
	    i = '\r';
	if (i == 't')
	    i = '\t';
	return i;
    }
    	
    /**
     * Reads a literal such as 'a' or '\n' as a TokenConstant whose value is the character code. A
     * malformed literal turns the rest of the input into one residual token.
     */
    private Token getCharAsDouble() {
	takeWhite();
	if (takeIf("'")) {
	    if (atEOF() || atEOL())
		return unexpectedEOF();
	    int i;
	    if (takeIf('\\')) {
		if (atEOF() || atEOL())
		    return unexpectedEOF();
		i = quotedChar(peek());
		takeChar();
	    }
	    else if (ifIs('\''))
		return unexpectedEOF();
	    else {
		i = peek();
		takeChar();
	    }
	    if (!takeIf("'"))
		return unexpectedEOF();
	    TokenConstant t = new TokenConstant();
	    initToken(t);
	    t.value = i;
	    return t;
	}
	return null;
    }

    /**
     * Accepts digits with _ separators, an optional '.', more digits and an optional signed
     * exponent. For example, "1_000.5e-3" is parsed as "1000.5e-3", which gives 1.0005.
     */
    private Token getDouble() {
	takeWhite();
	if (isDigit() || ifIs('.')) {
	    while (isDigit() || ifIs('_')) takeChar();
	    takeIf('.');
	    while (isDigit() || ifIs('_')) takeChar();
	    if (takeIf('e') || takeIf('E')) {
		if (takeIf('-'));
		else
		    takeIf('+');
		// no exponent digits: back up to the exponent marker
		if (!isDigit()) {
		    // For "2e+" scan returns to the 'e', and the letter loop below then makes "2e" a
		    // TokenString, leaving '+' for the operator scanner.
		    while (!ifIs('e') && !ifIs('E'))
			scan--;
		}
		while  (isDigit()) takeChar();
	    }
	    // A number followed directly by letters, such as "10ms", becomes a single TokenString.
	    if (isLetter()) {
		while (isLetter()) takeChar();
		TokenString t = new TokenString();
		initToken(t);
		return t;
	    }
	    TokenConstant t = new TokenConstant();
	    initToken(t);
	    // Underscores are dropped before parsing; text that still fails to parse, such as a lone
	    // ".", keeps the value 0.0.
	    String s = t.str.replaceAll("_","");
	    t.value = 0.0;
	    try {
		t.value = Double.valueOf(s);
	    }
	    catch (NumberFormatException e) {
	    }
	    return t;
	}
	return null;
    }

    OpCodes opCodes = new OpCodes();
    private TokenOperator getOperator() {
	takeWhite();
	// The first pairing that matches wins, so the table order decides, for example, that "<=" is
	// taken before "<".
	for (int i = 0; i < opCodes.pairings.length; i++)
	    if (takeIf(opCodes.pairings[i].str)) {
		TokenOperator t = new TokenOperator();
		initToken(t);
		t.opcode = opCodes.pairings[i].code;
		return t;
	    }
	return null;
    }

    private Token getIdent() {
	takeWhite();
	// An identifier starts with a letter, '_' or '$' and may then contain digits. Words in the
	// keyword list become TokenKeyword.
	if (isIdentLeader() || isLetter()) {
	    takeChar();
	    while (isLetter() || isDigit() || isIdentLeader())
		takeChar();
	}
	else return null;
	String str = src.substring(start,scan);
	Token t;
	if (OpCodes.isKeyword(str))
	    t = new TokenKeyword();
	else
	    t = new TokenIdent();
	initToken(t);
	return t;
    }

    /**
     * Consumes all remaining input into one residual token, which ends the loop in crack(String).
     */
    private TokenResidual unexpectedEOF() {
	scan = src.length();
	TokenResidual t = new TokenResidual();
	initToken(t);
	return t;
    }

    /**
     * The token text keeps the quotes and escapes, while value holds the decoded characters. A
     * string that reaches the end of the line or input without a closing quote becomes a residual
     * token.
     */
    private Token getString() {
	takeWhite();
	if (takeIf("\"")) {
	    String acc = "";
	    for (;;) {
		if (takeIf("\"")) 
		    break;
		if (atEOL() || atEOF())
		    return unexpectedEOF();
		if (takeIf("\"")) {
		    TokenString t = new TokenString();
		    initToken(t);
		    return t;
		}
		if (takeIf("\\")) {
		    if (atEOF() || atEOL())
			return unexpectedEOF();
		    int i = quotedChar(peek());
		    takeChar();
		    acc = (acc + Character.toString((char)i));
		    continue;
		}
		int i = peek();
		takeChar();
		acc+=Character.toString((char)i);
	    }
	    TokenString t = new TokenString();
	    initToken(t);
	    t.value = acc;
	    return t; 
	}
	return null;
    }

    /**
     * Returns false at the end of input or when no recognizer matches. The order matters: strings
     * are tried first, and identifiers come before numbers and operators.
     */
    private boolean crack() {
	if (atEOF()) return false;
	if (getString() != null) return true;
	if (getIdent() != null) return true;
	if (getDouble() != null) return true;
	if (getOperator() != null) return true;
	return false;
    }

    /**
     * Emits exactly one character that no recognizer accepted, such as "#".
     */
    private TokenResidual getResidual() {
	start = scan;
	scan = start + 1;
	TokenResidual t = new TokenResidual();
	initToken(t);
	return t;
    }

    public ArrayList<Token> crack(String s) {
	src = s;
	scan = 0;
	tokens = new ArrayList<Token>();
	while (!atEOF()) {
	    while (crack()); // do nothing
	    if (!atEOF()) 
		getResidual();
	}
	return tokens;
    }
}
