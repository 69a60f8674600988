/* Stand-in for the outside package iaik.asn1: the ASN.1 NULL. */
package iaik.asn1;

/**
 * ASN.1 NULL.
 */
public class NULL extends ASN1Object {

  public NULL() {
    asnType = ASN.NULL;
  }

  public Object getValue() {
    return null;
  }

  public void setValue(Object value) {
  }

  byte[] encodeContent() {
    return new byte[0];
  }

  void decodeContent(byte[] content) throws CodingException {
    if (content.length != 0) {
      throw new CodingException("NULL with content");
    }
  }

  public String toString() {
    return "NULL";
  }
}
