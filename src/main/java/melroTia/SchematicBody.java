/*
 * Builds and draws a schematic block for one named body: the name on top, then parameter labels
 * with numeric fields, then input labels on the left and output labels on the right. updateBody
 * reads five string lists from a Generator, rebuilds every label, lays out both columns, fixes the
 * component size and matches fields by name so existing fields keep their text. Field edits go
 * through doubleVerifier, which parses the text, colours the field, restores a default when
 * emptied and fires paramListener when the text changes. The block and its slider fields are both
 * Draggable.
 */
package melroTia;

import compiler.Generator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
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
import java.util.ArrayList;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Add JLabels for body i/o to the arraylists and set form layout */

public class SchematicBody extends JComponent implements Draggable {

	SchematicBody thisBody = this;
    Font aFont;
    FontMetrics metrics;
    ArrayList<JLabel> ins, outs, params;
    ArrayList<Field> fields, newFields;
    ChangeListener paramListener;
    boolean isSelected, hasError;
    
    /**
     * ypitch is the vertical step between rows and also sets the font size (ypitch - 1); startIO
     * is the y where rows begin and where the shaded lower area starts; widestLabel is a running
     * maximum that updateBody resets for each column.
     */
    int m = 3, ypitch = 12, startIO = 20, widestLabel;
    JLabel nameLabel;
    Graphics2D g2;
    int width, height;
    
        
    /**
     * Sizes the label to its string width and the font height, so metrics must be set first, as
     * updateBody does. The name is qualified with the body name, which findLabelByName relies on.
     */
    public JLabel newLabel(String name) {
            JLabel lbl = new JLabel();
            lbl.setFont(aFont);
            lbl.setText(name);
            lbl.setName(getName() + "." + name);
                   
            int w = metrics.stringWidth(name);
            int h = metrics.getHeight();
            
            lbl.setSize(w, h);
            widestLabel = Math.max(widestLabel,lbl.getBounds().width);
            add(lbl);
            return lbl;
        }    
    
    /**
     * Wraps a JTextField. In text mode the text field shows; in slider mode it is hidden and
     * paintComponent draws a bar whose marker sits at the parsed value clamped to 0..1.
     */
    class Field extends JComponent implements Draggable {
    	
    	Object self;
        JTextField asText;
    	boolean isSlider;
    	Rectangle where;
    	Rearrange rearrange;
        /**
         * lastValue is the text at the last verification and is used to detect changes;
         * defaultValue is restored when the text is emptied and is compared by getModifiedParams.
         */
        String defaultValue = "", lastValue = null;
        double value = 0;
        boolean updated = false;
        
        public Field(boolean slider) {
        	
        	isSlider = slider;
        	
            asText = new JTextField("0.00");
            asText.setLocation(0,0);
            add(asText);
            asText.setVisible(!isSlider);
        	
        	if (isSlider) {
        		rearrange = new Rearrange(this);
        		rearrange.addDraggable(this);
        	}
            // Lets the anonymous verifier and listener below pass this Field, rather than
            // themselves, to doubleVerifier.
            self = this;
            
            // doubleVerifier always returns true, so focus is never held on bad input; bad input
            // only turns the field red.
            asText.setInputVerifier(new InputVerifier() {
                public boolean verify(JComponent input) {
                    return doubleVerifier(self);
                }
            });
            asText.addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doubleVerifier(self);
                }
            });
            
        }
        
        /**
         * Re-verifies after every set, so colour, value and listener notice stay in step with the
         * text.
         */
        public void fSetText(String s) {
        	asText.setText(s);
        	doubleVerifier(self);
        }
        
        public String fGetText() {
        	return asText.getText();
        }
        
        /**
         * Stores the text-field bounds, narrowed by half of each side inset, in where;
         * draggableGetLimits returns where, so it is null until this runs.
         */
        public Rectangle getWhere() {
        	Rectangle r = asText.getBounds();
    		Insets ins = asText.getInsets();
    		where = new Rectangle(ins.left/2, 0, r.width - ins.left/2 - ins.right/2, r.height);
    		return where;
        }
        
        public void paintComponent(Graphics g) {
        	if (!isSlider) return;
            g2 = (Graphics2D)g;
            g2.setStroke(new BasicStroke(1f));
            g2.setColor(Color.WHITE);
            
            getWhere();
            g2.fillRect(where.x,where.y,where.width-2,where.height-1);
            g2.setColor(Color.GRAY);
            g2.drawRect(where.x,where.y,where.width-2,where.height-1);

            
            // The last number the text parsed to; the marker position is clamped to 0..1.
            double val = safeGetValue();
            if (val > 1) val = 1;
            if (val < 0) val = 0;
            g2.setColor(Color.BLACK);
            g2.setStroke(new BasicStroke(2f));
            // The marker x is where.x plus the fraction of the width, e.g. val 0.5 on a width of
            // 56 puts it 28 pixels in.
            g2.drawLine(where.x + (int)(val * where.width),0,where.x + (int)(val * where.width),where.height-1);

        }
        
    	public void setFont(Font aFont) {
    		asText.setFont(aFont);
    	}


    	public void fSetName(String n) {
    		setName(n);
    		asText.setName(n);
    	}
    	
    	public String fGetName() { 
    		return getName();
    	}

    	public void fSetLocation(int x, int y) {
    		setLocation(x, y);
    	}
    	
    	public void fSetLocation(Point p) {
    		setLocation(p);
    	}
    	
    	public Point fGetLocation() {
    		return getLocation();
    	}

    	public void fSetSize(int w, int h) {
    		setSize(w, h);
    		asText.setSize(w, h);
    	}
 
    	public void fSetSize(Dimension d) {
    		setSize(d);
    		asText.setSize(d);
    	}

    	public Dimension fGetSize() {
    		return getSize();
    	}

    	public Rectangle fGetBounds() {
    		return asText.getBounds();
    	}

    	public void fSetBackground(Color c) {
    		asText.setBackground(c);
    		setBackground(c);
    	}
    	
    	
    	
    	
    	/**
    	 * value is written when text parses and read while painting, always through these
    	 * synchronized accessors.
    	 */
    	public synchronized void safeSetValue(double d) {
    		value = d;
    	}
    	
    	public synchronized double safeGetValue() {
    		return value;
    	}
    	
        /**
         * Returns null on unparseable text and leaves value as it was.
         */
        private Double getValue() {
            Double val;
            try {
                val = Double.valueOf(fGetText());
            } catch (NumberFormatException e) {
                return null;
            }
            safeSetValue(val);
            return val;
        }
        
        ///////////////////////////
        // DRAGGABLE INTERFACE:
        ///////////////////////////

    	public double draggableDistance(int x, int y) { return 0; }
    	
    	/**
    	 * Returns where as last computed by getWhere.
    	 */
    	public Rectangle draggableGetLimits() { return where; }
    	
    	public void draggableReleased() {}
    	
    	public void draggableSelect(boolean select) {}
    	
    	public void draggableSetLocation(int x, int y) {
    		
    		getWhere();
    		// Maps the drag x to a fraction of the bar, e.g. where.x 2 and width 56 with x 30
    		// gives 28/55, about 0.509. Writing it through fSetText updates value and may notify
    		// paramListener.
    		double val = (x - where.x) / (where.width-1.0);
    		if (val > 1) val = 1;
            if (val < 0) val = 0;
    		fSetText(val + "");
    		repaint();
    	}

    	
    }
    
    /**
     * Width is fixed at 60 and height follows the font.
     */
    public Field newField(String name, String value, boolean isSlider) {
    	Field fld = new Field(isSlider);
    	fld.setFont(aFont);
    	// lastValue is set before fSetText, so the initial text does not count as a change.
    	fld.lastValue = value;
        fld.defaultValue = value;
    	fld.fSetText(value);
    	fld.fSetName(getName() + "." + name);
        int w = 60;
        int h = metrics.getHeight();
        fld.fSetSize(w, h);

        // Counting the field width in widestLabel makes the right column wide enough for fields.
        widestLabel = Math.max(widestLabel,fld.fGetBounds().width);
        doubleVerifier(fld);
        return fld;
    }
    
    
    
    public SchematicBody(String name, Generator generator) {
        super();
        // fields must exist before updateBody, which matches new fields against it.
        fields = new ArrayList<Field>();
        updateBody(name,generator);
        isSelected = false;
        paramListener = null;
    }
    
   
    public void updateBody(String name, Generator generator) {
    	
    	// The listener is cleared while building, so text set on new fields fires no change
    	// events; it is put back at the end.
    	ChangeListener oldParamListener = paramListener;
    	paramListener = null;
    	
    	hasError = generator.getHasError();
    	// Index 0 holds parameter names, 1 their default values in the same order, 2 inputs, 3
    	// outputs, 4 the names of parameters drawn as sliders.
    	ArrayList<ArrayList<String>> bodyPFIO = generator.getBodyPFIOS(name);
    	ArrayList<String> newp = bodyPFIO.get(0);
        ArrayList<String> newf = bodyPFIO.get(1);
        ArrayList<String> newi = bodyPFIO.get(2);
        ArrayList<String> newo = bodyPFIO.get(3);
         ArrayList<String> news = bodyPFIO.get(4);
         
    	super.setName(name);
        
        aFont = new Font(Font.DIALOG, Font.PLAIN, ypitch - 1);
    	metrics = getFontMetrics(aFont);
    	
        
        ins = new ArrayList<JLabel>();
        outs = new ArrayList<JLabel>();
        params = new ArrayList<JLabel>();
        newFields = new ArrayList<Field>();
        
        // Only JLabels are removed; Field children stay for the name matching below. The array is
        // copied before removal begins.
        Component comps[] = getComponents().clone();
        for (Component comp : comps) {
        	if (comp instanceof JLabel)  {
        		remove(comp);
        	}
        }
        
            //create the name component at the top
        nameLabel = newLabel(name);         
        nameLabel.setLocation(m + m, m);
        
        int rightMargin = 0, bottomMargin=0;
        
        //descend screen adding parameter labels
        widestLabel = 0;
        for (String s : newp) {
        	params.add(newLabel(s));
        }

        //descend screen adding input labels
        for (String s : newi) {
        	ins.add(newLabel(s));
        }

        // rightMargin starts as the widest left-column entry (parameter and input labels);
        // widestLabel is then reset to measure fields and outputs.
        rightMargin = widestLabel;
        widestLabel = 0;
        
        for (String s : newp) {
        	// indexOf returns the first match, so a repeated parameter name takes the default of
        	// its first occurrence.
        	int tmp = newp.indexOf(s);
        	newFields.add(newField(s,newf.get(tmp), listContains(news,s)));
        }
            
        // descend screen adding output labels
        for (String s : newo) {
        	outs.add(newLabel(s));
        }
            
        rightMargin += widestLabel;
        rightMargin = Math.max(rightMargin,nameLabel.getBounds().width);
        
        int yloc = startIO, yio;
        
        // Example with m 3: left column 50, right 60, name 80 gives max(110, 80) = 110, plus 12 =
        // 122.
        rightMargin += 4*m;
 
        // drop the param labels down the left side
        for (JLabel jl : params) {
            jl.setLocation(m, yloc);
             yloc += ypitch;
        }
        
        // drop the param fields down the right side
        yloc = startIO;
        for (Field f : newFields) {
            int width = f.fGetBounds().width;
            // Fields are right-aligned on the same rows as their parameter labels.
            f.fSetLocation(rightMargin - width - m, yloc + 1);
            yloc += ypitch;
        }
            
         // Inputs and outputs start below the parameters, e.g. two parameters give yio = 20 + 2*12
         // = 44.
         yio = yloc;
            
            //drop the input labels down the left side
        for (JLabel jl : ins) {
            jl.setLocation(m, yloc);
            yloc += ypitch;
        }
        
        // The height comes from whichever of the input or output columns runs lower.
        bottomMargin = Math.max(bottomMargin,yloc);
        yloc = yio;  // reset to top of outputs...
            
        // drop the output labels down the right side
        for (JLabel jl : outs) {
            int width = jl.getBounds().width;
            jl.setLocation(rightMargin - width - m,yloc);
            yloc += ypitch;
        }
        bottomMargin = Math.max(bottomMargin,yloc); 
        
        
            
        // Setting minimum, maximum and preferred sizes to the same value keeps a layout manager
        // from resizing the block.
        Dimension d = new Dimension(rightMargin, bottomMargin + m + m);
        setSize(d);
        setMinimumSize(d);
        setMaximumSize(d);
        setPreferredSize(d);
        
        
        
        // remove old fields not used, keep and reposition the matching ones
        for (Field oldField : new ArrayList<Field>(fields)) {
            Field foundNew = null;
            for (Field newField : new ArrayList<Field>(newFields)) {
                if (newField.fGetName().equals(oldField.fGetName())) {
                    foundNew = newField;
                    break;
                }
            }
            if (foundNew == null) {
                remove(oldField);
                fields.remove(oldField);
            } else {
                oldField.setSize(foundNew.getSize());
                oldField.setLocation(foundNew.getLocation());
                oldField.defaultValue = foundNew.defaultValue;
                newFields.remove(foundNew);
            }
        }
        
        // add the new fields that had no existing counterpart
        for (Field fld : newFields) {
            add(fld);
            fields.add(fld);
        }
    	 
        paramListener = oldParamListener;
    }
    
    
    /**
     * Calls equals on n, so n must not be null.
     */
    public boolean listContains(ArrayList<String> lst, String n) {
    	for (String s : lst) {
    		if (n.equals(s)) {
    			return true;
    		}
    	}
    	return false;
    }
   
    /**
     * lastValue is set before fSetText, so the verification it triggers sees no change and does
     * not notify paramListener.
     */
    public void setFieldValue(JTextField tf) {
    	for (Field fld : fields) {
    		if (tf.getName().equals(fld.fGetName())) {
                    fld.lastValue = tf.getText();
                    fld.fSetText(tf.getText());
    		}
    	}
    }
    

    
    
    /**
     * A change is reported only when lastValue is non-null and differs from the final text;
     * lastValue then takes that text. An empty field that gets its default back is compared using
     * the default.
     */
    public boolean doubleVerifier(Object object) {
        
        if (object instanceof Field) {
            Field f = (Field)object;
            Double val = f.getValue();
            String txt = f.fGetText();
            if (val == null) {
                // An empty field is the only unparseable text treated as a reset: it restores a
                // non-empty defaultValue, and the recursive fSetText call re-verifies it. Any other
                // unparseable text keeps its text and turns the field red.
                boolean resetting = "".equals(txt) && !"".equals(f.defaultValue);
                if (resetting) {
                    txt = f.defaultValue;
                    f.fSetText(f.defaultValue);
                } else {
                    f.fSetBackground(Color.RED);
                    f.repaint();
                }
            } else {
                f.fSetBackground(Color.WHITE);
            }  
            if (f.lastValue != null && !f.fGetText().equals(f.lastValue)) {
                if (paramListener != null) paramListener.stateChanged(new ChangeEvent(f));
            }
            f.lastValue = f.fGetText();
        }
        
        return true;
    }

    
    
    
    
    
    @Override
    public void paintComponent(Graphics g) {
        
        // Fills white, shades the area below startIO light grey, crosses the block in red when
        // hasError, and draws the border with a 2-pixel stroke when selected.
        g2 = (Graphics2D)g;
        g2.setStroke(new BasicStroke(1f));
        if (isSelected) g2.setStroke(new BasicStroke(2f));
        width = getSize().width;
        height = getSize().height;
       
        g2.setColor(Color.WHITE);
        g2.fillRect(0,0,width-1,height-1);   
        g2.setColor(new Color(240,240,240));
        g2.fillRect(1,startIO,width,height-startIO-1);      // highlight the i/o sub-rectangle
        
        if (hasError) {
            g2.setColor(Color.red);
            g2.drawLine(0,0,width-1,height-1);
            g2.drawLine(0,height-1,width-1,0);
        } else {
            g2.setColor(Color.black);
        }

        if (isSelected) {
            g2.drawRect(1,1,width-2,height-2);
            g2.drawRect(1,startIO+1,width-2,height-2);
        } else {
            g2.drawRect(0,0,width-1,height-1);
            g2.drawRect(0,startIO,width-1,height-1);
        }

    }
    
    public boolean getHasError() {
        return hasError;
    }
    
    public void setHasError(boolean b) {
        hasError = b;
    }
    
    /**
     * Returns new, detached JTextFields holding each field's name and text; editing them changes
     * nothing here unless they are passed back to setFieldValue.
     */
    public ArrayList<JTextField> getParamFields() {
    	ArrayList<JTextField> rval = new ArrayList<JTextField>();
    	for (Field fld : fields) {
    		JTextField tf = new JTextField();
    		tf.setName(fld.fGetName());
    		tf.setText(fld.fGetText());
    		rval.add(tf);
    	}
    	return rval;
    }
    
    public void setParamListener(ChangeListener cl) {
    	paramListener = cl;
    }

        
    /**
     * Hit test in parent coordinates, strictly inside the bounds; 1E99 marks a miss.
     */
    public double draggableDistance(int x, int y) { 
        int locx = x - getLocation().x;
        int locy = y - getLocation().y;
        int w = getSize().width;
        int h = getSize().height;
        if (locx > 0 && locx < w && locy > 0 && locy < h) return 0;
        return 1E99;
    }
   
    /**
     * Centres the block on the drag point.
     */
    public void draggableSetLocation(int x, int y) { 
        setLocation(x-getSize().width/2,y-getSize().height/2); 
    }
    
    public void draggableSelect(boolean select) { isSelected = select;}

    public void draggableReleased() {}
    
    public ArrayList<JLabel> getInputLabels() { return ins; }
    
    public ArrayList<JLabel> getOutputLabels() { return outs; }
    
    /**
     * Names are body-qualified as set by newLabel; inputs are searched before outputs, and null
     * means no match.
     */
    public JLabel findLabelByName(String name) {
    	for (JLabel lbl : ins) if (lbl.getName().equals(name)) return lbl;
    	for (JLabel lbl : outs) if (lbl.getName().equals(name)) return lbl;
    	return null;
    }
    
    /**
     * Compares text with the default as strings, so "1.0" against a default of "1" counts as
     * modified.
     */
    public ArrayList<Field> getModifiedParams() {
        ArrayList<Field> rval = new ArrayList<Field>();
        for (Field fld : fields) {
            if (!fld.fGetText().equals(fld.defaultValue)) rval.add(fld);
        }
        return rval;
    }
    

    


	/**
	 * Limits dragging to the parent's whole area; needs a parent.
	 */
	public Rectangle draggableGetLimits() {
		return new Rectangle(getParent().getSize());
	}

	
	/**
	 * Adds one line per field whose text fails GBL.isLegalDouble; empty when every field passes.
	 */
	public String getErrorString() {
		String rval = "";
		for (Field f : fields) {
			String v = f.fGetText();
			if (!GBL.isLegalDouble(v)) rval += "Illegal Value:"+f.fGetName()+":"+f.fGetText()+"\n";
		}
		return rval;
	}

}
