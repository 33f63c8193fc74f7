/*
 * Compiles expression trees into a flat instruction list and runs them on complex values.
 * Parser-side methods create Storage nodes in the SymbolTable, each with an opcode and up to two
 * operands. appendCode flattens the trees in post-order into the program list. postProc gives each
 * storage a Precision writer. execute walks a list with a program counter, reads each operand as a
 * real/imaginary pair at addr and addr+1 in symbolTable.memory, and writes results through the
 * target's writer. Constant subexpressions are evaluated during compilation. During a run, jumps
 * check a command queue for "Abort", and output goes either to a callback or to standard output.
 */
package compiler;

import audio.AudioIO;

import dsp.DSPWrapper;

import melroTia.Complex;
import melroTia.GBL;
import melroTia.GenericCallBack;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.BlockingQueue;

import velneTra.FileIO;
import velneTra.Stderr;
import velneTra.Stdout;

/**
 * Holds the main instruction list and the symbol table that supplies every node, value slot and
 * string. It also holds the command queue and response callback of the run in progress.
 */
public class Generator {
    private SymbolTable symbolTable;
    /**
     * When set, execute(cQ, respondTo) refuses to run and reports this on both the error and
     * output streams.
     */
    private boolean hasError;
    Random random = new Random();
    /**
     * Set only by execute(cQ, respondTo), so it is null for compile-time folding. checkCommand
     * peeks it at every jump.
     */
    BlockingQueue<Object> commandQ;
    /**
     * When null, respond prints to System.out and Stdout instead of calling back.
     */
    GenericCallBack respondCB;
    /**
     * Scratch buffer for ROTATE. 512 doubles hold 256 complex elements. It is replaced with a
     * larger array when a rotation needs more.
     */
    double tmpMem[];

	public Generator(SymbolTable st) {
    	hasError = false;
        symbolTable     = st;
        program         = new ArrayList<>();
        commandQ        = null;               // not executing
        respondCB       = null;
        tmpMem          = new double[512];
        respondCB = null;
    }
    public SymbolTable getSymbolTable()
    {
    	return symbolTable;
    }

    public Storage makePRINTS(Storage already, String s)
    {
        // arg0 chains to the print node built before, so appendCode emits earlier prints first.
        // arg1 is the saved string, whose stored value PRINTS later passes to retrieveString.
        Storage rval = symbolTable.add(false, null);
        rval.arg0 = already;
        rval.arg1 = symbolTable.saveString(s);
        rval.setOp(OpCodes.PRINTS); // print string
        return rval;
    }
    public Storage makeLoadArrayValues(Storage ary, String s)
    {
        // arg0 is the target array and arg1 the saved file name. LOADARRAYVALUES reads the name
        // back through retrieveString at run time.
        Storage rval = symbolTable.add(false, null);
        rval.arg0 = ary;
        rval.arg1 = symbolTable.saveString(s);
        rval.setOp(OpCodes.LOADARRAYVALUES); // load array values from file
        return rval;
    }
    public Storage saveString(String s)
    {
        return symbolTable.saveString(s);
    }

    public Storage makePRINT(Storage already, Storage s)
    {
    	// Chains like makePRINTS, but arg1 is any value or array, which PRINT formats at run time.
    	Storage rval = symbolTable.add(false, null);
    	rval.arg0 = already;
    	rval.arg1 = s;
    	rval.setOp(OpCodes.PRINT); // print value
    	return(rval);
    }

    public int getPC()
    {
        // The index the next emitted instruction will get in the main program. setTarget records
        // it as a jump destination.
        return program.size();
    }
    public void appendCode(Storage s)
    {
    	appendCode(program, s);
    }

    /**
     * Emits in post-order: arg0's subtree, then arg1's, then the node itself, so the operands are
     * computed before the instruction that uses them. Nodes with op NOP, such as constants and plain
     * variables, only supply values and emit nothing. The return value is always the size of the
     * main program, even when prog is another list.
     */
    public int appendCode(ArrayList<Storage> prog, Storage s)
    {
        if (s != null)
        {
            appendCode(prog, s.arg0);
            appendCode(prog, s.arg1);
            if (s.getOp() != OpCodes.NOP) {
                prog.add(s);
            }
        }
        return(getPC());
    }

    public void dump()
    {
    	dumpProgram(program);
    }

    /**
     * Prints one line per instruction: its index, opcode name and both operands as Storage text.
     */
    public void dumpProgram(ArrayList<Storage> prog)
    {
        System.out.println("DUMP PROGRAM ====================================");
        for (int i = 0; i < prog.size(); i++)
        {
            Storage s = prog.get(i);
            System.out.println("PC:"+i+" "+opCodes.getOpStr(s.getOp())+" " +s.arg0+" & "+s.arg1);
        }
    }
    /**
     * The result is complex when either operand is complex. An array operand marks the token as an
     * error and throws, so arithmetic only ever sees scalars.
     */
    public Storage getArithmeticStorage(Token t, Storage a, Storage b)
    {
        if (!(t instanceof TokenOperator)) throw new InternalError("getArithmetic passed non operator"+t);
        if (a.isArray || b.isArray)
        {
            t.error = true;
            throw new SyntaxError(t, "Unexpected array arg");
        }
        Storage rval = symbolTable.add((a.isComplex || b.isComplex), null);
        rval.setOp(((TokenOperator)t).opcode);
        rval.arg0 = a;
        rval.arg1 = b;
        // When both operands are constants the expression is evaluated now. The node is then
        // turned into a constant (op NOP, no args), so appendCode emits nothing for it.
        if ((a.isConstant && b.isConstant))
        {
            // fold constants at compile time
            executeOneInstruction(rval);
            rval.isConstant = true;
            rval.arg0 = null;
            rval.arg1 = null;
            rval.setOp(OpCodes.NOP);
            return rval;
        }
        if (rval == null) throw new SyntaxError(t,"Illegal arg");
        return rval;
    }
    /**
     * Evaluates one node at compile time in a throwaway list. postProc runs first so that the new
     * node has a precision writer. Example: for 2+3 both constants are NOP nodes, so tmpprog holds
     * only the ADD node, and 5 lands in that node's memory slot. The execute call still prepares
     * the domain array and resets instructionCount.
     */
    public void executeOneInstruction(Storage s)
    {
        ArrayList<Storage> tmpprog = new ArrayList<>();
        appendCode(tmpprog,s);
        postProc();
        execute(tmpprog);
    }
    //===========================================================================
    // Bytecode execution
    //===========================================================================

    private ArrayList<Storage> program;
    OpCodes opCodes = new OpCodes();

    /**
     * Euclidean length of a complex value, used when comparisons run on complex operands.
     */
    public double magnitude(double a, double b)
    {
        return(Math.sqrt((a * a) + (b * b)));
    }
    /**
     * Stores the queue and callback in fields so that checkCommand and respond see them for the
     * whole run. Returns the last storage written by the switch, the HALT node, or null when the
     * run was cancelled or refused.
     */
    public Storage execute(BlockingQueue<Object> cQ, GenericCallBack respondTo) {
    	if(hasError){
    		Stderr.out.println("Can't Execute program with errors");
    		Stdout.out.println("Can't Execute program with errors");
    		return null;
    	}
        commandQ = cQ;
        respondCB = respondTo;
        Storage rval = execute(program);
        return rval;
    }
    /**
     * peek leaves the command on the queue, so every later jump still sees it. Only the exact
     * string "Abort" counts. commandQ must be non-null whenever a jump runs, since peek is called
     * on it directly.
     */
    public boolean checkCommand()
    {
        boolean rval = false;
        Object cmd = commandQ.peek();
        if (cmd != null)
            rval = "Abort".equals(cmd);
        return rval;
    }
    /**
     * Output from PRINT, PRINTS, TRIGGER and file loading goes to the callback when one is set,
     * and otherwise to both standard streams.
     */
    public void respond(Object obj)
    {
        if (respondCB != null)
            respondCB.cb(null, obj);
        else
        {
        	System.out.print(obj);
        	Stdout.out.print(obj);
        }
    }

    /**
     * Compares the target's size with its first operand's size. Both are in doubles, two per
     * element.
     */
    public boolean sizeChanged(Storage s)
    {
        if (s.size != s.arg0.size) return true;
        return false;
    }

    /**
     * Quantizes to fixed point: scale by toInt, truncate toward zero with the long cast, clamp,
     * then scale back. Example with toInt 256 and maxAbsValue 255: 0.7 becomes 179.2, then 179,
     * then 0.69921875. 2.0 becomes 512, clamped to 255, giving 0.99609375. -2.0 becomes -512,
     * clamped to -256, giving -1.0. Only the bound on r's sign side is checked.
     */
    public double ensureFixed(Storage s,double r)
    {
        long tmp = (long)(r*(double)s.toInt);
        if (r < 0)
        {
            if (tmp < -(s.maxAbsValue+1)) tmp = -(s.maxAbsValue+1);
        } else
        {
            if (tmp > s.maxAbsValue) tmp = s.maxAbsValue;
        }
        r = ((double) tmp) / ((double)s.toInt);
        return r;
    }
    /**
     * Strategy for writing one complex slot of a storage: the real part at addr+index and the
     * imaginary part at the next double. Element k therefore uses index 2k.
     */
    interface Precision{
        public void set(Storage s, int index, double r, double i);
    }
    /**
     * Fixed-point writer for real storages. It quantizes the real part and always zeroes the
     * imaginary half.
     */
    Precision scalerFixed = new Precision(){
        public void set(Storage s, int index, double r, double i){
        	double memory[] = symbolTable.memory;
            r = ensureFixed(s,r);
            memory[s.addr+index] = r;
            memory[s.addr+index+1] = 0;
        }
    };
    /**
     * Fixed-point writer for complex storages. Both parts use the same scale and limit.
     */
    Precision complexFixed = new Precision(){
    	    public void set(Storage s,int index, double r, double i){
            r = ensureFixed(s,r);
            i = ensureFixed(s,i);
            double memory[] = symbolTable.memory;
            memory[s.addr+index] = r;
            memory[s.addr+index+1] = i;

    	    }
      };
    /**
     * Full-precision writer that keeps the imaginary part only when the storage is marked complex.
     */
    Precision targetUnknown = new Precision(){
    	    public void set(Storage s,int index, double r, double i){
            double memory[] = symbolTable.memory;
            memory[s.addr+index] = r;
            if (s.isComplex)
                memory[s.addr+index+1] = i;
            else
                memory[s.addr+index+1] = 0;
    	    }
    	  };
    /**
     * Full-precision real writer. Any imaginary part of the result is dropped.
     */
    Precision targetDouble = new Precision(){
    	    public void set(Storage s,int index, double r, double i){
            double memory[] = symbolTable.memory;
            memory[s.addr+index] = r;
            memory[s.addr+index+1] = 0;
    	    }
      };
    /**
     * Full-precision complex writer that stores both parts unchanged.
     */
    Precision targetComplex = new Precision(){
    	    public void set(Storage s,int index, double r, double i){
            double memory[] = symbolTable.memory;
            memory[s.addr+index] = r;
            memory[s.addr+index+1] = i;
    	    }
      };

    /**
     * One pass over every storage. A node with both operands takes the larger nonzero maxAbsValue
     * of the two, with that operand's toInt. If either operand has zero, the node keeps its own
     * limits. Example: operands limited to 255/256 and 32767/32768 give the node 32767/32768. The
     * node then gets a fixed writer if it has a limit and a full-precision one otherwise. Because
     * the pass runs once in table order, limits carry only from operands already visited.
     */
    public void postProc()
    {
        for (Storage s:symbolTable.storage)
        {
            if (s.arg0 != null && s.arg1 != null)
            {
                switch(s.op)
                {
                default:
                if (s.arg0.maxAbsValue != 0 && s.arg1.maxAbsValue != 0)
                {
                    if (s.arg0.maxAbsValue > s.arg1.maxAbsValue)
                    {
                        s.maxAbsValue = s.arg0.maxAbsValue;
                        s.toInt = s.arg0.toInt;
                    } else
                    {
                        s.maxAbsValue = s.arg1.maxAbsValue;
                        s.toInt = s.arg1.toInt;
                    }
                }
                }
            }
            if (s.isComplex)
            {
                if (s.maxAbsValue != 0)
                    s.precision =complexFixed;
                else
                {
                    s.precision = targetComplex;
                }
            } else
            {
                if (s.maxAbsValue != 0)
                    s.precision = scalerFixed;
                else
                {
                    s.precision = targetDouble;
                }
            }
        }
    }
    /**
     * Reset at the start of each execute and incremented once per instruction, whether it runs
     * through the switch or a stored evaluator.
     */
    long instructionCount = 0;
    /**
     * The for loop owns pc, so each jump sets pc to target-1 and the increment lands on the
     * target. An instruction either runs its stored evaluator or is decoded here. Cases that write
     * their own memory use continue to skip the common write at the end. Every other case falls
     * through to that write, which also makes the node the return value.
     */
    public Storage execute(ArrayList<Storage> prog) {

    	if(prog == null) return null;
        double aRe,aIm,bRe,bIm;
        int pc;
        double rRe, rIm;
        Storage s, a, b;
        Storage rval = null;
        // Operand reads below use this captured array. The precision writers fetch
        // symbolTable.memory themselves.
        double theMem[] = symbolTable.memory;
        symbolTable.domainArray.processDomainArray();
        long startTime = new Date().getTime();
        instructionCount = 0;
        for (pc = 0; pc < prog.size(); pc++)
        {
        	instructionCount = instructionCount + 1;
            s = prog.get(pc);
            // An evaluator stored by an earlier ADD run replaces decoding, so this path neither
            // reads the operands here nor updates rval.
            if (s.code != null)
            {
                s.code.eval();
            } else
            {
                a = s.arg0;
                b = s.arg1;
                // A missing operand reads as 0+0i, so single-operand ops just ignore b.
                if (a != null)
                {
                    aRe = theMem[a.addr];
                    aIm = theMem[a.addr + 1];
                } else
                {
                    aRe = aIm = 0.0;
                }
                if (b != null)
                {
                    bRe = theMem[b.addr];
                    bIm = theMem[b.addr + 1];
                } else
                {
                    bRe = bIm = 0.0;
                }
                if (s.size == 1) System.out.println("target size == 1!!!"+s);
                rRe = 0.0;
                rIm = 0.0;
                switch (s.op) {
                    // Exact equality on both parts gives 1, anything else 0.
                    case OpCodes.EQ: // ==
                         rRe = rIm = 0.0;
                         if ((aRe == bRe) && (aIm == bIm))
                            rRe = 1.0;
                                 break;
                    // Complex results compare magnitudes. Example: 3+4i >= 5 holds because both
                    // have magnitude 5.
                    case OpCodes.GE: // >=
                        if (s.isComplex) //is this correct? maybe this should be avg of components?
                        {
                            if (magnitude(aRe,aIm) >= magnitude(bRe,bIm))
                                rRe = 1.0;
                        }else
                        {
                            if (aRe >= bRe) rRe = 1.0;
                        }
                        break;
                    case OpCodes.LE: // <=
                        if (s.isComplex)
                        {
                            if (magnitude(aRe,aIm) <= magnitude(bRe,bIm))
                                rRe = 1.0;
                        } else if (aRe <= bRe) rRe = 1.0;
                        break;
                    // Only real parts count as truth values. Any nonzero real part is true.
                    case OpCodes.OR: // ||
                    	if(s.isComplex)
                    		throw new InternalError("|| results in complex");
                        if (aRe == 0.0 && bRe == 0.0)
                            rRe = 0;
                        else rRe = 1.0;
                        break;
                    case OpCodes.AND: // &&
                    	if(s.isComplex)
                    		throw new InternalError("&& results in complex");
                        if (aRe == 0.0 || bRe == 0.0)
                            rRe = 0;
                        else rRe = 1.0;
                        break;
                    // The first pass also computes the sum below. The evaluator stored here writes
                    // m directly for later passes and does not go through s.precision.
                    case OpCodes.ADD: // add; later runs use the compiled evaluator

						s.code = new E(theMem, s) {
							@Override
							public void eval() {
								m[r] = m[this.a] + m[this.b];
								m[r + 1] = m[this.a + 1] + m[this.b + 1];
							}
						};

                        rRe = aRe + bRe;
                        rIm = aIm + bIm;
                        break;
                    case OpCodes.SUB: // subtract
                        rRe = aRe - bRe;
                        rIm = aIm - bIm;
                        break;
                    // (aRe+i·aIm)(bRe+i·bIm). Example: (1+2i)(3+4i) = (3-8) + (4+6)i = -5+10i.
                    case OpCodes.MLT: // multiply
                        rRe = aRe*bRe - aIm*bIm;
                        rIm = aRe*bIm + aIm*bRe;
                        break;
                    // A real target divides only the real parts. A complex one multiplies by 1/b =
                    // conj(b)/|b|². Example: (1+2i)/i gives d=1 and n=-i, so the result is 2-i.
                    case OpCodes.DIV: // divide
                        if(!s.isComplex){
                        	rRe = aRe/bRe;
                        	rIm = 0;
                        }
                        else{
                        	double d = bRe*bRe+bIm*bIm;
                        	double nRe = bRe/d;
                        	double nIm = -bIm/d;
                       		rRe = aRe*nRe - aIm*nIm;
                        	rIm = aRe*nIm + aIm*nRe;
                        }
                        break;
                    // Java's % keeps the dividend's sign: -7 mod 3 gives -1. The imaginary parts
                    // are ignored.
                    case OpCodes.MOD: // modulo
                        rRe = aRe % bRe;
                        rIm = 0;
                        break;
                    // Writes through the assignee's own writer, so a fixed-point variable is
                    // clamped and a real one loses the imaginary part. continue skips the write to
                    // s.
                    case OpCodes.ASGN: // assign
                        a.precision.set(a,0,bRe,bIm); //stores in memory target specified by assignee - automagically handles precision conversion
                        continue;
                    case OpCodes.GT: // >
                        if (s.isComplex) { //need to figure out average approach or compution of components. For complex just using magnitude
                            if (magnitude(aRe, aIm) > magnitude(bRe, bIm))
                                rRe = 1.0;
                        }else
                        {
                            if (aRe > bRe) rRe = 1.0;
                        }
                        break;
                    case OpCodes.LT: // <
                        if (s.isComplex) { //needs average approach or further thought. For complex just using magnitude
                            if (magnitude(aRe, aIm) < magnitude(bRe, bIm))
                                rRe = 1.0;
                        }else
                        {
                            if (aRe < bRe) rRe = 1.0;
                        }
                        break;
                    // Only the real part is tested. The result is 1 when it is exactly zero.
                    case OpCodes.NOT: // logical not
                        if (aRe == 0) rRe = 1.0;
                        break;
                    case OpCodes.NEG: // negate
                         rRe = -aRe ;
                         rIm = -aIm;
                         break;
                     // Takes the real part of each operand: a's becomes the real part and b's the
                     // imaginary part.
                     case OpCodes.CONSTRUCTC: //make a complex number
                         rRe = aRe;  //realpart
                         rIm = bRe;  //imagpart
                         break;
                    case OpCodes.NE: // !=
                         rRe = rIm = 0.0;  //I think complex doesn't have != or == compare
                         if (!((aRe == bRe) && (aIm == bIm)))
                            rRe = 1.0;
                         break;
                    // Sizes count doubles, two per element. Braces are added only when there is
                    // more than one element, and commas go between elements. Example: size 6
                    // prints {x,y,z}.
                    case OpCodes.PRINT: // print value or array
                         if (b.size > 2) respond("{");
                         for (int index = 0; index < b.size; index += 2)
                         {
                            if (b.isComplex)
                                respond(Utilities.fmtNum(theMem[b.addr + index], theMem[b.addr + index + 1]));
                            else
                                respond(Utilities.fmtNum(theMem[b.addr + index]));
                            if (index != (b.size - 2))
                                respond(",");
                         }
                        if (b.size > 2) respond("}");
                        break;
                    // The real value of the string operand is the handle retrieveString maps back
                    // to text.
                    case OpCodes.PRINTS: // print string
                	     String str = symbolTable.retrieveString(bRe);
                	     respond(str);
                         break;
                    // The index wraps modulo the element count, and a fractional index is
                    // truncated. Example with a.size 8 (4 elements) and bRe -1: -1 % 4 = -1,
                    // doubled to -2, plus 8 gives 6, the last element. a.size must be at least 2,
                    // since a.size/2 is the divisor.
                    case OpCodes.LOAD: // read array element, index wraps around
                    {
                        long index = ((long) bRe) % (a.size / 2);
                        index *= 2;
                        if (index < 0) index += a.size;
                        int x = (int) index;
                        rRe = theMem[a.addr + x];
                        rIm = theMem[a.addr + x + 1];
                        break;
                    }
                    case OpCodes.STORE: // store array element
                    case OpCodes.STOREpe: // add to array element
                    case OpCodes.STOREme: // subtract from array element
                    {
                        // Same wrap as a read, but sized by the target s, which holds the array's
                        // storage here, since getAssignStorage rewrote the array-reference node in
                        // place to op STORE/STOREpe/STOREme. aRe is the index the array reference computed, and
                        // bRe/bIm is the value.
                        long index = ((long) aRe) % (s.size/2);
                        index *= 2;
                        if (index < 0) index += s.size;
                         int x = (int) index;
                         // For a real target the value's imaginary part is dropped before it is
                         // stored or combined.
                         if (!s.isComplex) bIm = 0.0;
                         // STOREpe and STOREme read the current element and combine it with the
                         // value. Every branch ends the instruction without the common write to s.
                         if (s.getOp() == OpCodes.STOREpe)
                         {
                             s.precision.set(s,x,theMem[s.addr + x] + bRe,theMem[s.addr + x + 1] + bIm);
                             continue;
                         } else if (s.getOp() == OpCodes.STORE)
                         {
                             s.precision.set(s,x, bRe, bIm);
                             continue;
                         } else if (s.getOp() == OpCodes.STOREme)
                         {
                             s.precision.set(s, x, theMem[s.addr + x] - bRe, theMem[s.addr + x + 1] - bIm);
                         }
                         continue;
                    }
                    // Works in doubles. The copy runs forward when the target sits below the
                    // source and backward otherwise, so overlapping ranges are read before they
                    // are overwritten. Example: a.size 8 and b.size 4 copies 4 doubles and zeroes
                    // a's doubles 4 to 7. When a is smaller, excess is negative and nothing is
                    // zeroed.
                    case OpCodes.ARRAYASSIGN: //assign complete b to a
                        int size = Math.min(a.size, b.size);
                        int excess = a.size - b.size;
                        if (a.addr < b.addr)
                        {
                            for (int i = 0; i < size; i += 2)
                            {
                                a.precision.set(a,i,theMem[b.addr + i],theMem[b.addr + i + 1]);
                            }
                        } else
                        {
                            for (int i = (size - 2); i >= 0; i -= 2)
                            {
                                a.precision.set(a,i,theMem[b.addr + i],theMem[b.addr + i + 1]);
                            }
                        }
                        //zap the excess for when target (a) is larger than source (b)
                        for (int i = size; i < size + excess; i++) theMem[a.addr + i] = 0.0;
                        continue;
                    // The target pc is the real value of arg0. Each jump is where a queued "Abort"
                    // can end the run, returning null.
                    case OpCodes.GOTO: // goto
                        if (this.checkCommand()) return(null);  //cancel if requested via EDT
                        pc = (int) aRe -1;
                        break;
                    // Jumps to the real value of arg1 when either part of the condition is
                    // nonzero.
                    case OpCodes.GOTOIF: // goto if nonzero
                        if (this.checkCommand()) return(null);
                        if ((aRe != 0.0) || (aIm != 0.0))
                            pc = (int) bRe -1;
                        break;
                    // Jumps only when both parts of the condition are exactly zero.
                    case OpCodes.GOTOIFNOT: // goto if zero
                        if (this.checkCommand()) return(null);
                        if ((aRe == 0.0) && (aIm == 0.0))
                            pc = (int) bRe -1;
                        break;
                    // The argument is in cycles: x=0.25 gives cos(π/2) = 0.
                    case OpCodes.COS2P: // cos of 2*pi*x
                        Complex arg = new Complex((aRe * 2) * Math.PI, aIm * 2 * Math.PI);
                        Complex result = arg.cos();
                        rRe = result.real();
                        rIm = result.imag();
                        break;
                    case OpCodes.SIN2P: // sin of 2*pi*x
                        arg = new Complex((aRe * 2) * Math.PI, (aIm * 2) * Math.PI);
                        result = arg.sin();
                        rRe = result.real();
                        rIm = result.imag();
                        break;
                    case OpCodes.EJX2P:  //exp(j *x)
                        // j times the argument, scaled by 2π, before exp: its real part is -aIm
                        // and its imaginary part aRe.
                        arg = new Complex((-aIm * 2) * Math.PI, (aRe * 2) * Math.PI);
                        result = arg.exp();
                        rRe = result.real();
                        rIm = result.imag();
                        break;
                    case OpCodes.REAL: // real part
                        rRe = aRe;
                        rIm = 0;
                        break;
                    case OpCodes.IMAG: // imaginary part
                        rRe = aIm;
                        rIm = 0;
                        break;
                    case OpCodes.CONJ: // complex conjugate
                        rRe = aRe;
                        rIm = -aIm;
                        break;
                    // The transform fills the target array s from the source array a. continue
                    // skips the scalar write.
                    case OpCodes.FFT: // fft
                        DSPWrapper.fft(theMem, s.addr, s.size, a.addr, a.size);
                        continue;
                    case OpCodes.IFFT: // inverse fft
                        DSPWrapper.ifft(theMem, s.addr, s.size, a.addr, a.size);
                        continue;
                    case OpCodes.MAGPHZ: // magnitude and phase
                        DSPWrapper.magphz(theMem, s.addr, s.size, a.addr, a.size);
                        continue;
                    // Uses the operand values read above and writes the sum back into a through
                    // a's writer. s itself is not written.
                    case OpCodes.INCBY: // +=
                        a.precision.set(a,0,aRe + bRe,aIm + bIm);
                        continue;
                    case OpCodes.DECBY: // -=
                        a.precision.set(a,0,aRe - bRe,aIm - bIm);
                        continue;
                    // Sums a_k·b_k over the shorter array without conjugating either side.
                    // Example: [1+i]·[1+i] = 0+2i.
                    case OpCodes.DOT: //dotproduct array a with array b with imaginary part
                    	size = Math.min(a.size, b.size);
                        for (int i = 0; i < size; i += 2)
                        {
                            rRe += theMem[a.addr + i] * theMem[b.addr + i] -
                                   theMem[a.addr + i + 1] * theMem[b.addr + i + 1];
                            rIm += theMem[a.addr + i] * theMem[b.addr + i + 1] +
                                   theMem[a.addr + i + 1] * theMem[b.addr + i];
                        }
                        break;
                    // Complex sine of the value itself, with no 2π scaling unlike SIN2P.
                    case OpCodes.SIN: // sin
        	                arg = new Complex(aRe,aIm);
        	                result = arg.sin();
        	                rRe = result.real();
        	                rIm = result.imag();
        	                break;
                    case OpCodes.COS: // cos
        	                arg = new Complex(aRe,aIm);
        	                result = arg.cos();
        	                rRe = result.real();
        	                rIm = result.imag();
            		            break;
                    // Real part only. Outside [-1, 1], Math.asin gives NaN.
                    case OpCodes.ASIN: // asin
                        rRe = Math.asin(aRe);
                        rIm = 0;
                        break;
                    case OpCodes.ACOS: // acos
                        rRe = Math.acos(aRe);
                        rIm = 0;
                        break;
                    case OpCodes.TAN: // tan
                        arg = new Complex(aRe,aIm);
                        result = arg.tan();
                        rRe = result.real();
                        rIm = result.imag();
                        break;
                    // The choice follows the operand, not the target. A complex operand yields its
                    // phase angle, so 0+1i gives π/2. A real operand uses ordinary arctangent.
                    case OpCodes.ATAN: // atan
                        if (a.isComplex)
                        {
                            rRe = Math.atan2(aIm,aRe);   //for rect to phase arg if input imag is not zero
                            rIm = 0; //force real.
                        } else
                        {
                            rRe = Math.atan(aRe);
                            rIm = 0;
                        }
                        break;
                    // exp of i times x, where i·(aRe+i·aIm) = -aIm + i·aRe. Example: x=π gives -1.
                    case OpCodes.EJX:
                        arg = new Complex(-aIm,aRe); //exp(j wt)
                        result = arg.exp();
                        rRe = result.real();
                        rIm = result.imag();
                        break;
                    // Complex logarithm, so a negative real operand still gives a result with an
                    // imaginary part.
                    case OpCodes.LOG: // log
                        arg = new Complex(aRe,aIm);
                        result = arg.log();
                        rRe = result.real();
                        rIm = result.imag();
                        break;
                    case OpCodes.SQRT: // sqrt
                       arg = new Complex(aRe,aIm);
                       result = arg.sqrt();
                       rRe = result.real();
                       rIm = result.imag();
                       break;
                    case OpCodes.DUMPSYMBOLS: // dump symbols
                       symbolTable.dump();
                       break;
                    // Both parts are independent uniform draws in [0,1). A real target keeps only
                    // the first draw.
                    case OpCodes.RAND: // random
                        rRe = random.nextDouble();
                        rIm = random.nextDouble();
                        break;
                    // The delay is the real part in milliseconds. An interruption is printed and
                    // the run continues. The result is the requested delay.
                    case OpCodes.SLEEP: // delay in milliseconds
                    	long ms = (long)aRe;
                    	try {
							Thread.sleep(ms);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
                    	rRe = aRe;
                    	break;
                    case OpCodes.REPAINT: // repaint
                    	GBL.repaint();
                    	continue;
                    // Ends the run at once and returns the HALT node itself.
                    case OpCodes.HALT: // stop
                    	return s;
                    case OpCodes.EXP:  //for expii we don't rotate the complex direction because we always call it with imaginary exponent
        	                arg = new Complex(aRe,aIm);
        	                result = arg.exp();
        	                rRe = result.real();
        	                rIm = result.imag();
            		            break;
                    // The sign of bRe picks the direction. Its magnitude, truncated and taken
                    // modulo the element count, is doubled to a count of doubles. Example with
                    // [p,q,r,t]: bRe 1 gives [t,p,q,r], bRe -1 gives [q,r,t,p], and 0 leaves it
                    // unchanged. arraycopy handles the overlapping shift within the array.
                    case OpCodes.ROTATE: // rotate array
                    	int dis = (int)bRe; //signed rotation
                        if (dis < 0)   dis = -dis; //we only use a +- to signify direction of rotation
                        if (a.size > 0) dis = dis % (a.size/2);
                        else dis = 0;
                        dis = 2*dis;
                        if (dis > tmpMem.length) tmpMem = new double[dis];
                        if (bRe > 0.0)
                        {
                        	System.arraycopy(theMem, a.addr + a.size - dis,
                               tmpMem,0,dis);
                        	System.arraycopy(theMem,a.addr,theMem,a.addr+dis,a.size - dis);
                        	System.arraycopy(tmpMem,0,theMem,a.addr,dis);
                        } else if (bRe < 0.0)
                        {
                        	System.arraycopy(theMem,a.addr, tmpMem, 0, dis);
                        	System.arraycopy(theMem,a.addr+dis,theMem,a.addr,a.size-dis);
                        	System.arraycopy(tmpMem,0,theMem,a.addr + a.size - dis, dis);
                        }
                        continue;
                    // The node's own slot is the flag. Because the result 1 is written back into
                    // that slot, the first pass falls through and later passes jump to the real
                    // value of arg0, as long as nothing clears the flag.
                    case OpCodes.ONCE: //NZGoto, short circuit
                        if (theMem[s.addr] != 0.0) pc = (int)aRe - 1;  //the -1 because it is  post incremented after each for statement
                        rRe = 1;  //we succeeded
                        break;
                    case OpCodes.TRIGGER: // hand the freeze time on as a long
                    {
                        // The value goes to respond as a Long rather than as formatted text. The
                        // node's own result stays 0.
                        respond((long)aRe);
                    }
                    break;

                    case OpCodes.ABS: // rectangular to polar
                    {
                        // Returns magnitude and angle in radians packed as a complex value.
                        // Example: 3+4i gives 5 + 0.927i.
                        rRe = Math.sqrt(aRe*aRe+aIm*aIm);
                        rIm = Math.atan2(aIm, aRe);
                    }
                    break;
                    case OpCodes.LOADARRAYVALUES: // load array values from file
                	    // On a missing file an error is reported and the target array is left as
                	    // it was.
                	    String fname = symbolTable.retrieveString(bRe);
                	    String v = FileIO.readEntireFile(fname);
                        if (v == null)
                        {
                        	FileIO.error("RunTime:", "couldn't read file:" +
                                                 fname);
                            break;
                        }
                	    // All whitespace is removed, then the text is split on commas. A size
                	    // mismatch only raises a notice. Extra values are ignored.
                	    v = v.replaceAll("\\s+","");
                        String[] parts = v.split(",");
                        respond(new String[]{"Log","Reading file:"+fname+" into "+a.spaceAndName});
                        try {
                        // For a complex array the values fill the raw doubles in order as
                        // real/imaginary pairs. For a real array each value goes into an even
                        // slot. A bad number stops the reading there and keeps the values already
                        // stored.
                        if (a.isComplex) {
                            if (parts.length != a.size) FileIO.notify("loadArrayValues:", " sizes of complex don't match");
                            int i = 0;
                            for (String p : parts) {
                            	if(i < a.size)
                        	        theMem[a.addr + i++] = Double.valueOf(p);
                            }
                        } else //not complex
                        {
                            if (parts.length != (a.size / 2)) FileIO.notify("loadArrayValues:", " sizes don't match");
                            int i = 0;
                            for (String p : parts) {
                            	if(2*i < a.size)
                            		theMem[a.addr + 2*(i++)] = Double.valueOf(p);
                            }
                        }
                        } catch (NumberFormatException nfe) {
                        	FileIO.error("RunTime:", "not a number in file:" + fname);
                        }
                    break;
                    // Truncates toward zero: -2.7 gives -2.
                    case OpCodes.INT: // truncate to integer
                        long lval = (long)aRe;
                        rRe = lval;
                        rIm = 0.0;
                    break;
                    case OpCodes.SINH: // sinh
                        arg = new Complex(aRe,aIm);
                        result = arg.sinh();
                        rRe = result.real();
                        rIm = result.imag();
                    break;
                    case OpCodes.COSH: // cosh
                        arg = new Complex(aRe,aIm);
                        result = arg.cosh();
                        rRe = result.real();
                        rIm = result.imag();
                    break;
                    // Keeps b as the last seen value. When a differs in either part, a is copied
                    // into b directly, bypassing any precision writer, and the result is 1.
                    case OpCodes.CHANGED: //store a into b when it differs
                    {
                    	 rRe = rIm = 0.0;
                         if ((aRe != bRe) || (aIm != bIm))
                            rRe = 1.0;
                         if (rRe != 0.0)
                         {
                             theMem[b.addr] = aRe;
                             theMem[b.addr + 1] = aIm;
                         }
                        break;
                    }
                    case OpCodes.DOMAIN: // skip the block when its domain should not run
                    {
                    	 // The operand packs the jump target past the block in its real part and
                    	 // the domain index in its imaginary part.
                    	 int target = (int) theMem[s.arg0.addr];
                         int index = (int) theMem[s.arg0.addr + 1];
                         if (!symbolTable.domainArray.shouldRun(index)) pc = target - 1;
                    }
                    break;
                    case OpCodes.AUDIOREADFILE: // open audio file
                        // The real value of the operand is used directly as an index into the
                        // strings list, not passed through retrieveString.
                        String name = symbolTable.strings.get((int)aRe);
                        int readResult = AudioIO.readAudioFile(name);
                        rRe = readResult;
                        rIm = 0.0;
                    break;
                    case OpCodes.AUDIOREADDATA: // read audio data
                    {
                    	 Complex audioData = AudioIO.readAudioData((int)aRe);
                         rRe = audioData.real();
                         rIm = audioData.imag();
                    }
                    break;
                    case OpCodes.AUDIOWRITEFILE: // open audio file for writing
                    {
                    	// With no second operand the file name passed on is null.
                    	String writeName =  symbolTable.retrieveString(bRe);
                    	if(s.arg1 == null) writeName = null;
                        int writeResult = AudioIO.writeAudioFile(new Complex(aRe,aIm), writeName);
                        rRe = writeResult;
                        rIm = 0.0;
                    }
                    break;
                    // The handle is the real part of a, and b's two parts are the sample written.
                    case OpCodes.AUDIOWRITEDATA: // write audio data
                    	AudioIO.writeAudioData((int)aRe, bRe, bIm);
                    break;
                    case OpCodes.AUDIOCLOSE: // close audio file
                       rRe = AudioIO.closeAudioFile((int)aRe);
                       rIm = 0.0;
                    break;
                    case OpCodes.AUDIOGETFORMAT: // audio format
                       Complex audioFormat = AudioIO.getAudioFormat((int)aRe);
                       rRe = audioFormat.real();
                       rIm = audioFormat.imag();
                    break;
                    case OpCodes.AUDIOREADMIXER: // audio mixer
                    	// The name comes from arg1, the mixer argument from a's full complex
                    	// value.
                    	name = symbolTable.strings.get((int)bRe);
                        int mixResult = AudioIO.readAudioMixer(new Complex(aRe,aIm), name);
                        rRe = mixResult;
                        rIm = 0.0;
                    break;
                    case OpCodes.ARITHRIGHT:
                        // A right shift is a left shift by the negated count, so ARITHRIGHT falls
                        // through into SHIFTLEFT. Each step multiplies or divides both parts by 2. A
                        // fractional count still runs a whole final step, because the loop keeps
                        // going while the count is above zero.
                        bRe = -bRe;  //negate the count and fall through
                    case OpCodes.SHIFTLEFT: // shift by powers of two
                        rRe = aRe;
                        rIm = aIm;
                        // Example: 3 shifted left by 2 gives 12. ARITHRIGHT by 2 turns 12 back
                        // into 3.
                        while (bRe > 0)
                        {
                            rRe *= 2;
                            rIm *= 2;
                            bRe -= 1.0;
                        }
                        while (bRe < 0)
                        {
                            rRe /= 2;
                            rIm /= 2;
                            bRe += 1.0;
                        }
                        break;
                    case OpCodes.GETTIME: // present time
                    	// Reads the present time from the domain array. The result is real.
                    	rRe = symbolTable.domainArray.getPresentTime();
                    	rIm = 0.0;
                    	break;

                    default:
                        // Any opcode not listed above ends the run with an InternalError.
                        throw new InternalError("attemp to eval illegal opcode" + s.getOp()+ " s is "+s);
                }
                // The common write goes through the target's writer, so fixed-point targets are
                // quantized and real targets drop the imaginary part.
                s.precision.set(s,0,rRe,rIm);
                rval = s;
            }
        }
        double mips = ((double)instructionCount)/(new Date().getTime() - startTime)/1000;
        return rval;
    }

    /**
     * Creates a bare real node with only an opcode. The overloads below also fill one or two
     * operands.
     */
    public Storage getInstructionStorage(int opcode)
    {
        Storage rval;
        rval = symbolTable.add(false, null);
        rval.setOp(opcode);
        return rval;
    }
    public Storage getInstructionStorage(int opcode, Storage a)
    {
        Storage rval = this.getInstructionStorage(opcode);
        rval.arg0 = a;
        return rval;
    }
    public Storage getInstructionStorage(int opcode, Storage a, Storage b)
    {
        Storage rval = this.getInstructionStorage(opcode);
        rval.arg0 = a;
        rval.arg1 = b;
        return rval;
    }

    /**
     * Records the next program index in v, so a jump reading v lands on whatever is emitted after
     * this point.
     */
    public void setTarget(Storage v)
    {
        symbolTable.setValue(v,getPC());
    }
    public void setReal(Storage v,double val)
    {
        symbolTable.setValue(v,val);
    }
    public void setImaginary(Storage v,double val)
    {
        symbolTable.setImaginary(v,val);
    }

    /**
     * Array to array gives ARRAYASSIGN. A scalar into an array element rewrites the element node.
     * An array into a scalar leaves rval null. A slider or parameter set to a constant is resolved
     * now, with no instruction emitted. Anything else becomes an arithmetic node using the token's
     * opcode.
     */
    public Storage getAssignStorage(Token t, Storage a,Storage b)
    {
        Storage rval = null;
        // With no operator token, a plain assign (ASGN) is used, and a missing right-hand
        // side becomes the constant 0.0.
        if (t == null) { t = new TokenOperator(); ((TokenOperator)t).opcode = OpCodes.ASGN;}
        if (b == null)
        {
            b = symbolTable.add(0.0);
        }
        if (a.isArray || b.isArray)
        {
                if (b.isArray)
                {
                    if (a.isArray)
                    {
                        // Copies the whole source array into the target at run time.
                        rval = symbolTable.add(false,null);
                        rval.setOp(OpCodes.ARRAYASSIGN);
                        rval.arg0 = a;
                        rval.arg1 = b;
                    }
                } else
                {
                    if (a.isArray)
                    {
                        if (a.arg0 == null) //strings are easily marked as array..
                        {
                        	return null; //shouldn't come in here
                        } else
                        {
                        	// The array-reference node itself becomes the store: INCBY (+=) maps to
                        	// STOREpe, DECBY (-=) maps to STOREme, and anything else maps to a plain store
                        	// (STORE).
                        	if (((TokenOperator)t).opcode == OpCodes.INCBY)
                                a.setOp(OpCodes.STOREpe);
                        	else if (((TokenOperator)t).opcode == OpCodes.DECBY)
                                a.setOp(OpCodes.STOREme);
                            else a.setOp(OpCodes.STORE);
                            a.arg1 = b;
                            return a;
                        }
                    }
                }
                return rval;
        }
        // Handles a slider or parameter set to a constant. A stored parameter value, when
        // findParameterValue finds one, overwrites the constant first, so it wins over the
        // literal.
        if ((a.isSlider || a.isParameter) && b.isConstant)
        {
            Storage already = symbolTable.findParameterValue(a);
            if (already != null)
            {
                symbolTable.memory[b.addr] = symbolTable.memory[already.addr];
            }
            symbolTable.memory[a.addr] = symbolTable.memory[b.addr];
            // A parameter becomes a constant, so later expressions using it are evaluated at
            // compile time. A slider stays variable.
            a.isConstant = a.isParameter;
            rval = a;
        } else
        {
            // The token's opcode (ASGN, INCBY, DECBY or another) becomes the node's op.
            rval = getArithmeticStorage(t,a,b);
        }
        return rval;
    }

    /**
     * Set by callers after compilation. It blocks execute(cQ, respondTo) while true.
     */
    public void setHasError(boolean hasOne) {
    	hasError = hasOne;
    }

    public boolean getHasError() {
    	return hasError;
    }
	/**
	 * Passes straight through to the symbol table with the same name.
	 */
	public ArrayList<ArrayList<String>> getBodyPFIOS(String fullUserSpaceName)
	{
		return symbolTable.getBodyPFIOS(fullUserSpaceName);
	}
	/**
	 * Passes the workspace to the symbol table. The generator keeps no copy.
	 */
	public void setWorkspace(String ws)
	{
		symbolTable.setWorkspace(ws);
	}
}
