package iaik.cms;

/**
 * Thrown when a cryptographic operation (encryption, decryption, MAC) of CMS fails.
 */
public class CMSCryptoException extends CMSException {

  /**
   * Creates a CMSCryptoException with the given message.
   *
   * @param message the message of this exception
   */
  public CMSCryptoException(String message) {
    // Keeps only the message; no cause is attached here.
    super(message);
  }
}
