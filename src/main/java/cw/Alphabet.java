/*
 * Converts text into on/off timing strings for Morse code, where each '=' is one unit of key-down
 * time and each space one unit of key-up time. cwFor looks a single character up in the table
 * without regard to case, and for longer strings it recurses one character at a time and joins the
 * results.
 */
package cw;

public class Alphabet {
	/**
	 * Each pattern uses '=' for a dot and '===' for a dash, with one space between elements and
	 * three trailing spaces as the gap after a character; the space entry adds four more units, so
	 * a word gap is seven.
	 */
	static String[][] alphabet = { { "a", "= ===   " }, { "b", "=== = = =   " }, { "c", "=== = === =   " },
			{ "d", "=== = =   " }, { "e", "=   " }, { "f", "= = === =   " }, { "g", "=== === =   " }, { "h", "= = = =   " }, { "i", "= =   " },
			{ "j", "= === === ===   " }, { "k", "=== = ===   " }, { "l", "= === = =   " }, { "m", "=== ===   " },
			{ "n", "=== =   " }, { "o", "=== === ===   " }, { "p", "= === === =   " }, { "q", "=== === = ===   " },
			{ "r", "= === =   " }, { "s", "= = =   " }, { "t", "===   " }, { "u", "= = ===   " }, { "v", "= = = ===   " },
			{ "w", "= === ===   " }, { "x", "=== = = ===   " }, { "y", "=== = === ===   " },
			{ "z", "=== === = =   " }, { "0", "=== === === === ===   " }, { "1", "= === === === ===   " },
			{ "2", "= = === === ===   " }, { "3", "= = = === ===   " }, { "4", "= = = = ===   " },
			{ "5", "= = = = =   " }, { "6", "=== = = = =   " }, { "7", "=== === = = =   " },
			{ "8", "=== === === = =   " }, { "9", "=== === === === =   " }, { ".", "= === = === = ===   " },
			{ ",", "=== === = = === ===   " }, { "?", "= = === === = =   " }, { "'", "= === === === === =   " },
			{ "!", "=== = === = === ===   " }, { "/", "=== = = === =   " }, { "(", "=== = === === =   " },
			{ ")", "=== = === === = ===   " }, { "&", "= === = = =   " }, { ":", "=== === === = = =   " },
			{ ";", "=== = === = === =   " }, { "=", "=== = = = ===   " }, { "+", "= === = === =   " },
			{ "-", "=== = = = = ===   " }, { "_", "= = === === = ===   " }, { "\"", "= === = = === =   " },
			{ "$", "= = = === = = ===   " }, { "@", "= === === = === =   " }, { " ", "    " }, };

	public static String cwFor(String what) {
		if (what.length() == 0)
			return "";
		if (what.length() == 1) {
			for (String[] ss : alphabet) {
				if (ss[0].equalsIgnoreCase(what))
					return ss[1];
			}
			// Characters absent from the table, such as '#', give an empty string, so they are
			// silently dropped from longer text.
			return "";
		}
		String rval = "";
		// For example "Hi" becomes the pattern for h followed by the pattern for i, since
		// equalsIgnoreCase matches 'H' to the lower-case entry.
		for (int i = 0; i < what.length(); i++) {
			rval = rval + cwFor(what.substring(i, i + 1));
		}
		return rval;
	}

}
