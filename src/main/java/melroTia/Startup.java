/*
 * Finds the playspace directory and the schematic file at launch and keeps both in MelroTia.init
 * files. startup reads the home init file and drops a playspace that is not a directory. It then
 * asks the user for a directory if none remains, and exits if there is still none. loadPlaySpace
 * reads the playspace's own init file for the schematic name and loads that file into the
 * schematic editor. Both files hold name:=value lines parsed by parseInitFile into
 * GBL.thePlaySpace and schematicFileName, and writeInitFileInHome and savePlayspaceInit write them
 * back.
 */
package melroTia;

import java.io.File;

import javax.swing.JFileChooser;

import velneTra.FileIO;

public class Startup 
{
	JFileChooser playspaceChooser;
	private static String schematicFileName = "unnamed.sch"; 
	
	public static void startup()
	{
		GBL.userHomeDir = System.getProperty("user.home");
		File initFile = new File(GBL.userHomeDir + GBL.fileSeparator + "MelroTia.init");
		
		String init = FileIO.readEntireFile(initFile);
		
		// A null init makes parseInitFile return at once, leaving GBL.thePlaySpace as it was.
		parseInitFile(init);
		if (GBL.thePlaySpace != null)
		{
			File ps = new File(GBL.thePlaySpace);
			if (!ps.isDirectory())
			{
				FileIO.notify("Startup: ","WARNING:"+ps.getPath()+" Doesn't Exist");
				GBL.thePlaySpace = null;
			}
		}
			
		
		if (GBL.thePlaySpace == null) // no usable playspace from the init file
		{
			// With a null chooser nothing is written, the playspace stays null, and startup exits
			// below.
			JFileChooser fc = 
				FileIO.getDirectory("Choose Playspace",GBL.userHomeDir);
			
			// record the chosen playspace in the init file in the home directory
			if (fc != null)
				writeInitFileInHome(fc.getSelectedFile().getPath());
		}
		
		if (GBL.thePlaySpace != null)
			loadPlaySpace();
		else
		{
			FileIO.error("Couldn't Select Playspace"," Exiting");
			System.exit(0);
		}
	}
	
	/**
	 * The playspace's own init file may override the schematic file name. That name is then
	 * appended straight after the playspace path, which is expected to end in a separator.
	 * Without one the name is unnamed.sch, whatever the last playspace used.
	 */
	public static void loadPlaySpace()
	{
		File initFile = new File(GBL.thePlaySpace + GBL.fileSeparator + "MelroTia.init");
		
		String initText = FileIO.readEntireFile(initFile);
		schematicFileName = "unnamed.sch";
		parseInitFile(initText);

		File schematicFile = new File(GBL.thePlaySpace + schematicFileName);

		GBL.schematicPanel.editor.setBackingFile(schematicFile);
		GBL.schematicPanel.editor.readBackingFile();
	}
	
	/**
	 * Splits each line at ":=" and keeps only the first two pieces; for
	 * "GBL.playSpace:=/home/u/ps/" the name is GBL.playSpace and the value is /home/u/ps/. A line
	 * without ":=" gets an empty value. Any other name, such as the "//MelroTia.init" line,
	 * matches nothing and is skipped.
	 */
	public static void parseInitFile(String init)
	{
		
		if (init == null) return;
		
		String lines[] = init.split("\n");
		for (String line : lines) 
		{
			String[] nvpair = line.split(":=");
			
			String value = "";
			
			if (nvpair.length == 0) continue;
			
			String name = nvpair[0];
			
			if (nvpair.length != 1) 
					value = nvpair[1];
			
			if ("GBL.playSpace".equals(name))
				GBL.thePlaySpace = value;
			
			if ("SchematicFileName".equals(name))
				schematicFileName = value;

		}	
	}
	
	/**
	 * Appends a separator to the path, which loadPlaySpace relies on, and writes it as the only
	 * line of the home init file; if the write fails, the playspace is reset to null.
	 */
	public static void writeInitFileInHome(String filePath)
	{
		GBL.thePlaySpace = filePath + GBL.fileSeparator;
		
		boolean success = 
			FileIO.writeEntireFile(
				new File(GBL.userHomeDir + GBL.fileSeparator + "MelroTia.init"),
				"GBL.playSpace:=" + GBL.thePlaySpace + "\n");
		if (!success)
		{
			FileIO.error("writePlayspaceFile:",
				"Couldn't write " + GBL.userHomeDir + GBL.fileSeparator + "MelroTia.init");

			GBL.thePlaySpace = null;
		}
	}
	
	/**
	 * Stores the editor's backing file relative to the playspace and saves the project before
	 * writing the playspace init file, then refreshes the frame title.
	 */
	public static void savePlayspaceInit()
	{
		String value = "//MelroTia.init\n";
		
		
		schematicFileName = 
			GBL.makeRelativePath(GBL.schematicPanel.editor.getBackingFile());
		value = value + "SchematicFileName:=" + schematicFileName + "\n";
		
		File file = new File(GBL.thePlaySpace + GBL.fileSeparator + "MelroTia.init");
		
		if (GBL.schematicPanel != null)
			GBL.schematicPanel.saveProject();
		FileIO.writeEntireFile(file,value);
		GBL.setTitle();
	}

	public static String getSchematicFileName() {
		return schematicFileName;
	}

}
