/*
 * Records sampled values of every non-internal Storage in the symbol table into history buffers,
 * and freezes them into stamp buffers around a trigger event, like an oscilloscope. initRecorder
 * must run before ensureHistoryDepth and stamp, since both use the symbol table and the recording
 * list it sets up. stamp is called each simulation step and drives a state machine: PREFILL until
 * one full history span has passed, ARMED until the trigger storage crosses the level, POSTFILL
 * until the freeze time, then REARMING. REARMING resets domain times and returns to PREFILL within
 * the same call. The trigger settings are volatile so they can be changed from another thread
 * while stamp runs.
 */
package melroTia;

import compiler.DomainArray;
import compiler.HistoryStamp;
import compiler.Storage;
import compiler.SymbolTable;

import java.util.ArrayList;

public class Recorder {
  //************************************************************************
  //* Recorder is associated with the Domain inside the symbol table
  //************************************************************************

  //***********************************************************************
  //* Trigger level, direction
  //***********************************************************************
  volatile double triggerLevel;
  /**
   * True fires on a rise through triggerLevel, false on a fall.
   */
  volatile boolean positiveEdge;
  volatile boolean acCoupling = false;
  volatile double triggerOffset;

  //***********************************************************************
  //* Recorder States
  //***********************************************************************
  final static int PREFILL = 0;
  final static int ARMED = 1;
  final static int POSTFILL = 2;
  final static int REARMING = 3;
  /**
   * One of PREFILL, ARMED, POSTFILL or REARMING.
   */
  int recorderState = PREFILL;

  //***********************************************************************
  //* RMS
  //***********************************************************************
  double triggerRMS;

  /**
   * Trigger sample from the previous armed step, used to detect a crossing between two samples.
   */
  double oldTriggerVal;
  double triggerTime;
  double presentTime;
  /**
   * Time at which POSTFILL swaps histories into stamps.
   */
  double freezeTime;

  int maxWaitCount; // Max wait in case trigger never happens.

  //***********************************************************************
  //* Recordings made, to allow trigger selection later.
  //***********************************************************************
  ArrayList<Storage> recordings;

  //***********************************************************************
  //* Interface to program text
  //***********************************************************************
  SymbolTable symbolTable;
  /**
   * Shared simulation memory. Storage values are read from it at each storage's addr.
   */
  double[] mem;
  Storage triggerStorage;

  //***********************************************************************
  //*  Constructor
  //***********************************************************************
  public Recorder(){
    positiveEdge = true;
    maxWaitCount = 20000;
    triggerLevel = 0;
    triggerOffset = 0;
    triggerRMS = 0;
    freezeTime = maxWaitCount;
    presentTime = 0;
    setRecorderState(PREFILL);
  }

  //***********************************************************************
  //*  Scopes always take data in powers of two.
  //***********************************************************************
  long historyCount = 1024; // Default
  /**
   * historyCount times the shortest domain period, set by initializeHistory. For example 1024 ×
   * 0.001 gives 1.024.
   */
  double timeToFillHistory;
  
  public void setHistoryCount(long i){
    historyCount = i;
  }
  public long getHistoryCount(){
    return historyCount;
  }
  public void setAutoTriggerCount(int n){
    maxWaitCount = n;
  }
  
  public int getAutoTriggerCount(){
    return maxWaitCount;
  }
  
  //***********************************************************************
  //*  Trigger Level Setup
  //***********************************************************************
  public void setTriggerLevel(double tl){
    triggerLevel = tl;
  }
  public void setTriggerOffset(double to){
    // Stored negated and used by setFreezeTimeRelative.
    triggerOffset = -to;
  }
  public void setRecorderState(int state){
    recorderState = state;
  }
  //***********************************************************************
  //*  Pass the Symbol Table in
  //***********************************************************************
  public void initRecorder(SymbolTable st){
  	symbolTable = st;
    recordings = new ArrayList<Storage>();
    mem = symbolTable.getMemory();
    triggerStorage = null;
    setRecorderState(PREFILL);
   }

  //***********************************************************************
  //*  setTriggerStorage
  //***********************************************************************
  public void setTriggerStorage(Storage st){
    if(triggerStorage == st) return;
    triggerStorage = st;
  }

  //***********************************************************************
  //*  setFreezeTimeRelative
  //***********************************************************************
  public void setFreezeTimeRelative(long delay){
    // Ignored in PREFILL. With timeToFillHistory 1.024, setTriggerOffset(0) freezes 0.512 after
    // the trigger. setTriggerOffset(0.25) gives a factor of 1-(0.5-0.25) = 0.75, so it freezes
    // 0.768 after, keeping more data after the trigger.
    if(recorderState == PREFILL) return;
    double triggerOffsetDelay = timeToFillHistory*(1 - (0.5 + triggerOffset));
    // This local presentTime hides the field of the same name.
    double presentTime = symbolTable.domainArray.getPresentTime();
    freezeTime = presentTime + delay;
    freezeTime = freezeTime + triggerOffsetDelay;
    setRecorderState(POSTFILL);
  }

  boolean doStamp = true;
  //***********************************************************************
  //*  Trigger & Stamp History if appropriate
  //***********************************************************************
  public void stamp(){
  	if(!doStamp) return;
  	DomainArray domainArray = symbolTable.domainArray;

    presentTime = symbolTable.domainArray.getPresentTime();

    for(Storage s : recordings){
      // Only scalar storages whose domain runs this step are sampled, taking the two memory cells
      // at addr and addr+1.
      if(s.history != null && !s.isArray&& domainArray.shouldRun(s.domainIndex)){
        s.history.insert(mem[s.addr+0], mem[s.addr+1], presentTime);
      }
    }

    //*******************************************************************
    //* If Maximum wait has expired, fill history regardless
    //*******************************************************************
    if(
       recorderState != POSTFILL
       && presentTime > maxWaitCount * symbolTable.domainArray.getLongestPeriod()
      ){
      // Auto-trigger: once present time passes maxWaitCount longest periods, for example 20000 ×
      // 0.001 = 20, the state is set to ARMED before the freeze is scheduled, because
      // setFreezeTimeRelative ignores PREFILL.
      triggerTime = presentTime;
      setRecorderState(ARMED);
      setFreezeTimeRelative(0);
    }

    //*******************************************************************
    //* Initial Prefill
    //*******************************************************************
    if(recorderState == PREFILL){
      // Prefill ends once a full history span has been recorded. The return skips trigger checks
      // on this step.
      if(presentTime > timeToFillHistory) { 
        setRecorderState(ARMED);
      }
      return;
    }

    //*******************************************************************
    //* Otherwise, if undefined trigger, trigger happens just after prefill
    //*******************************************************************
    if(recorderState == ARMED
       && triggerStorage == null){
      // With no trigger storage, the trigger happens on the first armed step, and the state moves
      // to POSTFILL.
      triggerTime = presentTime;
      setFreezeTimeRelative(0);
    }

    //*******************************************************************
    //* Trigger
    //*******************************************************************
    if(recorderState == ARMED && symbolTable.domainArray.shouldRun(triggerStorage)){
        double val = mem[triggerStorage.addr];
        boolean trigger;

        // Exponential average of the trigger samples, adding 0.001 of each new one. With AC
        // coupling it is subtracted so the level is measured from the average.
        triggerRMS = 0.999*triggerRMS + 0.001*val;
        if(acCoupling) val = val - triggerRMS;

        // For example, with level 0, old -0.2 and new 0.3, a positive-edge trigger fires.
        if(positiveEdge)
          trigger =  oldTriggerVal < triggerLevel && triggerLevel <= val;
        else
          trigger =  oldTriggerVal >= triggerLevel && triggerLevel > val;

        if(trigger){
          //************************************************************
          //* Say you trigger occurred in between
          //*    t-period, t, where the val went from old to val.
          //*    Then, using similar triangles,
          //*      (val-trigger) / (val-old) ==
          //*        (t - triggertime) / period
          //*      triggerTime = t - period *
          //*        (val-trigger) / (val-old)
          //*     Let a = (val-trigger) / (val-old)
          //************************************************************

          double a = (val-triggerLevel) / (val-oldTriggerVal);
          double b = symbolTable.domainArray.getDomainElement(triggerStorage).period;
          double c = symbolTable.domainArray.getPresentTime();
          // With val 0.3, level 0 and old -0.2, a = 0.3/0.5 = 0.6. With period 0.001 and present
          // time 5.0, triggerTime = 5.0 - 0.0006 = 4.9994.
          triggerTime = c - a*b;
          setFreezeTimeRelative(0);
     }
    
      // Kept even when no trigger fired, so the next step compares against this sample.
      oldTriggerVal = val;
    }

    //*******************************************************************
    //* Freeze: swap each history into its stamp.
    //*******************************************************************
    if(recorderState == POSTFILL && presentTime > freezeTime){
      // Each storage is locked while its history and stamp buffers swap roles. Code that also
      // locks the storage sees either the old pair or the new pair, never a mix. The new history
      // is emptied for the next capture. The stamp records how long after the trigger its last
      // sample came, and arrays copy their current memory into it.
      for(Storage s : recordings){
        if(s.history != null){
          //* New interlock
          synchronized(s){
            HistoryStamp stamp = s.history;
            s.history = s.stamp;
            s.stamp = stamp;
            s.history.reset();
            double tst = stamp.timeOfLastInsertion - triggerTime;
            stamp.timeSinceTrigger = tst;
            if(s.isArray) stamp.stampArray(mem, s.addr, s.size);
          }
        }
      }
      // Set here and acted on by the REARMING block below in the same call.
      setRecorderState(REARMING);
      GBL.scopeEditor.repaint("Recorder 1");
    }

    //********************************************************************
    //* Situation normal, expecting retrigger
    //********************************************************************
    if(recorderState == REARMING){
      // Domain times restart, so the next prefill and the auto-trigger wait count again from zero.
      symbolTable.domainArray.resetTimes();
      freezeTime = 0;
      setRecorderState(PREFILL);
    }
  }



  //************************************************************************
  //* initializeHistory
  //************************************************************************
  private void initializeHistory(){
   recordings.clear();
   // Covers historyCount samples of the fastest domain. Slower domains need fewer samples to span
   // the same time.
   timeToFillHistory = historyCount*symbolTable.domainArray.getShortestPeriod();
   for(Storage s : symbolTable.storage){
      if(!symbolTable.isInternal(s)){
       synchronized(s){
         recordings.add(s);
         if(s.isArray == false){
           // Rounds the sample count up to a power of two of at least 16. For example 1.024 /
           // 0.004 = 256 gives 256, a count of 300 gives 512, and a count of 5 gives 16.
           double tmp = Math.round(timeToFillHistory / symbolTable.domainArray.getDomainElement(s).period);
           int length;
           for(length = 16; length < tmp; length *= 2){}

           // Buffers are replaced only when the needed depth changes. Otherwise the existing
           // buffers and their contents are kept.
           if(s.stamp == null || s.stamp.depth() != length){
             synchronized(s){
               s.history = new HistoryStamp(length);
               s.stamp = new HistoryStamp(length);
             }
           }
         }
         else{
           // Array storages get buffers of half their size, made only once.
           if(s.stamp == null){
             synchronized(s){
               s.history = new HistoryStamp(s.size/2);
               s.stamp = new HistoryStamp(s.size/2);
             }
           }
         } 
       } //* Ended Large Synchronized! 
      }
   }
  }

  //************************************************************************
  //* ensureHistoryDepth
  //************************************************************************
  public void ensureHistoryDepth(){
      initializeHistory();
  }
  

}
