package iaik.smime;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

/**
 * A MimeMultipart for multipart content that is signed; SignedContent asks for it when
 * {@link SMimeParameters#getCheckForSMimeParts} is set.
 */
public class SMimeMultipart extends MimeMultipart {

  /**
   * Creates an empty multipart/mixed SMimeMultipart.
   */
  public SMimeMultipart() {
    super();
  }

  /**
   * Creates an empty SMimeMultipart of the given subtype.
   *
   * @param subtype the multipart subtype, e.g. "mixed"
   */
  public SMimeMultipart(String subtype) {
    super(subtype);
  }
}
