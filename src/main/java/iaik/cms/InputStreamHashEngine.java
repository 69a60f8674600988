package iaik.cms;

import java.io.InputStream;

/**
 * Hashes the data read through the stream it hands out.
 */
public interface InputStreamHashEngine {

  /**
   * Returns the stream whose read bytes are hashed.
   *
   * @return the hashing input stream
   */
  public InputStream getInputStream();

  /**
   * Returns the hash of the bytes read so far.
   *
   * @return the hash value
   */
  public byte[] getHash();
}
