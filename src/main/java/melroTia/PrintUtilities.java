/*
 * Prints a component on one page. print() opens the platform print dialog and, if the user
 * confirms, gives this object to the printer job, which then calls print(Graphics, PageFormat,
 * int) for each page index. Page 0 draws the component at the imageable origin, scaled by at most
 * 1, so a large component shrinks to fit and a small one keeps its size.
 */
package melroTia;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import velneTra.FileIO;

/**
 * Prints one component on a single page, scaled down to fit the page when it is larger.
 */
public class PrintUtilities implements Printable {
	Component component;

	public PrintUtilities(Component c) {
		component = c;
	}

	public void print() {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(this);
		if (job.printDialog()) {
			try {
				job.print();
			} catch (PrinterException e) {
				FileIO.error("Print:", e.getMessage());
			}
		}
	}

	public int print(Graphics g, PageFormat pf, int page) {
		if (page > 0) return NO_SUCH_PAGE;
		Graphics2D g2 = (Graphics2D) g;
		g2.translate(pf.getImageableX(), pf.getImageableY());
		// Math.max(1, ...) avoids dividing by a zero width or height; a component twice as wide as
		// the imageable area, and shorter than it, gets a scale of 0.5.
		double scale = Math.min(1.0, Math.min(
				pf.getImageableWidth() / Math.max(1, component.getWidth()),
				pf.getImageableHeight() / Math.max(1, component.getHeight())));
		g2.scale(scale, scale);
		component.printAll(g2);
		return PAGE_EXISTS;
	}
}
