package velneTra;

/*upon startup do
   *  Log.setTarget(someTextpane);
* to send the log to that text pane instead of System.out.
 */
public class Log { 
 /**
  * One shared sink for the whole program, so setTarget changes where every Log call goes.
  */
 public  static OutRoutines out=new OutRoutines();

public static void setTarget(Object t){  //make target a text pane 
out.target=t;
}

}
