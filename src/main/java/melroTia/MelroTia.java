/*
 * Starts the application by creating the shared Periodic and the top-level frame. It then runs
 * Startup on the Swing event thread, sets the title and enables the periodic task.
 */
package melroTia;

import cw.Sender;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class MelroTia extends JFrame {

	static int width = 960;
	static int height = 562;
	static final String versionString = "5.4";

	public static void main(String[] args) {
		new Sender();
			
		GBL.periodic = new Periodic();
		TopLevelCarve.makeTopLevelCarve(width,height);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Startup.startup();
				GBL.setTitle();
				GBL.periodic.setEnable(true);
			}});

	}
	
}
