package iaik.cms;

/**
 * Thrown when an encoded CMS structure cannot be parsed.
 */
public class CMSParsingException extends CMSException {

  /**
   * Creates a CMSParsingException with the given message.
   *
   * @param message the error message
   */
  public CMSParsingException(String message) {
    // Message only; the parser puts the failing detail into the text.
    super(message);
  }
}
