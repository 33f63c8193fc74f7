/*
 * A Swing box holding a "Rate:" label and a numeric text field that the user can move by its label
 * or resize by its corners, save to and restore from a colon-separated line, and mark with errors.
 * Typing is checked by an input verifier that notifies the listener on change and flags text that
 * does not parse or equals zero. For dragging, draggableDistance must run before
 * draggableSetLocation, because it chooses the handle and records the grab offset in fields the
 * move then reads. Containment and overlap tests feed the inside and overlap flags, and any set
 * flag paints a red border and cross.
 */
package melroTia;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import velneTra.Stdout;

public class SchematicDomain extends JComponent implements Draggable {
	ChangeListener paramListener=null;
	JLabel domainLabel; JTextField valueField;
	String oldValue; int ypitch=12; Font aFont=new Font("Dialog",Font.PLAIN,ypitch-1);
	FontMetrics metrics; 
	public boolean isSelected=false; private boolean hasError=false,hasInsideError=false,hasOverlapError=false;
	class MyInputVerifier extends InputVerifier {
		public boolean verify(JComponent comp) {
			if (comp instanceof JTextField) {
				JTextField tf = (JTextField) comp;
				// The listener fires before validation, so it also hears about invalid text;
				// oldValue holds the last text seen here, so unchanged text fires nothing.
				if(paramListener!=null && !oldValue.equals(tf.getText()))
					paramListener.stateChanged(new ChangeEvent(tf));
				oldValue=tf.getText();
				try {
					Double.valueOf(tf.getText()); 
					// Zero is rejected like unparseable text, which also covers getValue mapping
					// bad text to 0.
					if(getValue()==0) throw new NumberFormatException();
					tf.setBackground(Color.WHITE);
					tf.repaint();
				}
				catch (NumberFormatException nfe){
					tf.setBackground(Color.RED);
					if(!hasError) {
						hasError=true;
						repaint();
					}
					tf.repaint();
					// Returning false keeps keyboard focus in the field until the text is valid.
					return false;
				}
				// The component repaints only when the error state actually flips.
				if (hasError) { hasError=false; repaint(); }
			}
			return true;
		}
	}
	final InputVerifier verifier = new MyInputVerifier();
	public double getValue(){
		double rval=0;
		try { rval=Double.valueOf(valueField.getText()); }
		catch (NumberFormatException nfe) { rval=0; }
		return rval;
	}
	public void setParamListener(ChangeListener cl) { paramListener=cl; }
	public SchematicDomain() { super(); 
		metrics=this.getFontMetrics(aFont);
		domainLabel=new JLabel("Rate:");
		domainLabel.setFont(aFont); int lw=metrics.stringWidth(domainLabel.getText());
		int lh=metrics.getHeight(); domainLabel.setSize(lw, lh); domainLabel.setLocation(2,2); add(domainLabel);
		// oldValue starts equal to the field's text, so verifying the untouched default never
		// notifies the listener.
		oldValue="1";
		valueField=new JTextField(oldValue); valueField.setFont(aFont);
		valueField.setLocation(domainLabel.getLocation().x+domainLabel.getSize().width+2,domainLabel.getLocation().y);
		resizeValueField(); add(valueField); valueField.setInputVerifier(verifier);
		valueField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Pressing Enter validates at once; the return value is ignored here.
				verifier.verify(valueField);
			}		
		});
		setLocation(10,10); 
		// The box ends 2 pixels right of the field and 2 pixels below a label-height row that
		// starts at y=2.
		setSize(valueField.getLocation().x+valueField.getSize().width+2,valueField.getLocation().y+lh+2);
	}
	public void resizeValueField() {
		// The field is wide enough for six zeros plus its insets; the component is only ever
		// enlarged here, never shrunk.
		int tw=metrics.stringWidth("000000"); Insets ins=valueField.getInsets(); int th=metrics.getHeight();
		tw+=(ins.left+ins.right); 
		valueField.setSize(tw,th); int newW=valueField.getLocation().x+tw+2;
		if(newW>this.getWidth()) this.setSize(newW,this.getHeight()); int HH=this.getHeight();
		if(HH<valueField.getHeight()) this.setSize(this.getWidth(),valueField.getHeight()+4);
	}
	Graphics2D g2; int width,height;
	public void paintComponent(Graphics g) { g2=(Graphics2D)g; g2.setStroke(new BasicStroke(1.0f));// Basestroke
		if(isSelected) g2.setStroke(new BasicStroke(2.0f)); // Selectedstroke
		width=this.getSize().width; height=this.getSize().height;
		g2.setColor(new Color(240,240,240));
		// Set border color for errors
		if(!hasError && !hasInsideError && !hasOverlapError) {
			g2.setColor(Color.black); } 
		else {
			g2.setColor(Color.RED);
			g2.drawLine(0,0,width-1,height-1);
			g2.drawLine(0,height-1,width-1,0);
		} // Draw border
		g2.drawRect(1,1,width-2,height-2);
	}
	int closestQuadrant=0; double closestDistance;
	public void findClosest(int cx,int cy,int px,int py,int qn) {
		// Squared distance is enough for comparison; the value returned by draggableDistance is
		// therefore squared too.
		double distance = (cx-px)*(cx-px) + (cy-py)*(cy-py);
		if(distance<closestDistance) {
			closestQuadrant=qn; closestDistance=distance;
		}
	}
	Point dragOffset=new Point(0,0);
	public double draggableDistance(int x,int y) {
        Point loc = getLocation(); Dimension sz = getSize();
		// Handles: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, 4 label centre. The
		// strict less-than keeps the lower index on ties.
		closestDistance=1E99; closestQuadrant=0;
		findClosest(x,y,loc.x,loc.y,0);
		findClosest(x,y,loc.x+sz.width,loc.y,1);
		findClosest(x,y,loc.x+sz.width,loc.y+sz.height,2);
		findClosest(x,y,loc.x,loc.y+sz.height,3);
		findClosest(x,y,loc.x+domainLabel.getLocation().x+domainLabel.getWidth()/2,loc.y+domainLabel.getLocation().y+domainLabel.getHeight()/2,4);
		// The offset keeps the grab point under the pointer when the body is dragged via handle 4.
		dragOffset=new Point(loc.x-x,loc.y-y); 
		return closestDistance; }
    public Rectangle draggableGetLimits() { return null; }
    public void draggableReleased() {  }
    public void draggableSelect(boolean p) { isSelected=p; }
    int onSelectedOffsetY=0;
	public void draggableSetLocation(int x,int y) {
		// Drag the quadrant we clicked on
		Point upperLeft=this.getLocation(); Point lowerRight=new Point(this.getLocation().x+this.getWidth(),this.getLocation().y+this.getHeight());
		if(closestQuadrant==0) upperLeft=new Point(x,y); 
		if(closestQuadrant==2) lowerRight=new Point(x,y);  
		if(closestQuadrant==1) { upperLeft=new Point(upperLeft.x,y); lowerRight=new Point(x,lowerRight.y); } 
		if(closestQuadrant==3) { upperLeft=new Point(x,upperLeft.y); lowerRight=new Point(lowerRight.x,y); }
		// Example: at (10,10), size 100x20, grabbed at (15,14) gives offset (-5,-4); moving to
		// (25,14) yields upperLeft (20,10) and lowerRight (120,30), so the size stays 100x20.
		if(closestQuadrant==4) { lowerRight=new Point(lowerRight.x+(x-upperLeft.x)+dragOffset.x,lowerRight.y+(y-upperLeft.y)+dragOffset.y); upperLeft=new Point(x+dragOffset.x,y+dragOffset.y); }
		this.setLocation(upperLeft.x,upperLeft.y); this.setSize(lowerRight.x-upperLeft.x,lowerRight.y-upperLeft.y);
		upperLeft=this.getLocation(); lowerRight=new Point(this.getLocation().x+this.getWidth(),this.getLocation().y+this.getHeight());
		resizeValueField();
    }
	/**
	 * Format is domain:value:x:y:width:height with a trailing newline, read back by restoreValue.
	 */
	public String getSaveValue() { String rval="domain:"+valueField.getText()+":"+this.getLocation().x+":"+this.getLocation().y+":"+this.getSize().width+":"+this.getSize().height+"\n";
		return rval; }
	public boolean restoreValue(String[] parts) { boolean rval=true; int x,y,w,h;
		// parts[0] is not checked; parts[1] must parse as a double (zero allowed), and on any
		// parse failure the component is left unchanged.
		if(parts.length<6) return false;
		try { Double.valueOf(parts[1]); x=Integer.valueOf(parts[2]); y=Integer.valueOf(parts[3]);
			w=Integer.valueOf(parts[4]); h=Integer.valueOf(parts[5]); } 
		catch (NumberFormatException nfe) {Stdout.out.println("Illegal number format in domain"); return false;}
		// Setting oldValue along with the text stops the next verify from treating the restored
		// value as a user edit.
		this.setLocation(x,y); this.setSize(w,h); oldValue=parts[1]; valueField.setText(parts[1]);
		resizeValueField(); return rval; }
    public boolean isInside(JComponent comp) { boolean rval=false; Rectangle d=this.getBounds(); Rectangle c=comp.getBounds(); 
		// The other component is inside only when the overlap of both bounds equals its whole
		// bounds.
		Rectangle tmp=c.intersection(d); rval=tmp.equals(c); return rval; }
	public boolean isPartial(JComponent comp) { boolean rval=false; Rectangle d=this.getBounds(); Rectangle c=comp.getBounds();
		rval=c.intersects(d) && !this.isInside(comp); return rval; } // Overlaps, but not completely inside
	/**
	 * XOR is true only when the flag changes, so repaint and the result signal a real transition.
	 */
	public boolean setInsideError(boolean val) { boolean rval=val ^ hasInsideError; hasInsideError=val; 
											if(rval) this.repaint(); return rval; }
	public boolean setOverlapError(boolean val) { boolean rval=val ^ hasOverlapError; hasOverlapError=val; 
												if(rval) this.repaint(); return rval; }
	public String getErrorString() { String rval=""; 
		if(hasInsideError) rval+="module not entirely inside domain\n"; 
		if(hasOverlapError) rval+="domains must not overlap\n"; 
		// Each message ends with a newline; an empty result means no errors.
		if((!GBL.isLegalDouble(valueField.getText())) || getValue()==0) rval+="Illegal Domain Frequency:"+valueField.getText()+"\n"; return rval; }
}
