package dsp;

public class WindowFunctions {

	/**
	 * len counts the doubles in args, so it covers N = len/2 interleaved pairs. Both values of a
	 * pair get the same weight w, with Nm1 = N-1 as in the formulas below.
	 */
	public static void apply(double a0,double a1,double a2,double [] args,int len) {
		final int Nm1 = len/2 - 1;
        double w;
        final double twoPI = 2 * Math.PI;
        for (int n=0; n < len/2; n++) {
            w = a0 - a1 * Math.cos(twoPI*n/Nm1) + a2 * Math.cos(2*twoPI*n/Nm1);
            args[n*2] *= w;
            args[n*2+1] *= w;
        }
	}
	
    public static void applyBlackman(double [] args,int len) {
        // w(n)=0.42-0.5cos{(2*PI*n)/(N-1)}+0.08cos{(4*PI*n)/(N-1)} (0<=n<=N-1)
    	double alpha = 0.16;
    	// With alpha = 0.16 this gives 0.42, 0.5 and 0.08, which are the coefficients in the
    	// formula above.
    	double a0 = (1.0 - alpha) / 2.0;
    	double a1 = 0.5;
    	double a2 = alpha / 2.0;
		apply(a0,a1,a2,args,len);
	}

    public static void applyHann(double [] args,int len) {
    	double a0 = 0.5;	// Hann window coefficient a0
    	double a1 = 0.5;	// Hann window coefficient a1
    	double a2 = 0.0;	// N/A for Hann window
    	apply(a0, a1, a2, args,len);
	}

    public static void applyHamming(double [] args,int len) {
    	double a0 = 0.54;
    	double a1 = 0.46;
    	double a2 = 0.0;	// N/A for Hamming window
    	apply(a0, a1, a2, args,len);
	}

}
