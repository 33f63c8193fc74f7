/*
 * Manages a schematic canvas of module instances, the wires from their input labels to other
 * bodies' output labels, and domains, placing each as a draggable component on a ScreenPane
 * through a Rearrange helper. User gestures arrive through the select and release callbacks, which
 * set the selection, attach a dragged wire to a snapped output label, or delete the selection when
 * a body or domain is dropped on the garbage can. The instances list doubles as the lock for all
 * three lists, and the schematicChanged flag records edits that the periodic listener hands to the
 * Linker before it writes the backing file. The schematic is saved and restored as colon-separated
 * text lines, each starting with a tag such as instance, param, wire or domain.
 */
package melroTia;

import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import velneTra.Backable;
import velneTra.FileIO;
import velneTra.Stderr;

public class SchematicEditor implements Backable {
	
	/**
	 * Rearrange does the dragging, selection and snapping for every component registered with
	 * addDraggable.
	 */
	Rearrange rearrange;
	/**
	 * The monitor of this list also guards wires and domains; most methods lock it before touching
	 * any of the three lists.
	 */
	ArrayList<SchematicInstance> instances;
	ArrayList<SchematicWire> wires;
	ArrayList<SchematicDomain> domains;
	GarbageCan garbageCan;
	Linker linker;
	ScreenPane screen;
	
	public SelectCallBack selectCallBack;
	public ReleaseCallBack releaseCallBack;
	
	/**
	 * Set by any edit that needs relinking; periodicCompile passes it to the linker and resets it
	 * under the instances lock.
	 */
	boolean schematicChanged; 
	
	public SchematicEditor(ScreenPane scrn) {
		screen = scrn;
		rearrange = new Rearrange(screen);
		
		selectCallBack = new SelectCallBack();
		releaseCallBack = new ReleaseCallBack();
		// Neither callback reads its myarg, so the null and "release" arguments have no effect on
		// behaviour.
		rearrange.setOnSelected(selectCallBack,null);
		rearrange.setOnReleased(releaseCallBack,"release");
		
		// Keeps the garbage can pinned to the lower-right corner whenever the screen is resized.
		screen.addComponentListener(screenComponentListener);
		
		instances = new ArrayList<SchematicInstance>();
		wires = new ArrayList<SchematicWire>();
		domains = new ArrayList<SchematicDomain>();
		linker = new Linker();
		
		schematicChanged = false;
		
		// Registers periodicCompile with GBL.periodic, which is what drives relinking and
		// backing-file writes.
		GBL.periodic.add(periodicCompile);
		
		garbageCan = new GarbageCan();

		screen.add(garbageCan);
		garbageCan.setSize(50,50);
	}
	
	ComponentListener screenComponentListener = new ComponentListener() {
		public void componentHidden(ComponentEvent e) {}
		public void componentMoved(ComponentEvent e) {}
		public void componentResized(ComponentEvent e) {
			garbageCan.setPlace(screen,GarbageCan.LOWERRIGHT);
			screen.repaint();
		}
		public void componentShown(ComponentEvent e) {}
	};
	
	/**
	 * Copies the file's text into the play space under its root name plus any extension, asking
	 * before overwriting an existing copy; returns the new local file, or null when the user
	 * declines the overwrite. The play-space path is joined by plain string concatenation, so it
	 * must already end in a separator.
	 */
	public File doImport(File file) {
		String name = FileIO.getFileRootName(file);
		String ext = FileIO.getExtension(file);
		if (ext != null) {
			name += ("."+ext);
		}
		File localFile = new File(GBL.thePlaySpace + name);
		if (localFile.exists()) {
			boolean overWrite =
				FileIO.confirm("\""+name+"\"" + " already exists...."+
										"\n OVERWRITE?  (Recommended)");
			if (!overWrite) {
				FileIO.notify("Module Import:"," Module Import Aborted");
				return null;
			}
		}
		String from = FileIO.readEntireFile(file);
		FileIO.writeEntireFile(localFile,from);
		return localFile; 
	}
	
	public void addWithPossibleImport(File file) {
		String name = FileIO.getFileRootName(file);
		// If the user declines the import, the instance is still added from the original file;
		// only a declined overwrite inside doImport stops the add.
		if (FileIO.shouldTreatAsReadOnly(GBL.thePlaySpace,file)) {
			boolean doImport =
				FileIO.confirm("\""+name+"\"" + " is not in your PlaySpace"+
											"\n would you like to import it into your PlaySpace?");
			if (doImport) {
				file = doImport(file);
				if (file == null) {
					return;
				}
			}
		}
		addInstance(file,null);
	}
	
	/**
	 * The name defaults to the file's root name and is made unique before the instance is built.
	 * The SchematicInstance constructor reads and compiles the file outside the lock.
	 */
	public SchematicInstance addInstance(File file,String name) {
		if (name == null) {
			name = FileIO.getFileRootName(file);
		}
		name = ensureUniqueInstanceName(name);
		SchematicInstance instance = new SchematicInstance(file,name); 
		synchronized(instances) {
			// Instances loaded from the same path share one ModuleSource object, so an edit to
			// that source is seen by every such instance.
			for (SchematicInstance ins : instances) {
				String pn = ins.moduleSource.getBackingFile().getPath();
				if (file.getPath().equals(pn)) {
					instance.moduleSource = ins.moduleSource;
				}
			}
			screen.add(instance.body);
			instance.body.setParamListener(paramListener);
			instance.body.setLocation(100,100);
			instances.add(instance);
			rearrange.addDraggable(instance.body);
			// Selecting the new instance raises it to the top, and updateWires creates a wire for
			// each of its input labels.
			selectInstance(instance);
			updateWires();
			screen.repaint();
			schematicChanged = true;
			return instance;
		}
	}
	
	public SchematicDomain addDomain() {
		SchematicDomain domain = new SchematicDomain();
		domain.setParamListener(paramListener);
		synchronized(instances) {
			domains.add(domain);
			screen.add(domain);
			rearrange.addDraggable(domain);
			screen.repaint();
			schematicChanged = true;
		}
		return domain;
	}
	
	public void removeDomain(SchematicDomain domain) {
		synchronized(instances) {
			domains.remove(domain);
			screen.remove(domain);
			rearrange.removeDraggable(domain);
		}
	}
	
	/**
	 * The updateWires call drops this body's input wires and leaves any wire that pointed at one
	 * of its outputs unconnected, because findBodyWithOutput no longer finds that label.
	 */
	public void removeInstance(SchematicInstance instance) {
		synchronized(instances) {
			screen.remove(instance.body);
			instances.remove(instance);
			rearrange.removeDraggable(instance.body);
			updateWires();
		}
	}
	
	public SchematicInstance findInstance(SchematicBody body) {
		synchronized(instances) {
			for (SchematicInstance ins : instances) {
				if (ins.body == body) {
					return ins;
				}
			}
			return null;
		}
	}
	
	/**
	 * Handles the end of a drag. A released wire attaches only when its drag point equals a snap
	 * point exactly, so it relies on Rearrange having moved the point onto one registered by
	 * setSnapToPoints; otherwise it keeps its previous target.
	 */
	class ReleaseCallBack implements GenericCallBack {
		public void cb(Object myarg, Object generated) {
			if (generated instanceof SchematicWire) {
				schematicChanged = true;
				SchematicWire w = (SchematicWire) generated;
				Point p = w.getDragPoint();
				for (SnapPoint sp : snapPoints) {
					if (p.x == sp.x &&  p.y == sp.y) {
						w.setTo(sp.body,sp.lbl);
					}
				}
			}
			if (generated instanceof Draggable) {
				((Draggable)generated).draggableReleased();
			}
			if (generated instanceof SchematicBody) {
				SchematicBody body = (SchematicBody) generated;
				// Dropping a body or domain on the can deletes everything currently selected, not
				// just the dropped item.
				if (garbageCan.into(body)) {
					executeDeleteCommand();
				}
			}
			if (generated instanceof SchematicDomain) {
				SchematicDomain domain = (SchematicDomain) generated;
				Point p = domain.getLocationOnScreen();
				if (garbageCan.into(p)) {
					executeDeleteCommand();
				}
			}
			screen.repaint();
		}
	}
	
	/**
	 * Sits at the body's right edge and at the vertical middle of one output label. Example: body
	 * at (200,40) with width 80, label at y 30 with height 16, gives the point (280,78).
	 */
	class SnapPoint extends Point {
		SchematicBody body;
		JLabel lbl;
		public SnapPoint(SchematicBody b, JLabel l) {
			super(b.getLocation().x+b.getSize().width,
					  b.getLocation().y+l.getLocation().y+l.getSize().height/2);
			body = b;
			lbl = l;
		}
	}
	
	ArrayList<SnapPoint> snapPoints;
	/**
	 * Rebuilds the snap list from every output label of every body except butNotTo, so a wire
	 * cannot snap to its own body's outputs. Each point is also registered with rearrange, and
	 * SelectCallBack clears those registrations on the next selection.
	 */
	public void setSnapToPoints(SchematicBody butNotTo) {
		snapPoints = new ArrayList<SnapPoint>();
		synchronized(instances) {
			for (SchematicInstance ins : instances) {
				if (ins.body != butNotTo) {
					for (JLabel lbl : ins.body.getOutputLabels()) {
						SnapPoint p = new SnapPoint(ins.body,lbl);
						snapPoints.add(p);
						rearrange.addSnapToPoint(p);
					}
				}
			}
		}
	}
	
	/**
	 * Deselects every instance, wire and domain, clears snap points, then selects the hit item and
	 * makes it the item being dragged. A selected wire has its free end moved to the last observed
	 * pointer position and is offered snap points on every other body.
	 */
	class SelectCallBack implements GenericCallBack {
		public void cb(Object myarg, Object selected) {
			synchronized(instances) {
				for (SchematicInstance ins : instances) {
					ins.body.draggableSelect(false);
				}
				for (SchematicWire w : wires) {
					w.draggableSelect(false);
				}
				for (SchematicDomain d : domains) {
					d.draggableSelect(false);
				}
				
				rearrange.clearSnapToPoints();

				if (selected instanceof SchematicBody) {
					SchematicBody body = (SchematicBody) selected;
					selectInstance(findInstance(body));
					rearrange.setItemBeingDragged(body);
				}
				
				if (selected instanceof SchematicWire) {
					SchematicWire wire = (SchematicWire) selected;
					wire.draggableSelect(true);
					rearrange.setItemBeingDragged(wire);
					Point lastPoint = rearrange.getLastObserved();
					wire.draggableSetLocation(lastPoint.x,lastPoint.y);
					setSnapToPoints(wire.fromBody);
					screen.repaint();
				}
				
				if (selected instanceof SchematicDomain) {
					SchematicDomain domain = (SchematicDomain) selected;
					domain.draggableSelect(true);
					rearrange.setItemBeingDragged(domain);
					screen.repaint();
				}
			}
		}
	}
	
	/**
	 * The module panel is cleared first, so a null selection leaves nothing shown.
	 */
	public void selectInstance(SchematicInstance sel) {
		synchronized (instances) {
			for (SchematicInstance ins : instances) {
				ins.body.draggableSelect(false);
			}
		}
		if (GBL.modulePanel != null) {
			GBL.modulePanel.setModuleShown(null);
		}
		if (sel == null) {
			return;
		}
		sel.body.draggableSelect(true);
		// Removing and re-adding at index 0 puts the body first in Swing's z-order, so it paints
		// above the others.
		screen.remove(sel.body);
		screen.add(sel.body,0);
		Stderr.out.print(sel.syntax.getExplanation());
		screen.repaint();
		if (GBL.modulePanel != null) {
			GBL.modulePanel.setModuleShown(sel.moduleSource);
		}
		// A module showing an error marks the schematic changed, so the next periodic tick relinks
		// it.
		if (sel.moduleSource.showingError) {
			schematicChanged = true;
		}
	}
	
	public boolean nameUsed(String name) {
		synchronized(instances) {
			for (SchematicInstance ins : instances) {
				// Compares the body's name, not the instance's name field.
				if (ins.body.getName().equals(name)) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Tries nm, then nm0, nm1 and so on. Example: with "osc" and "osc0" taken, the update yields
	 * "osc0" (num becomes 1), then "osc1", which is returned.
	 */
	public String ensureUniqueInstanceName(final String nm) {
		String rval = nm;
		for (int num=0; nameUsed(rval); rval = nm+(num++));
		return rval;
	}
	
	public void forceRecompile() {
		synchronized (instances) {
			// Passes true as the change flag, so the linker relinks even when schematicChanged is
			// false.
			linker.link(domains,instances,wires,true);
		}
	}
	
	ChangeListener periodicCompile = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			synchronized (instances) {
				// The flag is read and cleared in the same locked block, so an edit made during
				// linking waits for the next tick. When the linker reports an update, the wires
				// are rebuilt and the screen repainted. The backing-file write skips unchanged
				// text.
				boolean updated =
					linker.link(domains,instances,wires,schematicChanged);
				schematicChanged = false;
				if (updated) {
					updateWires();
					screen.repaint();
				}
				writeBackingFile(false);
			}
		}
	};
	
	//
	// watch for changes (other then slider)
	//
	ChangeListener paramListener = new ChangeListener() {
		// Slider moves go to the linker as value changes with no relink; other field edits, and
		// events from sources that are not fields, mark the schematic changed.
		public void stateChanged(ChangeEvent e) {
			Object src = e.getSource();
			if (src instanceof SchematicBody.Field) {
				SchematicBody.Field f = (SchematicBody.Field) src;
				if (f.isSlider) {
					linker.issueValueChange(e);
				} else {
					schematicChanged = true;
				}
			} else {
				schematicChanged = true;
			}
		}
	};
	
	public JFileChooser cloneFileChooser = new JFileChooser();
	
	/**
	 * If several instances are selected, the last one in list order is cloned. Its current source
	 * text is written to a file the user picks, and that file is added as a new instance.
	 */
	public void executeClone() {
		synchronized (instances) {
			SchematicInstance found = null;
			for (SchematicInstance ins : instances) {
				if (ins.body.isSelected) {
					found = ins;
				}
			}
			if (found == null) {
				FileIO.notify("CLONE:","Must have module selected to clone it");
				return;
			}
			File file =
				FileIO.getNewBackingFile(cloneFileChooser,
										 "Enter Target Module File Name",
										 GBL.thePlaySpace,"mod");
			if (file == null) { return; }
			String text = found.moduleSource.safeGetText();
			FileIO.writeEntireFile(file,text);
			String name = FileIO.getFileRootName(file);
			name = ensureUniqueInstanceName(name);
			addInstance(file,name);
		}
	}
	
	public void executeDeleteCommand() {
		// Clearing the dragged item first stops rearrange from moving a component that is about to
		// be removed.
		rearrange.setItemBeingDragged(null);
		//
		// collect the ones that are to be removed in a temporary list
		// because the iterator will become invalid
		//
		ArrayList<Object> selected = new ArrayList<Object>();
		selected.clear();
		synchronized (instances) {
			for (SchematicInstance  ins : instances) {
				if (ins.body.isSelected) {
					selected.add(ins);
				}
			}
			for (Object o : selected) {
				removeInstance((SchematicInstance) o);
				selectInstance(null);
			}
			selected.clear();
			for (SchematicDomain dom : domains) {
				if (dom.isSelected) {
					selected.add(dom);
				}
			}
			for (Object o : selected) {
				removeDomain((SchematicDomain) o);
			}
			selected.clear();
			// Wires are regenerated from input labels, so a selected wire is disconnected rather
			// than removed.
			for (SchematicWire wire : wires) {
				if (wire.isSelected) {
					wire.setTo(null,null);
				}
			}
			schematicChanged = true;
			updateWires();
		}
		screen.repaint();
		schematicChanged = true;
	}
	
	/**
	 * Matches by label name, so output label names must be unique across bodies; the first match
	 * in instance order wins. The label passed in may be a fresh JLabel, as restoreWire uses.
	 */
	public SchematicBody findBodyWithOutput(JLabel lbl) {
		if (lbl == null) {
			return null;
		}
		String name = lbl.getName();
		synchronized(instances) {
			for (SchematicInstance ins : instances) {
				for (JLabel label : ins.body.getOutputLabels()) {
					if (label.getName().equals(name)) {
						return ins.body;
					}
				}
			}
			return null;
		}
	}
	
	public SchematicBody findBodyWithInput(JLabel lbl) {
		if (lbl == null) {
			return null;
		}
		String name = lbl.getName();
		synchronized(instances) {
			for (SchematicInstance ins : instances) {
				for (JLabel label : ins.body.getInputLabels()) {
					if (label.getName().equals(name)) {
						return ins.body;
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * Searches the given list rather than the field, so updateWires can look up old wires after
	 * clearing the live list.
	 */
	public SchematicWire findWireFrom(JLabel lbl,ArrayList<SchematicWire> wires) {
		if (lbl == null) {
			return null;
		}
		for (SchematicWire w : wires) {
			if (lbl.getName().equals(w.fromLabel.getName())) {
				return w;
			}
		}
		return null;
	}
	
	/**
	 * Rebuilds one wire per input label of every instance. A previous wire from the same input
	 * keeps its connection if its target output label still belongs to some body. An input with no
	 * previous wire marks the schematic changed. Wires are new objects, so any wire selection is
	 * lost.
	 */
	public void updateWires() {
		synchronized(instances) {
			for (SchematicWire wire : wires) {
				screen.remove(wire);
				rearrange.removeDraggable(wire);
			}
			// The copy is taken before clearing so old connections can still be looked up.
			ArrayList<SchematicWire> scan = new ArrayList<SchematicWire>(wires);
			wires.clear();
			for (SchematicInstance  ins : instances) {
				for (JLabel lbl : ins.body.getInputLabels()) {
					SchematicWire w = new SchematicWire(ins.body,lbl);
					SchematicWire oldw = findWireFrom(lbl,scan);
					if (oldw != null) {
						SchematicBody toBody = findBodyWithOutput(oldw.toLabel);
						if (toBody != null) {
							w.setTo(toBody,oldw.toLabel);
						}
					} else {
						schematicChanged = true;
					}
					wires.add(w);
					// Index 0 puts each wire above the bodies in the z-order.
					screen.add(w,0);
					rearrange.addDraggable(w);
				}
			}
		}
	}
	
	/**
	 * Builds throwaway labels named after the saved names so the name-based lookups can find the
	 * live wire and output body; the throwaway to-label becomes the wire's target. Does nothing
	 * unless both exist, so the instances must already be restored.
	 */
	public void restoreWire(String from, String to) {
		JLabel fromLabel = new JLabel(from);
		fromLabel.setName(fromLabel.getText());
		
		ArrayList<SchematicWire> scan = new ArrayList<SchematicWire>(wires);
		SchematicWire wire = findWireFrom(fromLabel,scan);
		
		JLabel toLabel = new JLabel(to);
		toLabel.setName(toLabel.getText());
		SchematicBody toBody = findBodyWithOutput(toLabel);
		if (wire != null && toBody != null) {
			wire.setTo(toBody,toLabel);
		}
	}
	
	/**
	 * Produces lines like "instance:osc1:120:80:<path>", then "param:name:text" for each modified
	 * parameter, then "wire:from:to" for connected wires only, then each domain's own text. Params
	 * follow their instance because restoreValue applies them to the most recently restored
	 * instance.
	 */
	public String getSaveValue() {
		String rval = "";
		synchronized (instances) {
			for (SchematicInstance  ins : instances) {
				rval += ("instance:"+ins.name+":"+
								ins.body.getLocation().x+":"+
								ins.body.getLocation().y+":"+
								GBL.makeUniversalPath(ins.moduleSource.getBackingFile())+"\n");
				ArrayList<SchematicBody.Field> fields =
					ins.body.getModifiedParams();
				for (SchematicBody.Field fld : fields) {
					
					rval += ("param:"+fld.fGetName()+":"+fld.fGetText()+"\n");
				}
			}
			for (SchematicWire wire : wires) {
				if (wire.getToLabel() != null) {
					rval += ("wire:"+wire.getFromLabel().getName()+":"+
									wire.getToLabel().getName()+"\n");
				}
			}
			for (SchematicDomain domain : domains) {
				rval += domain.getSaveValue();
			}
			return rval;
		}
	}
	
	/**
	 * Iterates over copies because removeInstance and removeDomain change the live lists.
	 */
	public void clear() {
		synchronized (instances) {
			ArrayList<SchematicInstance> instancesCopy =
				new ArrayList<SchematicInstance>(instances);
			for (SchematicInstance  ins : instancesCopy) {
				removeInstance(ins);
			}
			ArrayList<SchematicDomain> domainsCopy =
				new ArrayList<SchematicDomain>(domains);
			for (SchematicDomain domain : domainsCopy) {
				removeDomain(domain);
			}
		}
	}
	
	/**
	 * Replaces the whole schematic. Order in the text matters: params apply to the latest
	 * instance, and wire lines need both ends already restored. A blank line yields an empty tag
	 * that matches no test. Always returns true.
	 */
	public boolean restoreValue(final String v) {
		SchematicInstance instance = null;
		String[] lines = v.split("\n");
		synchronized (instances) {
			clear();
			for (String line : lines) {
				String[] parts = line.split(":");
				if (parts.length <= 0) {
					continue;
				}
				String cmd = parts[0];
				if (cmd.equals("instance")) {
					// A malformed coordinate or a missing module skips only that instance and its
					// params. Too few fields throws ArrayIndexOutOfBoundsException, which is not
					// caught here.
					instance = null;
					try {
						String instanceName = parts[1];
						int x = Integer.parseInt(parts[2]);
						int y = Integer.parseInt(parts[3]);
						// Saved paths are universal; relative ones are resolved against the play
						// space.
						String source = GBL.makeLocalPath(parts[4]);
						if (!GBL.pathIsAbsolute(source)) {
							source = GBL.thePlaySpace + source;
						}
						File sFile = new File(source);
						if (!sFile.exists() || !sFile.canRead()) {
							FileIO.notify("schematicEditor.restoreValue","Can't read file "+source);
						} else {
							instance = addInstance(sFile,instanceName);
							instance.body.setLocation(x,y);
						}
					} catch (NumberFormatException nfe) {
					}
				}
				if (cmd.equals("domain")) {
					SchematicDomain domain = addDomain();
					domain.restoreValue(parts);
				}
				if (cmd.equals("param") && instance != null) {
					JTextField tf = new JTextField();
					tf.setName(parts[1]);
					// A param line with no value sets empty text.
					tf.setText(parts.length > 2 ? parts[2] : "");
					instance.body.setFieldValue(tf);
				}
				if (cmd.equals("wire")) {
					// Expects both the from and the to name after the tag.
					restoreWire(parts[1],parts[2]);
				}
				// The remaining tags hand the whole parts array to the scope editor or the layout.
				if (cmd.equals("trace")) {
					GBL.scopeEditor.restoreTrace(parts);
				}
				if (cmd.equals("trigger")) {
					GBL.scopeEditor.restoreTrigger(parts);
				}
				if (cmd.equals("scales")) {
					GBL.scopeEditor.setScales(parts);
				}
				if (cmd.equals("sliders")) {
					GBL.scopeEditor.setSliders(parts);
				}
				if (cmd.equals("markers")) {
					GBL.scopeEditor.setMarkers(parts);
				}
				if (cmd.equals("splits")) {
					TopLevelCarve.setSplits(parts);
				}
			}
		}
		return true;
	}
	
	/**
	 * Guards backingFile; backingReadOnly and lastBackWritten are not held under it.
	 */
	Object backingLock = new Object();
	File backingFile = null;
	boolean backingReadOnly = false;
	
	public void setBackingFile(File f) {
		// A file outside the play space is treated as read-only, so periodic writes only notify
		// instead of writing.
		setBackingReadOnly(FileIO.shouldTreatAsReadOnly(GBL.thePlaySpace,f));
		synchronized(backingLock) {
			backingFile = f;
		}
	}
	
	public File getBackingFile() {
		synchronized(backingLock) {
			return backingFile;
		}
	}
	
	public void setBackingReadOnly(boolean ro) {
		backingReadOnly = ro;
	}
	
	public boolean getBackingReadOnly() {
		return backingReadOnly;
	}
	
	/**
	 * Text of the last save attempt, used to skip writes when nothing changed.
	 */
	String lastBackWritten = null;
	
	/**
	 * Saves schematic, scope and layout state together. Unless forced, unchanged text returns true
	 * at once. When read-only, a changed value is only reported, never on the first call. A failed
	 * write switches to read-only, so later calls only notify. Example: read-only with nothing
	 * recorded yet, the call records the text and returns false.
	 */
	public boolean writeBackingFile(boolean force) {
		String value =
			getSaveValue()+
		GBL.scopeEditor.getSaveValue()+
	TopLevelCarve.getSaveValue();
		if (!force && lastBackWritten != null && lastBackWritten.equals(value)) {
			return true;
		}
		boolean rval = false;
		if (backingReadOnly) {
			if (lastBackWritten != null && !lastBackWritten.equals(value)) {
				lastBackWritten = value;
				FileIO.notify("SchematicEditor1","Cannot Back Up(1):"+backingFile);
			}
		} else {
			if (backingFile != null) {
				synchronized(backingLock) {
					if (!backingFile.exists() || backingFile.canWrite()) {
						rval = FileIO.writeEntireFile(backingFile,value);
					}
					if (!rval) {
						backingReadOnly = true;
						lastBackWritten = value;
						FileIO.notify("SchematicEditor ","Cannot Back Up(2):"+backingFile);
					}
				}
			}
		}
		lastBackWritten = value; // update in any case
		return rval;
	}
	
	public boolean readBackingFile() {
		if (backingFile == null) {
			return false;
		}
		// Returns false when there is no file or it cannot be read; otherwise the result of
		// restoreValue.
		String value = FileIO.readEntireFile(backingFile);
		if (value == null) {
			return false;
		}
		return restoreValue(value);
	}
	
	public void abortRun() {
		linker.issueCommand("Abort");
	}
	
	/**
	 * Each instance sharing this ModuleSource is compiled, made the linker's generator, given a
	 * domain array built from null, and run with "Single", one after another.
	 */
	public void executeVisibleModule(ModuleSource moduleSource) {
		synchronized(instances) {
			for (SchematicInstance instance : instances) {
				if (instance.moduleSource == moduleSource) {
					this.linker.instanceCompile(instance,false);
					this.linker.setGenerator(instance.generator,
																	 instance.generator);
					instance.generator.getSymbolTable().domainArray.makeDomainArray(null);
					this.linker.issueCommand("Single");
				}
			}
			GBL.scopePanel.repaint();
		}
	}
}
