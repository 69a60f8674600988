package iaik.cms;

/**
 * Unchecked exception for CMS errors that callers cannot be asked to declare.
 */
public class CMSRuntimeException extends RuntimeException {

  /**
   * Creates a CMSRuntimeException with the given message.
   *
   * @param message the error message
   */
  public CMSRuntimeException(String message) {
    // Unchecked, for places that cannot declare the checked CMSException.
    super(message);
  }
}
