/* Stand-in for the outside package iaik.utils: stream that reports its end to listeners. */
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls the registered listeners once, when the wrapped stream hits its end.
 */
public class NotifyEOFInputStream extends FilterInputStream {

  private final List<EOFListener> listeners = new ArrayList<EOFListener>();
  private boolean notified;

  public NotifyEOFInputStream(InputStream in) {
    super(in);
  }

  /** Adds a listener to be notified at the end of the stream. */
  public void addEOFListener(EOFListener listener) {
    listeners.add(listener);
  }

  public int read() throws IOException {
    int r = in.read();
    if (r == -1) {
      notifyEOF();
    }
    return r;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int r = in.read(b, off, len);
    if (r == -1) {
      notifyEOF();
    }
    return r;
  }

  private void notifyEOF() throws IOException {
    if (!notified) {
      notified = true;
      for (EOFListener l : listeners) {
        l.notifyEOF();
      }
    }
  }
}
