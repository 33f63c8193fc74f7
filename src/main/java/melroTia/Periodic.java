/*
 * Runs a background thread, started by the constructor, that sleeps one second and then queues a
 * task on the Swing event thread, over and over. Each queued task calls stateChanged on every
 * registered ChangeListener, but only while setEnable(true) is in effect. Adding, removing and
 * notifying all lock the listener list itself, so the background thread, the event thread and
 * callers can touch it in any order.
 */
package melroTia;

import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//**************************************************************************
//* Periodic.java ---- Periodic Activity Generator
//**************************************************************************
//*  Once a second, while enabled, notifies the registered ChangeListeners
//* on the Swing event thread.
//**************************************************************************

public class Periodic implements Runnable {
  ArrayList<ChangeListener> changeListeners;
  /**
   * Starts false, so ticks are dropped until setEnable(true) is called.
   */
  boolean enabled = false;
  
  public void add(ChangeListener who){
    synchronized(changeListeners){
      changeListeners.add(who);
    }
  }
  
  public void remove(ChangeListener who){
    synchronized(changeListeners){
      changeListeners.remove(who);
    }
  }
  
  public Periodic() {
    changeListeners = new ArrayList<ChangeListener>();
    // The thread starts inside the constructor, so ticks begin as soon as the object exists.
    Thread t = new Thread(this, "Demo Thread");
    t.start();
  }

  private void updateProgress() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // The flag is read when the queued task runs, not when it was queued, so a tick already
        // queued before setEnable(false) is still dropped.
        if(!enabled) return;
        synchronized(changeListeners) {
          for(ChangeListener ch : changeListeners) {
            // The event source is the anonymous Runnable, not the Periodic instance.
            ch.stateChanged(new ChangeEvent(this));
          }
        }
      }
    });
  }

  //**************************************************************************
  //* run - run Periodic activities.
  //**************************************************************************
  public void run() {
    try {
      // The loop ends only when the thread is interrupted during sleep, which prints both
      // messages.
      while(true) {
        Thread.sleep(1000);
        updateProgress();
      }
    } catch (InterruptedException e) {
      S.p("Periodic Interrupted.");
    }
    S.p("Peridic Aborting Services.");
  }
  
  public void setEnable(boolean en){
    enabled = en;
  }
}
