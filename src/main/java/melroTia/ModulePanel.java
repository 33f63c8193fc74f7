/*
 * Tab pane that shows at most one module source, with Single and Abort buttons fixed in its
 * toolbar that forward to the shown ModuleSource. Linker reads getModuleShown to decide whose
 * errors to highlight.
 */
package melroTia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextPane;

public class ModulePanel extends MyTabbedPane {
public ModulePanel() {
	JButton single = new JButton("Single");
	single.addActionListener(dispatchAction);
	staticButtons.add(single);	
	JButton abort = new JButton("Abort");
	abort.addActionListener(dispatchAction);
	staticButtons.add(abort);	
	rebuildImage();
}
ModuleSource lastModuleShown = null;
/**
 * Removes every tab before adding the given one, so at most one shows; null leaves it empty.
 */
public void setModuleShown(ModuleSource moduleSource) {
	// remove all components
	while (!componentList.isEmpty()){
		JComponent c = componentList.get(0);
		removeTab(c);		
	}
    if (moduleSource!=null) {
    	addTab(moduleSource);
    }
    lastModuleShown = moduleSource;
}

public ModuleSource getModuleShown() {
	return lastModuleShown;
}

ActionListener dispatchAction = new ActionListener() {
public void actionPerformed(ActionEvent e) {
	String cmd = e.getActionCommand();
	// Buttons do nothing with no tab shown; the cast relies on setModuleShown only adding
	// ModuleSource tabs.
	if (beingShown == null) return;
	if (cmd.equals("Single")) {
		((ModuleSource) beingShown).doExecute();
		select(beingShown.getName());
	}
	if (cmd.equals("Abort")) {
		((ModuleSource) beingShown).doAbort();
	}
}
};

/**
 * Prints the shown module's text pane.
 */
public void doPrint() {
	if (beingShown==null) return;
	if (!(beingShown instanceof ModuleSource)) {
		S.p("Being shownnow module source");
		return;
	}
    ModuleSource ms = (ModuleSource) beingShown;
	JTextPane tp = ms.source;
    PrintUtilities printUtils = new PrintUtilities(tp);
    printUtils.print();
}

}
