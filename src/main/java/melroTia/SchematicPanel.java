/*
 * Builds the schematic editing panel: a screen pane in the centre, driven by a schematic editor,
 * plus the Module and Simulation menus. Every menu item reports back to actionPerformed, which
 * runs the module commands itself and passes any other command to simulationCommand. Module
 * commands pick a .mod file in the play space through one of three file choosers kept as fields,
 * then hand the file to the editor. Simulation commands drive the editor's linker. The constructor
 * publishes the panel in GBL.schematicPanel, which the rest of the program can read.
 */
package melroTia;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

import velneTra.FileIO;

public class SchematicPanel extends JPanel
    implements  ComponentListener,ActionListener {
  public Graphics2D g2;
  BasicStroke pen;
  JComponent activeBody=null;
  int width;int height;
  ScreenPane screen;
  SchematicEditor editor;


  public SchematicPanel() {
    // Visual structure.
    GBL.schematicPanel=this;
    setLayout(new BorderLayout());
    screen=new ScreenPane("SchematicPanel");
    // The editor is built on the same screen pane that is shown in the centre, so editing and
    // display share that one component.
    editor=new SchematicEditor(screen);
    addComponentListener(this);
    add(screen, BorderLayout.CENTER);
  }


  /**
   * Menu item labels double as action commands, so each label must match a string tested in
   * simulationCommand.
   */
  private JMenu makeSimulationMenu() {
    JMenu partial=GraphicUtilities.makeMenu(
      "Simulation",this,new String [] {
	"Run",
	"Halt",
	
	"AutoRun",
	"Continue",
	"Single",
        "Abort"});
    return partial;
  }


 

  private JMenu makeModuleMenu() {
    return GraphicUtilities.makeMenu(
      "Module",this,new String [] {
	"New",
	"Add",
	"Import",
	"Clone",
	"Domain"});
  }

  /**
   *Creates the menu items for this panel.
   *
   *@param topLevelMenu - The menu to add item to.
   */
  public void addMenus(JMenuBar topLevelMenu) {
    topLevelMenu.add(makeModuleMenu());
    topLevelMenu.add(makeSimulationMenu());
 }

  

  

  public void componentHidden(ComponentEvent e){}
  public void componentMoved(ComponentEvent e){}
  public void componentShown(ComponentEvent e){}
  /**
   * Caches the current size in width and height whenever the panel is resized.
   */
  public void componentResized(ComponentEvent e){
    width=getSize().width;
    height=getSize().height;
  }
  /**
   * Returns true when cmd is one of the six simulation commands and false otherwise, so
   * actionPerformed can report anything unknown.
   */
  public boolean simulationCommand(String cmd) {
     // This runs before the command is checked, so any command other than AutoRun, even one that
     // returns false, clears autoRun and stops the scope panel's running state.
     editor.linker.autoRun = cmd.equals("AutoRun");
     GBL.scopePanel.setRunning(editor.linker.autoRun);
    if (cmd.equals("AutoRun"))
      editor.forceRecompile();
    else if (cmd.equals("Run")) {
      // For Run the order is halt, recompile, reapply the current generator, then issue Run.
      editor.linker.issueCommand("Halt");
      editor.forceRecompile();
      // Passes the linker's own generator for both arguments; the same call comes before Single.
      editor.linker.setGenerator(editor.linker.generator, editor.linker.generator);
      editor.linker.issueCommand("Run");
    } else if (cmd.equals("Halt"))
      editor.linker.issueCommand("Halt");
    else if (cmd.equals("Continue"))
      editor.linker.issueCommand(cmd);
    else if (cmd.equals("Single")) {
       editor.linker.setGenerator(editor.linker.generator, editor.linker.generator);
       editor.linker.issueCommand(cmd);
    } else if (cmd.equals("Abort")) {
      editor.linker.issueCommand(cmd);
    } 
    else 
      return false;
    return true;
  }
  
public void actionPerformed(ActionEvent e) {
  String cmd = e.getActionCommand();
  if (cmd.equals("New"))
    doNew();
  else if (cmd.equals("Add"))
    doAdd();
  else if (cmd.equals("Import"))
    doImport();
  else if (cmd.equals("Clone"))
    doClone();
   else if (cmd.equals("Domain"))
    doDomain();
  else if (!simulationCommand(cmd)) 
    S.p("UnRecogized Action:"+cmd);

}
public JFileChooser newCommandFileChooser=new JFileChooser();
public void doNew(){
  File file= FileIO.getNewBackingFile(newCommandFileChooser,
    "Enter New Module File Name",GBL.thePlaySpace,"mod");
  // A null file (no file chosen) adds nothing.
  if (file!=null) 
     editor.addInstance(file,null);
}
public JFileChooser addCommandFileChooser=new JFileChooser();
public void doAdd(){
  File file=
    FileIO.chooseExistingFile(addCommandFileChooser,
    "Choose Module to Add",GBL.thePlaySpace,"mod"); 
  if (file!=null) 
       editor.addWithPossibleImport(file);
}
public void doDomain(){
   editor.addDomain();
 }

public JFileChooser importCommandFileChooser=new JFileChooser();
public void doImport(){
  File file=
    FileIO.chooseExistingFile(importCommandFileChooser,
    "Choose Module to Import",GBL.thePlaySpace,"mod"); 
  // The editor may return a different file from the import, or null, and the second check skips
  // the add in that case.
  if (file!=null) 
       file=editor.doImport(file);
  if(file!=null)
    editor.addWithPossibleImport(file);
}

  
 

  public void doClone() {
  editor.executeClone();
  }

  public void saveProject() {
   editor.getSaveValue();
  }
   public void doPrint(){
     PrintUtilities printUtils=new PrintUtilities(screen);
     printUtils.print();
   }
}
