/*
 * Static Swing helpers: measuring and right-justifying text on a Graphics2D, wrapping a component
 * in a frame, saving and restoring keyboard focus, and building menus whose items all report to
 * one ActionListener. The selection builders group dotted identifiers into one submenu per prefix,
 * and buildSelectionMenu reuses the popup builder by moving its items into a JMenu.
 */
package melroTia;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

public class GraphicUtilities {
/**
 * Draws s so it ends at x, dropped a third of the font height so y sits near the text's middle; a
 * string starting with a newline drops a further two thirds of a line. Returns the left edge, e.g.
 * x=100 and width 30 give 70, so the caller can place the next item to its left.
 */
public static int g2DrawStringRightJustifiedCentered(Graphics2D g2, String s, int x, int y) {
	Font fnt = g2.getFont();
	FontMetrics fm = g2.getFontMetrics(fnt);
	int width = fm.stringWidth(s);
	if (s.startsWith("\n")) y = (int) (y + (2.0/3.0)*fm.getHeight());
	g2.drawString(s, x-width, y+fm.getHeight()/3);
	return x-width;
	}
public static int g2GetStringWidth(Graphics2D g2, String s) {
	Font fnt = g2.getFont();
	FontMetrics fm = g2.getFontMetrics(fnt);
	return fm.stringWidth(s);
	}
public static int g2GetStringHeight(Graphics2D g2) {
	Font fnt = g2.getFont();
	FontMetrics fm = g2.getFontMetrics(fnt);
	return fm.getHeight();
	}
/**
 * The frame takes the panel's current size, so a panel not yet laid out (0x0) opens at the 200x100
 * minimum. Closing only hides the frame, and a panel that implements WindowListener receives the
 * frame's window events.
 */
public static JFrame wrapWithFrame(JComponent panel) {
	JFrame frame = new JFrame(panel.getName());
	Container cp = frame;
	cp.add(panel,BorderLayout.CENTER);
	Dimension panelD = panel.getSize();
	frame.setMinimumSize(new Dimension(200,100));
	frame.setSize(panelD);
	frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
	frame.setVisible(true);
	if (panel instanceof WindowListener) {
		System.out.println("panel is window listener"+panel);
		frame.addWindowListener((WindowListener) panel);
	}
	return frame;
}
public static Component getFocusOwner() {
	Component result = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
	return result;
}
/**
 * Null is ignored. For a text field, setting and then moving the caret to its own position
 * collapses any selection to the caret.
 */
public static void setFocusOwner(Component comp) {
	if (comp==null) return;
	comp.requestFocusInWindow();
	if (comp instanceof JTextField) {
		JTextField tf = (JTextField) comp;
		int at = tf.getCaretPosition();
		tf.setCaretPosition(at);
		tf.moveCaretPosition(at);
	}
}
public static JPopupMenu makePopupMenu(String heading, ActionListener listener, String[] names) {
	JPopupMenu menu = new JPopupMenu(heading);
	for(String itemName: names) {
		JMenuItem menuItem = new JMenuItem(itemName);
		menuItem.addActionListener(listener);
		menu.add(menuItem);
	}
	return menu;
}
public static JMenu makeMenu(String heading, ActionListener listener, String[] names) {
	JMenu menu = new JMenu(heading);
	for(String itemName: names) {
		JMenuItem menuItem = new JMenuItem(itemName);
		menuItem.addActionListener(listener);
		menu.add(menuItem);
	}	
	return menu;
}
/**
 * Items are moved out of the popup into a JMenu that carries the popup's label.
 */
public static JMenu buildSelectionMenu(ArrayList<String> identifierNames, ActionListener listener) {
	JPopupMenu popup = buildSelectionPopupMenu(identifierNames, listener);
	if (popup==null) return null;
	JMenu result = new JMenu(popup.getLabel());
	for(Component comp: popup.getComponents()) {
		result.add(comp);
	}
	return result;
}
/**
 * Consumes identifierNames, since each entry is removed once added, so the caller's list is empty
 * afterwards. A new submenu starts whenever the prefix differs from the previous entry, so the
 * list must be grouped by prefix: a.x, b.y, a.z yields submenus a, b, a. Each entry needs a dot;
 * the item shows the second segment ("a.b.c" shows "b") but carries the full name as its action
 * command.
 */
public static JPopupMenu buildSelectionPopupMenu(ArrayList<String> identifierNames, ActionListener listener) {
	JPopupMenu popup;
	popup = new JPopupMenu("Signals");
	String moduleName = "";
	JMenu moduleMenu = null;
	while (!identifierNames.isEmpty()) {
		String[] parts = identifierNames.get(0).split("\\.");
		if (!moduleName.equals(parts[0])) {
			if (moduleMenu!=null) moduleMenu.validate();
			moduleName = parts[0];
			moduleMenu = new JMenu(moduleName);
			popup.add(moduleMenu);
		}
		JMenuItem ident = new JMenuItem(parts[1]);
		ident.setActionCommand(identifierNames.get(0));
		ident.addActionListener(listener);
		moduleMenu.add(ident);
		identifierNames.remove(0);
	}
	return popup;	
}
// spectrum identifiers have an upper case first letter after the last dot
public static boolean isSpectrum(String name) {
	// Examples: "mod.Sig" checks 'S' and is true; "mod." has nothing after the dot and is false;
	// "sig" with no dot checks its first character.
	if (name==null) return false;
	if (name.equals("")) return false;
	int pos = name.lastIndexOf('.');
	if (pos==-1) 
		pos = 0;
	else 
		pos++;
	if (pos==name.length()) return false;
	char c = name.charAt(pos);
	return Character.isUpperCase(c);	
}
}
