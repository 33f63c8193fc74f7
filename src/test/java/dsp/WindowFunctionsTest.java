/*
 * Fills interleaved buffers of 9 complex points with ones and checks the Hann and Blackman weights
 * against their formulas at both ends, the middle and point 2, with N - 1 = 8 in the denominator.
 */
package dsp;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class WindowFunctionsTest {

	@Test
	public void hannAndBlackmanFollowTheirFormulas() {
		int n = 9;
		double[] hann = new double[2 * n];
		Arrays.fill(hann, 1.0);
		WindowFunctions.applyHann(hann, hann.length);
		// Point k sits at index 2k; with 9 points, point 4 at index 8 is the peak of 1.
		assertEquals(0, hann[0], 1e-12);
		assertEquals(0, hann[1], 1e-12);
		assertEquals(1, hann[2 * (n / 2)], 1e-12);
		assertEquals(0, hann[2 * (n - 1)], 1e-12);

		double[] blackman = new double[2 * n];
		Arrays.fill(blackman, 1.0);
		WindowFunctions.applyBlackman(blackman, blackman.length);
		// w(2) = 0.42 - 0.5 cos(2 pi 2 / 8) + 0.08 cos(4 pi 2 / 8)
		assertEquals(0.42 - 0.5 * Math.cos(Math.PI / 2) + 0.08 * Math.cos(Math.PI), blackman[4], 1e-12);
		assertEquals(0, blackman[2 * (n - 1)], 1e-12);
	}
}
