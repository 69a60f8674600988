/* Stand-in for the outside package iaik.asn1: a context specific tagged value. */
package iaik.asn1;

/**
 * Context specific tagged value, explicitly (wrapping) or implicitly (replacing the tag) tagged.
 */
public class CON_SPEC extends ASN1Object {

  ASN1Object value;
  boolean implicit;

  /** Creates an explicitly tagged value. */
  public CON_SPEC(int tag, ASN1Object value) {
    this(tag, value, false);
  }

  /** Creates a tagged value, implicitly tagged if asked. */
  public CON_SPEC(int tag, ASN1Object value, boolean implicitlyTagged) {
    asnType = new ASN(tag, "CONTEXTSPECIFIC", ASN.CONTEXT_SPECIFIC);
    this.value = value;
    this.implicit = implicitlyTagged;
    constructed = !implicit || value.isConstructed();
  }

  /** Any context specific object is a CON_SPEC. */
  public boolean isA(ASN type) {
    return type == ASN.CON_SPEC || super.isA(type);
  }

  /** Returns the tagged ASN1Object. */
  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = (ASN1Object) value;
  }

  public boolean isIndefiniteLength() {
    return value.isIndefiniteLength();
  }

  /**
   * Reinterprets the content of this (parsed) tagged value as an implicitly tagged value of the
   * given type.
   */
  public void forceImplicitlyTagged(ASN type) throws CodingException {
    if (implicit && value.isA(type)) {
      return;
    }
    byte[] enc = DerCoder.encode(value);
    byte[] content = implicit ? DerCoder.contentOf(enc) : enc;
    boolean cons = type.equals(ASN.SEQUENCE) || type.equals(ASN.SET) || constructed;
    value = DerCoder.decode(DerCoder.withHeader(type.getTag() | (cons ? 0x20 : 0), content));
    implicit = true;
    constructed = value.isConstructed();
  }

  public String toString() {
    return "[" + asnType.getTag() + (implicit ? "] IMPLICIT " : "] EXPLICIT ") + value;
  }
}
