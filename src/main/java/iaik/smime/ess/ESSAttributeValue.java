package iaik.smime.ess;

import iaik.asn1.structures.AttributeValue;

/**
 * This class provides a basic implementation of  a single ESS attribute 
 * value. All ESS attribute values have <I>multipleAllowed</I> set to <tt>true</tt>.
 */
public abstract class ESSAttributeValue extends AttributeValue {
    
  /**
   * Compares two <tt>ESSAttributeValue</tt> objects for equality. 
   * Two <tt>ESSAttributeValue</tt> objects are considered equal,
   * if their underlying ASN.1 structures are equal, independent of
   * how the objects have been created: from an ASN.1 encoding, 
   * via the corresponding setter methods, or via calling the 
   * default constructor.
   *
   * @param other the object to compare with this <tt>AttributeValue</tt>.
   * @return <tt>true</tt>, if the underlying ASN.1 structures of the 
   * two <tt>ESSAttributeValue</tt> objects are equal;
   * <tt>false</tt>, otherwise.
   */
  public abstract boolean equals(Object other);  


  /**
   * Returns a hash code value for this object.
   *
   * @return a hash code value for this object.
   */
  public int hashCode() {
    // Only the attribute type feeds the hash, so all values of one type collide; this stays
    // consistent with any equals that compares structure, since equal values have equal types.
    return getAttributeType().hashCode();
  }


  /**
   * Returns whether more than one attribute value of this type
   * may be assinged to an <tt>Attribute</tt> object.
   * The implementation returns <tt>true</tt> always.
   *
   * @return <tt>true</tt>
   */
  public boolean multipleAllowed() {
    // ESS attributes may carry several values, so subclasses inherit permission for more than one
    // value per Attribute.
    return true;
  }

}
