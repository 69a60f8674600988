package iaik.cms;

import java.io.OutputStream;

// The content output of explicit mode: the content is only hashed, so it is written nowhere.
class NullOutputStream extends OutputStream {

  public void write(int b) {
  }

  /**
   * The arguments are ignored, so no bounds are checked.
   */
  public void write(byte[] b, int off, int len) {
  }
}
