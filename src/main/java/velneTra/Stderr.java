package velneTra;

public class Stderr {  //redirectable via Stderr.setTarget
 /**
  * A separate sink from Stdout and Log, so each can point to a different pane.
  */
 public  static OutRoutines out=new OutRoutines();
  public static void setTarget(Object t){  //make target a text pane 
      out.target=t;
  }

}
