/*
 * Supplies a solid-colour swatch that can sit inside a Swing popup menu as a MenuElement.
 * paintComponent fills the whole component with its colour. On a mouse release, processMouseEvent
 * clears the menu's selected path and fires the stored listener with the block's name as the
 * action command. Without a supplied listener, the default one just prints the command.
 */
package melroTia;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

public class ColorBlock extends JComponent implements MenuElement {
	Color color = Color.blue;
	int width = 50;
	int height = 20;
	String name = "ColorBlock";

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e){
			System.out.println("Color Action Listener:" + e.getActionCommand());
		}
	};
	
	/**
	 * Both constructors end here after setting the colour and listener, fixing the block at 50 by
	 * 20 pixels and making that its preferred size so a menu layout keeps it.
	 */
	public void common(String n) {
		name = n;
		setSize(20,20);
		setSize(width,height);
		setPreferredSize(new Dimension(width,height));
        setVisible(true);
        setLocation(0,0);
	}
	public ColorBlock(String n,Color c) {
		color = c;
		common(n);
	}
	public ColorBlock(String n,Color c,ActionListener al) {
		actionListener = al;
		color = c;
		common(n);
	}
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		g2.setColor(color);
		g2.fillRect(0,0,getSize().width,getSize().height);
	}
	@Override
	public Component getComponent() {
		return this;
	}
	@Override
	public MenuElement[] getSubElements() {
		// An empty array marks the block as a leaf with no submenu.
		return new MenuElement[0];
	}
	@Override
	public void menuSelectionChanged(boolean isIncluded) {
		
	}
	@Override
	public void processKeyEvent(KeyEvent event, MenuElement[] path, MenuSelectionManager manager) {
		
	}
	@Override
	public void processMouseEvent(MouseEvent event, MenuElement[] path, MenuSelectionManager manager) {
		// Events other than MOUSE_RELEASED are ignored, so the menu stays open while the mouse is
		// pressed on the block or moving over it.
		ActionEvent ae = new ActionEvent(this,event.getID(),name);
		if(event.getID() == MouseEvent.MOUSE_RELEASED) {
			manager.clearSelectedPath();
			actionListener.actionPerformed(ae);
		}
	}
	@Override
	public void setName(String name) {
		System.out.println("color named to " + name);
		super.setName(name);
	}
}
