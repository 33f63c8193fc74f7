package velneTra;

import melroTia.S;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class FileIO {
  
/**
 * Taken from the running platform, so path splitting and prefix checks below follow the local
 * separator.
 */
public static final String fileSeparator=System.getProperty("file.separator");

/**
 * Present an input dialog box with an initial default.
  @param present -> the initial value
 @return fresh value (=present if user presses ENTER/returns default)
 */
public static String getInput(String present){ //user input
    String input = JOptionPane.showInputDialog(null,
                                    "Rename",
                                    present);
    // Cancel returns null and an empty entry counts as no change, so the caller always gets the
    // old value back.
    if(input==null || input.equals("")) input=present;
return input;
}

public static boolean confirm(String what){
  // Closing the dialog counts as NO, so only an explicit YES returns true.
  int choice=JOptionPane.showConfirmDialog(null,what,"",JOptionPane.YES_NO_OPTION) ;
  if(choice==JOptionPane.YES_OPTION) return true;
  return false;
}

public static void error(String who,String what){
          JOptionPane.showMessageDialog(null,what,"ERROR from "+who, JOptionPane.ERROR_MESSAGE);
}
public static void notify(String who,String what){
          // Uses the error icon even though this is only a notice.
          JOptionPane.showMessageDialog(null,what,"NOTICE from:"+who, JOptionPane.ERROR_MESSAGE);
}

/**
 * Read entire file to String
 * @param FileName
 * @return contents read
 */
public static String readEntireFile(String FileName){return readEntireFile(new File(FileName));} 

//return null on any error
public static String readEntireFile(File file){ String line; String out=""; // reads entire file
   try{
     // Missing, unreadable and directory paths all end in a null return, never an exception.
     if(!file.exists() || !file.canRead()) throw new FileNotFoundException();
  if(file.isDirectory())throw new IOException();
  BufferedReader br = new BufferedReader(new FileReader(file));
    // Every line gets a trailing newline, so a file without one comes back with an extra one, and
    // CRLF endings become LF.
    try{ while((line=br.readLine())!=null){out+=line+"\n";} }
    finally{ br.close(); }
    }catch(FileNotFoundException e){return null;}
     catch(IOException e){return null;};
  return out;
}
/**
 * Make file with contents out.
 * @param f
 * @param out
 * @return true if works,false if error
 */
public static boolean writeEntireFile(File f, String out){
   try{
  // FileWriter truncates an existing file, so writing "" empties it.
  FileWriter fw=new FileWriter(f);
   try{ fw.write(out); }
  finally{ fw.close(); }
  }catch(IOException e){
 error("FileIO.writeEntireFile","Can't write "+f);
 return false;
}
return true;
}

public static File mkDir(String path){
 File td=new File(path);
 // Null if the directory already exists or its parent is missing, since mkdir makes only one
 // level.
 if(td.mkdir())return td; //the directory
   else return null;
}

    public static boolean verifyRW(File file){ //check read/write permission
       if(!file.canWrite()){error("FileIO.verifyRW","Cannot write file");return false;}
        if(!file.canRead()){error("FileIO.verifyRW2","Cannot read file");return false;}
        return true;
    }
    /** this can be used as a call back for JFileChooser filters*/
    public boolean myFileFilterAcceptaccept(File f,String ext) {
        if(f.isDirectory()) return true;
        String fe=getExtension(f);
        if(fe==null) return false;
       return (fe.equals(ext));
     }
    
    /** Create a new file to be used as a backing file. 
 * exit early when:
 * -user cancels
 *-final file name cannot be read or written by user.
  @result newly created file 
  @param  fc: JFileChooser  (may be null)
  @param  title: 
  @param  space: directory where we want file
  @param  ext: extension required
* 
* 
**/
public static File getNewBackingFile(JFileChooser fc,String title,String space,String ext){
   // A fresh chooser has no title, so the next block sets the title and start directory.
   if(fc==null) fc=new JFileChooser(space);
   if(fc.getDialogTitle()==null){
      fc.setDialogTitle(title);
     fc.setCurrentDirectory(new File(space));
   }
    fc.addChoosableFileFilter(new MyFileFilter(ext));
    int  choice=fc.showDialog(null,"Select");
    if(choice!=JFileChooser.APPROVE_OPTION) return null;
    File f=fc.getSelectedFile();
     String extension=FileIO.getExtension(f);
    // A name without a dot gets the required extension; a name with a different extension is kept
    // as typed.
    if(extension==null) f=new File(f.getPath()+"."+ext);
   if(f.exists()){
        boolean override=confirm("File Exists! Overwrite?");
        if(!override) return null;
       // Checked only for existing files, because a new file has no permissions yet.
       if(!verifyRW(f)) return null;
   }
 // Creating the file here makes it exist as an empty file before the caller writes to it.
 if(!writeEntireFile(f,"")){
   error("FileIO.getNewBackingFile","Couldn't create file");
   return null;
}
 extension=FileIO.getExtension(f);
return f;
}
    /** choose an existing File */
    public static File chooseExistingFile(JFileChooser fc,String title,String thePlaySpace,String ext){
      if(fc==null) fc=new JFileChooser(); //create open file dialog
      if(fc.getDialogTitle()==null){
      fc.setDialogTitle(title);
      fc.setCurrentDirectory(new File(thePlaySpace));
      }
     fc.addChoosableFileFilter(new MyFileFilter(ext)); //only files with the required extension
      int  choice=fc.showOpenDialog(null) ;
	if(choice==JFileChooser.APPROVE_OPTION) { //got it 
		File f=fc.getSelectedFile();
                  if(!f.exists()){error("FileIO.chooseExistingFile","No Such File");return null;}
                  if(!f.canRead()){error("FileIO.chooseExitingFile2","Can't read:"+f); return null;} 
                  // A null ext skips the check, and the filter then accepts every file.
                  if(ext!=null){
                      String e=getExtension(f);
                     if(!ext.equals(e)){
                       error("FileIO.chooseExistingFile3","wrong Extension type:"+e);
                       return null;
                    } 
                 }
            return f; 
       }
  return null;
}
    /**
     * 
     * @param str -> project name with extension, probably
     * @return  extension without .
     */
    public static String getExtension(String str){ //without the "."
          // Only the last path component is looked at, so "a.b/c" has no extension and "x.tar.gz"
          // gives "gz".
          int pos=str.lastIndexOf(fileSeparator);
          str=str.substring(pos+1); // get the true name of file
          pos=str.lastIndexOf("."); //get up to the last "."
           // A trailing dot gives "" rather than null.
           if(pos!=-1){
            return str.substring(pos+1); //the extension
            }
      return null;
    }
/**
     * 
     * @param f -> project file
     * @return  extension 
     */
public static String getExtension(File f){
        String str = f.getName(); //ghubddd.ext
        return(getExtension(str));
}
/**
 * Should attempt to write to File be blocked
 * @param f the File
 * @return true if write not allowed.
 */
public static boolean shouldTreatAsReadOnly(String thePlaySpace,File f){ //cannot write project
if(f==null)return false; // no file =no blocking
String path=f.getAbsolutePath();
  // This is a plain string prefix test, so a sibling such as "/docsOld" still passes for "/docs".
  if(!path.startsWith(thePlaySpace)) return true; //not in our docs
   if(f.exists() && !f.canWrite()) return true; //can't write it
 String[] route;
  // A backslash is a regex metacharacter and has to be escaped before split.
  if(fileSeparator.equals("\\")){
     route = path.split("\\\\");
  }else route = path.split(fileSeparator);
for(String part:route ){
// Any path component ending in ".lib", directory or file, blocks writing.
if("lib".equals(getExtension(part))) return true; // in lib directory     
}
return false;
}
public static String getFileRootName(File f){
  String name=f.getName();  //with ext.
   String ext=getExtension(f);
   // Strips the extension and its dot, for example "song.wav" becomes "song".
   if(ext!=null) name=name.substring(0,name.length()-ext.length()-1);
return name;
}

 public static JFileChooser getDirectory(String message,String rootDir){
      JFileChooser fc=new JFileChooser(rootDir);
       fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);      
       fc.setDialogTitle("CHOOSE PLAYSPACE");
      int choice=fc.showDialog(null,"Select");
      if(choice!=JFileChooser.APPROVE_OPTION) {
          S.p("No change");
          return null;
      }
      File f=fc.getSelectedFile();
    if(!f.exists()){
        File d=mkDir(f.getPath());
        if(d==null){
     error(message," Can't create "+f.getPath() );
        return null;      
        }
        f=d; //the directory
     notify(message," Created:"+f.getPath() );
     }
     if(f.exists() && !f.isDirectory()){
      error(message,f.getPath()+" Isn't a directory");
      return null;
    }
     if(!f.canWrite()){
      error(message," Can't write "+f.getPath() );
     return null;
    }
 // The chooser is returned, not the file; callers read getSelectedFile from it.
 return fc;
}
/**
 * 
 * @param name - file we want
 * @param directories -> array of directories to look for file
 * @return a full filespec for file
 */ 
public static File findFile(String name,String... directories){
  File f = null;
  if(name.length()==0) return null;
  // An absolute Unix-style path is used as given, without a check that it exists.
  if(name.substring(0,1).equals(fileSeparator)) return new File(name);
  for(String dir:directories){
    String concat="";
    // A separator is added only when dir doesn't already end with one; an empty dir searches
    // relative to the working directory.
    if(dir.length()>0 && !fileSeparator.equals(dir.substring(dir.length()-1)))concat=fileSeparator;
    String tmp=dir+concat+name;
    f=new File(tmp);
    if(f.exists()) return f;
}
// If nothing matches, the candidate in the last directory is returned even though it does not
// exist, or null when no directories were given.
return f;
}

}
