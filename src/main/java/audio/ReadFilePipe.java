package audio;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class ReadFilePipe extends Pipe
{
  AudioInputStream audioInputStream;

  public boolean open(File soundFile)
  {
    try {
      audioInputStream = AudioSystem.getAudioInputStream(soundFile);
    } catch(Exception e) {
      return false;
    }

    audioFormat = audioInputStream.getFormat();

    mono = audioFormat.getChannels() == 1;

    if(mono) {
      bytes = new byte[BUFFERSIZE];
    }

    // Mono data is spread over every second slot. The half-size byte array keeps 1024 bytes of
    // mono within the 1024 doubles of a Bfr.
    stride = (mono ? 2 : 1);

    start();

    return true;
  }

  byte [] bytes = new byte[2*BUFFERSIZE];
  Bfr writeBuffer = new Bfr();
  public int stride;
  volatile boolean closeFlag;

  public void run()
  {
    while(!closeFlag) {

      writeBuffer = dq(freeQ);

      int ins = 0;

      int length;
      try {
	length = audioInputStream.read(bytes, 0, bytes.length);
      } catch(IOException e) {
	length = -1;
      }

      for(int ext = 0; ext < length; ) {
	int tmp = bytes[ext++];
	tmp &= 0xFF;
	// This decodes 16-bit signed little-endian samples; other formats are not converted.
	tmp += bytes[ext++] << 8;
	double d = tmp / 32767.0;
	writeBuffer.data[ins] = d;
	ins += stride;
      }
      writeBuffer.length = ins;
      // AudioInputStream.read returns -1 at end of file, and a read error counts as its end; the
      // resulting length of -1 is the end marker seen by readDoubles.
      if(length < 0)
	writeBuffer.length = -1;
      usedQ.add(writeBuffer);
    }
    try {
      audioInputStream.close();
    } catch(IOException e) {
    }
  }

  public boolean close()
  {
    closeFlag = true;
    // The unread buffers go back to freeQ, so a reader waiting for one sees the flag.
    while(usedQ.peek() != null)
      freeQ.add(dq(usedQ));
    return true;
  }
}
