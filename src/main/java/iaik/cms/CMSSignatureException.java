package iaik.cms;

/**
 * Thrown when a signature cannot be created or does not verify.
 */
public class CMSSignatureException extends CMSException {

  /**
   * Creates a CMSSignatureException with the given message.
   *
   * @param message the error message
   */
  public CMSSignatureException(String message) {
    super(message);
  }

  /**
   * Creates a CMSSignatureException for the given cause.
   *
   * @param cause the exception that made the signature operation fail
   */
  public CMSSignatureException(Exception cause) {
    // CMSException only takes a message, so the cause's toString becomes the message and initCause
    // attaches the cause.
    super(cause.toString());
    initCause(cause);
  }
}
