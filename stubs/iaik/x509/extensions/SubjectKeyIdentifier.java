/* Stand-in for the outside package iaik.x509.extensions: the SubjectKeyIdentifier extension. */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

/**
 * The subject key identifier extension (RFC 5280): the key identifier octets.
 */
public class SubjectKeyIdentifier {

  /** The extension's object identifier. */
  public static final ObjectID oid = new ObjectID("2.5.29.14", "SubjectKeyIdentifier");

  private final byte[] keyIdentifier;

  /** Creates the extension from the key identifier. */
  public SubjectKeyIdentifier(byte[] keyIdentifier) {
    this.keyIdentifier = keyIdentifier;
  }

  /** Returns the key identifier. */
  public byte[] get() {
    return keyIdentifier;
  }
}
