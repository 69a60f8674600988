/* Stand-in for the outside package iaik.asn1: the ASN.1 SEQUENCE. */
package iaik.asn1;

/**
 * ASN.1 SEQUENCE.
 */
public class SEQUENCE extends ConstructedType {

  public SEQUENCE() {
    asnType = ASN.SEQUENCE;
  }

  /** Creates a SEQUENCE, encoded with indefinite length if asked. */
  public SEQUENCE(boolean indefiniteLength) {
    this();
    indefinite_length = indefiniteLength;
  }
}
