/*
 * Console shorthands: p prints a line, n prints without a newline.
 */
package melroTia;

public class S {

  static public void p(String n){
    System.out.println(n);
  }
  
  static public void n(String n){
    System.out.print(n);
  }
}
