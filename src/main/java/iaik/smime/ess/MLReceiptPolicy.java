package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.structures.GeneralNames;
import iaik.smime.ess.utils.ESSUtil;

import java.util.Arrays;

/**
 * This class is used for specifying the MLReceiptPolicy attribute  
 * as defined in RFC 2634 which indicates the preferences with regards to 
 * returning ML receipts (section 4.5 of RFC 2634):
 * <pre><code>
 *
 *   MLReceiptPolicy ::= CHOICE {
 *     none                   NULL,
 *     insteadOf              SEQUENCE SIZE (1..MAX) OF GeneralNames,
 *     inAdditionTo           SEQUENCE SIZE (1..MAX) OF GeneralNames
 *   }
 * </code></pre>
 */
public class MLReceiptPolicy implements Cloneable
{

  /**
   * Integer value used for expressing that a receipts shouldn't be 
   * returned for handled primary receipts.
   * These values are also the context-specific tags of the three CHOICE alternatives, and parse
   * relies on this match.
   */
  public static final int NONE = 0;


  /**
   * Integer value used for expressing that a receipts should be
   * returned to each defined primary receipt instead of the
   * originator.
   */
  public static final int INSTEAD_OF = 1;


  /**
   * Integer value used for expressing that a receipts should be
   * returned to each defined primary receipt in addition to the
   * originator.
   */
  public static final int IN_ADDITION_TO = 2;
  
  
  /**
   * Holds one of NONE, INSTEAD_OF, or IN_ADDITION_TO.
   */
  private int value;


  /**
   * The list of recipient names.
   */
  private GeneralNames[] recipientList;
  
  
  
  /**
   * Creates a new <tt>MLReceiptPolicy</tt> object with the given value.
   *
   * @param value indicating the preferred preferences with regards to returning
   *              ML receipts. Must be one of NONE, INSTEAD_OF, or IN_ADDITION_TO.
   * @exception IllegalArgumentException if the given value is not one of NONE,
   *            INSTEAD_OF, or IN_ADDITION_TO.
   */
  public MLReceiptPolicy(int value) {
    if ((value < NONE) || 
        (value > IN_ADDITION_TO)) 
    {
      throw new IllegalArgumentException("Invalid value: " + value + ". Must be 0, 1, or 2");
    }
    this.value = value;
  }  


  /**
   * Creates a <tt>MLReceiptPolicy</tt> object from the given 
   * ASN.1 structure.
   * 
   * @param mlReceiptPolicy the ASN.1 structure representing an <tt>MLReceiptPolicy</tt>.
   *
   * @exception CodingException if the ASN.1 structure does not represent
   *                            a valid <tt>MLReceiptPolicy</tt> object.
   */
  public MLReceiptPolicy(ASN1Object mlReceiptPolicy)
    throws CodingException
  {
    parse(mlReceiptPolicy);
  }
  
  
  /**
   * Makes a deep copy of this <tt>MLReceiptPolicy</tt> object. 
   *
   * @return a deep copy of this <tt>MLReceiptPolicy</tt> object. 
   */
  public Object clone() {
    MLReceiptPolicy result = null;
    try {
      result = (MLReceiptPolicy)super.clone();
      result.value = value;
      // With NONE or no recipients there is nothing deep to copy; the shallow clone is returned
      // and shares a null or empty array.
      if ( (value <= NONE) || (recipientList == null) || (recipientList.length <= 0)) {
        return result;
      }
      result.recipientList = new GeneralNames[recipientList.length];
      for (int i = 0; i < recipientList.length; i++) {
        // Each GeneralNames is copied through a DER encode and decode round trip, giving an
        // independent object without relying on its own clone.
        result.recipientList[i] = new GeneralNames(DerCoder.decode(DerCoder.encode(recipientList[i].toASN1Object())));
      }
    } catch (CloneNotSupportedException ex) {
    } catch (CodingException ex) {
      throw new ESSRuntimeException("Error cloning recipientList: " + ex.toString());
    }
    return result;
  }


  /**
   * Parses the given ASN.1 structure and assigns it to internal datastructures.
   *
   * @param asn1Object the ASN.1 structure representing an MLReceiptPolicy.
   * @exception CodingException if the given ASN.1 structure is not a valid encoding
   *                            of an MLReceiptPolicy object.
   */
  private void parse(ASN1Object asn1Object)
    throws CodingException
  {
    if (!asn1Object.isA(ASN.CON_SPEC)) {
      throw new CodingException("Invalid MLReceiptPolicy encoding. Expected a context specific!");
    }
    CON_SPEC ml = (CON_SPEC)asn1Object;
    // The choice is carried entirely by the context-specific tag number: 0 is NONE, 1 INSTEAD_OF,
    // 2 IN_ADDITION_TO.
    value = ml.getAsnType().getTag();
    if ((value < NONE) || 
        (value > IN_ADDITION_TO)) 
    {
      throw new CodingException("Invalid tag: " + value + ". Must be 0, 1, or 2");
    }
    if (value <= NONE) {
      // NONE carries a NULL body, so no recipient list is parsed and recipientList stays null.
      return;
    }
    // The body is implicitly tagged, so it must be reinterpreted as a SEQUENCE before it can be
    // parsed as a list of GeneralNames.
    ml.forceImplicitlyTagged(ASN.SEQUENCE);
    recipientList = (GeneralNames[])ASN.parseSequenceOf( (ASN1Object)ml.getValue(), GeneralNames.class);
  }


  /**
   * Compares this object to the specified object.
   *
   * @param other the object to compare with this <tt>MLReceiptPolicy</tt> object.
   * @return <tt>true</tt>, if the given object is an <tt>MLReceiptPolicy</tt> object
   * and the internal structures of both objects are equal.
   */
  public boolean equals(Object other)
  {
    if (this == other) {
      return true;
    }
    if (!(other instanceof MLReceiptPolicy)) {
      return false;
    }
    MLReceiptPolicy o = (MLReceiptPolicy)other;
    if (value != o.value) {
      return false;
    }
    // For NONE the recipient lists are ignored, so two NONE policies compare equal regardless of
    // any stored list.
    return (value == NONE) || 
          (Arrays.equals(recipientList, o.recipientList));
  }


  /**
   * Returns the recipientList.
   *
   * @return the recipientList.
   */
  public GeneralNames[] getRecipientList() {
    return recipientList;
  }


  /**
   * Returns the value stored in this <tt>MLReceiptPolicy</tt>.
   *
   * @return the value stored in this <tt>MLReceiptPolicy</tt>.
   */
  public int getValue() {
    return value;
  }


  /**
   * Returns a hash code value for this object.
   * 
   * @return a hash code value for this <tt>MLReceiptPolicy</tt> object.
   */
  public int hashCode()
  {
    // Hashing by value alone keeps equal objects with equal hashes, since equals first requires
    // equal values.
    return value;
  }


  /**
   * Sets the recipientList to the given value.
   *
   * @param recipientList newly set.
   * @exception IllegalArgumentException if no recepientList
   *                                     should be required; 
   *                                     i.e., NONE is stored in this <tt>MLReceiptPolicy</tt>.
   */
  public void setRecipientList(
    GeneralNames[] recipientList
  )
  {
    if (this.value == NONE) {
      throw new IllegalArgumentException("Recipient list not required; no receipt should be sent (value = NONE).");
    }
    this.recipientList = recipientList;
  }
  
  
  /**
   * Sets the recipientList to contain the given <tt>GeneralNames</tt> 
   * with the given names.
   *
   * @param recipientList contains the list of recipient's name for whom
   *                      to create <tt>GeneralNames</tt> for setting the RecipientList.
   * @exception IllegalArgumentException if no recepientList
   *                                     should be required; 
   *                                     i.e., NONE is stored in this <tt>MLReceiptPolicy</tt>.
   */
  public void setRecipientList(String[] recipientList) {
    if (this.value == NONE) {
      throw new IllegalArgumentException("Recipient list not required; no receipt should be sent (value = NONE).");
    }
    // A null array throws NullPointerException here after the NONE check has passed.
    this.recipientList = new GeneralNames[recipientList.length];
    for (int i = 0; i < recipientList.length; i++) {
      this.recipientList[i] = ESSUtil.createGeneralNames(recipientList[i]);
    }
  }


  /**
   * Returns the ASN.1 structure representing this <tt>MLReceiptPolicy</tt> object. 
   *
   * @return the ASN.1 structure representing this <tt>MLReceiptPolicy</tt> object.
   * @exception CodingException if this <tt>MLReceiptPolicy</tt> object cannot be
   *                            translated into a valid ASN.1 structure.
   */
  public ASN1Object toASN1Object()
    throws CodingException
  {
    ASN1Object asn1Object;
    if (value == NONE) {
      asn1Object = new NULL();
    } else {
      if ((recipientList == null) ||
          (recipientList.length == 0))
      {
        // INSTEAD_OF and IN_ADDITION_TO are only encodable with at least one recipient; an empty
        // list is rejected rather than written as an empty SEQUENCE.
        throw new CodingException("Missing recipient list to return to a receipt " +
              ((value == INSTEAD_OF)? "instead of": "in addition to") +
              " the originator!");
      }
      asn1Object = ASN.createSequenceOf(recipientList);
    }
    // The boolean marks the tag implicit, matching the forceImplicitlyTagged step in parse so that
    // an encoded object parses back to the same value.
    return new CON_SPEC(value, asn1Object, true);
  }


  /**
   * Returns a string representation of this <tt>MLReceiptPolicy</tt> object.
   *
   * @return a string representation of this <tt>MLReceiptPolicy</tt> object.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Receipts " + ((value == NONE)? "must not": "should") +
          " be returned");
    if ((value <= NONE) || 
        (recipientList == null) || 
        (recipientList.length <= 0)) 
    {
      // nothing more to add
      return sb.toString();
    } else {
      sb.append(" to the following list of recipients " +
            ((value == INSTEAD_OF)? "instead of": "in addition to") +
            " the originator:");
      for (int i = 0; i < recipientList.length; i++) {
        sb.append("\nrecipient " + (i + 1) + ": " + recipientList[i]);
      }
    }
    return sb.toString();        
  }
  
}
