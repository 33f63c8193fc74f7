/*
 * Writes the samples given to writeDoubles into a WAV file. open replaces any existing file and
 * starts the thread, which turns each queued buffer into 16-bit shorts for WaveFileWriter. close
 * queues the partial buffer and then an empty one, and the empty buffer makes run close the file
 * and end.
 */
package audio;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;

import velneTra.FileIO;

public class WriteFilePipe extends Pipe
{
  WaveFileWriter waveFileWriter;
  boolean failed;

  public WriteFilePipe() { }

  public boolean open(String name, AudioFormat af) {
    audioFormat = af;

    mono = af.getChannels() == 1;
    try {
      File file = new File(name);
      if(file.exists()) {
	file.delete();
      }
      waveFileWriter = new WaveFileWriter(name,
					  (int) af.getSampleRate(),
					  (short) af.getSampleSizeInBits(),
					  (short) af.getChannels());
    } catch (IOException e) {
      return false;
    }

    start();

    return true;
  }


  // 1024 data => 2048 bytes
  short [] shorts = new short[BUFFERSIZE];
  Bfr readBuffer = new Bfr();

  public void run() {
    int stride = (mono ? 2 : 1);

    while(true) {
      
      readBuffer = dq(usedQ);

      int ins = 0;

      // Mono keeps every other value, the left of each written pair.
      for(int ext = 0; ext < readBuffer.length;ext+=stride){
	shorts[ins++] = (short) (32767.0 * readBuffer.data[ext]);
      }

      freeQ.add(readBuffer);

      try {
	if(ins == 0) {
	  if(!failed) waveFileWriter.close();
	  break;
	}
	// After a failed write the file is closed, and later samples are only taken off the queue.
	if(!failed) waveFileWriter.writeData(shorts, ins);
      } catch(IOException ex) {
	FileIO.error("audioWriteFile", "Can't write the wave file: " + ex.getMessage());
	failed = true;
	try {
	  waveFileWriter.close();
	} catch(IOException ex1) {
	}
	// An error while closing the file on the final empty buffer still ends the thread.
	if(ins == 0) break;
	continue;
      }

    }
  }
  
  public boolean close() {
    usedQ.add(writeBuffer);
    usedQ.add(new Bfr());
    return true;
  }
}
