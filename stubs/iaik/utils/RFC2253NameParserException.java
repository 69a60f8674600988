/* Stand-in for the outside package iaik.utils: error parsing an RFC 2253 name. */
package iaik.utils;

/**
 * Thrown when a distinguished name cannot be parsed.
 */
public class RFC2253NameParserException extends RuntimeException {

  public RFC2253NameParserException(String message) {
    super(message);
  }
}
