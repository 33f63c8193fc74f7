/*
 * Defines integer opcodes, a table that pairs operator and @-directive spellings with those
 * opcodes, and the list of keywords. Cracker scans pairings in order to recognize operators and
 * uses isKeyword to choose between TokenKeyword and TokenIdent. getOpStr maps an opcode back to
 * its first spelling.
 */
package compiler;

public class OpCodes {
    public static final int NOP = 0;

    public static final int EQ = 1;
    public static final int GE = 2;
    public static final int LE = 3;
    public static final int OR = 4;
    public static final int AND = 5;

    public static final int ADD = 6;
    public static final int SUB = 7;
    public static final int MLT = 8;
    public static final int DIV = 9;
    public static final int MOD = 10;
    public static final int ASGN = 11;
    public static final int GT = 12;
    public static final int LT = 13;
    public static final int NOT = 14;
    public static final int NEG = 15; // negate

    /**
     * The opening brace "{" maps to this code in pairings.
     */
    public static final int CONSTRUCTC = 16;

    public static final int NE = 17; // just to keep track

    public static final int PRINT = 18;
    public static final int PRINTS = 19;
    public static final int LOAD = 20;
    public static final int STORE = 21;
    public static final int ARRAYASSIGN = 22;
    public static final int GOTO = 23;
    public static final int GOTOIF = 24;
    public static final int GOTOIFNOT = 25;
    public static final int COS2P = 26;
    public static final int SIN2P = 27;
    public static final int EJX2P = 28;
    public static final int REAL = 29;
    public static final int IMAG = 30;
    public static final int CONJ = 31;
    public static final int FFT = 32;
    public static final int IFFT = 33;
    public static final int MAGPHZ = 34;
    public static final int INCBY = 35;
    public static final int DECBY = 36;
    public static final int DOT = 37;
    public static final int SIN = 38;
    public static final int COS = 39;
    public static final int ASIN = 40;
    public static final int ACOS = 41;
    public static final int TAN = 42;
    public static final int ATAN = 43;
    public static final int EJX = 44;
    public static final int LOG = 45;
    public static final int SQRT = 46;
    public static final int DUMPSYMBOLS = 47;
    public static final int RAND = 48;
    public static final int SLEEP = 49;
    public static final int REPAINT = 50;
    public static final int HALT = 51;
    public static final int EXP = 52;
    public static final int ROTATE = 53;

    public static final int ONCE = 54;
    public static final int STOREpe = 55;
    public static final int STOREme = 56;

    public static final int TRIGGER = 57;
    public static final int ABS = 58;
    public static final int LOADARRAYVALUES = 59;
    public static final int INT = 60;
    public static final int SINH = 61;
    public static final int COSH = 62;
    public static final int TANH = 63;

    public static final int CHANGED = 64;
    public static final int DOMAIN = 65;

    public static final int AUDIOREADFILE = 66;
    public static final int AUDIOREADDATA = 67;
    public static final int AUDIOWRITEFILE = 68;
    public static final int AUDIOWRITEDATA = 69;
    public static final int AUDIOCLOSE = 70;
    public static final int AUDIOGETFORMAT = 71;
    public static final int AUDIOREADMIXER = 72;
    public static final int SHIFTLEFT = 73;
    public static final int ARITHRIGHT = 74;
    public static final int GETTIME = 75;

    class Pair {
	String str;
	int code;
	public Pair(String s, int c) { str = s; code = c; }
    }

    /**
     * Cracker takes the first matching entry, so two-character operators come before the
     * one-character operators they start with, such as "+=" before "+". Because "-" is listed
     * under SUB first, scanning always yields SUB. Most punctuation maps to NOP, so only the token
     * text tells them apart.
     */
    public Pair pairings[] = {
	new Pair("@NOP",NOP),
	new Pair("!=",NE),
	new Pair("==",EQ),
	new Pair(">=",GE),
	new Pair("<=",LE),
	new Pair("||",OR),
	new Pair("&&",AND),
	new Pair("+=",INCBY),
	new Pair("-=",DECBY),
	new Pair("<<",SHIFTLEFT),
	new Pair(">>",ARITHRIGHT),
	new Pair("+",ADD),
	new Pair("-",SUB),
	new Pair("-",NEG),
	new Pair("*",MLT),
	new Pair("/",DIV),
	new Pair("%",MOD),
	new Pair("=",ASGN),
	new Pair(">",GT),
	new Pair("<",LT),
	new Pair("!",NOT),
	new Pair("(",NOP),
	new Pair(")",NOP),
	new Pair("{",CONSTRUCTC),
	new Pair("}",NOP),
	new Pair("[",NOP),
	new Pair("]",NOP),
	new Pair(":",NOP),
	new Pair(";",NOP),
	new Pair(",",NOP),
	new Pair("@PRINT",PRINT),
	new Pair("@PRINTS",PRINTS),
	new Pair("@LOAD",LOAD),
	new Pair("@STORE",STORE),
	new Pair("@STOREpe",STOREpe),
	new Pair("@STOREme",STOREme),
	new Pair("@ARRAYASSIGN",ARRAYASSIGN),
	new Pair("@GOTO",GOTO),
	new Pair("@GOTOIF",GOTOIF),
	new Pair("@GOTOIFNOT",GOTOIFNOT),
	new Pair("@COS2P",COS2P),
	new Pair("@SIN2P",SIN2P),
	new Pair("@EJX2P",EJX2P),
	new Pair("@REAL",REAL),
	new Pair("@IMAG",IMAG),
	new Pair("@CONJ",CONJ),
	new Pair("@FFT",FFT),
	new Pair("@IFFT",IFFT),
	new Pair("@MAGPHZ",MAGPHZ),
	new Pair("@INCBY",INCBY),
	new Pair("@DECBY",DECBY),
	new Pair("@DOT",DOT),
	new Pair("@SIN",SIN),
	new Pair("@COS",COS),
	new Pair("@ASIN",ASIN),
	new Pair("@ACOS",ACOS),
	new Pair("@TAN",TAN),
	new Pair("@ATAN",ATAN),
	new Pair("@EJX",EJX),
	new Pair("@LOG",LOG),
	new Pair("@SQRT",SQRT),
	new Pair("@DUMPSYMBOLS",DUMPSYMBOLS),
	new Pair("@RAND",RAND),
	new Pair("@SLEEP",SLEEP),
	new Pair("@REPAINT",REPAINT),
	new Pair("@HALT",HALT),
	new Pair("@EXP",EXP),
	new Pair("@ROTATE",ROTATE),
	new Pair("@ONCE",ONCE),
	new Pair("@TRIGGER",TRIGGER),
	new Pair("@ABS",ABS),
	new Pair("@LOADARRAYVALUES",LOADARRAYVALUES),
	new Pair("@INT",INT),
	new Pair("@COSH",COSH),	
	new Pair("@SINH",SINH),	
	new Pair("@TANH",TANH),	
	new Pair("@CHANGED",CHANGED),
	new Pair("@DOMAIN",DOMAIN),
	new Pair("@AUDIOREADFILE",AUDIOREADFILE),
	new Pair("@AUDIOREADDATA",AUDIOREADDATA),
	new Pair("@AUDIOWRITEFILE",AUDIOWRITEFILE),
	new Pair("@AUDIOWRITEDATA",AUDIOWRITEDATA),
	new Pair("@AUDIOCLOSE",AUDIOCLOSE),
	new Pair("@AUDIOGETFORMAT",AUDIOGETFORMAT),
	new Pair("@AUDIOREADMIXER",AUDIOREADMIXER),
	new Pair("@GETTIME",GETTIME),
    };

    /**
     * Matching is exact and case-sensitive. Some words here, such as "for" and "while", have no
     * opcode in pairings.
     */
    static String[] keywords = {
	"sin","cos","asin","acos","sinh","cosh","tan","atan","sin2p","cos2p", "ejx",
	"ejx2p", "log", "sqrt", "dot", "real", "imag", "for", "while",
	"conj","if","else","print","println","sizeof","fft","ifft","magphz","complex",
	"double","input","output","parameter","slider","dumpSymbols", "rand","sleep",
	"repaint","halt","exp","rotate","once","trigger","abs","loadArrayValues","int",
	"mustBe","changed",

	"audioReadFile","audioReadData","audioWriteFile","audioWriteData","audioClose","audioReadMixer",
	"getTime"
    };

    public String getOpStr(int i) {
	for (Pair p : pairings)
	    if (p.code == i)
		return p.str;
	return "<UNFOUND!>";
    }
    
    /**
     * Runs a linear, case-sensitive search, so "Sin" is not a keyword while "sin" is.
     */
    public static boolean isKeyword(String s){
	for (String k : keywords)
	    if (k.equals(s))
		return true;
	return false;
    }
}
