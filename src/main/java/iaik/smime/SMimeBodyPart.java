package iaik.smime;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * The content part of a transparently signed (multipart/signed) message; it is written in the
 * canonical form that is signed.
 */
class SMimeBodyPart extends MimeBodyPart {

  private Canonicalizer canonicalizer;

  /**
   * Creates a body part over the given content, to be signed by the given signature.
   *
   * @param dh the content
   * @param signed the signature that signs this part (tied to it by JMailSMimeSigned)
   * @exception MessagingException if the content cannot be set
   */
  SMimeBodyPart(DataHandler dh, JMailSMimeSigned signed) throws MessagingException {
    setDataHandler(dh);
  }

  /**
   * Sets the canonicalizer; null for the one of SMimeParameters.
   */
  void setCanonicalizer(Canonicalizer canonicalizer) {
    this.canonicalizer = canonicalizer;
  }

  /**
   * Writes this part in canonical form.
   */
  public void writeTo(OutputStream os) throws IOException, MessagingException {
    // A null canonicalizer is resolved at write time to the shared default.
    Canonicalizer canon = (canonicalizer == null) ? SMimeParameters.getCanonicalizer() : canonicalizer;
    OutputStream out = canon.canonicalizeOutputStream(os);
    super.writeTo(out);
    // This flushes bytes the canonicalizing stream may still hold. It does not close, so os stays
    // open for the caller.
    out.flush();
  }
}
