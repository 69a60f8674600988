/* Stand-in for the outside package iaik.asn1: an element given by its ready encoding. */
package iaik.asn1;

/**
 * An ASN.1 element given by its encoding, which the encoder writes unchanged. Value and
 * components are read from the decoded encoding.
 */
public class EncodedASN1Object extends ASN1Object {

  final byte[] encoded;
  private ASN1Object decoded;

  /** Wraps the given encoding of one element. */
  public EncodedASN1Object(byte[] encoded) {
    this.encoded = encoded;
    int b = encoded[0] & 0xff;
    asnType = ((b & 0xC0) == 0x80) ? new ASN(b & 0x1f, "CONTEXTSPECIFIC", ASN.CONTEXT_SPECIFIC)
        : new ASN(b & 0x1f, "ASN.1 type " + (b & 0x1f), b & 0xC0);
    constructed = (b & 0x20) != 0;
  }

  private ASN1Object decoded() {
    if (decoded == null) {
      try {
        decoded = DerCoder.decode(encoded);
      } catch (CodingException e) {
        throw new IllegalStateException(e.getMessage());
      }
      if (decoded instanceof EncodedASN1Object) {
        decoded = new UnknownValue(this);
      }
    }
    return decoded;
  }

  public boolean isA(ASN type) {
    return (type == ASN.CON_SPEC && asnType.getTagClass() == ASN.CONTEXT_SPECIFIC) || super.isA(type);
  }

  public Object getValue() {
    return decoded().getValue();
  }

  public void setValue(Object value) {
    throw new UnsupportedOperationException("Encoded object cannot be changed");
  }

  public int countComponents() {
    return decoded().countComponents();
  }

  public ASN1Object getComponentAt(int index) throws CodingException {
    return decoded().getComponentAt(index);
  }

  public String toString() {
    return decoded().toString();
  }

  /**
   * Value of a type the decoder does not build: a String for the universal string and time
   * types, else the content octets.
   */
  private static final class UnknownValue extends ASN1Object {
    private final byte[] content;

    UnknownValue(EncodedASN1Object o) {
      asnType = o.asnType;
      content = DerCoder.contentOf(o.encoded);
    }

    public Object getValue() {
      int tag = asnType.getTag();
      if (asnType.getTagClass() != ASN.UNIVERSAL || (tag != 12 && (tag < 18 || tag > 30))) {
        return content;
      }
      String cs = (tag == 12) ? "UTF-8" : (tag == 30) ? "UTF-16BE" : (tag == 28) ? "UTF-32BE" : "ISO-8859-1";
      return new String(content, java.nio.charset.Charset.forName(cs));
    }

    public void setValue(Object value) {
    }
  }
}
