package iaik.smime.ess;

/**
 * Thrown when an ESS attribute cannot be created or processed.
 */
public class ESSException extends Exception {

  /**
   * Creates an ESSException with the given message.
   *
   * @param message the message
   */
  public ESSException(String message) {
    // Takes only a message; no cause is kept.
    super(message);
  }
}
