/*
 * Holds program-wide static state, such as the shared symbol tables and main panels, plus helpers
 * that convert file paths between local and portable forms. makeUniversalPath strips the
 * thePlaySpace prefix, escapes colons and turns separators into '/', and makeLocalPath undoes the
 * last two steps. repaint and setTitle reach through static panel and frame references, so those
 * must be set first.
 */
package melroTia;

import compiler.SymbolTable;

import java.io.File;

import javax.swing.JComponent;

public class GBL {
	public static final char fileSeparator = System.getProperty( "file.separator" ).charAt( 0 );
	
	public static String userHomeDir = null;				// os-dependent same format as other paths strings
	public static String thePlaySpace = null;				// os-dependent same format as other paths strings
	public static SymbolTable wholeSymbolTable = null;	// everything loaded
	public static SymbolTable runningSymbolTable = null;	// everything running (should be larges subset of wholeSymbolTable)
	public static ScopeEditor scopeEditor = null;
	public static ScopePanel scopePanel = null;
	public static SchematicPanel schematicPanel = null;
	public static ModulePanel modulePanel = null;
	public static MyTabbedPane logPanel = null;
	public static Periodic periodic = null;
	public static Recorder recorder = new Recorder();

	public static String makeUniversalPath(File f) {
		// For example, with thePlaySpace "C:\play" and separator '\', the file C:\play\a\b.txt
		// becomes "\a\b.txt" and then "/a/b.txt".
		String tmp = escapeUsing(":","<escaped-colon>",makeRelativePath(f));
		String rval = tmp.replace(fileSeparator,'/');
		return rval;
	}
	public static String makeLocalPath(String s) {
		String tmp = unEscapeUsing(":","<escaped-colon>",s);
		String rval = tmp.replace('/',fileSeparator);
		return rval;
	}		
	public static String escapeUsing(String avoid, String use, String str) {
		// replaceAll reads avoid as a regular expression and use as a replacement string; ':' and
		// the marker contain no special characters, so both are matched literally.
		String tmp = str.replaceAll(avoid, use);
		return tmp;
	}
	public static String unEscapeUsing(String avoid, String use, String str) {
		String tmp = str.replaceAll(use, avoid);
		return tmp;
	}		
	public static boolean pathIsAbsolute(String path) {
		// Empty input throws StringIndexOutOfBoundsException here, because the first character is
		// read before any length check.
		if(path.charAt(0) == fileSeparator)
			return true;
		// "C:x" counts as a Windows drive path, but the two-character "C:" does not, because the
		// length must exceed 2.
		if(path.length() > 2) {
			if(path.substring(1,2).equals(":")) {
				if(Character.isLetter(path.charAt(0))) {
					S.p("windows device absolute path");
					return true;
				}
			}
		}
		return false;
	}
	
	public static String makeRelativePath(File file) {
		String path = file.getPath();
		if(GBL.thePlaySpace != null)
			if(path.startsWith(GBL.thePlaySpace)) {
				path = path.substring(GBL.thePlaySpace.length());
			}
		return path;
	}	
	public static void repaint() {
		if(GBL.scopePanel.screen != null)
			GBL.scopePanel.screen.repaint();
	}
	public static void setTitle() {
		TopLevelCarve.topLevelFrame.setTitle("PlaySpace:" + thePlaySpace + "    " 
				+ " Schematic: " + Startup.getSchematicFileName() + "     "
				+ "MelroTia Version:" + MelroTia.versionString + " by xx9xx");
		TopLevelCarve.topLevelFrame.repaint();
	}
	/**
	 * Anything Double.valueOf accepts passes, including "1e3", "NaN" and "Infinity".
	 */
	public static boolean isLegalDouble(String s) {
		try {
			Double.valueOf(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	public static void repaint(JComponent comp,String who) {
		comp.repaint();
	}
}
