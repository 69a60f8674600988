package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.UnknownAttributeValue;

/**
 * An <code>Attribute</code> that can keep the encoding it was parsed from.
 */
public class CMSAttribute extends Attribute
{
  /**
   * Static flag; not read by this class.
   */
  private static boolean enabled = true;

  /**
   * The encoded Attribute object. May be null.
   */
  private byte[] encoded;

  /**
   * State flag; cleared by the default constructor.
   */
  private boolean modified;

  /**
   * Default constructor.
   */
  CMSAttribute()
  {
    // Nothing in this class reads modified; only this constructor writes it.
    modified = false;
  }

  /**
   * Constructor.
   * 
   * @param type  specifies the attribute type and may also be an unknown type.
   * @param value    an array containing the corresponding values.
   */
  CMSAttribute(ObjectID type, ASN1Object[] value)
  {
    super(type, value);
  }

  /**
   * Constructor.
   *
   * @param value Specifies the corresponding value.
   * @throws CodingException if a decoding error occured.
   */
  CMSAttribute(AttributeValue value) throws CodingException
  {
    super(value);
  }

  /**
   * Add an attribute value.
   *
   * @param value Specifies the corresponding value.
   */
  public void addAttributeValue(AttributeValue value) throws CodingException, IllegalArgumentException
  {
    super.addAttributeValue(value);
    // Shallow clear: only the attribute's own encoding is dropped, and the type and value
    // encodings are kept.
    clearEncoded(false);
  }

  /**
   * Clear the encoded attribute, including the encodings of type and values.
   */
  public void clearEncoded()
  {
    clearEncoded(true);
  }

  /**
   * Clear the encoded attribute data.
   *
   * @param deep Clear objects contained in this object, too?
   */
  public void clearEncoded(boolean deep)
  {
    encoded = null;

    // Deep clear also drops the encoding kept by a CMSObjectID type and by each
    // EncodedAttributeValue, so a later toASN1Object builds everything again from the decoded
    // values.
    if (deep) {
      ObjectID objectID = getType();
      if (objectID instanceof CMSObjectID) {
        ((CMSObjectID) objectID).clearEncoded();
      }
      try {
        AttributeValue v;
        // The superclass array is read, so values stay wrapped and can be reset; a CodingException
        // stops the reset silently.
        AttributeValue[] values = super.getAttributeValues();
        for (int k = 0; k < values.length; k++) {
          v = values[k];
          if (v instanceof EncodedAttributeValue) {
            ((EncodedAttributeValue) v).setEncoded(null);
          }
        }
      } catch (CodingException ignore) {
        // ignored
      }
    }
  }

  /**
   * Get the first <code>AttributeValue</code> of the attribute.
   *
   * @return The first AttributeValue of the Attribute, or null if there is none.
   * @throws CodingException if a decoding error occured.
   */
  public AttributeValue getAttributeValue() throws CodingException
  {
    AttributeValue value = null;
    AttributeValue[] values = getAttributeValues();
    if (values.length > 0) {
      value = values[0];
    }
    return value;
  }

  /**
   * Get the <code>AttributeValues</code> of the attribute.
   *
   * @return The AttributeValues of the Attribute.
   * @throws CodingException if a decoding error occured.
   */
  public AttributeValue[] getAttributeValues() throws CodingException
  {
    AttributeValue attributeValue;
    AttributeValue[] values = super.getAttributeValues();
    AttributeValue[] result = null;

    for (int k = 0, length = values.length; k < length; k++) {
      attributeValue = values[k];

      if (attributeValue instanceof EncodedAttributeValue) {

        // The copy array is made only when the first wrapped value is met; earlier entries are
        // copied over, later plain ones follow, and if no value is wrapped the superclass array is
        // returned as is.
        if (result == null) {
          result = new AttributeValue[values.length];
          for (int i = 0; i < k; i++) {
            result[i] = values[i];
          }
        }
        result[k] = ((EncodedAttributeValue) attributeValue).getValue();
      } else if (result != null) {
        result[k] = attributeValue;
      }

      // Writes the resolved value back into the superclass array, so later calls see the known
      // type.
      if (attributeValue instanceof UnknownAttributeValue) {
        // replace it by known attribute value, if known
        AttributeValue knownAttributeValue = CMSAttributes.resolveValue((UnknownAttributeValue) attributeValue);
        values[k] = knownAttributeValue;
        if (result != null) {
          result[k] = knownAttributeValue;
        }
      }
    }
    return (result == null) ? values : result;
  }

  /**
   * Gets the DER encoded Attribute or creates it.
   *
   * @return The DER encoded attribute.
   */
  public byte[] getEncoded()
  {
    return getEncoded(true);
  }

  /**
   * Get the DER encoded attribute. Optionally creates the encoding, if not existing.
   *
   * @param create True, if the encoding should be generated if not already existing; false otherwise.
   * @return The encoding or null id the encoding does not exist and should not be created.
   */
  byte[] getEncoded(boolean create)
  {
    byte[] encodedAttribute = this.encoded;
    if ((encodedAttribute == null) && create) {
      // A built encoding is not stored, so each call without a kept encoding encodes again.
      encodedAttribute = DerCoder.encode(toASN1Object());
    }
    return encodedAttribute;
  }

  /**
   * Get the values of the attribute as <code>EncodedAttributeValue</code> objects.
   *
   * @return The attribute values, each wrapped as EncodedAttributeValue.
   * @throws CodingException if a decoding error occured.
   */
  public EncodedAttributeValue[] getEncodedAttributeValues() throws CodingException
  {
    AttributeValue attributeValue;
    AttributeValue[] values = super.getAttributeValues();
    int length = values.length;
    // One result entry per stored value; values that are not yet wrapped get a new wrapper each
    // call.
    EncodedAttributeValue[] result = new EncodedAttributeValue[length];

    for (int k = 0; k < length; k++) {
      attributeValue = values[k];
      result[k] = (attributeValue instanceof EncodedAttributeValue) ?
        (EncodedAttributeValue) attributeValue :
        new EncodedAttributeValue(attributeValue);
    }
    return result;
  }

  /**
   * Get the attribute values as ASN.1 objects.
   *
   * @return The attribute values as ASN.1 objects.
   */
  public ASN1Object[] getValue()
  {
    ASN1Object[] value = null;

    try {
      AttributeValue[] values = getAttributeValues();
      if (values != null) {
        value = new ASN1Object[values.length];
        for (int j = 0; j < values.length; j++) {
          try {
            value[j] = values[j].toASN1Object();
          } catch (CodingException e) {
            throw new RuntimeException("ASN.1 component error: " + e.toString());
          }
        }
      }
    } catch (CodingException e) {
      // If reading the values fails, falls back to the superclass representation instead of
      // throwing.
      value = super.getValue();
    }
    return value;
  }

  /**
   * Set an attribute value.
   *
   * @param value Specifies the corresponding value.
   * @throws CodingException if a decoding error occured.
   */
  public void setAttributeValue(AttributeValue value) throws CodingException, IllegalArgumentException
  {
    super.setAttributeValue(value);
    clearEncoded(false);
  }

  /**
   * Set an internal byte array containing the encoded Attribute object.
   *
   * @param value The encoded representation of this object
   */
  void setEncoded(byte[] value)
  {
    encoded = value;
  }

  /**
   * Encode this CMSAttribute into ASN.1.
   *
   * @param der Use the canonical or DER representation of the represented values?
   * @return The ASN.1 encoded CMSAttribute.
   */
  public ASN1Object toASN1Object(boolean der)
  {
    ASN1Object object = null;
    if (encoded != null) {
      object = Utils.selectEncoded(encoded, null);
    }

    if (object == null) {
      try {
        object = new SEQUENCE();
        ObjectID type = getType();
        if (type instanceof CMSObjectID) {
          // Reuses the kept object identifier encoding, so the type is written with the bytes it
          // was parsed from.
          object.addComponent(Utils.selectEncoded(((CMSObjectID) type).getEncoded(), type));
        } else {
          object.addComponent(type);
        }

        // The der flag chooses the SET encoding; each value comes from its wrapper, which may hold
        // its own kept bytes.
        ConstructedType values = new SET(der);
        EncodedAttributeValue[] attributeValues = getEncodedAttributeValues();
        for (int k = 0; k < attributeValues.length; k++) {
          values.addComponent(attributeValues[k].toASN1Object());
        }
        object.addComponent(values);

      } catch (CodingException e) {
        throw new RuntimeException("ASN.1 component error: " + e.toString());
      }
    }
    return object;
  }

  /**
   * Return this Attribute as a string.
   *
   * @return This object as an string.
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    ObjectID type = getType();
    if (type != null) {
      buffer.append(type.getName() + ":\n");
    }

    try {
      AttributeValue[] values = getAttributeValues();
      if ((values != null) && (values.length > 0)) {
        for (int k = 0; k < values.length; k++) {
          buffer.append(values[k].toString());
        }
      }
    } catch (Exception ex) {
      // Any failure while listing the values falls back to the superclass text and drops the type
      // line built so far.
      return super.toString();
    }
    return buffer.toString();
  }
}
