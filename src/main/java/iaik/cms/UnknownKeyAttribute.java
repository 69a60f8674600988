package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/**
 * A key attribute of a type with no registered implementation; it keeps the value as parsed.
 */
public class UnknownKeyAttribute extends KeyAttribute {

  /** The type of this key attribute. */
  private ObjectID keyAttrID;

  /** The value as parsed. */
  private ASN1Object value;

  /**
   * Creates an UnknownKeyAttribute of the given type.
   *
   * @param keyAttrID the key attribute ID
   */
  public UnknownKeyAttribute(ObjectID keyAttrID) {
    this.keyAttrID = keyAttrID;
  }

  /**
   * The object is kept without any check, so toASN1Object returns it as parsed.
   */
  public void decode(ASN1Object asn1) {
    value = asn1;
  }

  public ObjectID getKeyAttributeID() {
    return keyAttrID;
  }

  /**
   * Returns null until decode has been called.
   */
  public ASN1Object toASN1Object() {
    return value;
  }

  public String toString() {
    return "Unknown key attribute: " + value;
  }
}
