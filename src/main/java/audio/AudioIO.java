/*
 * Keeps a static table of audio streams reached by integer handles: each open call builds a pipe
 * (mixer capture, file read, speaker output or WAV file), starts it and stores it with addObject,
 * and reads, writes, format queries and closes look the handle up again. Handle 0 means failure
 * and is never a stream. Formats travel as a Complex: sample rate in the real part,
 * bits*10+channels in the imaginary part.
 */
package audio;

import melroTia.Complex;
import melroTia.GBL;

import java.io.File;
import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.SourceDataLine;

import velneTra.FileIO;

/**
 * a set of methods to interface to the Java SoundSystem and thus to
 * the various kinds of audio hardware for input and output.
 */
public class AudioIO
{

  // this is the list of streams that have been opened by this system
  // in from the user's point of view, objects.get(indexReturned) : it
  // is accessed via the "handle" or "index" in most methods. If the
  // user enters an invalid handle, most methods have no effect and
  // fail but do not crash
  static ArrayList<Object> objects = new ArrayList<Object>();
  
  /**
   * Handles only grow, since closing nulls a slot instead of removing it. After the list is
   * emptied, including by closeAudioFile(-1), the null placeholder is reinserted so the first
   * handle is again 1.
   */
  static public int addObject(Object obj) {
    if(objects.isEmpty())
      // zero is permanently not-used so user can more easily avoid
      // misusing the routines => strictly positive
      objects.add(null);
    objects.add(obj);
    return objects.size()-1;
  }


  static public int readAudioMixer(Complex stuff, String name)
  { // stuff is sampleRate + i*(bitsPerSample*10 + channels)
    // we return a stream index as handle (return value)

    TargetDataPipe targetDataPipe = new TargetDataPipe();

    AudioFormat audioFormat = stuffToAudioFormat(stuff);

    if(targetDataPipe.open(name, audioFormat)) {
    } else {
      return 0;
    }

    return addObject(targetDataPipe);
  }


  static public int readAudioFile(String name)
  { // we return a stream index as handle (return value)
    File soundFile;

    soundFile = FileIO.findFile(name, ".", GBL.thePlaySpace, GBL.userHomeDir);

    ReadFilePipe readFilePipe = new ReadFilePipe();

    if(readFilePipe.open(soundFile)) {
    } else {
      return 0;
    }

    return addObject(readFilePipe);
  }


  /**
   * Blocks until the stream's thread supplies data, then returns how many values were stored, or
   * -1 at end of file. For a missing, closed or out-of-range handle the count slots are filled
   * with 2 and 0 is returned.
   */
  static public int newreadAudioData(int handle,
				     double [] mem,
				     int ins,
				     int count)
  {
    Object obj = null;

    if(handle > 0 && handle < objects.size())
	obj = objects.get(handle);
    if(obj instanceof TargetDataPipe) {
      return ((TargetDataPipe)obj).readDoubles(mem, ins, count);
    } else if(obj instanceof ReadFilePipe) {
      return ((ReadFilePipe)obj).readDoubles(mem, ins, count);
    } else {
      while(count-- > 0)
	mem[ins++] = 2;
    }
    return 0;
  }

  static public Complex readAudioData(int handle)
  {
    double [] mem = new double[2];
    int val = newreadAudioData(handle, mem, 0, 2);
    // End of stream (-1) and a bad handle (0) both yield 2+2i.
    if(val < 2) {
      mem[0] = 2.0;
      mem[1] = 2.0;
    }
    Complex rval = new Complex(mem[0], mem[1]);
    return rval;
  }

  /**
   * Signed high byte times 256 plus unsigned low byte: msb -1 and lsb 0xFF give -256+255 = -1.
   */
  public static double toDouble(byte lsb, byte msb)
  {
    double rval;
    rval = msb; rval *= 256; rval += (lsb & 0xff);
    return rval;
  }

  /**
   * The last digit of the imaginary part is the channel count and the next two digits are the bits
   * per sample, so 22050+81i gives 22050 Hz, 8 bits, mono. Zero digits default to stereo and 16
   * bits, and the format is always signed little-endian.
   */
  static AudioFormat stuffToAudioFormat(Complex stuff) {
    float speed;
    int bitsPerSample;
    boolean bigEndian = false;
    int numChannels;
    int otherStuff;

    if(stuff.isZero()) {
      // 44100.162
      stuff = new Complex(44100.0, 162.0);
    }

    speed = (float)stuff.real();
    otherStuff = (int)stuff.imag();
    numChannels = otherStuff % 10;
    bitsPerSample = (otherStuff / 10) % 100;

    if(numChannels == 0)
      numChannels = 2;
    if(bitsPerSample == 0)
      bitsPerSample = 16;

    AudioFormat audioFormat = new AudioFormat(speed, bitsPerSample,
					      numChannels, true, bigEndian);

    return audioFormat;
  }


  static public int writeAudioFile(Complex stuff, String name)
  {
    AudioFormat audioFormat = stuffToAudioFormat(stuff);
    
    // A null or empty name plays to the default output line; any other name creates a WAV file
    // there.
    if(name == null || name.equals("")) {
      SourceDataPipe sourceDataPipe = new SourceDataPipe();
      if(sourceDataPipe.open(audioFormat))
	return addObject(sourceDataPipe);
    } else {
      WriteFilePipe wavePipe = new WriteFilePipe();
      if(wavePipe.open(name, audioFormat)) {
	return addObject(wavePipe);
      }
    }
    return 0;
  }
  
  static public void writeAudioData(int handle, double left, double right)
  {
    if(handle < 0)
      return;

    synchronized(objects) {
      if(handle >= objects.size())
	return;

      Object obj = objects.get(handle);

      if(obj instanceof Pipe) {
	Pipe pipe = (Pipe)obj;
	pipe.writeDoubles(left, right);
      }
      return;
    }
  }

  static private byte[] makeWriteData(int frameSize, double left, double right) {
    short shortA = (short)(left*32767.0);
    short shortB = (short)(right*32767.0);
    byte[] sample = new byte[4];
    sample[0] = (byte) (shortA);
    sample[1] = (byte) (shortA/256);
    sample[2] = (byte) (shortB);
    sample[3] = (byte) (shortB/256);
    return sample;
  }

  /**
   * Returns 1 when nothing needed closing or the close succeeded, and 0 for an out-of-range
   * handle, a failed pipe close or an unknown object. A negative handle closes every stream and
   * empties the table.
   */
  static public int closeAudioFile(int handle)
  {
    boolean tmp;

    if(handle == 0)
      return 1;
    if(handle < 0) {
      for(int i = 1; i < objects.size(); ++i)
	closeAudioFile(i);
      objects.clear();
      return 1;
    }

    synchronized(objects) {
      if(handle >= objects.size())
	return 0;

      Object obj = objects.get(handle);
    
      if(obj == null)
	return 1;

      // Nulling the slot first makes a repeated close return 1 and makes writeAudioData skip the
      // handle.
      objects.set(handle, null);
      if(obj instanceof SourceDataLine) {
	SourceDataLine sdl = (SourceDataLine)obj;
	sdl.flush();
	sdl.close();
	return 1;
      } else if(obj instanceof AudioInputStream) {
	return 1;
      } else if( obj instanceof Pipe) {
	tmp = ((Pipe)obj).close();
	if(tmp)
	  return 1;
	else
	  return 0;
      }

      System.out.println("unknown element on object list in audio:"+obj);
      return 0;
    }
  }

  /**
   * Invalid, closed or non-pipe handles give -1-1i.
   */
  static public Complex getAudioFormat(int handle)
  {
    synchronized(objects) {

      if(handle < 0)
	return new Complex(-1,-1);
      if(handle >= objects.size())
	return new Complex(-1,-1);

      Object obj = objects.get(handle);
    
      if(!(obj instanceof Pipe))
	return new Complex(-1,-1);

      AudioFormat format = ((Pipe)obj).getAudioFormat();

      return makeAudioFormat(format);
    }
  }

  /**
   * Inverse of stuffToAudioFormat: 44100 Hz, 16 bits and stereo give 44100+162i.
   */
  static public Complex makeAudioFormat(AudioFormat fmt) {
    return new Complex(fmt.getSampleRate(),
		       fmt.getSampleSizeInBits() * 10 +
		       fmt.getChannels());
  }

  static public void test()
  {
    WriteFilePipe wavePipe = new WriteFilePipe();

    wavePipe.start();

    // setup format...

    AudioFormat af = new AudioFormat(44100, 16, 2, true, false);

    wavePipe = new WriteFilePipe();
    wavePipe.open("/Users/example/test3.wav", af);

    for(int i = 0; i < 100; ++i) {
      wavePipe.writeDoubles(i/1000.0, -i/1000.0);
    }

    wavePipe.close();
  }
}
