package audio;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * writes 16-bit PCM samples into a RIFF/WAVE file; the header sizes
 * are filled in by close(), once the length of the data is known.
 */
public class WaveFileWriter
{
  /**
   * 44 bytes is the 12-byte RIFF header, the 24-byte fmt chunk and the 8-byte data chunk header
   * that writeHeader writes, so samples always start at byte 44.
   */
  static final int HEADERSIZE = 44;

  RandomAccessFile file;
  int sampleRate;
  short channels;
  int dataBytes = 0;

  public WaveFileWriter(String path, int sampleRate,
			short bitsPerSample, short channels) throws IOException
  {
    // the samples come as shorts, so the file always holds 16 bits per sample
    this.sampleRate = sampleRate;
    this.channels = channels;
    file = new RandomAccessFile(path, "rw");
    // Truncates an existing file, or bytes from a longer earlier file would remain after the new
    // data.
    file.setLength(0);
    // Holds dataBytes 0 until close() seeks back and writes the header again with the real sizes.
    writeHeader();
  }

  /**
   * appends count samples, each as 16-bit little endian; with two
   * channels they are already interleaved left, right.
   */
  public void writeData(short [] samples, int count) throws IOException
  {
    byte [] bytes = new byte[2*count];
    for(int i = 0; i < count; ++i) {
      // Low byte first, so each short is stored little endian as the format requires.
      bytes[2*i] = (byte) samples[i];
      bytes[2*i+1] = (byte) (samples[i] >> 8);
    }
    file.write(bytes);
    dataBytes += bytes.length;
  }

  public void close() throws IOException
  {
    file.seek(0);
    writeHeader();
    file.close();
  }

  void writeHeader() throws IOException
  {
    int blockAlign = channels * 2;
    file.writeBytes("RIFF");
    // Counts everything after these first 8 bytes: 100 mono samples give 200 data bytes and 236
    // here.
    writeInt(HEADERSIZE - 8 + dataBytes);
    file.writeBytes("WAVEfmt ");
    writeInt(16);
    writeShort(1); // PCM
    writeShort(channels);
    writeInt(sampleRate);
    // Byte rate, for example 8000 Hz mono gives 8000 * 2 = 16000.
    writeInt(sampleRate * blockAlign);
    writeShort(blockAlign);
    writeShort(16);
    file.writeBytes("data");
    writeInt(dataBytes);
  }

  void writeInt(int v) throws IOException
  {
    file.write(new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)});
  }

  void writeShort(int v) throws IOException
  {
    file.write(new byte[] {(byte) v, (byte) (v >> 8)});
  }
}
