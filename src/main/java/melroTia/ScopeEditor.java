/*
 * Draws an oscilloscope-style view on a shared screen pane. Each plotted signal is a Trace
 * component and each draggable cursor is a Marker component; both are sized to cover the whole
 * pane and registered with a Rearrange helper that routes drags and selection. At paint time a
 * trace reads its samples from symbol-table storage and maps them to pixels through gain and
 * offset. It can show the raw data, an FFT, a magnitude, a running peak magnitude or an inverse
 * FFT. Marker offsets are pushed to the recorder as trigger level and trigger offset, and marker
 * labels show values read from the selected trace. The whole setup is saved as, and restored from,
 * colon-separated text lines.
 */
package melroTia;

import compiler.HistoryStamp;
import compiler.Storage;

import dsp.DSPWrapper;
import dsp.WindowFunctions;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class ScopeEditor {

	ScreenPane screen;
	Font aFont;
	FontMetrics metrics;
	/**
	 * Horizontal zoom divisor for the Sig and Ref views; setHScale also copies it into the signal
	 * bracket's fraction.
	 */
	double hScale = 1.0;
	/**
	 * Horizontal zoom divisor for the spectrum views; setSScale also copies it into the spectrum
	 * bracket's fraction.
	 */
	double sScale = 1.0;
	double rightmostOffset = 1;
	Rearrange rearrange;
	/**
	 * Kept in the order traces were added; findTraceByName and findSelectedTrace return the first
	 * match in this order.
	 */
	ArrayList<Trace> traces;
	GarbageCan garbageCan;
	double [] symbolTableMemory;
	ScopePanel scopePanel;
	
	ArrayList<Marker> markers;

	Marker triggerMarker;
	Marker levelMarker;
	Marker m1Marker;
	Marker m2Marker;
	Marker m3Marker;
	Marker m4Marker;
	Marker specCenterMarker;
	Marker sigCenterMarker;
	/**
	 * Holds at most one trace, the one that feeds the recorder's trigger; removeTrace resets it to
	 * null. Being volatile, a write is seen by other threads that read it.
	 */
	volatile Trace triggerTrace;
	/**
	 * Stays unwindowed for any name other than Blackman, Hann or Hamming, because stuffFFTMemory
	 * only tests for those three.
	 */
	String fftWindowName;
	
	/**
	 * Pixels per unit of signal value at a gain of 1, so a value of 2 with vGain 1 draws 100
	 * pixels from the zero line.
	 */
	final int nominalSignalHeight = 50;
	
	public ScopeEditor(ScopePanel panel, ScreenPane scrn) {
		screen = scrn;
		scopePanel = panel;
		rearrange = new Rearrange(screen);
		traces = new ArrayList<Trace>();
		markers = new ArrayList<Marker>();
		aFont = new Font("Dialog", Font.PLAIN, 12);
		triggerMarker = addMarker(Marker.BOTTOM, "<T>", false);
		levelMarker = addMarker(Marker.LEFT, "L>", true);
		// A LEFT label sits at height/2 - height*offset, so an offset of -0.40 on a 500-pixel pane
		// puts M1 and M2 200 pixels below the centre.
		m1Marker = addMarker(Marker.LEFT, "M1>", true); m1Marker.setOffset(-0.40);
		m2Marker = addMarker(Marker.LEFT, "M2>", true); m2Marker.setOffset(-0.40);
		// A fraction of zero turns off the bracket. A count of 1 shifts the label down one row
		// (7/8 of the label height), below the Spectra marker label, which keeps count 0.
		m3Marker = addMarker(Marker.TOP, "<M3>", true); m3Marker.fraction = 0;  m3Marker.count = 1;
		m4Marker = addMarker(Marker.TOP, "<M4>", true); m4Marker.fraction = 0; m4Marker.count = 1;
		// The bracket spans a quarter of the width until setHScale replaces the fraction with the
		// horizontal scale.
		sigCenterMarker = addMarker(Marker.BOTTOM, "<Signals>", false); sigCenterMarker.fraction = 0.25;
		specCenterMarker = addMarker(Marker.TOP, "<Spectra>", false); specCenterMarker.fraction = 0.125;
		// Lifts the trigger label one row above the Signals label, which shares the BOTTOM edge.
		triggerMarker.count = 1;
		triggerTrace = null;
		rearrange.setOnSelected(new SelectedCallBack(),null);
		fftWindowName = "Blackman";
		
		garbageCan = new GarbageCan();
		garbageCan.setSize(30,30);
		screen.add(garbageCan);
		screen.addComponentListener(new ComponentAdapter(){
			// Every trace and marker covers the full pane, so each one must be resized and have
			// its label placed again whenever the pane changes size; the garbage can is then
			// pinned back to the lower-right corner.
			@Override
			public void componentResized(ComponentEvent e) {
				for (Trace trc : traces) {
					trc.resized();
				}
				for (Marker m : markers) {
					m.resized();
				}
				garbageCan.setPlace(screen, GarbageCan.LOWERRIGHT);
			}
		});
	}
	
	/**
	 * The new marker goes to rearrange so it can be dragged, to the screen so it is painted, and
	 * to markers so the resize listener reaches it; drawIt decides whether the dotted guide line
	 * is drawn.
	 */
	public Marker addMarker(int type, String name, boolean drawIt) {
		Marker rval = new Marker(type, name, drawIt);
		rearrange.addDraggable(rval);
		screen.add(rval);
		markers.add(rval);
		return rval;
	}
	
	class SelectedCallBack implements GenericCallBack {
		/**
		 * A null argument clears the selection; a Trace becomes the only selected trace. Whatever
		 * was hit, null included, becomes the item being dragged, so markers can be dragged
		 * without being selected.
		 */
		@Override
		public void cb(Object providedArg, Object generatedArg) {
			if (generatedArg == null) {
				clearSelected();
			}
			if (generatedArg instanceof Trace) {
				clearSelected();
				((Trace) generatedArg).draggableSelect(true);
			}
			rearrange.setItemBeingDragged((Draggable) generatedArg);
		}
	}
	public Trace addTriggerTraceWithDefaults(String name) {
		// Fields in order: source tag, name, vertical scale, vOff, red, green, blue, part, chart,
		// view, axis and trigger flag. The defaults give a black real line trace in the Sig view
		// that is marked as the trigger.
		Trace t = addTrace(new String[] {"default", name, "1", "0", "0", "0", "0", "Real", "Line", "Sig", "Normal", "T"});
		return t;
	}
	/**
	 * Takes the same layout that getSaveValue writes once the line is split on colons, with the
	 * leading tag in slot 0. Fewer than 11 fields, or non-numeric numbers or colours, make it
	 * throw.
	 */
	public Trace addTrace(String [] parts) {
		Trace trc = new Trace();
		trc.setLabel(parts[1]);
		trc.vScaleStr = parts[2];
		trc.vOff = Double.valueOf(parts[3]);
		trc.color = new Color(Integer.valueOf(parts[4]), Integer.valueOf(parts[5]), Integer.valueOf(parts[6]));
		trc.part = parts[7];
		trc.chart = parts[8];
		trc.view = parts[9];
		trc.axis = parts[10];
		// The length check lets an 11-field line load as a non-trigger trace.
		if (parts.length > 11 && "T".equals(parts[11])) {
			triggerTrace = trc;
		}
		traces.add(trc);
		screen.add(trc);
		rearrange.addDraggable(trc);
		if (GBL.wholeSymbolTable != null) {
			Storage storage = GBL.wholeSymbolTable.findStorageByName(parts[1]);
			// View and part are derived from the storage only when the first field is null. Arrays
			// get the Ref view, plus the Center axis for spectra, and scalars get Sig; complex
			// storage plots both parts.
			if (parts[0] == null) {
				if (storage.isArray) {
					trc.view = "Ref";
					if (GraphicUtilities.isSpectrum(parts[1])) {
						trc.axis = "Center";
					}
				} else {
					trc.view = "Sig";
				}
				if (storage.isComplex) {
					trc.part = "Complex";
				} else {
					trc.part = "Real";
				}
			}
		}
		// Clearing first leaves the new trace as the only selected one; draggableSelect also
		// pushes its settings to the scope panel.
		clearSelected();
		trc.draggableSelect(true);
		// The first setLabel ran before the trace was added to the screen, so resized returned
		// early; calling it again now sizes the trace to the pane and places its label.
		trc.setLabel(parts[1]);
		GBL.repaint(screen, "ScopeEditor 1");
		return trc;
	}
	/**
	 * Matches on the component name, which Trace.setLabel keeps equal to the label text; returns
	 * null when no trace matches.
	 */
	public Trace findTraceByName(String name) {
		for (Trace trc : traces) {
			if (trc.getName().equals(name)) {
				return trc;
			}
		}
		return null;
	}
	public void removeTrace(Trace trc) {
		if (trc == null) { return; }
		// Clearing the reference makes getTriggerSignalName fall back to its placeholder and stops
		// paintComponent from feeding the recorder.
		if (trc == triggerTrace) {
			triggerTrace = null;
		}
		screen.remove(trc);
		traces.remove(trc);
		rearrange.removeDraggable(trc);
		GBL.repaint(screen, "scopeEditor 1");
	}
	/**
	 * Every trace is deselected through draggableSelect, which also repaints; an unknown name
	 * leaves no trace selected.
	 */
	public void selectTrace(String name) {
		for (Trace trc : traces) {
			trc.draggableSelect(false);
		}
		Trace trc = findTraceByName(name);
		if (trc != null) {
			trc.draggableSelect(true);
		}
		if (trc != null) {
			scopePanel.setSignalButtonText(name);
		}
	}
	public Trace findSelectedTrace() {
		for (Trace trc : traces) {
			if (trc.isSelected) {
				return trc;
			}
		}
		return null;
	}
	/**
	 * Only resets the flags, with no repaint and no panel update; callers follow it with
	 * draggableSelect or a repaint.
	 */
	public void clearSelected() {
		for (Trace trc : traces) {
			trc.isSelected = false;
		}
	}
	/**
	 * An off length of zero gives a solid pen. Otherwise the dash is on and off pixels long, so
	 * 1000/1 is almost solid and 2/6 is sparse. A selected line is 3 pixels wide instead of 1.
	 */
	public void setStrokeDashed(Graphics2D g2, float on, float off, boolean selected) {
		BasicStroke pen;
		if (off == 0) {
			pen = new BasicStroke(selected ? 3 : 1);
		} else {
			pen = new BasicStroke(selected ? 3 : 1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] {on,off}, 0);
		}
		g2.setStroke(pen);
	}
	/*
	 * This label is movable.
	 * It has a label and is movable.
	 */

	class Marker extends JComponent implements Draggable {
		/**
		 * Orientation codes, naming the pane edge the marker label sits on; TOP and BOTTOM labels
		 * slide horizontally, LEFT and RIGHT labels slide vertically.
		 */
		public static final int LEFT = 0;
		public static final int RIGHT = 1;
		public static final int TOP = 2;
		public static final int BOTTOM = 3;
		/**
		 * Number of rows, each 7/8 of the label height, that a TOP or BOTTOM label is shifted
		 * inward from its edge so labels on the same edge do not overlap.
		 */
		int count;
		int orientation;
		JLabel label;
		/**
		 * Distance from the pane centre as a fraction of the pane size. A positive value moves the
		 * label left for TOP/BOTTOM and up for LEFT/RIGHT, so 0.25 on an 800-pixel width centres
		 * it at 200.
		 */
		double offset;
		Graphics2D g2;
		int width;
		int height;
		Color color;
		boolean drawLine = true;
		/**
		 * Bracket width as a fraction of the pane width; zero draws no bracket.
		 */
		double fraction;
		
		public void setOffset(double v) { offset = v; }
		public Marker(int o, String name, boolean l) {
			setName(name);
			orientation = o;
			drawLine = l;
			label = new JLabel(name);
			count = 0;
			offset = 0d;
			// Sets the editor-wide metrics that every Marker and Trace uses to size its label; all
			// of them use aFont.
			metrics = getFontMetrics(aFont);
			add(label);
			// The text is blanked so the following setLabel sees a change and sizes the label.
			label.setText("");
			setLabel(name);
			color = Color.black;
			fraction = 0;
		}
		/**
		 * Relayout happens only when the text actually changes, so the frequent readout updates
		 * during drags and paints do not resize unchanged labels.
		 */
		public void setLabel(String name) {
			label.setFont(aFont);
			if (!name.equals(label.getText())) {
				label.setText(name);
				int w = metrics.stringWidth(name);
				int h = metrics.getHeight();
				label.setSize(w,h);
				resized();
			}
		}
		/**
		 * Hit test against the label rectangle in parent coordinates: 0 inside and 1e99 outside,
		 * so a marker is only grabbed by its label.
		 */
		public double draggableDistance(int x, int y) {
			Point ul = new Point(getLocation().x + label.getLocation().x, getLocation().y + label.getLocation().y);
			Point lr = new Point(getLocation().x + label.getLocation().x + label.getSize().width, getLocation().y + label.getLocation().y + label.getSize().height);
			if (ul.x <= x && x <= lr.x) {
				if (ul.y <= y && y <= lr.y) {
					return 0;
				}
			}
			return 1e99;
		}
		/**
		 * Markers keep no selection state, so selecting one changes nothing.
		 */
		@Override
		public void draggableSelect(boolean select) {
			
		}
		/**
		 * Example for TOP with width 800, offset 0.1 and a 40x16 label: x = 400 - 80 - 20 = 300,
		 * and with count 1, y = 16*7/8 = 14.
		 */
		public void setLabelLocation() {
			if (orientation == Marker.TOP) {
                int x = getSize().width / 2 - (int) (getSize().width * offset) - label.getSize().width / 2;
                int y = count * label.getSize().height * 7 / 8;
                label.setLocation(x, y);
            } else if (orientation == Marker.BOTTOM) {
                int x = getSize().width / 2 - (int)(getSize().width * offset) - label.getSize().width / 2;
                int y = getSize().height - label.getSize().height - count * label.getSize().height * 7 / 8;
                label.setLocation(x, y);
            } else if (orientation == Marker.LEFT) {
                int x = 0;
                int y = getSize().height / 2 - (int)(getSize().height * offset) - label.getSize().height / 2;
                label.setLocation(x, y);
            } else { // RIGHT
                int x = getSize().width - label.getSize().width - 2;
                int y = getSize().height / 2 - (int)(getSize().height * offset) - label.getSize().height / 2;
                label.setLocation(x, y);
            }
		}
		/**
		 * Inverts the centre mapping of setLabelLocation: offset = (size/2 - position)/size, so x
		 * = 200 on a width of 800 gives 0.25.
		 */
		@Override
		public void draggableSetLocation(int x, int y) {
			if (orientation == TOP || orientation == BOTTOM) {
				setOffset((double) (getSize().width/2-x) / getSize().width);
			} else {
				setOffset((double) (getSize().height/2-y) / getSize().height);
			}
			// The recorder is updated after the new offset is set, so it receives this drag step's
			// offset.
			if (this == triggerMarker) {
				updateTriggerLevelAndOffset();
			}
			// Any marker drag refreshes the M1/M2 readouts against the selected trace and shows
			// 0.00 on M3/M4 until generateXYY writes real readings on the next paint of the
			// selected trace.
			updateMarkerLabel(m1Marker, null);
			updateMarkerLabel(m2Marker, null);
			updateMarkerLabel(m3Marker, 0.0);
			updateMarkerLabel(m4Marker, 0.0);
			setLabelLocation();
		}
		public void resized() {
			// Markers are built before being added to the screen, so a resize before that has no
			// parent to copy.
			if (getParent() == null) { return; }
			setSize(getParent().getSize());
			setLabelLocation();
			GBL.repaint(this, "ScopeEditor 3");
		}
		public void draggableReleased() {
		}
		/**
		 * Example bracket: width 800 and fraction 0.25 give 200 pixels around the label centre.
		 * With a 60-pixel label centred at 400, segments run from 300 to 370 and from 430 to 500;
		 * a bracket narrower than the label becomes one line along the label's inner edge.
		 */
		@Override
		public void paintComponent(Graphics g) {
			label.setVisible(true);
			g2 = (Graphics2D) g;
			width = getSize().width;
			height = getSize().height;
			g2.setStroke(new BasicStroke(2));
			label.setForeground(color);
			if (fraction != 0) {
				int bracketWidth = (int)(getWidth() * fraction);
				int labelWidth = label.getWidth();
				int labelCenter = (int)(getWidth() * (0.5 - offset));
				int y = label.getLocation().y;
				y += label.getHeight() / 2;
				if (bracketWidth > labelWidth) {
					g2.drawLine(labelCenter - bracketWidth / 2, y, labelCenter - labelWidth/2, y);
					g2.drawLine(labelCenter + bracketWidth / 2, y, labelCenter + labelWidth/2, y);
				} else {
					if (orientation == Marker.TOP) {
						y += label.getHeight() / 2;
					} else {
						y -= label.getHeight() / 2;
					}
					g2.drawLine(labelCenter - bracketWidth / 2, y, labelCenter + bracketWidth / 2, y);
				}
			}
			g2.setColor(color);
			// The guide line is dotted, 1 pixel on and 4 off.
			setStrokeDashed(g2, 1, 4, false);
			
			int xLoc;
			int yLoc;
			if (drawLine) {
				// TOP/BOTTOM markers draw a vertical line from the top down to just above the
				// bottom label row. LEFT/RIGHT markers draw a horizontal line from 2 pixels past
				// the label width to the right edge.
				if (orientation == Marker.TOP || orientation == Marker.BOTTOM) {
					xLoc = label.getLocation().x + label.getWidth()/2;
					yLoc = height - label.getHeight() - 2;
					g2.drawLine(xLoc, 0, xLoc, yLoc);
				} else {
					xLoc = label.getWidth() + 2;
					yLoc = label.getLocation().y + label.getHeight()/2;
					g2.drawLine(xLoc, yLoc, width, yLoc);
				}
			}
		}
		@Override
		public Rectangle draggableGetLimits() {
			return new Rectangle(getSize());
		}
	}
	/**
	 * The placeholder is returned when no trace is the trigger.
	 */
	public String getTriggerSignalName() {
		if (triggerTrace == null) { return "<signal>"; }
		return triggerTrace.getName();
	}
	/**
	 * Replaces the trigger trace while keeping its vertical offset and the level marker's distance
	 * from it. Example: old vOff 0.1 and level 0.3 give a distance of 0.2, so the new trace gets
	 * vOff 0.1 and the level stays at 0.3. With no previous trigger trace, both end up at 0.
	 */
	public void setTriggerSignalName(String name) {
		double offset = 0, levelOffset = 0;
		clearSelected();
		// The recorder's trigger storage is dropped during the swap; the new trace's first paint
		// registers its own storage.
		GBL.recorder.setTriggerStorage(null);
		if (triggerTrace != null) {
			offset = triggerTrace.vOff;
			if (levelMarker != null) {
				levelOffset = levelMarker.offset - offset;
			}
			removeTrace(triggerTrace);
		}
		triggerTrace = addTriggerTraceWithDefaults(name);
		triggerTrace.vOff = offset;
		if (levelMarker != null) {
			levelMarker.setOffset(levelOffset + offset);
		}
		updateTriggerLevelAndOffset();
		GBL.repaint(screen, "ScopeEditor 5");
	}
	/*
	 * coordinates of the trace and marker and then
	 * scale by height of trace and it's gain.
	 * The marker is fixed and the trace moves.
	 */
	public double diffInTrace(Marker m, Trace t) {
		// Converts a marker position into signal units, since a value v is drawn v*50*vGain pixels
		// from the zero line. Example: marker 0.3, vOff 0.1, trace height 500 and vGain 2 give
		// 0.2*500/50/2 = 1.0.
		double v = m.offset - t.vOff;
		v = v * t.getHeight() / nominalSignalHeight / t.vGain;
		return v;
	}
	/**
	 * The level goes to the recorder in signal units of the trigger trace, while the trigger
	 * offset goes as the raw marker fraction.
	 */
	public void updateTriggerLevelAndOffset() {
		if (triggerTrace != null) {
			GBL.recorder.setTriggerLevel(diffInTrace(levelMarker, triggerTrace));
		}
		if (triggerMarker != null) {
			GBL.recorder.setTriggerOffset(triggerMarker.offset);
		}
	}
	/**
	 * The type of actual picks the text. Null shows the marker's value on the selected trace with
	 * a trailing '>'. A Double shows as <v>, a Complex as <re,im>, a String verbatim and an
	 * Integer as <i>; anything else shows the marker name. Without a symbol table or a selected
	 * trace, the label reverts to the name.
	 */
	public void updateMarkerLabel(Marker m, Object actual) {
		// Two decimals with at least one integer digit, so 1 becomes 1.00 and 0.456 becomes 0.46.
		NumberFormat formatter = new DecimalFormat ("#0.00");
		String val;
		if (m == null) { return; }
		Trace t = null;
		if (GBL.wholeSymbolTable != null) {
			if ((t = findSelectedTrace()) != null) {
				val = m.getName();
				if (actual == null) {
					double v = diffInTrace(m, t);
					val = formatter.format(v) + ">";
				} else if (actual instanceof Double) {
					val = "<" + formatter.format((double)actual) + ">";
				} else if (actual instanceof Complex) {
					Complex ac = (Complex) actual;
					val = "<" + formatter.format(ac.real()) + "," + formatter.format(ac.imag()) + ">";
				} else if (actual instanceof String) {
					val = (String) actual;
				} else if (actual instanceof Integer) {
					int i = (int)actual;
					val = "<" + i + ">";
				} else {
					val = m.getName();
				}
				m.setLabel(val);
				return;
			}
		}
		m.setLabel(m.getName());
	}
	double [] aval = null;
	double [] sval = null;
	/*
	 * signals offset is the center of the graph.
	 * 
	 * The easiest way to plot this is from zero to N and then
	 * apply the center later. Order by this way.
	 */
	class Trace extends JComponent implements Draggable {
		Graphics2D g2;
		/**
		 * Interleaved real/imaginary pairs, so its length is twice the history depth once data has
		 * been read.
		 */
		double [] memory;
		/**
		 * Running per-bin maximum for the PeakMag view; it is reset when the storage or the window
		 * name changes.
		 */
		double [] peakMag;
		/**
		 * Zero-padded copy of memory whose length is a power of two, used as the in-place FFT
		 * buffer.
		 */
		double [] fftMemory;
		Storage peakStorage;
		int width;
		int height;
		double vGain; // absolute gain
		String vScaleStr;
		String part;
		String chart;
		String view;
		String axis;
		double vOff; // relative offset applied to gain
		double hGain; // absolute gain
		double hOff; // relative offset applied to gain
		/**
		 * Factor applied to a sample index for the M3/M4 readouts: 1 in the Sig and Ref views,
		 * 1/(depth*period) in the spectrum views.
		 */
		double hMarkerGain;
		JLabel label;
		boolean isSelected;
		Color color = Color.black;
		/**
		 * Pixel coordinates built by generateXYY; only the first pointIndex entries are drawn.
		 */
		int [] x;
		int [] y;
		int [] yi;
		int pointIndex;
		Storage storage;
		String peakWindowName;
		
		public Trace() {
			memory = new double[2];
			vScaleStr = "1";
			vOff = 0;
			hOff = 0;
			label = new JLabel();
			this.add(label);
			memory = new double[2];
			peakMag = null;
			peakStorage = null;
			fftMemory = null;
			storage = null;
			peakWindowName = "none";
		}
		/**
		 * The fields line up with addTrace's parts once split on colons. Example: a black real
		 * line trace x with scale 1 gives trace:x:1:0.0:0:0:0:Real:Line:Sig:Normal:N.
		 */
		public String getSaveValue() {
			String rval;
			rval = "trace:" +
			label.getText() + ":" +
			vScaleStr + ":" +
			vOff + ":" +
			color.getRed() + ":" +
			color.getGreen() + ":" + 
			color.getBlue() + ":" + 
			part + ":" +
			chart + ":" +
			view + ":" +
			axis + ":" +
			(this == triggerTrace ? "T" : "N") +
			"\n";
			return rval;
		}
		/**
		 * The component name is kept equal to the label text, which findTraceByName and
		 * pruneTraces rely on.
		 */
		public void setLabel(String name) {
			setName(name);
			label.setFont(aFont);
			label.setText(name);
			int w = metrics.stringWidth(name);
			int h = metrics.getHeight();
			label.setSize(w,h);
			resized();
		}
		/**
		 * Same label-rectangle hit test as Marker, so a trace is picked only by its label.
		 */
		@Override
		public double draggableDistance(int x, int y) {
			Point ul = new Point(getLocation().x + label.getLocation().x, getLocation().y + label.getLocation().y);
			Point lr = new Point(getLocation().x + label.getLocation().x + label.getSize().width, getLocation().y + label.getLocation().y + label.getSize().height);
			if (ul.x <= x && x <= lr.x) {
				if (ul.y <= y && y <= lr.y) {
					return 0;
				}
			}
			return 1e99;
		}
		@Override
		public Rectangle draggableGetLimits() {
			return new Rectangle(getSize());
		}

		/**
		 * Tests a point 10 pixels inside the label's right edge, in screen coordinates. If the
		 * garbage can reports that point inside, the trace is deleted and the signal button is
		 * cleared.
		 */
		public void draggableReleased() {
			Point p = label.getLocationOnScreen();
			p.x += label.getSize().width - 10;
			if (garbageCan.into(p)) {
				removeTrace(this);
				GBL.scopePanel.setSignalButtonText(null);
			}
		}
		/**
		 * Selecting pushes this trace's name and settings to the scope panel so its controls show
		 * this trace.
		 */
		@Override
		public void draggableSelect(boolean select) {
			isSelected = select;
			if (select) {
				scopePanel.setSignalButtonText(label.getText());
				conveyTraceParams(this);
			}
			GBL.repaint(screen, "ScopeEditor 8");
		}
		/**
		 * The trigger trace's label sits 15 pixels from the left and the others sit 5 pixels from
		 * the right, using the same vertical mapping as markers. M1/M2 readouts depend on vOff, so
		 * they are refreshed here.
		 */
		public void setLabelLocation() {
			int labelY = getSize().height/2 - (int)(getSize().height * vOff) - label.getSize().height/2;
			if (this == triggerTrace) {
				label.setLocation(15, labelY);
			} else {
				label.setLocation(getSize().width - label.getSize().width - 5, labelY);
			}
			updateMarkerLabel(m1Marker, null);
			updateMarkerLabel(m2Marker, null);
		}
		/**
		 * A drag only changes vOff. The level marker moves by the same amount, so the trigger
		 * level in signal units does not change: old vOff 0.1 and level 0.3 dragged to vOff 0.2
		 * put the level at 0.4.
		 */
		@Override
		public void draggableSetLocation(int x, int y) {
			double oldVOff = vOff;
			vOff = (double) (getSize().height/2-y) / getSize().height;
			if (this == triggerTrace) {
				double oldDiff = levelMarker.offset - oldVOff;
				levelMarker.setOffset(vOff + oldDiff);
				levelMarker.setLabelLocation();
				updateTriggerLevelAndOffset();
				GBL.repaint(levelMarker, "ScopeEditor 9");
			}
			setLabelLocation();
		}
		public void resized() {
			// Traces are created before being added to the screen, so the early return covers that
			// window.
			if (getParent() == null) { return; }
			setSize(getParent().getSize());
			setLabelLocation();
			GBL.repaint(screen, "ScopeEditor 10");
		}
		/**
		 * Rounds memory's length up to a power of two, so 12 gives 16 and 16 stays 16. It copies
		 * the data, windows the first memory.length entries and zeroes the rest.
		 */
		public void stuffFFTMemory(String windowName) {
			int sz = 1;
			while (sz < memory.length) {
				sz *= 2;
			}
			// The buffer is reused across paints and reallocated only when the padded size
			// changes.
			if (fftMemory == null) {
				fftMemory = new double[sz];
			}
			if (fftMemory.length != sz) {
				fftMemory = new double[sz];
			}
			int i;
			for (i=0; i<memory.length; ++i) {
				fftMemory[i] = memory[i];
			}
			if ("Blackman".equals(windowName)) {
				WindowFunctions.applyBlackman(fftMemory, memory.length);
			}
			if ("Hann".equals(windowName)) {
				WindowFunctions.applyHann(fftMemory, memory.length);
			}
			if ("Hamming".equals(windowName)) {
				WindowFunctions.applyHamming(fftMemory, memory.length);
			}
			// Continues from memory.length, so only the padding is zeroed.
			for (; i<fftMemory.length; ++i) {
				fftMemory[i] = 0;
			}
		}
		/**
		 * Runs the whole pipeline on every repaint: read the storage history, choose gain and
		 * offset for the view, transform the data if needed, build points and draw.
		 */
		public void paintComponent(Graphics g) {
			int leftMarginIndex;
			int xLoc;
			int yLoc;
			boolean doReal;
			boolean doImag;
			// The label is placed first because the selection box and zero line below use its
			// location.
			setLabelLocation();
			// The storage is looked up again on every paint, by label text, in the running symbol
			// table.
			if (GBL.runningSymbolTable != null) {
				storage = GBL.runningSymbolTable.findStorageByName(label.getText());
			}
			label.setVisible(true);
			g2 = (Graphics2D) g;
			width = getSize().width;
			height = getSize().height;
			g2.setStroke(new BasicStroke(1));
			g2.setColor(color);
			label.setForeground(color);
			// draw a box around the label if selected
			if (isSelected) {
				g2.drawRect(label.getLocation().x, label.getLocation().y, label.getSize().width, label.getSize().height);
			}
			// draw the zero line beside the label
			setStrokeDashed(g2, 2, 6, isSelected);
			Dimension d = getSize();
			yLoc = ((int)(d.height/2 - vOff * d.height));
			
			// The scale string is a divisor, so "2" gives vGain 0.5 and halves the drawn height.
			vGain = 1.0/Double.valueOf(vScaleStr);
			
			// The trigger trace registers its storage and pushes level and offset to the recorder
			// on every paint. Its zero line runs right of its left-side label; other traces draw
			// theirs from the left edge up to their label.
			if (this == triggerTrace) {
				GBL.recorder.setTriggerStorage(storage);
				updateTriggerLevelAndOffset();
				xLoc = label.getLocation().x + label.getSize().width + 5;
				g2.drawLine(xLoc, yLoc, getSize().width, yLoc);
			} else {
				g2.drawLine(0, yLoc, label.getLocation().x - 5, yLoc);
			}
			// Nothing beyond the zero line is drawn without storage or a history stamp.
			if (storage != null && storage.stamp != null) {
				HistoryStamp stamp;
				int historyDepth;
				/*
				 * get a stamp and resize
				 * the local memory
				 */
				synchronized(storage) {
					// Copying the stamp and history inside the storage's monitor keeps the copy
					// consistent with any other code that holds the same lock while it writes.
					stamp = new HistoryStamp(storage.stamp);
					historyDepth = stamp.depth();
					// Two slots per sample, because memory holds real/imaginary pairs.
					if (historyDepth * 2 != memory.length) {
						memory = new double[historyDepth*2];
					}
					// Scalars are read through unWrapHistory and arrays through copyMemoryTo.
					if (!storage.isArray) {
						stamp.unWrapHistory(memory);
					} else {
						stamp.copyMemoryTo(memory);
					}
				}
				hMarkerGain = 1;
				double period = GBL.runningSymbolTable.domainArray.getDomainElement(storage).period;
				double shortestPeriod = GBL.runningSymbolTable.domainArray.getShortestPeriod();
				double scaleSliderOffset;
				leftMarginIndex = 0;
				double triggerLineAt = -1;
				/*
				 * set the trace offset and gain
				 */
				if ("Sig".equals(view)) {
					// hGain is pixels per sample:
					// (period/shortestPeriod)*width/historyCount/hScale, so width 800, count 400
					// and equal periods give 2. hOff places the trigger time at the centre and
					// then shifts it by width/hScale*slider offset. With width 800, hScale 1 and
					// offset 0.1 that shift is 80, and the trigger line lands at 480.
					double scaleToFit = (double)width / GBL.recorder.getHistoryCount();
					hGain = period / shortestPeriod;
					hGain *= scaleToFit / hScale;
					double tmp;
					tmp = stamp.timeSinceTrigger;
					tmp /= period;
					tmp *= hGain;
					hOff = -tmp;
					hOff += (historyDepth / 2) * hGain;
					scaleSliderOffset = width / (double) historyDepth / hScale * historyDepth * sigCenterMarker.offset;
					hOff -= (scaleSliderOffset);
					triggerLineAt = width/2 + scaleSliderOffset;
				} else if ("Ref".equals(view)) {
					double scaleToFit = (double)width / historyDepth;
					hGain = period/shortestPeriod;
					hGain *= scaleToFit / hScale;
					hOff = hGain;
				} else {
					double widthOfFastest = width/sScale;
					double myWidth = widthOfFastest*shortestPeriod/period;
					hGain = myWidth/historyDepth;
					hOff = -widthOfFastest * specCenterMarker.offset;
					hOff += hGain;
					hMarkerGain = 1.0 / historyDepth / period;
				}
				/*
				 * get the data
				 */
				double [] whatToDraw = memory;
				if ("FFT".equals(view)) {
					stuffFFTMemory(fftWindowName);
					// The FFT works in place on the padded buffer, which then becomes the drawn
					// data.
					DSPWrapper.fft(fftMemory, 0, fftMemory.length, 0, fftMemory.length);
					whatToDraw = fftMemory;
				}
				if ("Mag".equals(view)) {
					stuffFFTMemory(fftWindowName);
					DSPWrapper.fft(fftMemory, 0, fftMemory.length, 0, fftMemory.length);
					// After magphz, the odd entry of each pair is divided by π.
					DSPWrapper.magphz(fftMemory, 0, fftMemory.length, 0, fftMemory.length);
					for (int n=1; n<fftMemory.length; n+=2) {
						fftMemory[n] /= Math.PI;
					}
					whatToDraw = fftMemory;
				}
				if ("PeakMag".equals(view)) {
					/*
					 * get the fft, magnitude
					 */
					stuffFFTMemory(fftWindowName);
					DSPWrapper.fft(fftMemory, 0, fftMemory.length, 0, fftMemory.length);
					DSPWrapper.magphz(fftMemory, 0, fftMemory.length, 0, fftMemory.length);
					for (int n=1; n<fftMemory.length; n+=2) {
						fftMemory[n] /= Math.PI;
					}
					/*
					 * check if we must reset the peak Mag
					 */
					if (storage != peakStorage) {
						// A peak hold from another signal or another window would be meaningless,
						// so either change starts it over.
						peakMag = null;
					}
					if (!peakWindowName.equals(fftWindowName)) {
						peakMag = null;
					}
					peakWindowName = fftWindowName;
					peakStorage = storage;
					/*
					 * check if the vector must be resized
					 */
					if (peakMag == null || peakMag.length != fftMemory.length) {
						// The size check also covers the first use and any change in the padded
						// FFT length.
						peakMag = new double[fftMemory.length];
					}
					/*
					 * update the peak data vector if we have a new high
					 */
					for (int i=0; i<fftMemory.length; i += 2) {
						// A bin pair is replaced whenever its first value exceeds the stored one;
						// the second value is copied along with it.
						if (fftMemory[i] > peakMag[i]) {
							peakMag[i] = fftMemory[i];
							peakMag[i + 1] = fftMemory[i + 1];
						}
					}
					/*
					 * finally update the draw vector
					 */
					whatToDraw = peakMag;
				}
				if ("IFFT".equals(view)) {
					// The name "None" matches no window in stuffFFTMemory, so the inverse
					// transform gets unwindowed data.
					stuffFFTMemory("None");
					DSPWrapper.ifft(fftMemory, 0, fftMemory.length, 0, fftMemory.length);
					whatToDraw = fftMemory;
				}
				// Complex enables both the real and the imaginary curve.
				doReal = "Real".equals(part) || "Complex".equals(part);
				doImag = "Imag".equals(part) || "Complex".equals(part);
				generateXYY(whatToDraw, leftMarginIndex);
				setStrokeDashed(g2, 1, 1, false);
				// Dotted vertical trigger line; outside the Sig view triggerLineAt stays at -1,
				// which puts it just off the left edge.
				g2.drawLine((int)triggerLineAt, 0, (int)triggerLineAt, height);
				// Polylines are drawn when the chart asks for Line, or whenever points are 2
				// pixels apart or closer. Real parts are almost solid and imaginary parts are
				// dashed 3/3.
				if (chart.contains("Line") || hGain <= 2) {
					if (doReal) {
						setStrokeDashed(g2, 1000, 1, isSelected);
						g2.drawPolyline(x, y, pointIndex);
					}
					if (doImag) {
						setStrokeDashed(g2, 3, 3, isSelected);			
						g2.drawPolyline(x, yi, pointIndex);
					}
				}
				// Bars run from each point to the zero line and only when points are at least 2
				// pixels apart; imaginary bars are offset one pixel right so both stay visible.
				if (chart.contains("Bar")) {
					int yaxis = getSize().height / 2 - (int)(getSize().height * vOff);
					if (hGain >= 2) {
						for (int i=0; i<pointIndex; i++) {
							if (doReal) {
								setStrokeDashed(g2, 1000, 0, isSelected);
								g2.drawLine(x[i], y[i], x[i], yaxis);
							}
							if (doImag) {
								setStrokeDashed(g2, 3, 3, isSelected);			
								g2.drawLine(x[i]+1, yi[i], x[i]+1, yaxis);
							}
						}
					}
				}
			}
		}
		/**
		 * Walks the samples from the last index down to 1, filling x, y and yi from slot 0 upward.
		 * A point whose x is negative, or whose index is at or below leftMarginIndex, is
		 * overwritten by the next one because pointIndex does not advance.
		 */
		private void generateXYY(double [] data, int leftMarginIndex) {
			int ix;
			int ii;
			int len = data.length/2;
			x = new int[len];
			y = new int[len];
			yi = new int[len];
			pointIndex=0;
			double m3Closest = 1e99;
			int m3Val = 0;
			double m4Closest = 1e99;
			int m4Val = 0;
			double d;
			double xval;
			double yval_d;
			double ival;
			double m3loc;
			double m4loc;
			double rd;
			double id;
			boolean dbOf = axis.contains("db");
			// M3/M4 pixel positions, found from their offsets the same way marker labels are
			// centred.
			m3loc = (0.5 - m3Marker.offset) * getSize().width;
			m4loc = (0.5 - m4Marker.offset) * getSize().width;
			for (ix=len; ix > 0; --ix) {
				ii = ix - 1;
				if (axis.startsWith("Center")) {
					// For the "Center" axes the two halves of the buffer are swapped so
					// index zero lands in the middle, e.g. with len 8 index 0 maps to 4 and index
					// 5 maps to 1.
					if (ii >= len/2) {
						ii -= len/2;
					} else {
						ii += len/2;
					}
				}
				// Example with width 800, len 100, hGain 8 and hOff 8: ix 100 gives 400 + 400 - 8
				// = 792.
				xval = width/2 + (ix - len/2) * hGain;
				xval -= hOff;
				x[pointIndex] = (int) Math.round(xval);
				rd = data[ii*2];
				// The real part is converted to decibels, so 0.1 becomes -20.
				if (dbOf) {
					rd = 20.0*Math.log10(rd);
				}
				// Converts the value to a pixel height above this trace's zero line.
				d = (rd) * nominalSignalHeight * vGain;
				yval_d = height/2 - vOff*height - d;
				y[pointIndex] = (int) Math.round(yval_d);
				id = data[ii*2 + 1];
				if (dbOf) {
					id = Math.log10(id);
				}
				d = (id) * nominalSignalHeight * vGain;
				ival = height/2 - vOff*height - d;
				yi[pointIndex] = (int) Math.round(ival);
				if (x[pointIndex] >= 0) {
					if (ix > leftMarginIndex) {
						++pointIndex;
					}
				}
				// Only the selected trace tracks the sample nearest each of M3 and M4. For Center
				// axes, swapped indices in the upper half become negative, so with len 8 data
				// index 6 reads -2 and index 0 reads 0 at the centre.
				if (isSelected) {
					if (axis.startsWith("Center") && ii >= len/2) {
						ii -= len;
					}
					if (m3Closest > Math.abs(m3loc - xval)) {
						m3Closest = Math.abs(m3loc - xval);
						m3Val = ii;
					}
					if (m4Closest > Math.abs(m4loc - xval)) {
						m4Closest = Math.abs(m4loc - xval);
						m4Val = ii;
					}
				}
				
			}
			// A reading is shown only if the nearest point lies within two sample widths, for
			// example 16 pixels when hGain is 8; otherwise the placeholder text is shown.
			if (isSelected) {
				if (m3Closest < 2 * hGain) {
					updateMarkerLabel(m3Marker, m3Val * hMarkerGain);
				} else {
					updateMarkerLabel(m3Marker, "<m3>");
				}
				if (m4Closest < 2 * hGain) {
					updateMarkerLabel(m4Marker, m4Val * hMarkerGain);
				} else {
					updateMarkerLabel(m4Marker, "<m4>");
				}
			}
		}
	}
	/**
	 * Straight-line interpolation: lx 0, rx 10, ly 0, ry 5 at x 4 give 2. Equal x ends return the
	 * average of the two y values instead of dividing by zero.
	 */
	public double doInterpolation(double x, double lx, double rx, double ly, double ry) {
		if (lx == rx) {
			return (ly+ry)/2;
		}
		double slope = (ry-ly)/(rx-lx);
		return ly + slope * (x-lx);
	}
	/**
	 * Recolours only the selected trace; with no selection nothing changes.
	 */
	public void setColor(Color color) {
		Trace trc = findSelectedTrace();
		if (trc != null) {
			trc.color = color;
			GBL.repaint(trc, "ScopeEditor 11");
		}
	}
	public void repaint(String who) {
		GBL.repaint(screen, who + ":" + "ScopeEditor 1");
	}
	public void setRightmostOffset(double scl) {
		rightmostOffset = scl;
		GBL.repaint(screen, "ScopeEditor 13");
	}
	/**
	 * The string is parsed as a double and also sets the signal bracket's width, so "0.5" draws a
	 * bracket half the pane wide. No repaint is requested here.
	 */
	public void setHScale(String str) {
		hScale = Double.valueOf(str);
		sigCenterMarker.fraction = hScale;
	}
	/**
	 * Same as setHScale, but for the spectrum zoom and bracket.
	 */
	public void setSScale(String str) {
		sScale = Double.valueOf(str);
		specCenterMarker.fraction = sScale;
	}
	/**
	 * For the trigger trace, the level marker's distance from the trace is scaled by old/new scale
	 * so the trigger level in signal units stays the same. Going from "1" to "2", a distance of
	 * 0.2 becomes 0.1.
	 */
	public void setVScale(String scl) {
		Trace trc = findSelectedTrace();
		if (trc == null) {
			return;
		}
		if (trc == triggerTrace) {
			double offoff = levelMarker.offset - triggerTrace.vOff;
			double scale = Double.valueOf(trc.vScaleStr) / Double.valueOf(scl);
			offoff = offoff * scale;
			levelMarker.setOffset(offoff + triggerTrace.vOff);
			levelMarker.setLabelLocation();
		}
		trc.vScaleStr = scl;
		GBL.repaint(screen, "ScopeEditor 14");
	}
	/**
	 * Writes trace lines first, then the trigger, scales, sliders and markers lines. The trigger
	 * offset is written as 0.0 when there is no trigger trace.
	 */
	public String getSaveValue() {
		String rval = "";
		for (Trace t : traces) {
			rval += t.getSaveValue();
		}
		rval += "trigger:" +
		(triggerTrace != null ? triggerMarker.offset : 0.0) + ":" +
		levelMarker.offset + ":" +
		GBL.recorder.getHistoryCount() + ":" +
		GBL.recorder.getAutoTriggerCount() + ":" +
		(GBL.recorder.positiveEdge ? "+" : "-") + ":" +
		(GBL.recorder.acCoupling ? "AC" : "DC") + ":" +
		fftWindowName +
		"\n";
		rval += "scales:" +
		GBL.scopePanel.getHScaleStr() + ":" + 
		GBL.scopePanel.getSScaleStr() + "\n";
		rval += "sliders:" + sigCenterMarker.offset + ":" + specCenterMarker.offset + "\n";
		rval += "markers:" + m1Marker.offset + ":" + m2Marker.offset + ":" + m3Marker.offset + ":" + m4Marker.offset + "\n";
		return rval;
	}
	/**
	 * parts[0] is the line tag. M3 and M4 are read only when present, so a line with only M1 and
	 * M2 still loads.
	 */
	public void setMarkers(String [] parts) {
		m1Marker.setOffset(Double.valueOf(parts[1]));
		m2Marker.setOffset(Double.valueOf(parts[2]));
		if (parts.length > 3) {
			m3Marker.setOffset(Double.valueOf(parts[3]));
		}
		if (parts.length > 4) {
			m4Marker.setOffset(Double.valueOf(parts[4]));
		}
	}
	public void setSliders(String[] parts) {
		sigCenterMarker.setOffset(Double.valueOf(parts[1]));
		specCenterMarker.setOffset(Double.valueOf(parts[2]));
		GBL.repaint(screen, "ScopeEditor 15");
	}
	public void setScales(String[] parts) {
		GBL.scopePanel.setHScaleStr(parts[1]);
		GBL.scopePanel.setSScaleStr(parts[2]);
		GBL.repaint(screen, "ScopeEditor 16");
	}
	/**
	 * Reads the fields in the order getSaveValue writes them after the trigger tag.
	 */
	public void restoreTrigger(String[] parts) {
		triggerMarker.setOffset(Double.valueOf(parts[1]));
		levelMarker.setOffset(Double.valueOf(parts[2]));
		GBL.recorder.setHistoryCount(Integer.valueOf(parts[3]));
		GBL.recorder.setAutoTriggerCount(Integer.valueOf(parts[4]));
		GBL.recorder.positiveEdge = "+".equals(parts[5]);
		GBL.recorder.acCoupling = "AC".equals(parts[6]);
		fftWindowName = parts[7];
		GBL.repaint(screen, "ScopeEditor 17");
	}
	/**
	 * addTrace selects the new trace, so the flag is cleared afterwards; the panel has already
	 * received that trace's settings.
	 */
	public void restoreTrace(String[] parts) {
		Trace t = addTrace(parts);
		t.isSelected = false;
	}
	public void conveyTraceParams(Trace trace) {
		GBL.scopePanel.setTraceParams(
				trace.vScaleStr, 
				trace.part, 
				trace.chart,
				trace.view,
				trace.axis);
	}
	/**
	 * Applies the panel's settings to the selected trace, the reverse of conveyTraceParams; the
	 * screen is repainted even when nothing is selected.
	 */
	public void setTraceParams(String vScale, String part, String chart, String view, String axis) {
		Trace trace = findSelectedTrace();
		if (trace != null) {
			trace.vScaleStr = vScale;
			trace.part = part;
			trace.chart = chart;
			trace.view = view;
			trace.axis = axis;
		}
		GBL.repaint(screen, "ScopeEditor 18");
	}
	public void clear() {
		// Iterates over a copy because removeTrace removes from traces.
		ArrayList<Trace> trcs = new ArrayList<Trace>(traces);
		for (Trace t : trcs) {
			removeTrace(t);
		}
	}
	/*
	 * remove any traces who's signal is not in
	 * the symbol table.
	 */
	public void pruneTraces() {
		// Without a symbol table nothing can be checked, so every trace is kept.
		if (GBL.wholeSymbolTable == null) { return; }
		if (traces == null) { return; }
		ArrayList<Trace> trcs = new ArrayList<Trace>(traces);
		for (Trace trc : trcs) {
			Storage s = GBL.wholeSymbolTable.findStorageByName(trc.getName());
			if (s == null) {
				// If the removed trace's name is on the signal button, the button is cleared so it
				// no longer names a missing signal.
				if (trc.getName().equals(GBL.scopePanel.getSignalButtonText())) {
					GBL.scopePanel.setSignalButtonText(null);
				}
				removeTrace(trc);
			}
		}
	}
}
