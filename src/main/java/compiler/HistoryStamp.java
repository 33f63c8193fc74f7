/*
 * Keeps a circular buffer of complex samples, with real and imaginary parts interleaved in mem.
 * insert advances the write index by two and wraps it. unWrapHistory copies the buffer out with
 * the oldest sample first, and getLastInsertion reads the newest one.
 */
package compiler;

import melroTia.Complex;

public class HistoryStamp {
    public double[] mem;
    public double timeSinceTrigger;
    public int lastInsertionIndex = 0; // complex index
    public double timeOfLastInsertion;

    // Copy constructor
    public HistoryStamp(HistoryStamp old) {
	// The new stamp shares the same mem array instead of copying it.
	mem = old.mem;
	timeSinceTrigger = old.timeSinceTrigger;
	lastInsertionIndex = old.lastInsertionIndex;
    }

    public HistoryStamp(int historyDepth) {
	mem = new double[historyDepth*2];
    }
    
    public void insert(double rVal,double iVal,double time) {
	// The first insert after construction or reset writes slot 2. With depth 3 (length 6), the
	// slots go 2, 4, 0, 2.
	lastInsertionIndex = (lastInsertionIndex + 2) % mem.length;
	mem[lastInsertionIndex] = rVal;
	mem[lastInsertionIndex+1] = iVal;
	timeOfLastInsertion = time;
    }

    public int depth() {
	int rval = mem.length / 2;
	return rval;
    }

    public void stampArray(double[] src,int srcOffset,int size) {
	System.arraycopy(src,srcOffset,mem,0,size);
    }

    public void copyMemoryTo(double[] target) {
	System.arraycopy(mem,0,target,0,Math.min(target.length,mem.length));
    }

    public void unWrapHistory(double[] target) {
	// With length 6 and the newest pair at index 2, leftSize is 4. mem[0..4) goes to the end of
	// target and mem[4..6) to its start, so the newest pair comes last. target needs at least
	// mem.length entries.
	int leftSize = (lastInsertionIndex + 2) % mem.length;
	System.arraycopy(mem,0,target,mem.length - leftSize,leftSize);
	System.arraycopy(mem,leftSize,target,0,mem.length-leftSize);
    }

    public Complex getLastInsertion() {
	return new Complex(mem[lastInsertionIndex],mem[lastInsertionIndex+1]);
    }
    
    public void reset() {
	// Only the write index is reset; the stored samples stay in place.
	lastInsertionIndex = 0;
    }
}
