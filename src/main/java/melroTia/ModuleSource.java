/*
 * Text document for one module's code that marks its error tokens and forwards Single and Abort to
 * the schematic editor.
 */
package melroTia;

import compiler.Token;

import java.util.ArrayList;

public class ModuleSource extends ScrolledDocument implements Tabbable  {
public ModuleSource(String name) {
	super(name);
	this.setName(name);
}
boolean showingError=false;
/**
 * Clears old marks, marks each error token at its index and records whether any exist; the caret
 * is put back afterwards.
 */
public void repaintText(ArrayList<Token> tkns) {
	int at = source.getCaretPosition();
	showingError = false;
	clearErrors();
	for(Token t: tkns) {
		showingError |= t.error;
		if (t.error) showAsError(t.index, t.str);
	}
	source.setCaretPosition(at);
	source.validate();
}
public void doExecute() {
	GBL.schematicPanel.editor.executeVisibleModule(this);
}
public void doAbort(){
	GBL.schematicPanel.editor.abortRun();
}

public void wasSelected() {
	super.wasSelected();
}


}
