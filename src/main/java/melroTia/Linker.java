/*
 * Drives compilation and execution of the schematic. link orders instances by x, checks domain
 * overlaps and membership, recompiles changed sources, and when anything changed builds a fresh
 * symbol table and Generator from domains, modified parameters, wires and each instance's syntax
 * pass. The finished generator goes through issueCommand and setGenerator to the inner
 * Interpretter, whose own thread reads a blocking queue of Generators, command strings and field
 * edits. Output comes back through a callback that either moves the recorder's freeze time or
 * prints on the Swing thread.
 */
package melroTia;

import audio.AudioIO;

import compiler.Generator;
import compiler.OpCodes;
import compiler.Storage;
import compiler.SymbolTable;
import compiler.Token;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

import velneTra.Log;
import velneTra.Stderr;
import velneTra.Stdout;

// the Linker compiles the schematic instances and either hands the resulting
// generator to the interpretter thread or reports the errors
public class Linker {
Generator generator;
Interpretter interpretter;
SymbolTable wholeSymbolTable;
/**
 * Chooses whether DoneCompiling ends in a Run or an Abort.
 */
boolean autoRun;

/**
 * Clears the global symbol tables and starts the interpreter thread at once.
 */
public Linker() {
	autoRun = false;
	generator = null;
	GBL.wholeSymbolTable = wholeSymbolTable = null;
	GBL.runningSymbolTable = null;
	interpretter = new Interpretter();
	}
/**
 * Returns true when ordering, domain assignment or any instance's source changed. Once one
 * instance reports a change, every later instance is forced to recompile, so order matters.
 */
public boolean link(ArrayList<SchematicDomain> domains, ArrayList<SchematicInstance> instances, ArrayList<SchematicWire> wires, boolean schematicChanged) {
	boolean updated = false;
	updated = sortInstances(instances);
	updated |= sortDomains(domains);
	updated |= assignDomains(domains,instances);
	for(SchematicInstance ins: instances) {
		updated |= instanceCompile(ins, schematicChanged||updated); 
	}	
	if (updated || schematicChanged) {
		issueCommand("Compiling");
		Stderr.out.clear();
		GBL.logPanel.select("console");
		GBL.modulePanel.select();
		wholeSymbolTable = new SymbolTable();	
		wholeSymbolTable.domainArray.makeDomainArray(domains);
		generator = new Generator(wholeSymbolTable);
		String domainErrors = "";
		for(SchematicDomain domain : domains) {
			domainErrors += domain.getErrorString();
		}
		showError(domainErrors);
		for(SchematicInstance ins: instances) {
			// Edited parameters are applied before any instance's syntax pass.
			for(SchematicBody.Field f: ins.body.getModifiedParams()) {
				generator.getSymbolTable().setParameterValue(f.fGetName(), f.fGetText());
			}
		}
		for(SchematicWire wire: wires) {
			// Wires with no destination body or label are skipped.
			if (wire.getToBody()==null) continue;
			if (wire.getToLabel()==null) continue;
			generator.getSymbolTable().addWire(wire.getToLabel().getName(),wire.getFromLabel().getName() );
		}		
		for(SchematicInstance ins: instances) {
			// Each instance is parsed into the shared generator under its body name, with its
			// domain index; an error in any instance marks the whole generator.
			generator.setWorkspace(ins.body.getName());
			ins.syntax.syntax(generator, ins.moduleSource.safeGetText(), ins.getDomainIndex());
			boolean hasError = ins.syntax.getHasError();
			if (hasError) generator.setHasError(hasError);
			ins.body.setHasError(hasError);
			// Token highlighting is redrawn only for the module currently shown.
			if (GBL.modulePanel.getModuleShown() == ins.moduleSource) {
				showErrors(ins.moduleSource, ins.syntax.getResultTokens(), ins.syntax.getExplanation());
			}
			showError(ins.body.getErrorString());
		}
		GBL.wholeSymbolTable = wholeSymbolTable;
		// Replaces the flag with whether the log ended on the "error" tab, which showError selects
		// whenever it prints text, so any reported domain or instance error prevents running.
		generator.setHasError("error".equals(GBL.logPanel.getSelected()));
	    issueCommand("DoneCompiling");
		GBL.scopeEditor.pruneTraces();
		GBL.scopeEditor.repaint("Linker 1");
	}	
	return updated;
}
public boolean assignDomains(ArrayList<SchematicDomain> domains, ArrayList<SchematicInstance> instances) {
	boolean changed = false;
	for(SchematicInstance ins: instances) {
		int index = 0;
		if (domains.size()!=0) index = -1;
		for(SchematicDomain domain : domains) {
			if (domain.isInside(ins.body)) {
				index = domains.indexOf(domain);
				break;
			}
		}
		changed |= ins.setDomainIndex(index);
	}
	for(SchematicDomain domain : domains) {
		boolean partial = false;
		for(SchematicInstance ins: instances) {
			partial |= domain.isPartial(ins.body);
		}
		changed |= domain.setInsideError(partial);
	}
	return changed;
}
/**
 * DoneCompiling expands into Abort, handing over the generator, then Run or Abort by autoRun;
 * other commands go straight to the interpreter queue.
 */
public void issueCommand(String cmd) {
	if (cmd.equals("DoneCompiling")) {
		issueCommand("Abort");
		setGenerator(generator,generator);
		if (autoRun) cmd = "Run"; else cmd = "Abort";
	}
	interpretter.issueCommand(cmd);
}
/**
 * Compared by identity with each tag passed to setGenerator; this initial value never matches a
 * generator, so the first call clears Stdout.
 */
public Object lastTag = new Integer(4);
	
/**
 * Always aborts first. A generator with errors still becomes the running symbol table but is not
 * queued; focus is saved and restored around selecting the module panel.
 */
public void setGenerator(Object tag, Generator g) { 
	interpretter.issueCommand("Abort");
	GBL.runningSymbolTable = g.getSymbolTable();
	if (lastTag!=tag) 
		Stdout.out.clear();
	if (!g.getHasError()) {
		Component objOfFocus = GraphicUtilities.getFocusOwner();
		GBL.modulePanel.select();
		interpretter.issueCommand(g);	
		GraphicUtilities.setFocusOwner(objOfFocus);	
	}
	lastTag = tag;	
	} 
/**
 * Writes the backing file on every call; returns false only when not forced and the text equals
 * what was last compiled.
 */
public boolean instanceCompile(SchematicInstance instance, boolean schematicChanged) {
    ModuleSource ms = instance.moduleSource;
	String thisCode = ms.safeGetText();
	ms.writeBackingFile(false);
	if ((!schematicChanged)&&(instance.lastCompiled.equals(thisCode))) return false;
	instance.lastCompiled = thisCode;
	instance.body.getParamFields();
	instance.compileCode(thisCode);
	String explain = instance.getExplanation();
	showErrors(ms,instance.getCodeTokens(),explain);
	return true;
}
/**
 * Null or empty text is ignored; otherwise the log switches to "error", which link reads back.
 */
public void showError(String explain) {
	if (explain==null||"".equals(explain)) return;
	Stderr.out.print(explain);
	GBL.logPanel.select("error");
	GBL.modulePanel.select();
}
public void showErrors(ModuleSource ms, ArrayList<Token> tkns, String explain) {
	ms.repaintText(tkns);
	showError(explain);
}
/**
 * Flags each domain that partially overlaps any domain; the inner loop also compares a domain with
 * itself.
 */
public boolean sortDomains(ArrayList<SchematicDomain> domains) {
	int sz = domains.size();
	boolean changed = false;
	for(int i=0;i<sz;i++) {
		boolean overlaps = false;
		for(int j=0;j<sz;j++) 
			overlaps |= domains.get(i).isPartial(domains.get(j));
		changed |= domains.get(i).setOverlapError(overlaps);
	}
	return changed;
}
/**
 * Sorts ascending by body x, swapping whenever a later entry lies further left; equal x never
 * swaps, so a sorted list reports no change. E.g. x 30,10,20 becomes 10,30,20 then 10,20,30.
 */
public boolean sortInstances(ArrayList<SchematicInstance> instances) {
	boolean changed = false;
	int sz = instances.size();
	for(int i=0;i<sz;i++) {
		for(int j=i;j<sz;j++) {
			if (instances.get(j).body.getLocation().x<instances.get(i).body.getLocation().x) {
				SchematicInstance tmp = instances.get(i);
				instances.set(i, instances.get(j));
				instances.set(j, tmp);
				changed = true;
			}
		}
	}
	return changed;
}
/**
 * The lock is a boxed Boolean; responseArg carries the value to the Swing thread, and
 * invokeAndWait holds the interpreter thread until it is printed.
 */
Object responseLock = true;
Object responseArg;
private void showResponse(Object arg) {
	synchronized (responseLock) {
		responseArg = arg;
	}
	try {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {	
				Object rsp;
				synchronized (responseLock) {
					rsp = responseArg;
				}
				if (rsp instanceof String) {
					Stdout.out.print(rsp);
				}
				// Only arrays whose first entry is "Log" are shown, in the Log output.
				if (rsp instanceof String[]) {
					String[] parts = (String[]) rsp;			
					if (parts[0].equals("Log")) {
						Log.out.println(parts[1]);
					}
				}
			}
		});
	} catch (InterruptedException e) {
	} catch (InvocationTargetException e) {
	}
}
/**
 * Runs on the interpreter thread, pushing the field's current value into the symbol table by field
 * name.
 */
public void fieldUpdate(Generator gen, SchematicBody.Field f) {
	gen.getSymbolTable().updateValue(f.fGetName(),f.safeGetValue());	
}
/**
 * gen is only touched on this thread. A Generator is loaded, Abort unloads it, a Field is applied
 * if one is loaded; any other string is acted on only while a generator is loaded and is otherwise
 * dropped.
 */
class Interpretter implements Runnable {
	public Thread interp;
	private LinkedBlockingQueue<Object> commandQueue;
	Generator gen;
	Interpretter() {
		gen = null;
		commandQueue = new LinkedBlockingQueue<Object>();
		interp = new Thread(this);
		interp.start();
	}
	public void run() {
		while(true) {
			Object what = takeCommand();
    		if (what instanceof Generator) {
    			gen = (Generator) what;
				GBL.recorder.initRecorder(gen.getSymbolTable());
    			continue;
    		}
    		if (what instanceof String && "Abort".equals(what)) {
    			gen = null;
    			continue;
    		}
    		if (what instanceof SchematicBody.Field) {
    			if (gen!=null) fieldUpdate(gen,((SchematicBody.Field) what));
    			continue;
    		}
			if (gen!=null) {
	    		if (what instanceof String) {
	    			String cmd = (String) what;		
	    			// Run first closes the audio file. Execution repeats, seeing the queue, until
	    			// it returns null or HALT or a non-field command is waiting; field edits are
	    			// consumed in between, and the waiting command is handled on the next outer
	    			// pass.
	    			if (cmd.equals("Continue") || cmd.equals("Run")) {
	    				if (cmd.equals("Run")) 
	    					AudioIO.closeAudioFile(-1);
	    				Object peekVal = null;
	    				GBL.recorder.ensureHistoryDepth();
		    			while(peekVal==null) {
		    				Storage storage = gen.execute(commandQueue,respond);
		    				GBL.recorder.stamp();
		    				// A null result or HALT ends the run.
		    				if (storage==null||storage.getOp()==OpCodes.HALT) break;
			    			peekVal = commandQueue.peek();
			    			// apply pending field updates before continuing
			    			while(peekVal instanceof SchematicBody.Field) {
			    				SchematicBody.Field f = (SchematicBody.Field) takeCommand();
			    				peekVal = commandQueue.peek();
			    				fieldUpdate(gen,f);
			    			}
		    			} 
	    			} else if (cmd.equals("Halt")) {
	    			} else if (cmd.equals("Single")) {
	    				GBL.recorder.ensureHistoryDepth();
	    				// Single is exactly one execute call, stamped in the recorder.
	    				gen.execute(commandQueue,respond); 
	    				GBL.recorder.stamp();
	    			} else if (cmd.equals("Abort")) {
	    				gen = null;
	    			} else if (cmd.equals("Compiling")) {
	    				gen = null;
	    			} else {
						S.p("Unrecognized generator command "+what);    				
	    			}
	    		} else {
	    			S.p("Unrecognized interpretter command:"+what);
	    		}
			}
		}
	}
	/**
	 * A Long from the generator shifts the recorder's freeze time; anything else goes to
	 * showResponse.
	 */
	GenericCallBack respond = new GenericCallBack() {
		public void cb(Object providedArg, Object generatedArg) {
			if (generatedArg instanceof Long) {
				GBL.recorder.setFreezeTimeRelative((Long) generatedArg);
				return;
			}
			showResponse(generatedArg);
		}
	};
	/**
	 * Returns null on interrupt, which run then reports as unrecognized only while a generator is
	 * loaded.
	 */
	public Object takeCommand() {
		Object e = null;
		try {
			e = commandQueue.take();
		} catch (InterruptedException e1) {
			return null;
		}
		return e;
	}
	public void issueCommand(Object what) {
		try {
			// remove stale messages
			if ("Abort".equals(what)) commandQueue.clear();
			commandQueue.put(what);
		} catch (InterruptedException e) { }						
	}
}

/**
 * Only field events are forwarded; they are applied on the interpreter thread.
 */
public void issueValueChange(ChangeEvent e) {
	if (e.getSource() instanceof SchematicBody.Field) {
		SchematicBody.Field f = (SchematicBody.Field) e.getSource();
		interpretter.issueCommand(f);
	}
}
}
