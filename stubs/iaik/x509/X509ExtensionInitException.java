/* Stand-in for the outside package iaik.x509: error parsing a certificate extension. */
package iaik.x509;

/**
 * Thrown when a certificate extension cannot be parsed.
 */
public class X509ExtensionInitException extends X509ExtensionException {

  public X509ExtensionInitException(String message) {
    super(message);
  }
}
