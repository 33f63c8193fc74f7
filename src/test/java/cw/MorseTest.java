/*
 * Checks the Morse patterns and the sender's gating. In a pattern, "=" is one unit of tone, a dah
 * is three, elements are split by one space and each letter ends with three spaces.
 */
package cw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MorseTest {

	@Test
	public void alphabetPatterns() {
		assertEquals("=== === =   ", Alphabet.cwFor("g"));
		assertEquals("= === === ===   ", Alphabet.cwFor("J"));
		assertEquals("=== = = = = ===   ", Alphabet.cwFor("-"));
		assertEquals("=== = = = ===   ", Alphabet.cwFor("="));
		assertEquals("= ===   === = = =   ", Alphabet.cwFor("ab"));
	}

	@Test
	public void oneLetterBecomesToneThenSilence() {
		Sender sender = new Sender();
		sender.sending = Alphabet.cwFor("a"); // dit, gap, dah, letter gap
		int samples = 0;
		int loud = 0;
		StringBuilder gates = new StringBuilder();
		// The loop stops at the first gate() call that leaves sending null, so the count covers
		// exactly the 8 units of "= ===   " at 960 samples each.
		while (true) {
			double gate = sender.gate();
			if (sender.sending == null)
				break;
			samples++;
			gates.append(gate == 1 ? '1' : '0');
			if (sender.shape(gate) >= 0.5)
				loud++;
		}
		assertNull(sender.sending);
		assertEquals(8 * 960, samples);
		assertEquals("1".repeat(960) + "0".repeat(960) + "1".repeat(3 * 960) + "0".repeat(3 * 960),
				gates.toString());
		// the shaped edges keep the tone's length at half volume
		assertEquals(4 * 960, loud, 2);
	}
}
