package iaik.smime.ess;

/**
 * Unchecked exception raised by ESS structures, parent of the mail list exceptions.
 */
public class ESSRuntimeException extends RuntimeException {

  /**
   * Creates an ESSRuntimeException without message.
   */
  public ESSRuntimeException() {
  }

  /**
   * Creates an ESSRuntimeException with the given message.
   *
   * @param message the message
   */
  public ESSRuntimeException(String message) {
    // Neither constructor takes a cause, so one can only be set later through initCause.
    super(message);
  }
}
