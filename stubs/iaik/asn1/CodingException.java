/* Stand-in for the outside package iaik.asn1: the ASN.1 coding error. */
package iaik.asn1;

/**
 * Thrown when an ASN.1 encoding or decoding fails.
 */
public class CodingException extends Exception {

  public CodingException() {
    super();
  }

  public CodingException(String message) {
    super(message);
  }
}
