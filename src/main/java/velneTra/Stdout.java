package velneTra;

public class Stdout {  //redirectable via Stdout.setTarget
 /**
  * A separate sink from Stderr and Log, so each can point to a different pane.
  */
 public  static OutRoutines out=new OutRoutines();
  public static void setTarget(Object t){  //make target a text pane 
      out.target=t;
  }

}
