/* Stand-in for the outside package iaik.x509.extensions: the AuthorityKeyIdentifier extension. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ObjectID;

/**
 * The authority key identifier extension (RFC 5280); only its keyIdentifier [0] is read.
 */
public class AuthorityKeyIdentifier {

  /** The extension's object identifier. */
  public static final ObjectID oid = new ObjectID("2.5.29.35", "AuthorityKeyIdentifier");

  private byte[] keyIdentifier;

  /** Parses the extension value (the AuthorityKeyIdentifier SEQUENCE). */
  public AuthorityKeyIdentifier(ASN1Object value) {
    for (int i = 0; i < value.countComponents(); i++) {
      ASN1Object c = ((ASN1Object[]) value.getValue())[i];
      if (c instanceof CON_SPEC && c.getAsnType().getTag() == 0) {
        keyIdentifier = (byte[]) ((ASN1Object) c.getValue()).getValue();
      }
    }
  }

  /** Returns the key identifier, or null if the extension has none. */
  public byte[] getKeyIdentifier() {
    return keyIdentifier;
  }
}
