package iaik.smime.ess;

import javax.mail.MessagingException;

/**
 * Thrown when the ESSSecurityLabel of a signed message does not allow access to its content.
 */
public class SecurityLabelException extends MessagingException {

  /**
   * Creates a SecurityLabelException with the given message.
   *
   * @param message the message
   */
  public SecurityLabelException(String message) {
    // As a MessagingException, it passes through JavaMail methods that declare only that type.
    super(message);
  }
}
