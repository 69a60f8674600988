package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.BufferedInputStream;
import java.io.InputStream;

/** A LineInputStream that reads through a buffer of the given size. */
class BufferedLineInputStream extends LineInputStream {

  /**
   * The buffer size goes to the BufferedInputStream wrapped around in.
   */
  BufferedLineInputStream(InputStream in, int bufferSize) {
    super(new BufferedInputStream(in, bufferSize));
  }
}
