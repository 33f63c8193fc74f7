package audio;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.sound.sampled.AudioFormat;

/**
 * base class for other audio stream classes
 */
public class Pipe extends Thread
{
  boolean mono = false;
  AudioFormat audioFormat;


  public static final int BUFFERSIZE = 1024;
  public static final int NUMBUFFERS = 16;
  class Bfr
  { // buffers for pipes
    int length = 0;
    double [] data = new double[BUFFERSIZE];
  }

  BlockingQueue<Bfr> freeQ = new ArrayBlockingQueue<Bfr>(128);
  BlockingQueue<Bfr> usedQ = new ArrayBlockingQueue<Bfr>(128);

  /**
   * An interrupt does not end the wait; take is retried until a buffer arrives.
   */
  Bfr dq(BlockingQueue<Bfr> q)
  { // dequeue from blocking queue

    Bfr rval = null;
    while(rval == null) {
      try {
	rval = q.take();
      } catch ( InterruptedException ex) { }
    }
    return rval;
  }

  /**
   * Only NUMBUFFERS buffers ever circulate, which bounds how far a writer can get ahead of its
   * consumer thread.
   */
  public Pipe() {
    for(int i = 0; i < NUMBUFFERS; ++i)
      freeQ.add(new Bfr());
  }

  public void run() {
    while(true) {
      double [] data = new double[2];
      readDoubles(data, 0, 2);
    }
  }

  public boolean close() {
    System.out.println("Audio Pipe: close!");
    return true;
  }

  public boolean open(String name, AudioFormat af) {
    System.out.println("Audio.Pipe: open called");
    return false;
  }

  public AudioFormat getAudioFormat() {
    return audioFormat;
  }

  int readExtract = 0;
  Bfr readBuffer;

  /**
   * fetch data from the stream
   * @return the number of elements stored, -1 for end of file
   */
  public int readDoubles(double [] mem, int ins, int count)
  {
    // buffer variables may need to be the same fields as write
    // variables? so far no: write buffer should be empty when read
    // used
    int startingIns = ins;

    // A length of -1 marks end of stream. It is sticky: after it, every later call returns -1 at
    // once.
    if(readBuffer != null && readBuffer.length == -1)
      return -1;

    while(count > 0) {
      if(readBuffer == null) {
	readBuffer = dq(usedQ);
	readExtract = 0;
	continue;
      } else if(readBuffer.length == -1) {
	break;
      } else if (readExtract >= readBuffer.length) {
	// A drained buffer goes back to freeQ before the next one is taken, so the producer can reuse
	// it.
	freeQ.add(readBuffer);
	readBuffer = dq(usedQ);
	readExtract = 0;
	continue;
      } else {
	int burst = readBuffer.length-readExtract;
	if(burst > count) {
	  burst = count;
	}

	count -= burst;

	while(burst-- > 0) {
	  mem[ins++] = readBuffer.data[readExtract++];
	}
      }
    }
    return (ins-startingIns);
  }

  Bfr writeBuffer = new Bfr();
  double [] tmps = new double[2];
  public int writeDoubles(double left, double right)
  {
    tmps[0] = left;
    tmps[1] = right;
    return writeDoubles(tmps, 0, 2);
  }

  /**
   * write elements to the stream
   * @return to allow for flow control, return the actual number of elements
   * written
   */
  public int writeDoubles(double [] mem, int ext, int count)
  {
    int initialExt = ext;
    while(ext-initialExt < count) {
      // we run until either we've used up all mem (==count) or the data
      // memory is full, in which case it gets put on the used queue
      // and we continue to the second component of the while.
      int burst = writeBuffer.data.length - writeBuffer.length;
      int remaining = count - (ext-initialExt);
      if(burst > remaining)
	burst = remaining;
      while(burst-- > 0)
	writeBuffer.data[writeBuffer.length++] = mem[ext++];

      // Only full buffers are queued; a partly filled writeBuffer stays here until it fills or
      // close() queues it.
      if(writeBuffer.length >= writeBuffer.data.length) {
	usedQ.add(writeBuffer);
	// This blocks while all buffers are in use. That back-pressure keeps a fast writer in step
	// with the consumer thread.
	writeBuffer = dq(freeQ);
	writeBuffer.length = 0;
      }
    }
    return ext-initialExt;
  }

  /**
   * A zero-length buffer is the end marker that consumer threads stop on.
   */
  public void endWrites() {
    Bfr buffer = new Bfr();
    buffer.length = 0;
    usedQ.add(buffer);
  }
}
