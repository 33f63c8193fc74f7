/*
 * Swing file-chooser filter that shows directories and files whose extension, found by
 * FileIO.getExtension, matches the one given at construction.
 */
package velneTra;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class MyFileFilter extends  FileFilter{ //accepts directories and files with the required extension
    String required;
    public MyFileFilter(String s){required=s;}
    
    @Override
    public boolean accept(File f) {
        if(f.isDirectory()) return true;
        String extension=FileIO.getExtension(f);
        // A null required extension accepts every file, even one without an extension.
        if(required==null) return true; //accept any ext
       if(extension==null) return false;
       return (extension.equals(required));
    }

    @Override
    public String getDescription() { 
 return null;}   
}
