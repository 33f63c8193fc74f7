package compiler;

/**
 * Holds a memory array and the result and operand indices into it; eval does nothing here.
 */
public class E {
    public double[] m;
    public int r,a,b;
    
    public E(double[] m,int r,int a,int b) {
	this.m = m;
	this.r = r;
	this.a = a;
	this.b = b;
    }

    // Takes the result and argument addresses from a storage node
    public E(double[] m, Storage s) {
	this.m = m;
	r = s.addr;
	a = s.arg0.addr;
	b = s.arg1.addr;
    }

    public void eval(){
    }
}
