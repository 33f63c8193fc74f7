/*
 * Describes one value node for the code generator. It holds a name and scope, a domain index, a
 * memory address and a size in doubles, type and role flags, range data, and optional history. A
 * computed node also has an opcode and up to two argument nodes, whose addresses E reads. The
 * tokens that produced the node are kept in involved, so markError can flag them.
 */
package compiler;

import java.util.ArrayList;

public class Storage {

    /*
     * After code generation, addr is the mem[] array index
     * where this storage is located.
     */

    ArrayList<Token> involved;
    String spaceAndName;
    String scope;

    public int domainIndex;
    public int addr = 0;
    /**
     * toString reports half of this value as the array length.
     */
    public int size = 0; // in doubles
    public double toInt = 0.0;
    public long maxAbsValue = 0;
    public Generator.Precision precision = null;
    public boolean isComplex = false,isArray = false;
    boolean isConstant = false, isInput,isOutput,isParameter,isSlider;
    public HistoryStamp history = null;
    public HistoryStamp stamp = null;

    public E code = null;
    
    public int op;
    Storage
	arg0 = null,
	arg1 = null;

    /**
     * d is the index used with DomainArray to find this node's domain element.
     */
    public Storage(int d) {
	spaceAndName = "unnamed";
	involved = null;
	scope =">";
	setOp(OpCodes.NOP);
	domainIndex = d;
    }

    public String getSpaceAndName() {
	return spaceAndName;
    }

    public boolean getIsArray() {
	return isArray;
    }

    /**
     * The involved list, the argument nodes and precision are shared with the original, while
     * history, stamp and code are left null in the copy.
     */
    @Override
    public Storage clone() {
	Storage rval = new Storage(domainIndex);

	rval.involved = involved;
	rval.spaceAndName = spaceAndName;
	rval.scope = scope;

	rval.addr = addr;
	rval.size = size;
	rval.isComplex = isComplex;
	rval.isArray = isArray;
	rval.isConstant = isConstant;

	rval.setOp(op);
	rval.arg0 = arg0;
	rval.arg1 = arg1;

	rval.isInput = isInput;
	rval.isOutput = isOutput;
	rval.isParameter = isParameter;
	rval.isSlider = isSlider;

	rval.toInt = toInt;
	rval.maxAbsValue = maxAbsValue;
	rval.precision = precision;

	return rval;
    }
    
    /**
     * Creates the list on first use. Because clones share this list, tokens added here also appear
     * in them.
     */
    public void addInvolved(ArrayList<Token> tks) {
	if (involved == null)
	    involved = new ArrayList<Token>();
	for (Token t : tks)
	    involved.add(t);
    }

    /**
     * Does nothing when no tokens were recorded.
     */
    public void markError() {
	if (involved != null)
	    for (Token t : involved)
		t.error = true;
    }

    @Override
    public String toString() {
	// An input complex array named x at address 4 with size 16 and default scope prints as ">x@4 i
	// p{0,0.0} complex[8]".
	String rval = scope + spaceAndName + "@" + addr + " ";
	if (isInput) rval+="i";
	if (isOutput) rval+="o";
	if (isParameter) rval+="p";
	if (isSlider) rval+="s";
	if (isConstant) rval+="c";
	rval += " p{" + maxAbsValue + "," + toInt + "}";
	if (!isArray)
	    if (isComplex)
		rval+=" complex";
	    else
		rval+=" double";
	else
	   if (isComplex)
	       rval+=" complex[" + (size / 2) + "]";
	   else
	       rval+=" double[" + (size / 2) + "]";
	return rval;
    }

    public int getSize() {
	return size;
    }

    public int getAddr() {
	return addr;
    }

    public void setOp(int op) {
	this.op = op;
    }

    public int getOp(){
	return op;
    }
}
