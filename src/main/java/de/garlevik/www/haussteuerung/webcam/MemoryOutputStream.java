package de.garlevik.www.haussteuerung.webcam;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream into one byte array of fixed capacity. getBuffer() hands out the backing array
 * itself, of which the first getLength() bytes are written. seek() moves the write position, so
 * seek(0) lets the next frame overwrite this one. Writing past the capacity throws IOException and
 * writes nothing.
 */
final class MemoryOutputStream extends OutputStream {
  private final byte[] mBuffer;
  private int mLength = 0;

  MemoryOutputStream(int capacity) {
    mBuffer = new byte[capacity];
  }

  @Override
  public void write(int b) throws IOException {
    if (mLength >= mBuffer.length) {
      throw new IOException("MemoryOutputStream is full (" + mBuffer.length + " bytes)");
    }
    mBuffer[mLength] = (byte) b;
    mLength += 1;
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    if (off < 0 || len < 0 || off + len > b.length) {
      throw new IndexOutOfBoundsException();
    }
    if (len > mBuffer.length - mLength) {
      throw new IOException("MemoryOutputStream is full (" + mBuffer.length + " bytes)");
    }
    System.arraycopy(b, off, mBuffer, mLength, len);
    mLength += len;
  }

  /**
   * The backing array, not a copy.
   */
  byte[] getBuffer() {
    return mBuffer;
  }

  /**
   * Number of bytes written since the last seek, counted from the start of the buffer.
   */
  int getLength() {
    return mLength;
  }

  /**
   * Sets the write position; bytes from there on count as not written.
   */
  void seek(int position) {
    if (position < 0 || position > mBuffer.length) {
      throw new IllegalArgumentException("position out of range: " + position);
    }
    mLength = position;
  }
}
