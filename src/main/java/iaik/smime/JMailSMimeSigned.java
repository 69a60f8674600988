package iaik.smime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.MessagingException;

/**
 * The signature of a multipart/signed message (explicit mode), signing the content body part it
 * is tied to: writing it writes and hashes that part first.
 */
class JMailSMimeSigned extends SMimeSigned {

  private SMimeBodyPart bodyPart;

  /**
   * Creates a signature for the content read from is.
   *
   * @param is the content, may be set later
   * @param mode EXPLICIT (2)
   */
  JMailSMimeSigned(InputStream is, int mode) {
    super(is, mode);
  }

  /**
   * Ties this signature to the content body part it signs.
   */
  void setBodyPart(SMimeBodyPart bodyPart) {
    this.bodyPart = bodyPart;
  }

  /**
   * Hashes the canonical content part, then writes the SignedData (without content).
   */
  public void writeTo(OutputStream os, int blockSize) throws IOException {
    // With no part tied, the content given at construction is signed as it is.
    if (bodyPart != null) {
      ByteArrayOutputStream content = new ByteArrayOutputStream();
      try {
        // The part writes itself in canonical form, so the bytes hashed are the bytes that are
        // signed. It is buffered whole in memory so it can be hashed before the SignedData is
        // written.
        bodyPart.writeTo(content);
      } catch (MessagingException ex) {
        throw new IOException("Error writing content: " + ex.toString());
      }
      clearSignatures(false, true);
      setInputStream(new ByteArrayInputStream(content.toByteArray()));
    }
    super.writeTo(os, blockSize);
  }
}
