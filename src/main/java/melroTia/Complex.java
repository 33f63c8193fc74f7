package melroTia;

/**
 * Immutable complex number. The functions return principal values, and for a real argument each
 * equals the Math function of the same name.
 */
public class Complex {
	private final double re;
	private final double im;

	public Complex(double re, double im) {
		this.re = re;
		this.im = im;
	}

	public double real() {
		return re;
	}

	public double imag() {
		return im;
	}

	/**
	 * -0.0 compares equal to 0.0, so either sign counts as zero.
	 */
	public boolean isZero() {
		return re == 0.0 && im == 0.0;
	}

	// e^(a+jb) = e^a (cos b + j sin b)
	public Complex exp() {
		double m = Math.exp(re);
		return new Complex(m * Math.cos(im), m * Math.sin(im));
	}

	// log|z| + j arg(z)
	public Complex log() {
		// Zero gives a real part of -Infinity and an angle of 0.
		return new Complex(Math.log(Math.hypot(re, im)), Math.atan2(im, re));
	}

	public Complex sqrt() {
		// Non-negative reals keep Math.sqrt exactly. Other values go through the angle, so sqrt of
		// -4 has a real part of about 1e-16 rather than 0, and an imaginary part of -0.0 gives
		// -2j.
		if (im == 0.0 && re >= 0.0) return new Complex(Math.sqrt(re), 0.0);
		double m = Math.sqrt(Math.hypot(re, im));
		double a = Math.atan2(im, re) / 2;
		return new Complex(m * Math.cos(a), m * Math.sin(a));
	}

	public Complex sin() {
		return new Complex(Math.sin(re) * Math.cosh(im), Math.cos(re) * Math.sinh(im));
	}

	public Complex cos() {
		return new Complex(Math.cos(re) * Math.cosh(im), -Math.sin(re) * Math.sinh(im));
	}

	// sin(z)/cos(z), written as sin(2a) + j sinh(2b) over cos(2a) + cosh(2b)
	public Complex tan() {
		if (im == 0.0) return new Complex(Math.tan(re), 0.0);
		// Always positive when im is not zero, since cosh(2b) > 1 and cos(2a) >= -1.
		double d = Math.cos(2 * re) + Math.cosh(2 * im);
		return new Complex(Math.sin(2 * re) / d, Math.sinh(2 * im) / d);
	}

	public Complex sinh() {
		return new Complex(Math.sinh(re) * Math.cos(im), Math.cosh(re) * Math.sin(im));
	}

	public Complex cosh() {
		return new Complex(Math.cosh(re) * Math.cos(im), Math.sinh(re) * Math.sin(im));
	}
}
