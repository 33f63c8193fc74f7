/*
 * Launches the whole program once for all tests, with user.home set to a temporary folder whose
 * MelroTia.init names a playspace that holds two modules and a schematic wiring gen.sig to show.x.
 * The tests then reach into shared global state (GBL, the schematic editor, the console) to check
 * loading, running, changing playspace, saving and restoring instances and parameters, and
 * printing. Swing work runs inside invokeAndWait on the event thread, and the tests that add an
 * instance remove it again.
 */
package melroTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the program the way its user does, on a home folder whose MelroTia.init names a
 * playspace, so no chooser is offered. Needs a display.
 */
public class MelroTiaTest {
	static File playSpace;

	static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes());
	}

	/**
	 * Waits up to about 10 seconds (200 × 50 ms), then asserts the condition once more, so a
	 * timeout fails instead of passing silently.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++)
			Thread.sleep(50);
		assertTrue(condition.call());
	}

	static String console() {
		return TopLevelCarve.consoleScrolledDocument.safeGetText();
	}

	static void writePlaySpace(File folder) throws Exception {
		// gen puts 3 × 7 = 21 on sig, which show prints as "got 21" before halting.
		write(new File(folder, "gen.mod"), "output double sig;\nsig = 3 * 7;\n");
		write(new File(folder, "show.mod"), "input double x;\nprintln(\"got \", x);\nhalt();\n");
		write(new File(folder, "unnamed.sch"), "instance:gen:40:40:gen.mod\n"
				+ "instance:show:200:40:show.mod\n" + "wire:show.x:gen.sig\n");
	}

	@BeforeClass
	public static void start() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		playSpace = new File(home, "ps");
		playSpace.mkdir();
		// The folder path is written with a trailing separator.
		write(new File(home, "MelroTia.init"), "GBL.playSpace:=" + playSpace + File.separator + "\n");
		writePlaySpace(playSpace);
		// user.home is set before main runs, so startup reads this init file and not the one in
		// the real home folder.
		System.setProperty("user.home", home.getPath());
		MelroTia.main(new String[0]);
		// the first periodic link, on the event thread, follows the start
		waitFor(() -> GBL.wholeSymbolTable != null);
		// An empty invokeAndWait returns only after the events queued before it have run, so the
		// event thread has caught up when the tests begin.
		SwingUtilities.invokeAndWait(() -> { });
	}

	@Test
	public void startLoadsThePlayspaceSchematicAndRuns() throws Exception {
		SchematicEditor editor = GBL.schematicPanel.editor;
		SchematicInstance gen = editor.instances.get(0);
		SchematicInstance show = editor.instances.get(1);
		assertEquals("gen", gen.name);
		assertEquals("sig", gen.body.getOutputLabels().get(0).getText());
		assertEquals("x", show.body.getInputLabels().get(0).getText());
		assertEquals("gen.sig", editor.wires.get(0).getToLabel().getName());
		// Both explanations are joined, so one assertion checks that neither module has a syntax
		// error.
		assertEquals("", gen.syntax.getExplanation() + show.syntax.getExplanation());
		SwingUtilities.invokeAndWait(() -> GBL.schematicPanel.actionPerformed(
				new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Run")));
		// The Run action fires on the event thread, and output reaches the console asynchronously,
		// so the test polls for it.
		waitFor(() -> console().contains("got 21\n"));
	}

	@Test
	public void changePlayspaceLoadsTheNewFoldersUnnamedSchematic() throws Exception {
		File other = Files.createTempDirectory("ps2").toFile();
		writePlaySpace(other);
		SwingUtilities.invokeAndWait(() -> {
			GBL.schematicPanel.editor.setBackingFile(new File(playSpace, "other.sch"));
			Startup.savePlayspaceInit();
			// as Project > Change Playspace does it, with the folder chosen
			TopLevelCarve.clearPanes();
			// The init file in home now names the other folder, so loadPlaySpace opens that
			// folder's unnamed.sch.
			Startup.writeInitFileInHome(other.getPath());
			Startup.loadPlaySpace();
			Startup.savePlayspaceInit();
		});
		SchematicEditor editor = GBL.schematicPanel.editor;
		// The backing file other.sch, set before the switch, must not carry over.
		assertEquals(new File(other, "unnamed.sch"), editor.getBackingFile());
		assertEquals(2, editor.instances.size());
		assertEquals(new File(other, "gen.mod"), editor.instances.get(0).moduleSource.getBackingFile());
	}

	@Test(timeout = 30000)
	public void moduleWithColonInItsNameIsSavedAndRestored() throws Exception {
		// Schematic lines use colons as field separators, so this name checks that saving and
		// restoring keep the path whole.
		File module = new File(playSpace, "lo:hi.mod");
		write(module, "output double y;\ny = 1;\n");
		SchematicEditor editor = GBL.schematicPanel.editor;
		SwingUtilities.invokeAndWait(() -> {
			editor.addInstance(module, "ab");
			editor.restoreValue(editor.getSaveValue());
			SchematicInstance restored = null;
			// If no instance is named ab, restored stays null and the assertion below fails with a
			// NullPointerException.
			for (SchematicInstance ins : editor.instances)
				if (ins.name.equals("ab"))
					restored = ins;
			assertEquals(module, restored.moduleSource.getBackingFile());
			editor.removeInstance(restored);
		});
	}

	@Test(timeout = 30000)
	public void savedParamsAreRestoredIntoTheirInstance() throws Exception {
		File module = new File(playSpace, "knobs.mod");
		write(module, "parameter double p = 2;\nslider double s = 0.5;\n");
		SchematicEditor editor = GBL.schematicPanel.editor;
		SwingUtilities.invokeAndWait(() -> {
			assertFalse(editor.addInstance(module, "kn").getHasError());
			// an emptied parameter, and a slider whose text is no number
			editor.restoreValue(editor.getSaveValue() + "param:kn.p:\nparam:kn.s:abc\n");
			SchematicInstance restored = editor.instances.get(editor.instances.size() - 1);
			// The emptied value leaves p at its declared 2 rather than clearing it.
			assertEquals("2", restored.body.getParamFields().get(0).getText());
			// Painting into an offscreen image checks that the body still draws with the
			// non-numeric slider text.
			restored.body.paint(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB).createGraphics());
			editor.removeInstance(restored);
		});
	}

	@Test
	public void printDrawsTheSchematicOnOnePage() throws Exception {
		PrintUtilities printUtils = new PrintUtilities(GBL.schematicPanel.screen);
		// 612 × 792 points is the US Letter size of a default PageFormat.
		BufferedImage page = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 612, 792);
		PageFormat pf = new PageFormat();
		assertEquals(Printable.PAGE_EXISTS, printUtils.print(g, pf, 0));
		int dark = 0;
		for (int x = 0; x < 612; x++)
			for (int y = 0; y < 792; y++)
				if ((page.getRGB(x, y) & 0xff) < 0x40)
					dark++;
		assertTrue(dark > 100);
		// Any page after the first is refused, so the schematic always prints on one page.
		assertEquals(Printable.NO_SUCH_PAGE, printUtils.print(g, pf, 1));
	}
}
