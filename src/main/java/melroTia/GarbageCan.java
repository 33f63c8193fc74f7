/*
 * Draws a garbage-can icon scaled to the component and tests whether screen points or components
 * fall on it. paintComponent stores the Graphics object and a pen derived from the size, then
 * drawGCan uses those fields, so drawGCan works only during painting. setPlace pins the icon to a
 * lower corner of a container. into compares screen coordinates, so the icon and any component
 * tested must be showing.
 */
package melroTia;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;

import javax.swing.JButton;
import javax.swing.JComponent;

public class GarbageCan extends JComponent {
	Graphics2D g2;
	int penWidth;
	BasicStroke pen;
	JButton abutton;

	/* placement positions for setPlace */
    protected static final int LOWERRIGHT = 0;
    protected static final int LOWERLEFT = 1;
    protected static final int UPPERLEFT = 2;
    protected static final int UPPERRIGHT = 3;
	
	public void drawGCan() {
		int midX = getSize().width / 2;
		// For a 60 by 80 component: midX 30, topW 40, botW 30, topY 20, botY 70, topH 20 and botH
		// 15, so the rim ellipse spans x 10 to 50 and y 10 to 30, and the base arc is centred at y
		// 70.
		int topW = (getSize().width * 4) / 6;
		int botW = (topW * 3) / 4;
		int topY = getSize().height / 4;
		int botY = getSize().height - topY / 2;
		int topH = topY;
		int botH = (topY * 3) / 4;

		g2.setPaint(getForeground().darker());
		g2.setStroke(pen);
		g2.drawLine(midX - topW / 2, topY, midX - botW / 2, botY); // left
		g2.drawLine(midX + topW / 2, topY, midX + botW / 2, botY); // right
		g2.drawLine(midX, topY + topH / 2 + penWidth, midX, botY + botH / 2); // middle
		g2.drawLine(midX - topW * 1 / 6, topY + topH * 5 / 10, midX - botW * 1 / 6, botY + botH * 5 / 10); // left interior
		g2.drawLine(midX - topW * 2 / 6, topY + topH * 4 / 10, midX - botW * 2 / 6, botY + botH * 4 / 10); // left interior
		g2.drawLine(midX + topW * 1 / 6, topY + topH * 5 / 10, midX + botW * 1 / 6, botY + botH * 5 / 10); // right interior
		g2.drawLine(midX + topW * 2 / 6, topY + topH * 4 / 10, midX + botW * 2 / 6, botY + botH * 4 / 10); // right interior

		g2.setColor(Color.WHITE);
		g2.fillArc(midX - topW / 2, topY - topH / 2, topW, topH, 0, 360);
		g2.setColor(Color.BLACK);
		g2.drawArc(midX - topW / 2, topY - topH / 2, topW, topH, 0, 360);
		// Only the lower half of the base ellipse, from 180 to 360 degrees, is drawn, forming the
		// rounded bottom.
		g2.drawArc(midX - botW / 2, botY - botH / 2, botW - 1, botH - 1, 180, 180);

	}

	public void paintComponent(Graphics g) {
		g2 = (Graphics2D) g;
		// The pen is one fortieth of the shorter side and at least 1 pixel, so a 60 by 80
		// component gives 1.
		penWidth = Math.max(1, Math.min(getSize().width, getSize().height) / 40);
		pen = new BasicStroke(penWidth);
		drawGCan();

	}
	public void setPlace(JComponent in,int where) {
		switch(where) {
		case LOWERRIGHT:
			// Insets are 5 pixels from the side and 2 from the bottom, computed from current
			// sizes, so both components must already be laid out.
			setLocation(in.getSize().width - getSize().width - 5,
						in.getSize().height - getSize().height - 2);
			break;
		case LOWERLEFT:
			setLocation(5,
					in.getSize().height - getSize().height - 2);
			break;
		// UPPERLEFT, UPPERRIGHT and any other value leave the location unchanged.
		default:
			break;
		}
	}
	
	public boolean into(JComponent comp) {
		Point p = new Point();
		// Only the centre of the component is tested, so it counts as inside when its middle is
		// over the can.
		p.x = comp.getLocationOnScreen().x + comp.getSize().width / 2;
		p.y = comp.getLocationOnScreen().y + comp.getSize().height / 2;
		return into(p);
	}
	public boolean into(Point locationOnScreen) {
		Point gc = getLocationOnScreen();
		// Edges are inclusive, so a point on any border returns true.
		if(locationOnScreen.x < gc.x)
			return false;
		if(gc.x + getSize().width < locationOnScreen.x)
			return false;
		if(locationOnScreen.y < gc.y)
			return false;
		if(gc.y + getSize().height < locationOnScreen.y)
			return false;
		return true;
	}
}
