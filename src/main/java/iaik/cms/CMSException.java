package iaik.cms;

/**
 * Thrown when a CMS structure cannot be built, encoded or processed.
 */
public class CMSException extends Exception {

  /**
   * Creates a CMSException with the given message.
   *
   * @param message the error message
   */
  public CMSException(String message) {
    // Only a message constructor exists, so subclasses attach causes themselves.
    super(message);
  }
}
