/*
 * Contract for objects kept in a backing file: set or get the file, read or write it, and mark it
 * read-only.
 */
package velneTra;

import java.io.File;

public interface Backable {
  public File backingFile = null;
  public void setBackingFile(File f);
  public File getBackingFile();
  public boolean writeBackingFile(boolean overwrite);
  public boolean readBackingFile();
  public void setBackingReadOnly(boolean roflag);
  public boolean getBackingReadOnly();
}
