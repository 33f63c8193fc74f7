/*
 * Appends text to the document of a JTextPane target, or prints it to System.out prefixed with
 * LOG: for any other target, including null.
 */
package velneTra;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class OutRoutines{
    Object target=null; //only a JTextPane is supported, anything else goes to System.out
    public void print(Object obj){ 
        String what="" + obj;
        if(target instanceof JTextPane){
        JTextPane source=null;
        Document document=null;
            source=(JTextPane) target;
            document=source.getDocument();
            try{
                // A BadLocationException skips the return, so the text falls through to System.out
                // instead.
                document.insertString(document.getLength(), what, null);
                source.setCaretPosition(document.getLength()); //so user sees most recent   
                source.repaint(); 
                return;
            }catch(BadLocationException e){}             
      }
      System.out.print("LOG:"+what); 
}
/**
 * The newline is added before print, so the pane and the console both get it.
 */
public void println(Object obj){
  print(obj+"\n");   
}
/**
 * Only a JTextPane target is emptied; any other target has nothing to clear.
 */
public void clear(){
    if(target instanceof JTextPane){
        JTextPane tp=(JTextPane)target;
        try{
         tp.getDocument().remove(0,tp.getDocument().getLength()); //clear it   
        }catch(BadLocationException e){}
         tp.invalidate();
         tp.repaint();
    }
}
}
