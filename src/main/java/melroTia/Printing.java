/*
 * Builds a Print menu with three items and routes each choice to doPrint on the matching panel
 * held in GBL, doing nothing for a panel that is null.
 */
package melroTia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

public class Printing {

	public static void addMenu(JMenuBar topLevelMenu){
		JMenu printMenu = GraphicUtilities.makeMenu(
				"Print",
				printActionListener,
				new String[]{"Schematic", "Source", "Scope"}
				);
		topLevelMenu.add(printMenu);
	}
	
  public static ActionListener printActionListener
  = new ActionListener(){
  	public void actionPerformed(ActionEvent e){
  		String cmd = e.getActionCommand();
  		S.p("PrintCommand:"+cmd);
  		// Commands match the item texts passed to makeMenu; any other command matches no branch
  		// and only the log line is printed.
  		if("Source".equals(cmd) && GBL.modulePanel != null) GBL.modulePanel.doPrint();
  		if("Schematic".equals(cmd)  && GBL.schematicPanel != null) GBL.schematicPanel.doPrint();
  		if("Scope".equals(cmd)&&  GBL.scopePanel != null) GBL.scopePanel.doPrint();
  	}
  };


}
