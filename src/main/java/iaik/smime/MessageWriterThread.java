package iaik.smime;

import java.io.IOException;
import java.io.OutputStream;

import javax.mail.internet.MimeMessage;

/** A thread that writes a message into a pipe and closes it; getError() gives the error it met. */
class MessageWriterThread extends Thread {

  private MimeMessage message;

  private OutputStream out;

  /**
   * Volatile, because it is set on this thread and read from another.
   */
  private volatile Throwable error;

  MessageWriterThread(MimeMessage message, OutputStream out) {
    this.message = message;
    this.out = out;
    // A daemon thread, so a writer that is blocked on a pipe nobody reads does not keep the JVM
    // alive.
    setDaemon(true);
  }

  public void run() {
    try {
      message.writeTo(out);
    } catch (Throwable t) {
      error = t;
    } finally {
      try {
        // The stream is closed even on failure, so the reading end sees its end instead of waiting
        // forever; the cause is then given by getError.
        out.close();
      } catch (IOException ex) {
        // ignored
      }
    }
  }

  /**
   * Returns the error met while writing, or null.
   */
  Throwable getError() {
    return error;
  }
}
