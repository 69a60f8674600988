package iaik.smime;

import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataHandler;
import javax.activation.MailcapCommandMap;

/**
 * Settings for creating and parsing S/MIME messages, and the command map with the library's
 * content handlers.
 */
public class SMimeParameters {

  /**
   * The subtype of encapsulated S/MIME messages (application/pkcs7-mime).
   */
  static final String PKCS7_MIME = "pkcs7-mime";

  /**
   * The content type of the signature part of multipart/signed messages.
   */
  static final String PKCS7_SIGNATURE = "application/pkcs7-signature";

  /**
   * One shared instance. It has no fields; each call returns a fresh stream.
   */
  private static final Canonicalizer canonicalizer = new DefaultCanonicalizer();

  /**
   * The command map of the mailcap files on the class path, the library's META-INF/mailcap among them.
   */
  private static final MailcapCommandMap commandMap = new MailcapCommandMap();

  private SMimeParameters() {
  }

  /**
   * Returns whether multipart content to be signed must be an SMimeMultipart: false.
   *
   * @return true if multipart content must be an SMimeMultipart
   */
  public static boolean getCheckForSMimeParts() {
    // Always false, so multipart content is never required to be an SMimeMultipart.
    return false;
  }

  /**
   * Returns the Canonicalizer used for transparently signed messages; by default one that turns
   * every line end into CRLF.
   *
   * @return the canonicalizer
   */
  public static Canonicalizer getCanonicalizer() {
    return canonicalizer;
  }

  /**
   * Returns whether signed contents are checked for headers: true.
   */
  static boolean checkForHeaders() {
    return true;
  }

  /**
   * Returns the content of dh if it is a CryptoContent, else null.
   */
  static CryptoContent getCryptoContent(DataHandler dh) {
    try {
      Object obj = dh.getContent();
      // Raw data comes back as a stream. It is closed because only the type of the content matters
      // here.
      if (obj instanceof InputStream) {
        ((InputStream) obj).close();
      }
      return (obj instanceof CryptoContent) ? (CryptoContent) obj : null;
    } catch (IOException ex) {
      // Content that cannot be read counts as no CryptoContent.
      return null;
    }
  }

  /**
   * Sets on the data handler a command map that knows, besides the mail types, the library's
   * content handlers for multipart/signed, application/pkcs7-signature and
   * application/pkcs7-mime (from the library's META-INF/mailcap).
   *
   * @param dh the data handler
   */
  public static void setDataHandlerCommandMap(DataHandler dh) {
    dh.setCommandMap(commandMap);
  }
}
