/*
 * Builds a scope display: a ScreenPane drawing area in the centre and a two-row strip of controls
 * above it, each of which feeds settings to a ScopeEditor. The constructor publishes the panel and
 * its editor through GBL, and the ToolPanel lays its controls out again on every resize. Button
 * clicks go through scopeToolListener, which opens the matching popup; choices from the part,
 * chart, view and axis popups go through chartActionListener. That listener updates the button
 * labels and then calls conveyTraceParams, which sends the labels and vScale to the editor. The
 * trigger submenus write straight into GBL.recorder, and setTraceParams copies editor state back
 * into the controls.
 */
package melroTia;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ScopePanel extends JPanel {
	ScreenPane screen;
	ScopeEditor editor;
	/**
	 * The label arrays share no entries, so a menu command string identifies which of the four
	 * menus it came from.
	 */
	String[] charts = {"Line","Bar","Line&Bar"};
	String[] parts =  {"Real","Imag","Complex"};
	String[] views =  {"Sig","Ref","asSpec","FFT","IFFT","Mag","PeakMag"};
	String[] axes =   {"Normal", "Center","db","Center db"};
	/**
	 * Scale steps run 1, 2, 4, 6 per decade, 48 entries in ascending order; the spinners hold
	 * these strings, not numbers.
	 */
	String[] scales =   {".000001", ".000002",".000004",".000006",".00001",".00002",".00004",".00006",".0001",".0002",".0004",".0006",".001",".002",".004",".006",".01",".02",".04",".06",
					     "0.1",     "0.2",    "0.4",    "0.6",    "1",    "2",    "4",    "6",    "10",    "20",    "40",    "60",    "100",    "200",    "400",    "600",
					     "1000",    "2000",   "4000",   "6000",   "10000",   "20000",   "40000",   "60000",   "100000",   "200000",   "400000",   "600000"};
	/**
	 * hSpinner is shown as "sigScale" in the strip; a SpinnerListModel setValue with a string not
	 * in scales throws IllegalArgumentException.
	 */
	JSpinner vSpinner;
	JSpinner hSpinner;
	JSpinner sSpinner;
	JLabel runningLabel;
	public ScopePanel(boolean root)
	{
		// Field initializers, including all listeners and buttons, have already run here, but
		// screen, editor and the spinners are still null.
		GBL.scopePanel = this;
		this.setName("Scope");
		setLayout(new BorderLayout());
		screen = new ScreenPane("ScopePanel");
		add(screen, BorderLayout.CENTER);
		editor = new ScopeEditor(this, screen);
		GBL.scopeEditor = editor;
		// Initial values are set before the change listeners are attached, so startup does not
		// push scales to the editor.
		vSpinner = new JSpinner(new SpinnerListModel(scales));
		vSpinner.setValue("1");
		hSpinner = new JSpinner(new SpinnerListModel(scales));
		hSpinner.setValue("1");
		sSpinner = new JSpinner(new SpinnerListModel(scales));
		sSpinner.setValue("1");
		vSpinner.addChangeListener(scaleChangeListener);
		hSpinner.addChangeListener(scaleChangeListener);
		sSpinner.addChangeListener(scaleChangeListener);
	    toolPanel = new ToolPanel();
		add(toolPanel, BorderLayout.NORTH);
		runningLabel = new JLabel("Stopped");
		runningLabel.setHorizontalAlignment(JLabel.CENTER);
	}
	
	/**
	 * Button labels are the stored trace settings; each starts at the first entry of its label
	 * array.
	 */
	JButton chartButton = new JButton(charts[0]);
	JPopupMenu chartPopupMenu = null;
	JButton viewButton = new JButton(views[0]);
	JPopupMenu viewPopupMenu = null;
	JButton axisButton = new JButton(axes[0]);
	JPopupMenu axisPopupMenu = null;
	JButton partButton = new JButton(parts[0]);
	JPopupMenu partPopupMenu = null;
	JButton signalButton = new JButton("<select signal>");
	ToolPanel toolPanel = null; 
	JPopupMenu signalPopupMenu = null;
	JButton triggerButton = new JButton("Trigger");
	JPopupMenu triggerPopupMenu = null;
	
	/**
	 * The cast assumes every source in ColorMenu is a ColorBlock.
	 */
	ActionListener colorActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) 
		{
			Object src = e.getSource();
			editor.setColor(((ColorBlock)src).color);
		}
	};
	
	/**
	 * Stopping clears the label rather than restoring "Stopped"; the strip is then laid out again.
	 */
	public void setRunning(boolean running)
	{
		if (running)
		{
			runningLabel.setText("AutoRun");
		}
		else
		{
			runningLabel.setText("");
		}
		toolPanel.updateToolPanel();
	}
	
	JPopupMenu colorMenu = new ColorMenu("Color", colorActionListener);
	JMenu lengthMenu = null;
	JMenu windowMenu = null;
	JMenu signalMenu = null;
	JMenu autoAfterMenu = null;
	JMenu edgeMenu = null;
	/**
	 * Rebuilt on each trigger click: the signal submenu is recreated from the current symbol
	 * table, or left empty without one, while the other four submenus are created once and only
	 * have their titles refreshed from recorder and editor state.
	 */
	private JPopupMenu buildTriggerPopupMenu() 
	{
		JPopupMenu rval = new JPopupMenu("Trigger");
		ArrayList<String> idents = new ArrayList<String>();
		if (GBL.wholeSymbolTable != null)
		{
			idents= GBL.wholeSymbolTable.getIdentifierNames();
		}
		signalMenu = GraphicUtilities.buildSelectionMenu(idents, triggerSignalActionListener);
		if (editor.triggerTrace != null)
		{
			signalMenu.setText(editor.triggerTrace.getName());
		}
		else
		{
			signalMenu.setText("<signal>");
		}
		if (lengthMenu == null)
		{
			lengthMenu = GraphicUtilities.makeMenu("", depthActionListener, 
					   new String[] {"64","128","256","512","1024","4096","16384"} );
			windowMenu = GraphicUtilities.makeMenu("", windowActionListener,
					new String[] {"Blackman","Hann","Hamming","none"} );
			autoAfterMenu = GraphicUtilities.makeMenu("",autoAfterActionListener,
					new String[] {"4000","6000","10000","20000","40000","60000","100000","200000","400000","600000","1000000"});
			edgeMenu = GraphicUtilities.makeMenu("", edgeActionListener,
					new String[] {"+ DC","- DC", "+ AC", "- AC"});
		}
		lengthMenu.setText("History ("+GBL.recorder.getHistoryCount()+")");
		windowMenu.setText("Window ("+editor.fftWindowName+")");
		edgeMenu.setText("Edge ("+(GBL.recorder.positiveEdge?"+":"-")+
				          	  (GBL.recorder.acCoupling?"AC":"DC")+")");
		autoAfterMenu.setText("Auto@("+GBL.recorder.getAutoTriggerCount()+")");
		rval.add(signalMenu);
		rval.add(lengthMenu);
		rval.add(windowMenu);
		rval.add(autoAfterMenu);
		rval.add(edgeMenu);
		return rval;
	}
	
	/**
	 * Commands are the numeric labels of lengthMenu; because that menu is reused, its title is
	 * updated here at once.
	 */
	ActionListener depthActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) 
		{
			String cmd = e.getActionCommand();
			GBL.recorder.setHistoryCount(Integer.valueOf(cmd));
			lengthMenu.setText("History ("+cmd+")");
		}
	};
	
	ActionListener triggerSignalActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) 
		{
			String cmd = e.getActionCommand();
			editor.setTriggerSignalName(cmd);
		}
	};
	
	ActionListener windowActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) 
		{
			String cmd = e.getActionCommand();
			editor.fftWindowName = cmd;
			editor.repaint("scopePanel 1");
		}
	};
	
	/**
	 * The Auto@ title is only refreshed the next time the trigger popup is built.
	 */
	ActionListener autoAfterActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) 
		{
			String cmd = e.getActionCommand();
			GBL.recorder.setAutoTriggerCount(Integer.valueOf(cmd));
		}
	};
	
	/**
	 * The two flags are read independently from the label: "+ AC" gives positiveEdge true,
	 * acCoupling true; "- DC" gives both false.
	 */
	ActionListener edgeActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) 
		{
			String cmd = e.getActionCommand();
			S.p("edgeMenu:"+cmd);
			GBL.recorder.positiveEdge = (cmd.contains("+"));
			GBL.recorder.acCoupling = (cmd.contains("AC"));
		}
	};
	
	/**
	 * Uses a null layout: controls sit on a grid of cols by rows cells, each xPitch wide and
	 * yPitch high.
	 */
	class ToolPanel extends JComponent
	{
		int minXpitch = 65;
		int xPitch = 50;
		int yPitch = 20;
		int rows = 2;
		int cols = 8;
		public ToolPanel()
		{
	    	setLayout(null);
	    	partPopupMenu = GraphicUtilities.makePopupMenu(partButton.getText(), chartActionListener, parts);
	    	chartPopupMenu = GraphicUtilities.makePopupMenu(chartButton.getText(), chartActionListener, charts);
	    	viewPopupMenu = GraphicUtilities.makePopupMenu(viewButton.getText(), chartActionListener, views);
	    	axisPopupMenu = GraphicUtilities.makePopupMenu(axisButton.getText(), chartActionListener, axes);
	    	addComponentListener(new ComponentAdapter()
	        {
	      	  public void componentResized(ComponentEvent e) 
	      	  {
	      		  updateToolPanel();
	      	      validate();
	      	      repaint();
	      	      }
	          });
		}
		/**
		 * x and y are cell coordinates and sz a width in cells; e.g. signalButton at (4,1,3) with
		 * xPitch 75 lands at (300,20) sized 225x20. Buttons are reused across layouts, so the
		 * listener is removed before being added to keep just one registration.
		 */
		JComponent setSizeAndLocation(JComponent obj, double x, double y, double sz)
		{
			obj.setSize((int)(sz*xPitch), yPitch);
			obj.setLocation((int)(x*xPitch),(int)(y*yPitch));
			if (obj instanceof AbstractButton)
			{
				((AbstractButton)obj).removeActionListener(scopeToolListener);
				((AbstractButton)obj).setFocusable(false);
				((AbstractButton)obj).addActionListener(scopeToolListener);
				((AbstractButton)obj).setName(((AbstractButton)obj).getText());
			}
			obj.repaint();
			return obj;
		}
		public void updateToolPanel()
		{
			removeAll();
			// Cell width follows the panel width, capped at 75: 480 px gives 60, 800 px gives 75.
			xPitch = Math.min(75, this.getSize().width/cols);
		    add(setSizeAndLocation(new JLabel("sigScale:", JLabel.RIGHT), 0,0,1));
		    add(setSizeAndLocation(hSpinner, 1,0,1));
		    add(setSizeAndLocation(new JLabel("vScale:", JLabel.RIGHT), 2,0,1));
		    add(setSizeAndLocation(vSpinner, 3,0,1));
		    add(setSizeAndLocation(new JLabel("specScale:", JLabel.RIGHT), 4,0,1));
		    add(setSizeAndLocation(sSpinner, 5,0,1));
		    add(setSizeAndLocation(triggerButton, 6,0,1));
		    add(setSizeAndLocation(runningLabel, 7,0,1));
		    add(setSizeAndLocation(partButton, 0,1,1));
		    add(setSizeAndLocation(chartButton, 1,1,1));
	    	add(setSizeAndLocation(viewButton, 2,1,1));
		    add(setSizeAndLocation(axisButton, 3,1,1));	
	    	add(setSizeAndLocation(signalButton, 4,1,3));
		    // The Color button is a new instance on every layout, so scopeToolListener recognises
		    // it by its command text rather than by identity.
		    add(setSizeAndLocation(new JButton("Color"), cols-1,1,1));
		}
		/**
		 * Height is fixed at two rows (40 px); width follows the parent.
		 */
		public Dimension getPreferredSize()
		{
			Dimension dim = new Dimension(getParent().getSize().width, yPitch*rows);
			return dim;
		}
		public Dimension getMinimumSize()
		{
			return new Dimension(minXpitch*cols, yPitch*rows);
		}
	}
	/**
	 * The mouse position relative to the strip minus the button's location gives the pointer in
	 * button coordinates; the menu opens 40 px left and 15 px above it.
	 */
	public void doShow(ActionEvent e, JPopupMenu menu)
	{
		Point p = toolPanel.getMousePosition(true);
		Point p1 = ((JButton)e.getSource()).getLocation();
		if (e == null || e.getSource() == null) {System.out.println("scopePanel: event was null");}
		menu.show((Component) e.getSource(), p.x - p1.x -40, p.y - p1.y -15); 
	}
	/**
	 * Dispatches by source identity; the signal popup is rebuilt on each click so it reflects the
	 * current symbol table.
	 */
	ActionListener scopeToolListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) 
		{
			String cmd = e.getActionCommand();
			Object obj = e.getSource();
			if (obj == signalButton)
			{
				ArrayList<String> idents = new ArrayList<String>();
				if (GBL.wholeSymbolTable != null)
				{
					idents = GBL.wholeSymbolTable.getIdentifierNames();
					
				}
				signalPopupMenu = GraphicUtilities.buildSelectionPopupMenu(idents, signalSelectionActionListener);
				if (idents.isEmpty())
				{
					signalButton.setText("<select signal>");
				}
				doShow(e,signalPopupMenu);
			}
			else if (obj == triggerButton)
			{
				triggerPopupMenu = buildTriggerPopupMenu();
				doShow(e, triggerPopupMenu);
			}
			else if (obj == partButton)
			{
				doShow(e, partPopupMenu);
			}
			else if (obj == chartButton)
			{
				doShow(e, chartPopupMenu);
			}
			else if (obj == viewButton)
			{
				doShow(e, viewPopupMenu);
			}
			else if (obj == viewButton)
			{
				doShow(e, viewPopupMenu);
			}
			else if (obj == axisButton)
			{
				doShow(e, axisPopupMenu);
			}
			else if (cmd.equals("Color")) 
			{
				colorMenu.show((Component) e.getSource(),0,0);
			}
			else
			{
				S.p("ScopeToolListener got "+e);
			}
		}
	};
	
	/**
	 * Null or empty input falls back to the placeholder label.
	 */
	public void setSignalButtonText(String s)
	{
		if (s == null) {s="<select signal>";}
		if (s.isEmpty()) {s="<select signal>";}
		signalButton.setText(s);
	}
	public String getSignalButtonText()
	{
		String rval = signalButton.getText();
		return rval; 
	}
	/**
	 * Returns true only on an exact match, setting the button to that label; chartActionListener
	 * uses the result to find which menu the command came from.
	 */
	public boolean updateButtonText(JButton b,  String[] labels, String cmd)
	{
		for (String p: labels)
		{
			if (p.equals(cmd))
			{
				b.setText(cmd);
				return true;
			}
		}
		return false;
	}
	/**
	 * Checks part, chart and view labels in turn, and otherwise tries axis. Picking a view also
	 * resets related buttons: e.g. "Mag" sets view Mag, axis Center, part Real. An unmatched
	 * command changes nothing, but the settings are still sent.
	 */
	ActionListener chartActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) 
		{
			String cmd = e.getActionCommand();
			if (!updateButtonText(partButton, parts, cmd))
			{
				if (!updateButtonText(chartButton, charts, cmd))
				{
					if (updateButtonText(viewButton, views, cmd))
					{
						if (cmd.equals("Sig"))
						{
							 updateButtonText(axisButton, axes, "Normal");
						}
						else
						if (cmd.equals("Ref"))
						{
							 updateButtonText(axisButton, axes, "Normal");
						}
						else // all other traces are centered around 0
						{
							 updateButtonText(axisButton, axes, "Center");
						}
						if (cmd.equals("FFT"))
						{
							updateButtonText(partButton, parts, "Complex");
						}
						if (cmd.equals("IFFT"))
						{
							updateButtonText(partButton, parts, "Complex");
						}
						if (cmd.equals("Mag"))
						{
							updateButtonText(partButton, parts, "Real");
						}
						if (cmd.equals("PeakMag"))
						{
							updateButtonText(partButton, parts, "Real");
						}
					}
					else
					{
						updateButtonText(axisButton, axes, cmd);
					}
				}
			}
			conveyTraceParams();
		}
	};
	
	ActionListener signalSelectionActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) 
		{
			String cmd = e.getActionCommand();
			setSignalButtonText(cmd);
			// trace description fields; index 0 is left unset
			String[] ss = new String[12];
			ss[1] = cmd;
			ss[2] = (String)vSpinner.getValue();
			ss[3] = "0";
			ss[4] = "0";
			ss[5] = "0";
			ss[6] = "0";
			ss[7] = "Complex";
			ss[8] = "Lines";
			ss[9] = "Sig";
			ss[10] = "Normal";
			ss[11] = "N";
			editor.addTrace(ss);
		}
	};
	
	/**
	 * A change in any one spinner sends all three scales, then the full trace settings.
	 */
	ChangeListener scaleChangeListener = new ChangeListener()
	{
	    public void stateChanged(ChangeEvent e)
	    {
	    	String hScaleStr = (String)hSpinner.getValue();
	    	String vScaleStr = (String)vSpinner.getValue();
	    	String sScaleStr = (String)sSpinner.getValue();
	    	editor.setHScale(hScaleStr);
	    	editor.setVScale(vScaleStr);
	    	editor.setSScale(sScaleStr);
	        conveyTraceParams();
	    }
	};
	
	public String getHScaleStr()
	{
		return (String)hSpinner.getValue();
	}
	public String getSScaleStr()
	{
		return (String)sSpinner.getValue();
	}
	/**
	 * Setting a different value fires scaleChangeListener, which pushes scales and settings to the
	 * editor.
	 */
	public void setHScaleStr(String val)
	{
		hSpinner.setValue(val);
	}
	public void setSScaleStr(String val)
	{
		sSpinner.setValue(val);
	}
	
	/**
	 * Reads the current button labels as the trace settings, so they must hold values from the
	 * label arrays.
	 */
	public void conveyTraceParams()
	{
    	editor.setTraceParams((String)vSpinner.getValue(), 
    			              partButton.getText(), 
    			              chartButton.getText(), 
    			              viewButton.getText(), 
    			              axisButton.getText());
	}
	
	/**
	 * Setting button text fires no listener, but a changed vScale fires scaleChangeListener, which
	 * sends the settings back to the editor.
	 */
	public void setTraceParams(String vScale, String part, String chart, String view, String axis)
	{
    	partButton.setText(part);
    	chartButton.setText(chart);
    	viewButton.setText(view);
    	axisButton.setText(axis);
    	vSpinner.setValue(vScale);
	}
	
	public void setTrigger(String[] parts)
	{
		
	}
	
	/**
	 * Prints only the ScreenPane, not the control strip.
	 */
	public void doPrint()
	{
		PrintUtilities printUtils = new PrintUtilities(screen);
		printUtils.print();
	}

}
