package iaik.cms.attributes;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.utils.Util;

/**
 * The message-digest attribute value (RFC 5652, 11.2): the digest of the signed content.
 */
public class CMSMessageDigest extends AttributeValue {

  /**
   * The object identifier of the message-digest attribute.
   */
  public static final ObjectID oid = ObjectID.messageDigest;

  private byte[] digest;

  /**
   * Creates an empty message-digest attribute value, to be decoded.
   */
  public CMSMessageDigest() {
  }

  /**
   * Creates a message-digest attribute value for the given digest.
   *
   * @param digest the digest value
   */
  public CMSMessageDigest(byte[] digest) {
    // The array is stored as given, not copied.
    this.digest = digest;
  }

  /**
   * Only an OCTET STRING is accepted; its value is taken as the digest bytes.
   */
  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.OCTET_STRING)) {
      throw new CodingException("Invalid message digest attribute: OCTET STRING expected!");
    }
    digest = (byte[]) obj.getValue();
  }

  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Returns the digest value.
   */
  public byte[] getDigest() {
    // Returns the stored array itself, so changing it changes this attribute.
    return digest;
  }

  public ASN1Object toASN1Object() {
    return new OCTET_STRING(digest);
  }

  public String toString() {
    return Util.toString(digest);
  }
}
