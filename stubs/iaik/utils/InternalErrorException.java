/* Stand-in for the outside package iaik.utils: unchecked error for states that should not occur. */
package iaik.utils;

/**
 * Thrown when an internal error occurs that the caller cannot handle.
 */
public class InternalErrorException extends RuntimeException {

  public InternalErrorException(String message, Throwable cause) {
    super(message, cause);
  }

  public InternalErrorException(Throwable cause) {
    super(cause);
  }
}
