/*
 * Synthesises Morse code audio into a WAV file. Alphabet patterns go through gate, which turns
 * each '=' or space into ditTime samples of on or off, then through shape, which ramps each change
 * along a raised-cosine curve, and the result scales tone, a sine oscillator. test writes one
 * stereo sample per loop pass, and the three methods share mutable fields, so they must be called
 * in that order for every sample.
 */
package cw;

import audio.AudioIO;

import melroTia.Complex;

public class Sender {

	/*
	 * overall strategy of generation is
	 * 
	 * A note-generator generates a gate-signal ranging from 0 or 1;
	 * that gate-signal turns on or off the sinx tone. This is done
	 * one pulse per audio frame. Finally, another routine converts
	 * the gate signal into an audio frame.
	 */
	
	double sampleRate = 16000;
	double freq = 800;
	double wpm = 20;
	/**
	 * At 20 words per minute a dit lasts 1200/20 = 60 ms, which at 16000 samples per second is 960
	 * samples.
	 */
	double ditTime = ((1200 / wpm) * sampleRate) / 1000;
	double delta = 0;
	double phase = 0;

	double tone() {
		// phase advances by delta radians per sample and wraps after 2π; delta is 0, giving
		// silence, until test sets it.
		phase += delta;
		if (phase > Math.PI * 2)
			phase -= (Math.PI * 2);
		return Math.sin(phase) * .5;
	}

	String sending = "";
	int sendingAt = 0;

	double remaining = 0;

	/**
	 * Returns 1 or 0 for one sample, and remaining counts the samples left in the current unit,
	 * positive for on and negative for off. When the pattern is used up it sets sending to null,
	 * which is how the loops in test know the word is finished.
	 */
	double gate() {
		if (remaining == 0 && sendingAt >= sending.length()) {
			sending = null;
			return 0;
		}
		if (remaining == 0) {
			if (sending.charAt(sendingAt) == '=')
				remaining = ditTime;
			else
				remaining = -ditTime;
			sendingAt++;
		}
		if (remaining > 0) {
			remaining--;
			return 1;
		}
		if (remaining < 0) {
			remaining++;
			return 0;
		}
		return 0;
	}

	double shaped = 0;
	double shapeTime = ditTime / 6;
	double last = 0;
	double wasFor = 0;

	public double shape(double on) {
		if (on != last)
			wasFor = 0;
		last = on;
		wasFor++;
		if (wasFor > shapeTime)
			return on;
		// For the first shapeTime samples after a change, the gain follows half of 1 - cos, rising
		// from 0 to 1 when on and falling from 1 to 0 when off; with test's value of 96 samples
		// this is a 6 ms edge.
		shaped = 1 - Math.cos((wasFor / shapeTime) * Math.PI);
		if (on > 0)
			return shaped / 2;
		return 1 - (shaped / 2);
	}

	public void test() {
		int ww = AudioIO.writeAudioFile(new Complex(sampleRate, 161), "/Users/someuser/1000Words.wav");
		double period = sampleRate / freq;
		// At 800 Hz each cycle spans 16000/800 = 20 samples, so delta is 2π/20 radians.
		delta = (Math.PI * 2) / period;
		shapeTime = (sampleRate / 1000) * 6;

		for (String s : Words.words) {
			sending = Alphabet.cwFor(s);
			sendingAt = 0;
			System.out.println("sending:" + sending);
			while (sending != null) {
				double volume = shape(gate());
				double sig = volume * tone() * .75;
				AudioIO.writeAudioData(ww, sig, sig);
			}
		}

		sending = Alphabet.cwFor("cq de xx9xx. ");
		for (int count = 1; count < 15; count++) {
			sending = Alphabet.cwFor(count + " 55555. ");
			shapeTime = ditTime / count;
			shapeTime = (sampleRate / 1000) * count;
			sendingAt = 0;
			System.out.println("sending:" + sending);
			while (sending != null) {
				double volume = shape(gate());
				double sig = volume * tone();
				AudioIO.writeAudioData(ww, sig, sig);
			}
		}
		AudioIO.closeAudioFile(ww);
		System.out.println("done");
	}
}
