package dsp;

/**
 * In-place radix-2 FFT on N complex points stored as interleaved re,im pairs, so d.length is 2N
 * with N a power of two. The forward transform uses e^(-2*pi*i*k*n/N); the inverse uses the + sign
 * and scales by 1/N, so inverse(transform(x)) gives x back.
 */
public class FFT {

	public static void transform(double[] d) {
		fft(d, -1);
	}

	public static void inverse(double[] d) {
		fft(d, 1);
		int n = d.length / 2;
		for (int x = 0; x < d.length; x++)
			d[x] /= n;
	}

	private static void fft(double[] d, int sign) {
		int n = d.length / 2;
		// bit-reversal permutation
		for (int i = 1, j = 0; i < n; i++) {
			// Adds one to the bit-reversed j from its top bit down: set high bits are cleared
			// until a clear one is set. With n = 8 the pairs are 1 and 4, then 3 and 6.
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1)
				j ^= bit;
			j |= bit;
			// Swapping only when i < j moves each pair once; a second swap would undo the first.
			if (i < j) {
				swap(d, 2 * i, 2 * j);
				swap(d, 2 * i + 1, 2 * j + 1);
			}
		}
		// butterflies
		for (int len = 2; len <= n; len <<= 1) {
			// sign is -1 for transform and +1 for inverse.
			double ang = sign * 2 * Math.PI / len;
			for (int i = 0; i < n; i += len) {
				for (int k = 0; k < len / 2; k++) {
					double wRe = Math.cos(ang * k);
					double wIm = Math.sin(ang * k);
					int a = 2 * (i + k);
					int b = 2 * (i + k + len / 2);
					double tRe = d[b] * wRe - d[b + 1] * wIm;
					double tIm = d[b] * wIm + d[b + 1] * wRe;
					// b is written first because it needs the old d[a].
					d[b] = d[a] - tRe;
					d[b + 1] = d[a + 1] - tIm;
					d[a] += tRe;
					d[a + 1] += tIm;
				}
			}
		}
	}

	private static void swap(double[] d, int a, int b) {
		double t = d[a];
		d[a] = d[b];
		d[b] = t;
	}
}
