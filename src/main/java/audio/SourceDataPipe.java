/*
 * Plays written samples on the default output line. The caller's writeDoubles fills buffers onto
 * usedQ, and the thread started by open converts each one to 16-bit little-endian bytes and writes
 * them to the line. close queues the partly filled buffer and then an empty one, whose zero bytes
 * make run drain and close the line and stop.
 */
package audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class SourceDataPipe extends Pipe
{
  SourceDataLine sourceDataLine;
  boolean mono;

  public SourceDataPipe() { }

  public boolean open(AudioFormat af)
  {
    audioFormat = af;
    mono = af.getChannels() == 1;
    DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);

    try {
      sourceDataLine = (SourceDataLine)AudioSystem.getLine(info);
      sourceDataLine.open(audioFormat);
      sourceDataLine.start();
    } catch(LineUnavailableException ex) {
      return false;
    } catch(Exception ex) { return false; }

    start();
    
    return true;
  }

  byte [] bytes = new byte[2*BUFFERSIZE];
  Bfr readBuffer = null;

  public void run()
  {
    int stride = (mono ? 2 : 1);

    while(true) {
      
      readBuffer = dq(usedQ);

      int ins = 0;

      // For mono, stride 2 keeps every other value, the left of each written pair, so 1024 values
      // become 512 samples and 1024 bytes.
      for(int ext = 0; ext < readBuffer.length;ext+=stride){
	short tmp = (short) (32767.0 * readBuffer.data[ext]);
	bytes[ins++] = (byte) tmp;
	bytes[ins++] = (byte) (tmp >> 8);
      }

      freeQ.add(readBuffer);
      sourceDataLine.write(bytes, 0, ins);

      if(ins == 0) {
	sourceDataLine.drain();
	sourceDataLine.close();
	break;
      }
    }
  }

  public boolean close()
  {
    usedQ.add(writeBuffer);
    usedQ.add(new Bfr());
    return true;
  }
}
