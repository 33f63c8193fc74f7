/*
 * Builds the main window and the Project menu and handles the menu's commands. makeTopLevelCarve
 * creates three ScrolledDocuments and points Log, Stdout and Stderr at their panes. It then
 * creates the schematic, module, scope and log panels in GBL and nests them in split panes, with
 * schematic beside module on top and scope beside the log tabs below. The static frame and split
 * panes are then used by getSaveValue and setSplits to save and restore the window size and
 * divider positions. dispatchAction handles the Project items by clearing panes, choosing a file
 * and calling Startup to load or record the playspace state.
 */
package melroTia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.Border;

import velneTra.FileIO;
import velneTra.Log;
import velneTra.Stderr;
import velneTra.Stdout;

public class TopLevelCarve 
{
	static JSplitPane topSplit = null;
	static JSplitPane bottomSplit = null;
	static JSplitPane vertSplit = null;
	
	static ScrolledDocument logScrolledDocument = null;
	static ScrolledDocument consoleScrolledDocument = null;
	static ScrolledDocument errorScrolledDocument = null;
	
	static JMenuBar topLevelMenu = null;
	static JFrame topLevelFrame = null;

	static Border blackLine = BorderFactory.createLineBorder(Color.black);
	
	JButton projectSave;
	
	/**
	 * Produces one line "splits:width:height:vert:top:bottom", for example
	 * "splits:1200:800:400:792:600\n"; setSplits reads the same fields back by position.
	 * makeTopLevelCarve must have run first.
	 */
	public static String getSaveValue()
	{
		Dimension size = topLevelFrame.getSize();

		
		return "splits:" +
            size.width + ":" +
            size.height + ":" +
			vertSplit.getDividerLocation() + ":" +
			topSplit.getDividerLocation() + ":" +
			bottomSplit.getDividerLocation() + "\n";
	}
	
	/**
	 * parts holds the colon-separated fields with parts[0] the tag. Fields 1 and 2 size the frame,
	 * and fields 3 to 5 place the vertical, top and bottom dividers. Fewer than six fields throws
	 * ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
	 */
	public static void setSplits(String[] parts)
	{

        topLevelFrame.setSize(Integer.valueOf(parts[1]), Integer.valueOf(parts[2]));
        vertSplit.setDividerLocation(Integer.valueOf(parts[3]));
        topSplit.setDividerLocation(Integer.valueOf(parts[4]));
        bottomSplit.setDividerLocation(Integer.valueOf(parts[5]));	
	}
	
	public static void makeTopLevelCarve(int w, int h)
	{
		topLevelFrame = new JFrame("MelroTia (by KX0ABC)");

		int width = w;
		int height = h;
		
		topLevelFrame.setTitle("DSP Explorer by KX0ABC");
		
		topLevelFrame.setSize(width,height);
		topLevelFrame.setLayout(new BorderLayout());
		topLevelFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		topLevelFrame.setLocation(100,50);

		logScrolledDocument = new ScrolledDocument("log");
		Log.setTarget(logScrolledDocument.source);

		consoleScrolledDocument = new ScrolledDocument("console");
		Stdout.setTarget(consoleScrolledDocument.source);

		errorScrolledDocument = new ScrolledDocument("error");
		Stderr.setTarget(errorScrolledDocument.source);

		// LogTabbedPane is an inner class, so it needs an enclosing TopLevelCarve instance, which
		// is created here only for that purpose.
		GBL.logPanel = (new TopLevelCarve()).new LogTabbedPane();
		
		GBL.logPanel.addTab(logScrolledDocument);
		GBL.logPanel.addTab(consoleScrolledDocument);
		GBL.logPanel.addTab(errorScrolledDocument);
		GBL.logPanel.setBorder(blackLine);

		// The schematic panel must exist before makeTopLevelMenu, which calls its addMenus.
		GBL.schematicPanel = new SchematicPanel();
		GBL.schematicPanel.setBorder(blackLine);

		GBL.modulePanel = new ModulePanel(); 
		GBL.modulePanel.setBorder(blackLine); 

		GBL.scopePanel = new ScopePanel(true);
		GBL.scopePanel.setBorder(blackLine);
		GBL.scopePanel.setName("Scope");

		topSplit = 
			new JSplitPane(
					JSplitPane.HORIZONTAL_SPLIT, 
					GBL.schematicPanel,
					GBL.modulePanel);
		
		bottomSplit = 
				new JSplitPane(
				JSplitPane.HORIZONTAL_SPLIT, 
				GBL.scopePanel,GBL.logPanel);
				
		vertSplit = new JSplitPane(
			JSplitPane.VERTICAL_SPLIT, 
			topSplit, bottomSplit);

		topSplit.setBorder(null);
		bottomSplit.setBorder(null);
		vertSplit.setBorder(null);
		
		// Pixel positions taken from the starting size: a 1200-wide frame puts the top divider at
		// 792, and an 800-high frame puts the vertical divider at 400 once the frame is visible.
		topSplit.setDividerLocation((int) (width * 0.66));

		topLevelFrame.add(vertSplit,BorderLayout.CENTER);
			
			makeTopLevelMenu();
			topLevelFrame.setJMenuBar(topLevelMenu);
			
			topLevelFrame.setVisible(true);
			vertSplit.setDividerLocation((int) (height * 0.5));
			
			bottomSplit.validate();
	}
	
	public static
	JPanel aPanel()
	{
		JPanel rval = new JPanel();
		rval.setBorder(blackLine); 
		rval.setLayout(new BorderLayout());
		
		return rval;
	}
	
	public static void makeTopLevelMenu()
	{
		JMenuBar menu = new JMenuBar();
		topLevelMenu = menu;
		TopLevelCarve.makeProjectMenu(topLevelMenu);

		GBL.schematicPanel.addMenus(topLevelMenu);		
		
		Printing.addMenu(topLevelMenu);
	}
	
	class LogTabbedPane extends MyTabbedPane
	{
	    public LogTabbedPane()
		{
			
		}
	}
	
	/**
	 * The item labels double as the action commands that dispatchAction compares against, so
	 * renaming one here means renaming it there.
	 */
	public static JMenu makeProjectMenu(JMenuBar topLevelMenu)
	{
		JMenu menu = GraphicUtilities.makeMenu(
			"Project", dispatchAction,
		    new String[] 
		          {
				   "New Schematic", 
				   "Open Schematic", 
				   "Save Schematic As", 
				   "Change Playspace"
		          }
		);
		
		topLevelMenu.add(menu);
		return menu;
	}
	
	/**
	 * Detaches the schematic editor from its file before clearing it, then resets the symbol
	 * table, module view, console and error output, and scope.
	 */
	static void clearPanes()
	{
		GBL.schematicPanel.editor.setBackingFile(null);
		GBL.schematicPanel.editor.clear();		
		GBL.wholeSymbolTable = null;

		GBL.modulePanel.setModuleShown(null);
		Stdout.out.clear();
		Stderr.out.clear();
		GBL.scopeEditor.clear();

	}
	
	static JFileChooser schematicFileChooser = new JFileChooser();
	
	/**
	 * Each branch returns once handled, and a null file choice returns before any change except in
	 * New Schematic, where the panes are already cleared.
	 */
	static ActionListener dispatchAction =
		new ActionListener() 
		{
		    public void actionPerformed(ActionEvent e) 
		    {
		    	File file;
		    	
		    	String cmd = e.getActionCommand();
		    	
		    	if (cmd.equals("New Schematic"))
				{
		    		clearPanes();
		    		file = 
		    			FileIO.getNewBackingFile(
		    					schematicFileChooser,
		    					"Schematic File Name",
		    					GBL.thePlaySpace,
		    					"sch");

		    		if (file == null) return;
		    		
		    		GBL.schematicPanel.editor.setBackingFile(file);
		    		// Writing an empty file and reading it back leaves the editor blank, with ""
		    		// recorded as last written.
		    		FileIO.writeEntireFile(file, "");
		    		GBL.schematicPanel.editor.readBackingFile();

		    		Startup.savePlayspaceInit();
		    		return;
				}
		    	
		    	if (cmd.equals("Open Schematic"))
		    	{
		    		file = 
		    			FileIO.chooseExistingFile(
		    					schematicFileChooser,
		    					"Schematic File Name",
		    					GBL.thePlaySpace, "sch");
		    		
		    		if (file == null) return;
		    		GBL.scopeEditor.clear();

		    		GBL.schematicPanel.editor.setBackingFile(file);
		    		GBL.schematicPanel.editor.readBackingFile();

		    		Startup.savePlayspaceInit();
		    		
		    		return;
		    	}
		    	
		    	if (cmd.equals("Save Schematic As"))
				{
		    		file = 
		    			FileIO.getNewBackingFile(
		    					schematicFileChooser,
		    					"Schematic File Name",
		    					GBL.thePlaySpace,
		    					"sch");

		    		if (file == null) return;
		    		
		    		GBL.schematicPanel.editor.setBackingFile(file);
		    		// force writes even when the text matches what was last read or written,
		    		// because that text belonged to the previous file.
		    		GBL.schematicPanel.editor.writeBackingFile(true);
		    		
		    		Startup.savePlayspaceInit();
		    		return;
				}
		    	
		    	// Clears the panes only after a directory is chosen, then records it in the home
		    	// init file, loads that playspace's schematic, and rewrites its init file.
		    	if (cmd.equals("Change Playspace"))
		    	{
		    		JFileChooser fc = 
			    			FileIO.getDirectory("Choose Playspace",GBL.userHomeDir);
			    		if (fc == null) return;

			    		clearPanes();

		    			Startup.writeInitFileInHome(
	    					fc.getSelectedFile().getPath());

		    			Startup.loadPlaySpace();

		    			Startup.savePlayspaceInit();
		    			
		    			return;
		    	}
		    	
		    }// actionPerformed
		};	
}
