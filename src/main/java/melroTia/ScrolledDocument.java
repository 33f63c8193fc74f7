/*
 * Provides a Swing panel holding a scrollable, non-wrapping text pane whose text can be appended,
 * replaced or restyled, and optionally mirrored to a backing file. Text edits go through the safe*
 * helpers, which ignore BadLocationException. clearErrors and showAsError build on those helpers
 * by inserting a restyled copy of a span and then removing the old span. readBackingFile and
 * writeBackingFile share lastBackWritten, so unchanged text is not written again. setBackingFile
 * sets the read-only state before storing the file, and the read-only state also renames the panel
 * and blocks editing.
 */
package melroTia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import velneTra.Backable;
import velneTra.FileIO;

public class ScrolledDocument extends JPanel implements Backable,Tabbable
{
	/**
	 * Holds all of the panel's content; every document operation goes through this pane's
	 * Document.
	 */
	NoWrapJTextPane source;
	JScrollPane sourceScrollPane;
	
	Font 
		font = new Font("Dialog", Font.PLAIN, 16);
	
	String savedText;

	/**
	 * Red, bold, italic, underlined style used by append(s, true) and showAsError; unstyled text
	 * is inserted with a null attribute set.
	 */
	SimpleAttributeSet errorAttr;

	public ScrolledDocument(String name) {
	    setName(name);
	    
	    savedText = null;

	    this.setLayout(new BorderLayout());
	    
	    source = new NoWrapJTextPane();
	    source.setFont(font);
	    source.setName("<UnNamed>");
	    errorAttr = new SimpleAttributeSet();
        StyleConstants.setForeground(errorAttr,Color.RED);
	    StyleConstants.setItalic     (errorAttr,true  );
	    StyleConstants.setBold       (errorAttr,true  );
	    StyleConstants.setUnderline  (errorAttr,true  );
	        
	    sourceScrollPane = new JScrollPane(source);
	    this.setSize(1,1);
	    
	    // Every resize of the panel re-scrolls so that the caret stays in view.
	    addComponentListener
	    (
	    	new ComponentAdapter()
	    	{
	    		public void componentResized(ComponentEvent e)
	    		{bringCaretToView(source);}
	    	} 
	    );
	    
	    
	    this.add(sourceScrollPane,BorderLayout.CENTER);
	    this.setVisible(true);
	}

	/**
	 * Moves the caret one place back and then forward again so that the pane scrolls to it. The
	 * position is read from source rather than tp, and a caret at 0 is left alone because there is
	 * no earlier position.
	 */
	public void bringCaretToView(JTextPane tp)
	{
		if (tp != null)
        {
            int at = source.getCaretPosition();
            if (at != 0)
            {
                tp.setCaretPosition(at - 1);
                tp.validate();
                tp.setCaretPosition(at);
                tp.validate();
            }
        }
	}

	/**
	 * Never wraps lines: because it does not track the viewport width, long lines widen the pane
	 * and the scroll pane shows a horizontal bar.
	 */
	public class NoWrapJTextPane extends JTextPane
	{
		/**
		 * Widens any requested size to at least the parent's width, so short text still fills the
		 * viewport; for example, a 300-wide request in a 500-wide parent becomes 500.
		 */
		public void setSize(Dimension d)
		{
			if (d.width < getParent().getSize().width)
				d.width = getParent().getSize().width;
			
			super.setSize(d);
		}
		public boolean getScrollableTracksViewportWidth()
		{ return false;}
		
		public void requestFocus() {
		    super.requestFocus();
		    
		}

	}
	
	
	public void append(String text)
	{ append(text,null); }
	
	public void append(String s,boolean error)
	{ append(s,(error? errorAttr : null)); }
	
	/**
	 * Inserts at the end of the document and moves the caret there so the new text is in view; a
	 * BadLocationException is ignored.
	 */
	public void append(String s, AttributeSet as)
	{
		Document d = source.getDocument();
		
		try {
			d.insertString(d.getLength(),s,as);
			source.setCaretPosition(source.getDocument().getLength());
		} catch (BadLocationException e) {};
	}
	
	public String safeGetText()
	{
		Document d = source.getDocument();
		
		try {return d.getText(0,d.getLength());}
		catch (BadLocationException e) 
		{return null;}
	}
	
	public void safeSetText(String txt)
	{
		
		safeClearText();
		safeInsertString(0, txt, null);
		
	}
	
	/**
	 * Positions past the end are clamped to the end, so inserting at 99 in a 10-character document
	 * appends.
	 */
	public void safeInsertString(int where,String what, AttributeSet attr)
	{
		Document d = source.getDocument();
		try 
		{
			if (where > d.getLength())
				where = d.getLength();
			d.insertString(where,what,attr);
		} 
		catch (BadLocationException e) {};
	}
	
	public void safeRemoveText(int where, int length)
	{
		Document d = source.getDocument();
		try {d.remove(where, length);} 
		catch (BadLocationException e) {};
	}
	
	public void safeClearText()
	{
		try
		{
			source.getDocument().remove(0, source.getDocument().getLength());
		}
		catch (BadLocationException e) {};
		invalidate(); 
		repaint();
	}
	
	/**
	 * Works by doubling the text: for "abc", an unstyled copy inserted at 0 gives "abcabc", and
	 * then removing 3 characters from index 3 drops the styled original.
	 */
	public void clearErrors()
	{
		// insert an unstyled copy of the text, then drop the styled original
		String text = safeGetText();
		int len = text.length();
		safeInsertString(0,text,null);
		safeRemoveText(len,len);
	}
	
	/**
	 * Styles as an error the text starting at where, for as many characters as replacement is long
	 * but no further than the end; only replacement's length is used. For "x = bad;" with where 4
	 * and replacement "bad", len is 3, a styled "bad" is inserted at 4, and the old "bad", now at
	 * 7, is removed.
	 */
	public void showAsError(int where,String replacement)
	{
		String text = safeGetText();
		int len = Math.min(replacement.length(),text.length() - where);

		// restyle len chars of the existing text at where with the error style
		
		safeInsertString(where, text.substring(where,where+len), errorAttr);
		safeRemoveText  (where+len, len);
	}
	
	/**
	 * Lock for backingFile, taken by getBackingFile and by the file write in writeBackingFile.
	 */
	Object backingLock = new Object();
	File backingFile = null;
	public void setBackingFile(File f)
	{	
		setBackingReadOnly(
			FileIO.shouldTreatAsReadOnly(GBL.thePlaySpace, f));
		
		synchronized (backingLock)
			{backingFile = f;}
		
	}
	public File getBackingFile()
	{
		synchronized (backingLock)
			{return backingFile;}
	}
	
	public boolean backingReadOnly = false;
	/**
	 * Keeps at most one "ReadOnly:" prefix on the panel name by stripping it first and re-adding
	 * it only when ro is true, so two calls with true give "ReadOnly:log" rather than a doubled
	 * prefix.
	 */
	public void setBackingReadOnly(boolean ro)
	{
		String roPrefix = "ReadOnly:";
		String name = getName();
		if (name.startsWith(roPrefix))
			name = name.substring(roPrefix.length());
		
		if (ro)
			name = roPrefix + name;
		
		setName(name);
		source.setEditable(!ro);
		backingReadOnly = ro;
	}
	
	public boolean getBackingReadOnly()
	{
		return backingReadOnly;
	}
	
	String lastBackWritten = null;
	/**
	 * Returns true without writing when force is false and the text equals what was last read or
	 * written. Otherwise a read-only document returns false, and with no backing file it returns
	 * false but still records the text.
	 */
	public boolean writeBackingFile(boolean force)
	{
		
		String value =  safeGetText();
		
		if (!force && 
			(lastBackWritten != null) && 
			lastBackWritten.equals(value)) return true;
		
		if (backingReadOnly) return false;
		
		boolean rval = false;
		
		if (backingFile != null)
			synchronized(backingLock)
				{rval = FileIO.writeEntireFile(backingFile, value);}
				
		lastBackWritten = value;
		
		return rval;
		
	}
	
	public void wasSelected() 
	{
		source.requestFocus();
		bringCaretToView(source);
	}
	
	public void wasDeselected() 
	{
	}
	
	public void wasRemoved() 
	{}
	
	public void wasAdded() 
	{}

	/**
	 * Bit flags such as Tabbable.HASERROR, stored and returned unchanged.
	 */
	int tabbableAttributes = 0;
	
	/**
	 * Records the text read as last written, so an immediate writeBackingFile(false) skips it.
	 * Returns false, leaving the pane untouched, when there is no file or the read gives null.
	 */
	public boolean readBackingFile()
	{
		if (backingFile == null) return false;
		
		String tmp = FileIO.readEntireFile(backingFile);
		
		if (tmp != null)
		{
			safeSetText(tmp);
			lastBackWritten = tmp;
			return true;
		}
		
		
		return false;
	}
	
	public void setAttributes(int attributes)
	{
		tabbableAttributes = attributes;
	}
	
	public int getAttributes()
	{
		return tabbableAttributes;
	}
	
}
