/* Stand-in for the outside package iaik.asn1: the ASN.1 SET. */
package iaik.asn1;

/**
 * ASN.1 SET; its components are written in the sorted order of their encodings when asked (DER).
 */
public class SET extends ConstructedType {

  boolean sort;

  public SET() {
    asnType = ASN.SET;
  }

  /** Creates a SET whose encoding is sorted if asked. */
  public SET(boolean sortEncoding) {
    this();
    sort = sortEncoding;
  }
}
