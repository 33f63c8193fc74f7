/*
 * Callbacks made as a tab is added, selected, deselected or removed, plus an int of per-tab
 * attribute bit flags.
 */
package melroTia;

public interface Tabbable 
{
	/**
	 * Bit 0 (value 1) of the attributes; test it with getAttributes() & HASERROR.
	 */
	int HASERROR = (1 << 0);
	
	public void wasSelected ();
	public void wasDeselected ();
	public void wasRemoved ();
 	public void wasAdded ();
 	
 	public void setAttributes(int attributes);
 	public int getAttributes();
}
