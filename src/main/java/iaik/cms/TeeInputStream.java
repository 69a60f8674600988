/*
 * Reads from a wrapped stream and writes each chunk it returns to an output stream, so consuming
 * the input also copies it to that output.
 */
package iaik.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class TeeInputStream extends FilterInputStream {

  private OutputStream teeing_to;
  private byte[] single = new byte[1];

  public TeeInputStream(InputStream in, OutputStream out) {
    super(in);
    teeing_to = out;
  }

  public void mark(int pReadLimit){}

  public boolean markSupported(){ return false; }

  public int read() throws IOException {
    int bytes = -1;
    synchronized(single) {
      // Loops while a read returns zero bytes. The lock on the shared one-byte buffer stops
      // concurrent single-byte reads from overwriting each other's byte.
      for (;;) {
        bytes = this.read(single, 0, 1);
        if (bytes != 0) {
          break;
        }
      }
      if (bytes > 0) {
        // Masking maps byte 0xFF to 255 instead of -1, which would signal end of stream.
        return single[0] & 255;
      }
      return -1;
    }
  }

  public int read(byte[] pBuffer, int pOffset, int pCount)
    throws IOException {
      int bytes_read = this.in.read(pBuffer, pOffset, pCount);
      if (bytes_read > 0) {
        this.teeing_to.write(pBuffer, pOffset, bytes_read);
      }
    return bytes_read;
  }


}
