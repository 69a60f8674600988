/* Stand-in for the outside package iaik.asn1: the ASN.1 INTEGER. */
package iaik.asn1;

import java.math.BigInteger;

/**
 * ASN.1 INTEGER; its value is a BigInteger.
 */
public class INTEGER extends ASN1Object {

  private BigInteger value;

  INTEGER() {
    asnType = ASN.INTEGER;
  }

  public INTEGER(int value) {
    this(BigInteger.valueOf(value));
  }

  public INTEGER(BigInteger value) {
    this();
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = (BigInteger) value;
  }

  byte[] encodeContent() {
    return value.toByteArray();
  }

  void decodeContent(byte[] content) throws CodingException {
    if (content.length == 0) {
      throw new CodingException("Empty INTEGER");
    }
    value = new BigInteger(content);
  }
}
