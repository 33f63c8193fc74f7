package dsp;

/**
 * Each method copies fSize values from mem starting at fOff into a buffer of tSize, padding the
 * rest with zeros. It then writes all tSize results back into mem at tOff and returns the buffer.
 * fSize must not exceed tSize.
 */
public class DSPWrapper {

	// mems: in-place, in-place, in-place;
	// place at tOff - tSize
	// take data from fOff
	// fill in zeros after data ends
	public static double[] fft(double [] mem,int tOff,int tSize,int fOff,int fSize) {
		double rval[] = new double[tSize];
		int x;
		for(x = 0;x < fSize; x++)
			rval[x] = mem[fOff+x];
		for(;x < tSize;x++)
			rval[x] = 0.0;
		FFT.transform(rval);
		for(x = 0;x < tSize;x++)
			mem[tOff+x] = rval[x];
		return rval;
	}

	// mems: in-place, in-place, in-place;
	// place at tOff - tSize
	// take data from fOff
	// fill in zeros after data ends
	public static double[] ifft(double [] mem,int tOff,int tSize,int fOff,int fSize) {
		double rval[] = new double[tSize];
		int x;
		for(x = 0;x < fSize; x++)
			rval[x] = mem[fOff+x];
		for(;x < tSize;x++)
			rval[x] = 0.0;
		FFT.inverse(rval);
		for(x = 0;x < tSize;x++)
			mem[tOff+x] = rval[x];
		return rval;
	}

	// mems: in-place, in-place, in-place;
	// place at tOff - tSize
	// take data from fOff
	// fill in zeros after data ends
	public static double[] magphz(double [] mem,int tOff,int tSize,int fOff,int fSize) {
		double rval[] = new double[tSize];
		int x;
		for(x = 0;x < fSize; x++)
			rval[x] = mem[fOff+x];
		for(;x < tSize;x++)
			rval[x] = 0.0;
		for(x = 0;x < tSize;x+=2) {
			double mag = Math.sqrt((rval[x] * rval[x]) + (rval[x+1] * rval[x+1]));
			double phz = Math.atan2(rval[x+1] , rval[x]);
			rval[x] = mag;
			rval[x+1] = phz;
		}
		for(x = 0;x < tSize;x++)
			mem[tOff+x] = rval[x];
		return rval;
	}

}
