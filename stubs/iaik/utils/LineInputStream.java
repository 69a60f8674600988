/* Stand-in for the outside package iaik.utils: reads text lines from a byte stream. */
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that also reads lines ended by LF, CRLF or a single CR, one byte per char.
 */
public class LineInputStream extends FilterInputStream {

  // a byte read ahead after a single CR, -2 if none
  private int pushedBack = -2;

  public LineInputStream(InputStream in) {
    super(in);
  }

  /** Reads the next line without its line end; null at the end of the stream. */
  public String readLine() throws IOException {
    StringBuilder sb = new StringBuilder();
    int c;
    while ((c = read()) != -1) {
      if (c == '\n') {
        return sb.toString();
      }
      if (c == '\r') {
        int next = read();
        if (next != '\n' && next != -1) {
          pushedBack = next;
        }
        return sb.toString();
      }
      sb.append((char) c);
    }
    return sb.length() == 0 ? null : sb.toString();
  }

  public int read() throws IOException {
    if (pushedBack != -2) {
      int c = pushedBack;
      pushedBack = -2;
      return c;
    }
    return in.read();
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    if (pushedBack != -2) {
      b[off] = (byte) read();
      return 1;
    }
    return in.read(b, off, len);
  }

  public long skip(long n) throws IOException {
    if (n > 0 && pushedBack != -2) {
      read();
      return 1;
    }
    return in.skip(n);
  }

  public int available() throws IOException {
    return in.available() + (pushedBack != -2 ? 1 : 0);
  }

  public boolean markSupported() {
    return false;
  }
}
