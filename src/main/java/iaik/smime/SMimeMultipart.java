package iaik.smime;

import javax.mail.internet.MimeMultipart;

/**
 * A MimeMultipart for multipart content that is signed; SignedContent asks for it when
 * {@link SMimeParameters#getCheckForSMimeParts} is set.
 */
public class SMimeMultipart extends MimeMultipart {
}
