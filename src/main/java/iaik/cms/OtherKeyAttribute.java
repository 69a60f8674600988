package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.HashMap;

/**
 * This class represents the ASN.1 type OtherKeyAttribute, stating the type and
 * value of additional KEK recipient information. The ASN.1 type is specified as
 * follows:
 * 
 * <PRE>
 *   OtherKeyAttribute ::= SEQUENCE {
 *      keyAttrID OBJECT IDENTIFIER,
 *      keyAttr ANY DEFINED BY keyAttrId OPTIONAL }
 * </PRE>
 */
public class OtherKeyAttribute
  implements ASN1Type {

  /**
   * The registry containing all known implementations of KeyAttributes.
   */
  private static HashMap registry = new HashMap(5);

  /**
   * The object identifier stating the type of the additional KEK info.
   */
  ObjectID keyAttrID;

  /**
   * The extracted KeyAttribute object.
   */
  KeyAttribute keyAttribute;

  /**
   * Creates a new empty OtherKeyAttribute.
   */
  public OtherKeyAttribute() {
  }

  /**
   * Creates a new OtherKeyAttribute from the given ASN.1 object.
   * 
   * @param asn1
   *          the ASN.1 object to parse.
   * @throws CodingException
   *           if the ASN.1 structure is malformed or unsupported.
   */
  public OtherKeyAttribute(ASN1Object asn1)
    throws CodingException {
    // Decoding looks up the registry, so implementations must be registered before parsing if they
    // are to produce typed attributes.
    decode(asn1);
  }

  /**
   * Creates a new OtherKeyAttribute with the given key attribute ID.
   * 
   * @param keyAttrID
   *          the key attribute ID.
   * @throws IllegalArgumentException
   *           if the keyAttrID is null.
   */
  public OtherKeyAttribute(ObjectID keyAttrID) {
    if (keyAttrID == null)
      throw new IllegalArgumentException(
          "Cannot create OtherKeyAttribute. Missing keyAttrID!");
    this.keyAttrID = keyAttrID;
  }

  /**
   * Creates a new OtherKeyAttribute with the given KeyAttribute.
   * 
   * @param keyAttribute
   *          the KeyAttribute.
   * @throws IllegalArgumentException
   *           if the KeyAttribute has no key attribute ID.
   */
  public OtherKeyAttribute(KeyAttribute keyAttribute) {
    this.keyAttribute = keyAttribute;
    this.keyAttrID = keyAttribute.getKeyAttributeID();
    if (this.keyAttrID == null)
      throw new IllegalArgumentException(
          "Cannot create OtherKeyAttribute. Missing keyAttrID!");
  }

  /**
   * Returns a new instance of the KeyAttribute implementation registered for
   * the given key attr id.
   * 
   * @param keyAttrID
   *          the key attribute OID.
   * @throws InstantiationException
   *           if no implementation is registered for the given oid or it
   *           cannot be instantiated.
   */
  public static KeyAttribute create(ObjectID keyAttrID)
    throws InstantiationException {
    // An unregistered OID raises InstantiationException, and decode treats that as the signal to
    // fall back to UnknownKeyAttribute.
    Class klass = (Class) OtherKeyAttribute.registry.get(keyAttrID);
    if (klass == null) {
      throw new InstantiationException("No known implementation for "
          + keyAttrID.getName());
    }

    try {

      // The registered class needs an accessible no-arg constructor; exceptions thrown by that
      // constructor are not caught here.
      return (KeyAttribute) klass.newInstance();
    }
    catch (IllegalAccessException e) {
      throw new InstantiationException("Error when trying to create a "
          + klass + "instance for " + keyAttrID + ": " + e.getMessage());
    }
  }

  /**
   * Decodes the given ASN.1 object.
   * 
   * @param asn1
   *          the ASN.1 object to parse.
   * @throws CodingException
   *           if the ASN.1 structure is malformed or unsupported.
   */
  public void decode(ASN1Object asn1)
    throws CodingException {
    // The cast throws ClassCastException if the first component is not an OID.
    this.keyAttrID = (ObjectID) asn1.getComponentAt(0);
    if (this.keyAttrID == null) {
      throw new CodingException(
          "Cannot create OtherKeyAttribute. Missing keyAttrID!");
    }

    // The keyAttr value is optional; a single component leaves keyAttribute null.
    if (asn1.countComponents() == 2) {
      try {
        // try to get implementation for keyAttrID if available
        this.keyAttribute = create(this.keyAttrID);
        this.keyAttribute.decode(asn1.getComponentAt(1));
      }
      catch (InstantiationException e) {
        // no registered implementation: keep the value as unknown attribute
        this.keyAttribute = new UnknownKeyAttribute(this.keyAttrID);
        // Unknown attributes keep their raw value so that it is re-encoded unchanged.
        this.keyAttribute.decode(asn1.getComponentAt(1));
      }
    }

  }

  /**
   * Compares the KeyAttributeID and KeyAttribute of this OtherKeyAttribute
   * with the given object for equality.
   * 
   * @param other
   *          the object to compare for equality.
   * @return true if the given OtherKeyAttribute has the same KeyAttributeID and
   *         KeyAttribute as this OtherKeyAttribute, false otherwise.
   */
  public boolean equals(Object other) {
    if (this == other)
      return true;

    // The OIDs are compared first, and only when they match are the values compared; two null
    // values also count as equal.
    if (!(other instanceof OtherKeyAttribute
        && this.keyAttrID.equals(
            ((OtherKeyAttribute) other).getKeyAttributeID()))) {
      return false;
    }
    else {

      KeyAttribute otherKeyAttribute = ((OtherKeyAttribute) other).getKeyAttribute();
      if (this.keyAttribute != null && otherKeyAttribute != null)
        return otherKeyAttribute.equals(this.keyAttribute);
      else
        return (this.keyAttribute == null) && (otherKeyAttribute == null);
    }
  }

  /**
   * Returns the KeyAttribute value corresponding to the KeyAttributeID of this
   * OtherKeyAttribute or null if no KeyAttribute value has been set.
   * 
   * @return the KeyAttribute of this OtherKeyAttribute.
   */
  public KeyAttribute getKeyAttribute() {
    return this.keyAttribute;
  }

  /**
   * Returns the KeyAttributeID of this OtherKeyAttribute.
   * 
   * @return the KeyAttributeID of this OtherKeyAttribute.
   */
  public ObjectID getKeyAttributeID() {
    return this.keyAttrID;
  }

  /**
   * Returns the hash code for this OtherKeyAttribute.
   * 
   * @return a hash code value for this OtherKeyAttribute.
   */
  public int hashCode() {
    // Hashing only the OID is consistent with equals, because equal objects always share the OID.
    return this.keyAttrID.hashCode();
  }

  /**
   * Registers the given key attribute implementation class.
   * 
   * @param oid
   *          the ObjectID the given class is registered for.
   * @param klass
   *          the KeyAttribute implementation that should be used
   *          subsequently.
   * @exception IllegalArgumentException
   *              if the class supplied with second argument is not a subclass
   *              of KeyAttribute.
   */
  public static void register(ObjectID oid, Class klass) {
    if (!KeyAttribute.class.isAssignableFrom(klass))
      throw new IllegalArgumentException(
          "Only classes extended from KeyAttribute can be registered!");

    // A later registration for the same OID replaces the earlier one; the registry is static and
    // shared by all instances.
    OtherKeyAttribute.registry.put(oid, klass);
  }

  /**
   * Generates the ASN.1 object representing this OtherKeyAttribute object.
   * 
   * @return the ASN.1 encoded OtherKeyAttribute object.
   */
  public ASN1Object toASN1Object() {
    ConstructedType ota = new SEQUENCE();
    ota.addComponent(this.keyAttrID);
    if (this.keyAttribute != null)
      ota.addComponent(this.keyAttribute.toASN1Object());

    return ota;
  }

  /**
   * Returns a string representation of this OtherKeyAttribute.
   * 
   * @return a string representation of this object.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(this.keyAttrID.getName() + "\n");
    if (this.keyAttribute != null)
      sb.append(this.keyAttribute);
    return sb.toString();
  }
}
