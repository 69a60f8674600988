package iaik.cms;

import java.io.OutputStream;

/**
 * Hashes the data written through the stream it hands out.
 */
public interface OutputStreamHashEngine {

  /**
   * Returns the stream whose written bytes are hashed.
   *
   * @return the hashing output stream
   */
  public OutputStream getOutputStream();

  /**
   * Returns the hash of the bytes written so far.
   *
   * @return the hash value
   */
  public byte[] getHash();
}
