/* Stand-in for the outside package iaik.utils: callback for the end of a stream. */
package iaik.utils;

import java.io.IOException;

/**
 * Notified by a {@link NotifyEOFInputStream} when its wrapped stream has reached its end.
 */
public interface EOFListener {

  /** Called once when the end of the stream has been reached. */
  void notifyEOF() throws IOException;
}
