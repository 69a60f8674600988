/*
 * Passes reads through from a wrapped stream and copies every byte actually returned into a
 * buffer. Callers can later fetch everything read so far, or the part from a noted size onward. A
 * DER stream that reads through the recorder can be attached, so code that receives the recorder
 * can reach that parser.
 */
package iaik.cms;

import iaik.asn1.DerInputStream;
import iaik.utils.EnhancedByteArrayOutputStream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class RecordingInputStream extends FilterInputStream {

  public RecordingInputStream(InputStream in) {
    this(in, -1);
  }

  public RecordingInputStream(InputStream in, int bufferSize) {
    super(in);

    // A non-positive size falls back to 8192 as the buffer's initial size.
    if (bufferSize <= 0) {
      bufferSize = 8192;
    }
    buffer = new RecordingBuffer(bufferSize);
  }

  private static final class RecordingBuffer extends EnhancedByteArrayOutputStream {

    public RecordingBuffer() {
      super();
    }

    public RecordingBuffer(int size) {
      super(size);
    }

    /**
     * Index 0 returns the whole recording, and an index equal to count gives an empty array. For
     * example, with 10 bytes recorded, index 7 copies the last 3 bytes.
     */
    public byte[] getBytesFrom(int index) {
      if (index == 0) {
        return super.toByteArray();
      }
      else if (index < 0) {
        throw new IndexOutOfBoundsException("Start pos must not be < 0!");
      }
      else if (index > count) {
        throw new IndexOutOfBoundsException("Start pos to large!");
      }

      byte[] bytes = new byte[count - index];
      System.arraycopy(buf, index, bytes, 0, count - index);
      return bytes;
    }
  }

  private RecordingBuffer buffer;
  private DerInputStream derStream;

  public DerInputStream getDerStream() { return derStream; }

  public void setDerStream(DerInputStream stream) {
    derStream = stream;
  }

  public byte[] toByteArray() {
    return buffer.toByteArray();
  }

  public byte[] getBytesFrom(int index) {
    return buffer.getBytesFrom(index);
  }

  public int read() throws IOException {
    int ret = in.read();
    if (ret != -1) {
      buffer.write(ret);
    }

    return ret;
  }

  /**
   * Only the bytes the read returned are recorded; end of stream (-1) or a zero-length read
   * records nothing.
   */
  public int read(byte[] buf, int off, int len) throws IOException {
    int ret = in.read(buf, off, len);

    if (ret > 0) {
      buffer.write(buf, off, ret);
    }

    return ret;
  }

  public int size() {
    return buffer.size();
  }

}
