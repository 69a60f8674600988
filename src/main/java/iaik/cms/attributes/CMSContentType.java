package iaik.cms.attributes;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;

/**
 * The content-type attribute value (RFC 5652, 11.1): the object identifier of the signed content's
 * type.
 */
public class CMSContentType extends AttributeValue {

  /**
   * The object identifier of the content-type attribute.
   */
  public static final ObjectID oid = ObjectID.contentType;

  private ObjectID contentType;

  /**
   * Creates an empty content-type attribute value, to be decoded.
   */
  public CMSContentType() {
  }

  /**
   * Creates a content-type attribute value for the given content type.
   *
   * @param contentType the content type
   */
  public CMSContentType(ObjectID contentType) {
    this.contentType = contentType;
  }

  /**
   * Only an OBJECT IDENTIFIER is accepted, and the object itself is kept as the content type.
   */
  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.ObjectID)) {
      throw new CodingException("Invalid content type attribute: OBJECT IDENTIFIER expected!");
    }
    contentType = (ObjectID) obj;
  }

  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Returns the content type.
   */
  public ObjectID get() {
    return contentType;
  }

  /**
   * Returns null if the value was neither created with a type nor decoded.
   */
  public ASN1Object toASN1Object() {
    return contentType;
  }

  /**
   * Prints the name of the content type.
   */
  public String toString() {
    return contentType.getName();
  }
}
