/* Stand-in for the outside package iaik.x509: error handling a certificate extension. */
package iaik.x509;

/**
 * Thrown when a certificate extension is missing or cannot be handled.
 */
public class X509ExtensionException extends Exception {

  public X509ExtensionException(String message) {
    super(message);
  }
}
