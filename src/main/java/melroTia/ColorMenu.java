/*
 * Builds a popup menu of nine ColorBlock swatches named c0 to c8 in array order, all sharing one
 * listener; a null listener is replaced by a shared default that prints the chosen name.
 */
package melroTia;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPopupMenu;

public class ColorMenu extends JPopupMenu {
	static ActionListener colorAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			System.out.println("Color Selected " + e.getActionCommand());
		}
	};
	public ColorMenu(String name,ActionListener actionListener) {
		super(name);
		if(actionListener == null)
			actionListener = colorAction;
		Color[] theColorWheel = {Color.BLACK,Color.BLUE,Color.CYAN,Color.GREEN,Color.MAGENTA,Color.ORANGE,Color.PINK,Color.RED,Color.YELLOW};
		for(int i = 0; i < theColorWheel.length; i++) {
			add(new ColorBlock("c" + i,theColorWheel[i],actionListener));
		}
	}

}
