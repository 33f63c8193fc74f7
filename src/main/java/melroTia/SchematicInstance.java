/*
 * Holds one placed module: its name, its on-screen body and the compiled form of the module text.
 * The constructor reads the file, compiles it, then attaches a ModuleSource backed by the same
 * file. compileCode builds a fresh Syntax, SymbolTable and Generator on every call, parses with
 * the current domain index, and updates the existing body or creates one.
 */
package melroTia;

import compiler.Generator;
import compiler.SymbolTable;
import compiler.Syntax;
import compiler.Token;

import java.io.File;
import java.util.ArrayList;

import velneTra.FileIO;

public class SchematicInstance {
	
	String name;
	SchematicBody body;
	String lastCompiled;
	ModuleSource moduleSource;
	Syntax syntax;
	Generator generator;
	SymbolTable symbolTable;
	private int domainIndex;
	
	public SchematicInstance(File file, String instanceName) {
		name = instanceName;
		if (name == null) {
			throw new InternalError("Null name to SchematicInstance");
		}
		String value = FileIO.readEntireFile(file);
		lastCompiled = "";
		generator = null;
		symbolTable = null;
		domainIndex = 0;
		// Compiling runs before the read failure is reported, so a null text still reaches the
		// parser.
		compileCode(value);
		if (value == null) {
			FileIO.error("SchematicInstance","Couldn't read file");
		}
		moduleSource = new ModuleSource(file.getName());
		moduleSource.setBackingFile(file);
		moduleSource.readBackingFile();
	}
	
	public boolean compileCode(String s) {
		syntax = new Syntax();
		symbolTable = new SymbolTable();
		generator = new Generator(symbolTable);
		generator.setWorkspace(name);
		syntax.syntax(generator,s,domainIndex);
		// The body is reused after the first compile, so its place on the screen stays the same.
		if (body != null) {
			body.updateBody(name,generator);
		} else {
			body = new SchematicBody(name,generator);
		}
		body.getParamFields();
		// Returns true when the generator reports an error.
		return getHasError();
	}
	
	public boolean getHasError() {
		return generator.getHasError();
	}
	
	public ArrayList<Token> getCodeTokens() {
		return syntax.getResultTokens();
	}
	
	public String getExplanation() {
		return syntax.getExplanation();
	}
	
	// returns true if the index changed
	public  boolean setDomainIndex(int index) {
		boolean changed = (index != domainIndex);
		domainIndex = index;
		return changed;
	}
	
	public int getDomainIndex() {
		return domainIndex;
	}
	
}
