package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;

/**
 * The parent of all key attribute values an OtherKeyAttribute may carry. Implementations
 * are registered with OtherKeyAttribute.register(ObjectID, Class) and need a public no-arg
 * constructor.
 */
public abstract class KeyAttribute implements ASN1Type {

  /**
   * Returns the type of this key attribute.
   *
   * @return the key attribute ID
   */
  public abstract ObjectID getKeyAttributeID();

  /**
   * Returns the ASN.1 representation of this key attribute value.
   *
   * @return the key attribute value as ASN.1 object
   */
  public abstract ASN1Object toASN1Object();
}
