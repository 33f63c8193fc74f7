/*
 * Captures audio from a mixer chosen by name and hands it to readers as doubles. open looks the
 * mixer up case-insensitively, opens and starts a TargetDataLine in the requested format with a
 * buffer of bytes.length, then starts the thread. run takes free buffers, fills them from the line
 * and queues them on usedQ for Pipe.readDoubles. close sets closeFlag, which run checks before
 * each read before it closes the line.
 */
package audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class TargetDataPipe extends Pipe
{
  TargetDataLine targetDataLine;

  public TargetDataPipe() { }

  /**
   * Lists every mixer name in quotes followed by a space, for example "A" "B" .
   */
  public static String getAvailableMixers() {
    Mixer.Info [] aMixerInfo = AudioSystem.getMixerInfo();
    String rval = "";
    for(int p = 0; p < aMixerInfo.length; ++p) {
      rval = rval + "\"" + aMixerInfo[p].getName() + "\" ";
    }
    return rval;
  }

  public static boolean isAvailableMixer(String name) {
    Mixer.Info [] mixerInfo = AudioSystem.getMixerInfo();
    int p;
    for(p = 0; p < mixerInfo.length; ++p) {
      if(name.equalsIgnoreCase(mixerInfo[p].getName()))
	return true;
    }
    return false;
  }

  /**
   * Prints each mixer and its source line infos, and for lines that are SourceDataLines also their
   * supported formats. A line that can't be obtained prints its stack trace and is skipped.
   */
  public void scanner() {

    Mixer.Info [] mi = AudioSystem.getMixerInfo();

    for(Mixer.Info info : mi) {
      System.out.println("info: "+info);

      // each Mixer.Info item is represented by its own Mixer
      // instance.
      Mixer m = AudioSystem.getMixer(info);
      System.out.println("mixer "+m);
      for(Line.Info linfo : m.getSourceLineInfo()) {
	System.out.println("    info: "+linfo);

	Line line = null;
	try {
	  line = AudioSystem.getLine(linfo);
	} catch (LineUnavailableException e) {
	  e.printStackTrace();
	}

	if(line instanceof SourceDataLine) {
	  SourceDataLine source = (SourceDataLine)line;
	  DataLine.Info lineInfo = (DataLine.Info)source.getLineInfo();
	  for(AudioFormat format: lineInfo.getFormats()) {
	    System.out.println("    format: "+format);
	  }
	}
      }

    }

  }



  public boolean open(String name, AudioFormat af)
  {

    scanner();

    audioFormat = af;
    mono = audioFormat.getChannels() == 1;

    // Mono capture reads 1024 bytes, which is 512 samples spread at stride 2 over the 1024 doubles
    // of a buffer. Stereo reads 2048 bytes, which is 1024 interleaved samples.
    if(mono) {
      bytes = new byte[BUFFERSIZE];
    }

    stride = (mono ? 2 : 1);

    Mixer.Info [] mixerInfo = AudioSystem.getMixerInfo();
    int which;
    for(which = 0; which < mixerInfo.length; ++which) {
      if(name.equalsIgnoreCase(mixerInfo[which].getName()))
	break;
    }
    // If no mixer has this name, the pipe stays unopened and its thread is never started.
    if(which >= mixerInfo.length) {
      return false;
    }

    DataLine.Info dataLineInfo =
      new DataLine.Info(TargetDataLine.class, audioFormat);

    Mixer mixer = AudioSystem.getMixer(mixerInfo[which]);
    
    Line.Info [] lineInfos;

    lineInfos = mixer.getSourceLineInfo(dataLineInfo);

    for (Line.Info lineInfo : lineInfos) {
      try {
	TargetDataLine line = (TargetDataLine) mixer.getLine(lineInfo);
      } catch (LineUnavailableException e) {
	e.printStackTrace();
      }
    }

    try {
      targetDataLine = (TargetDataLine)mixer.getLine(dataLineInfo);
      targetDataLine.open(audioFormat, bytes.length);
    } catch(LineUnavailableException ex) {
      return false;
    } catch(IllegalArgumentException ex) {
      return false;
    }

    targetDataLine.start();

    start();

    return true;
  }

  byte [] bytes = new byte[2*BUFFERSIZE];
  Bfr writeBuffer = null;
  public int stride;
  volatile boolean closeFlag;

  public void run()
  {
    while(true) {
      if(closeFlag) {
	targetDataLine.close();
	return;
      }

      writeBuffer = dq(freeQ);

      int ins = 0;
      int length = targetDataLine.read(bytes, 0, bytes.length);

      // Each sample is the low byte taken unsigned plus the signed high byte shifted up. Bytes
      // 0xFF,0x7F give 32767 and so 1.0, while 0x00,0x80 give -32768, just below -1.0.
      for(int ext = 0; ext < length; ) {
	int tmp = bytes[ext++];
	tmp &= 0xFF;
	tmp += bytes[ext++] << 8;
	double d = tmp / 32767.0;
	writeBuffer.data[ins] = d;
	ins += stride;
      }
      writeBuffer.length = ins;
      // A negative count from the line becomes the -1 end marker at which readDoubles stops.
      if(length < 0)
	writeBuffer.length = -1;
      usedQ.add(writeBuffer);
    }
  }

  public boolean close()
  {
    closeFlag = true;
    // The unread buffers go back to freeQ, so a capture waiting for one sees the flag.
    while(usedQ.peek() != null)
      freeQ.add(dq(usedQ));
    return true;
  }
}
