package iaik.smime;

/**
 * Runtime exception thrown when S/MIME content cannot be set or accessed.
 */
public class SMimeRuntimeException extends RuntimeException {

  /**
   * A fixed value, so serialized instances stay readable as long as the fields are unchanged.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Creates an SMimeRuntimeException with the given message.
   *
   * @param message the message
   */
  public SMimeRuntimeException(String message) {
    super(message);
  }

  /**
   * Creates an SMimeRuntimeException with the given message and cause.
   *
   * @param message the message
   * @param cause the cause
   */
  public SMimeRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
