package melroTia;

import javax.swing.JPanel;

/**
 * Canvas with no layout manager: the editors place bodies, wires, domains, markers, traces and the
 * garbage can at absolute positions themselves.
 */
public class ScreenPane extends JPanel {

	public ScreenPane(String name) {
		// With no layout manager, each child must get its bounds set or it stays zero-sized and
		// unseen.
		super(null);
		setName(name);
	}
}
