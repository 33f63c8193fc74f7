/*
 * Panel acting as a tabbed pane: a toolbar of static buttons plus one button per component, with
 * the selected component in the center. Every change to the list or selection calls rebuildImage,
 * which discards and rebuilds all children. Tabbable components are told when they are added,
 * removed, selected or deselected.
 */
package melroTia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.Border;

public class MyTabbedPane extends JPanel implements ComponentListener {
class MyJToolBar extends JToolBar {
	
	/**
	 * Reports a minimum width of 100 whatever its buttons need.
	 */
	public Dimension getMinimumSize() {
		Dimension d = super.getMinimumSize();
		return new Dimension(100,d.height);		
	}
}
MyJToolBar toolBar;
JComponent beingShown; // used to pick toolbar button
ArrayList<JComponent> componentList;
Color buttonColor;
Border inactiveBorder;
Border activeBorder;
ArrayList<JButton> staticButtons;
public MyTabbedPane() {
	setLayout(new BorderLayout());
	inactiveBorder = BorderFactory.createLineBorder(Color.GRAY);
	activeBorder = BorderFactory.createEtchedBorder(Color.black, Color.black);
	beingShown = null;
	staticButtons = new ArrayList<JButton>();
	componentList = new ArrayList<JComponent>();
	addComponentListener(this);
	setSize(1, 1);
	doResize();
}
public void addTab(JComponent comp) {
	String name = comp.getName();
	// Buttons and select match by name, so an unnamed component is named by its toString.
	if (name==null) comp.setName(""+comp);
	componentList.add(comp);
	if (comp instanceof Tabbable) 
		((Tabbable) comp).wasAdded();
	if (comp instanceof Tabbable) 
		((Tabbable) comp).wasSelected();	
	beingShown = comp;
	rebuildImage();
}
/**
 * Selection moves to the tab before the removed one, or to the first if the removed was first:
 * removing c from a,b,c selects b, removing a from a,b selects b, removing the only tab selects
 * none.
 */
public void removeTab(JComponent comp) {
	if (comp instanceof Tabbable) ((Tabbable) comp).wasRemoved();
	if (comp instanceof Tabbable) ((Tabbable) comp).wasDeselected();
	int index = componentList.indexOf(comp);
	componentList.remove(comp);
	index--;
	if (index<0) index++;
	if (index>=componentList.size()) 
		beingShown = null;
	else
		beingShown = componentList.get(index);
	rebuildImage();		
}
boolean reEnter = false;
/**
 * reEnter drops nested calls made while rebuilding, such as from the resize listener or
 * wasSelected. Each button's action command is its label, the component's name, which actionCommon
 * passes to select.
 */
public synchronized void rebuildImage() {
	if (reEnter) return;
	reEnter = true;
	removeAll();
	toolBar = new MyJToolBar();
	for(JButton btn : staticButtons) {
		toolBar.add(btn);
	}
	for(JComponent comp : componentList) {
		JButton btn = new JButton(comp.getName());
		btn.setFocusable(false);
		if (comp==beingShown) {
			btn.setBorder(activeBorder);
			add(comp,BorderLayout.CENTER);
		} else 
			btn.setBorder(inactiveBorder);
		toolBar.add(btn);
		btn.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			actionCommon(e);
		}
	});
	}
	if (beingShown instanceof Tabbable) {
		if (!beingShown.hasFocus()) ((Tabbable) beingShown).wasSelected();
	}
	toolBar.validate();
	add(toolBar,BorderLayout.NORTH);
    validate();
    repaint();
    reEnter = false;
}
/**
 * Sets or clears the HASERROR bit, leaving other attribute bits unchanged.
 */
public void setErrorCondition(JComponent comp, boolean hasError) {
	if (comp instanceof Tabbable) {
        int attributes = ((Tabbable) comp).getAttributes();
        if (hasError) 
        	attributes = attributes|Tabbable.HASERROR;
        else
        	attributes = attributes&(~Tabbable.HASERROR);
        ((Tabbable) comp).setAttributes(attributes);
	}
	rebuildImage();
}
public void actionCommon(ActionEvent e) {
	String cmd = e.getActionCommand();
	select(cmd);
}
public void select() {
    if (beingShown!=null) select(beingShown.getName());
}
/**
 * An unknown name keeps the current selection but still rebuilds; with duplicate names the last
 * match wins.
 */
public void select(String cmd) {
	for(JComponent comp : componentList) {
		if (cmd.equals(comp.getName())) {
			if (beingShown != null && beingShown instanceof Tabbable) {
				((Tabbable) beingShown).wasDeselected();
			}
			beingShown = comp;
		}
	}
	rebuildImage();
}
public void doResize() {
	rebuildImage();
}
public void componentHidden(ComponentEvent e) {
}
public void componentMoved(ComponentEvent e) {
}
public void componentResized(ComponentEvent e) {
	doResize();
}
public void componentShown(ComponentEvent e) {
}
public boolean isSelected(JComponent comp) {
	if (beingShown==comp) return true;
	return false;
}
/**
 * Linker compares this name against "error" to tell whether errors were reported.
 */
public Object getSelected() {
	return beingShown.getName();
}

}
