package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Brings the content of a transparently signed (multipart/signed) message into the canonical
 * form that is signed and verified.
 *
 * @see SMimeParameters#getCanonicalizer
 */
public interface Canonicalizer {

  /**
   * Returns a stream of the canonical content of the first body part, read line by line up to
   * the next boundary line, which it reads but leaves out (as the line end before it).
   *
   * @param in the input, positioned at the start of the body part
   * @param boundary the boundary of the multipart/signed message
   * @return a stream of the canonical content, ending at the boundary
   * @exception IOException if the input cannot be read
   */
  public InputStream canonicalizeInputStream(LineInputStream in, String boundary)
      throws IOException;

  /**
   * Returns a stream that writes what is written to it in canonical form to out.
   *
   * @param out the stream to write to; it is not closed
   * @return the canonicalizing stream
   */
  public OutputStream canonicalizeOutputStream(OutputStream out);
}
