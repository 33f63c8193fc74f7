package audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import compiler.LanguageTest;
import melroTia.Complex;

/**
 * Plays and records through Java Sound on the stand-in sound device of stubs/asound.conf, which
 * the build names in ALSA_CONFIG_PATH for the tests.
 */
public class SoundDeviceTest {
	static final File PLAYED = new File("/tmp/melroTia-play.raw");
	static final File RECORDED = new File("/tmp/melroTia-record.raw");

	/**
	 * 16 samples a period at amplitude 0.5, so at 8000 Hz this is a 500 Hz tone.
	 */
	static double tone(int i) {
		return 0.5 * Math.sin(2 * Math.PI * i / 16);
	}

	@BeforeClass
	public static void writeTheInput() throws Exception {
		// the device offers its capture line only when its input file exists
		ByteBuffer samples = ByteBuffer.allocate(2 * 4000).order(ByteOrder.LITTLE_ENDIAN);
		// The tone at half amplitude; the mixer test doubles each read sample, so what it plays
		// matches tone(i).
		for (int i = 0; i < 4000; i++)
			samples.putShort((short) (32767 * tone(i) / 2));
		Files.write(RECORDED.toPath(), samples.array());
		// Deleted so played() waits for this run's output, not a file left by an earlier run.
		PLAYED.delete();
	}

	@Test
	public void playsATone() throws Exception {
		LanguageTest.run("double h = audioWriteFile(complex(8000, 161));\n"
				+ "for (double i = 0; i < 2000; i += 1) audioWriteData(h, 0.5 * sin2p(i / 16));\n"
				+ "audioClose(h);\n");
		ByteBuffer played = played(2000);
		// A tolerance of 1e-4 covers 16-bit rounding, whose step is 1/32767, about 3e-5.
		for (int i = 0; i < 2000; i++)
			assertEquals(tone(i), played.getShort() / 32767.0, 1e-4);
		// 99 bits a sample: no line plays that
		assertEquals(0, AudioIO.writeAudioFile(new Complex(8000, 991), ""));
	}

	@Test(timeout = 20000)
	public void closingEndsTheReadingThreads() throws Exception {
		File wav = File.createTempFile("short", ".wav");
		WaveFileWriter writer = new WaveFileWriter(wav.getPath(), 8000, (short) 16, (short) 1);
		writer.writeData(new short[100], 100);
		writer.close();
		int file = AudioIO.readAudioFile(wav.getPath());
		int mixer = AudioIO.readAudioMixer(new Complex(8000, 161), "null [default]");
		Pipe[] pipes = { (Pipe) AudioIO.objects.get(file), (Pipe) AudioIO.objects.get(mixer) };
		// nothing reads, so both threads fill every buffer and wait for a free one
		Thread.sleep(1500);
		// Both threads are blocked on full buffers by now; the joins below check that closing
		// still ends them.
		AudioIO.closeAudioFile(file);
		AudioIO.closeAudioFile(mixer);
		for (Pipe pipe : pipes) {
			pipe.join(2000);
			assertFalse(pipe.isAlive());
		}
	}

	static ByteBuffer played(int samples) throws Exception {
		// Waits at most 100 * 50 ms = 5 s, then reads whatever is there so the asserts report any
		// shortfall.
		for (int wait = 0; wait < 100 && PLAYED.length() < 2 * samples; wait++)
			Thread.sleep(50);
		return ByteBuffer.wrap(Files.readAllBytes(PLAYED.toPath())).order(ByteOrder.LITTLE_ENDIAN);
	}

	@Test
	public void recordsFromTheMixerAndPlaysWhatItRead() throws Exception {
		LanguageTest.run("double r = audioReadMixer(complex(8000, 161), \"null [default]\");\n"
				+ "double h = audioWriteFile(complex(8000, 161));\n"
				+ "for (double i = 0; i < 1600; i += 1) audioWriteData(h, 2 * audioReadData(r));\n"
				+ "audioClose(r);\naudioClose(h);\n");
		// only what was played, not the recording too
		ByteBuffer played = played(1600);
		// The exact size shows the captured samples were not also written to the played file.
		assertEquals(2 * 1600, played.limit());
		for (int i = 0; i < 1600; i++)
			assertEquals(tone(i), played.getShort() / 32767.0, 1e-4);
	}
}
