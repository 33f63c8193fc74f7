/*
 * Tests the compiler end to end. run() parses a source string with a fresh Generator and
 * SymbolTable in workspace "t", fails if Syntax explains any error, then executes the program and
 * collects what it prints. numbers() and assertLine() turn a printed line into doubles so results
 * can be compared within a tolerance. Each test builds its own Generator, either through run() or
 * directly when it needs wires, two workspaces or an expected error.
 */
package compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class LanguageTest {

	/** Compiles a module as the Linker does and runs it once, returning what it printed. */
	public static String run(String src) {
		Generator gen = new Generator(new SymbolTable());
		gen.setWorkspace("t");
		Syntax syntax = new Syntax();
		syntax.syntax(gen, src, 0);
		assertEquals("", syntax.getExplanation());
		StringBuilder out = new StringBuilder();
		// The queue starts empty, and the callback appends each printed argument in order, so the
		// returned string holds the program's whole output.
		gen.execute(new LinkedBlockingQueue<Object>(), (who, arg) -> out.append(arg));
		return out.toString();
	}

	/** The numbers of a printed line, "{re,im}" pairs flattened. */
	public static double[] numbers(String line) {
		// Any "~0" is read as 0, braces become spaces, and the rest is split on spaces and commas;
		// "{1,~0} {3,-2}" gives 1, 0, 3, -2.
		String[] parts = line.replace("~0", "0").replaceAll("[{}]", " ").trim().split("[ ,]+");
		double[] rval = new double[parts.length];
		for (int i = 0; i < parts.length; i++)
			rval[i] = Double.parseDouble(parts[i]);
		return rval;
	}

	static void assertLine(String line, double... expected) {
		double[] got = numbers(line);
		// A count mismatch fails first, with the whole line as the message, before any value is
		// compared within 1e-5.
		assertEquals(line, expected.length, got.length);
		for (int i = 0; i < expected.length; i++)
			assertEquals(line, expected[i], got[i], 1e-5);
	}

	@Test
	public void complexFunctions() {
		String[] out = run("complex z = complex(1, 2);\n"
				+ "println(sin(z));\n"
				+ "println(exp(z));\n"
				+ "println(log(z));\n"
				+ "println(sqrt(complex(-4, 0)));\n"
				+ "double x = sin(0.5);\n"
				+ "println(x);\n").split("\n");
		assertLine(out[0], Math.sin(1) * Math.cosh(2), Math.cos(1) * Math.sinh(2));
		assertLine(out[1], Math.exp(1) * Math.cos(2), Math.exp(1) * Math.sin(2));
		assertLine(out[2], Math.log(Math.sqrt(5)), Math.atan2(2, 1));
		// The principal root of -4 is 2j, printed as the pair 0, 2.
		assertLine(out[3], 0, 2);
		// A real argument prints as a single number, not as a pair.
		assertLine(out[4], Math.sin(0.5));
	}

	@Test
	public void fftThenIfftGivesTheArrayBack() {
		String[] out = run("complex a[8] = {1, 2, 3, 4, 0, 0, 0, 0};\n"
				+ "complex f[8] = fft(a);\n"
				+ "println(f);\n"
				+ "complex b[8] = ifft(f);\n"
				+ "println(b);\n").split("\n");
		// Bin k's real and imaginary parts sit at indices 2k and 2k+1, so f[4] and f[5] are bin 2.
		double[] f = numbers(out[0]);
		// bin 0 is the sum; bin 2 of 1,2,3,4 is sum x[n] e^(-j pi n / 2) = 1 - 2j - 3 + 4j
		assertEquals(10, f[0], 1e-9);
		assertEquals(-2, f[4], 1e-5);
		assertEquals(2, f[5], 1e-5);
		// Each real input comes back as a pair with a zero imaginary part, so eight values print
		// as sixteen numbers.
		assertLine(out[1], 1, 0, 2, 0, 3, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	}

	@Test
	public void conjAsinAcosAndDumpSymbols() {
		java.io.PrintStream stdout = System.out;
		java.io.ByteArrayOutputStream dump = new java.io.ByteArrayOutputStream();
		// System.out is redirected so the symbol dump can be checked; the finally block restores
		// it even when run fails an assertion.
		System.setOut(new java.io.PrintStream(dump));
		String[] out;
		try {
			out = run("complex c = conj(complex(1, 2));\n"
					+ "println(c);\n"
					+ "println(asin(0.5));\n"
					+ "println(acos(0.5));\n"
					+ "double d = dumpSymbols(c);\n").split("\n");
		} finally {
			System.setOut(stdout);
		}
		assertLine(out[0], 1, -2);
		// asin of a real in range still prints as a pair, with 0 as its imaginary part.
		assertLine(out[1], Math.asin(0.5), 0);
		assertLine(out[2], Math.acos(0.5), 0);
		assertTrue(dump.toString().contains("SymbolTable dump"));
	}

	@Test
	public void emptyBlockAndKeywordNames() {
		// a top-level parameter after an empty block
		assertLine(run("{ }\nparameter double p = 2;\nprintln(p);\n"), 2);
		Syntax syntax = new Syntax();
		Generator gen = new Generator(new SymbolTable());
		gen.setWorkspace("t");
		// audioWriteFile is a built-in function name, so declaring a variable with that name must
		// set the error flag.
		syntax.syntax(gen, "double audioWriteFile = 1;\n", 0);
		assertTrue(syntax.getHasError());
	}

	@Test
	public void sizedInputReadsTheWiredOutput() {
		// as the Linker joins two instances: the wire, then each module in its own workspace
		Generator gen = new Generator(new SymbolTable());
		// The wire is added before either module is parsed, so the symbol table already joins a.y
		// to b.x when b declares its input.
		gen.getSymbolTable().addWire("a.y", "b.x");
		gen.setWorkspace("a");
		new Syntax().syntax(gen, "output double y[2] = {1, 2};\n", 0);
		gen.setWorkspace("b");
		Syntax syntax = new Syntax();
		syntax.syntax(gen, "input double x[2];\nprintln(x);\n", 0);
		assertEquals("", syntax.getExplanation());
		StringBuilder out = new StringBuilder();
		gen.execute(new LinkedBlockingQueue<Object>(), (who, arg) -> out.append(arg));
		// trim drops the newline that println leaves, before the two values are compared.
		assertLine(out.toString().trim(), 1, 2);
	}

	@Test
	public void audioWriteFileThenAudioReadFile() throws Exception {
		java.io.File wav = java.io.File.createTempFile("tone", ".wav");
		run("double h = audioWriteFile(complex(8000, 161), \"" + wav + "\");\n"
				+ "for (double i = 0; i < 100; i += 1) audioWriteData(h, 0.5 * sin2p(i / 16));\n"
				+ "audioClose(h);\n");
		// the pipe's own thread finishes the file after audioClose
		for (int wait = 0; wait < 100 && wav.length() != 44 + 2 * 100; wait++)
			Thread.sleep(50);
		// The length reaches 44 + 2 × 100 = 244 bytes, the header plus 100 16-bit samples, before
		// the thread has finished the file; this pause covers that gap.
		Thread.sleep(100);
		String[] out = run("double r = audioReadFile(\"" + wav + "\");\n"
				+ "println(audioGetFormat(r));\n"
				+ "for (double i = 0; i < 101; i += 1) println(audioReadData(r));\n").split("\n");
		// The format comes back as the same complex pair that audioWriteFile was given.
		assertLine(out[0], 8000, 161);
		for (int i = 0; i < 100; i++)
			assertEquals(0.5 * Math.sin(2 * Math.PI * i / 16), numbers(out[i + 1])[0], 1e-4);
		// past the end of the file
		assertLine(out[101], 2, 2);
	}
}
