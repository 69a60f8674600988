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
  * This class represents the type MLReceiptPolicy as defined in section 4.5 of RFC 2634:
  * <pre><code>
  *
  *   SubjectKeyIdentifier ::= OCTET STRING
  * 
  *   MLReceiptPolicy ::= CHOICE {
  *     none                   NULL,
  *     insteadOf              SEQUENCE SIZE (1..MAX) OF GeneralNames,
  *     inAdditionTo           SEQUENCE SIZE (1..MAX) OF GeneralNames
  *   }
  * </code></pre>
  */
public class MLReceiptPolicy implements Cloneable {
  
  /**
   * These values are also the context-specific tags of the three CHOICE alternatives, and decode
   * relies on this match.
   */
  public static final int NONE = 0;
  public static final int INSTEAD_OF = 1;
  public static final int IN_ADDITION_TO = 2;
 
  private int value;

  private GeneralNames[] recipientList;
  
  
  /**
    * Constructor.
    *
    * @param type the type of the MLReceiptPolicy.
    */
  public MLReceiptPolicy(int type) {
    // Only NONE, INSTEAD_OF and IN_ADDITION_TO are accepted, because toASN1Object uses the value
    // directly as the tag.
    if(type < 0 || type > 2) {
      throw new IllegalArgumentException("Invalid value: " + type + ". Must be 0, 1, or 2");
    }
    value = type;
  }
  
  /**
    * Constructor for decoding MLReceiptPolicy.
    *
    * @param asn1Object the ASN1Object to decode.
    */
  public MLReceiptPolicy(ASN1Object asn1Object) throws CodingException {
    decode(asn1Object);
  }
  
  /**
    * Returns a copy of this MLReceiptPolicy.
    *
    * @return the copy.
    */
  public Object clone() {
    MLReceiptPolicy clone = null;
    try {
      // super.clone copies references only, so the recipient array would be shared with the
      // original unless it is replaced below.
      clone = (MLReceiptPolicy)super.clone();
      clone.value = value;
      // the recipient list needs to be cloned!
      if(value > 0 && recipientList != null && recipientList.length > 0) {
        clone.recipientList = new GeneralNames[recipientList.length];
        for(int i = 0; i < recipientList.length; i++) {
          // Each GeneralNames is copied by encoding it to DER and decoding it again, which gives a
          // deep copy without needing a clone method on GeneralNames.
          clone.recipientList[i] = new GeneralNames(DerCoder.decode(DerCoder.encode(recipientList[i].toASN1Object())));
        }
      }
    }
    catch(CloneNotSupportedException ex){ 
      // do nothing; this shall never happen!
    }
    catch(CodingException ex){ 
      // use a runtime exception here...
      throw new ESSRuntimeException("Error cloning recipientList: " + ex.toString());
    }
    
    return clone;
  }
  
  /**
    * Does the work for the constructor; no further initialization takes place.
    *
    * @param asn1Object the ASN1Object to decode.
    */
  private void decode(ASN1Object asn1Object) throws CodingException {
    if(!asn1Object.isA(ASN.CON_SPEC)) {
      throw new CodingException("Invalid MLReceiptPolicy encoding. Expected a context specific!");
    }
    CON_SPEC mlReceiptPolicy = (CON_SPEC)asn1Object;
    // The context-specific tag chooses the CHOICE alternative: 0 is none, 1 is insteadOf and 2 is
    // inAdditionTo.
    value = mlReceiptPolicy.getAsnType().getTag();
    if(value < 0 || value > 2) {
      throw new CodingException("Invalid tag: " + value + ". Must be 0, 1, or 2");
    }
    if(value > 0) {
      // The tag implicitly replaces the SEQUENCE tag, so the value has to be reinterpreted as a
      // SEQUENCE before it can be parsed.
      mlReceiptPolicy.forceImplicitlyTagged(ASN.SEQUENCE);
      recipientList = (GeneralNames[])ASN.parseSequenceOf((ASN1Object)mlReceiptPolicy.getValue(), generalNamesClass != null ? generalNamesClass : (generalNamesClass = classForName("iaik.asn1.structures.GeneralNames")));
    }
  }

  /**
    * Checks for equality of this MLReceiptPolicy with the given one.
    * All components have to be the same!
    *
    * @param o the MLReceiptPolicy to be checked for equality with this MLReceiptPolicy.
    * @return true, if this MLReceiptPolicy is equal to the given MLReceiptPolicy; false, otherwise.
    */
  public boolean equals(Object o) {

    boolean isEqual = false;

    if (this == o) {
      isEqual = true;
    }
    else if (o instanceof MLReceiptPolicy) {
      MLReceiptPolicy mlReceiptPolicy = (MLReceiptPolicy)o;
     
      isEqual = value == mlReceiptPolicy.value;
      if(isEqual && value != 0) {
        // The lists are compared element by element and in order. When the value is NONE, the
        // lists are ignored.
        isEqual = Arrays.equals(recipientList, mlReceiptPolicy.recipientList);
      }

    }
    return isEqual;
  }
  
  /**
    * Returns the recipient list if the MLReceiptPolicy's value is 1 or 2; 
    * null, otherwise.
    *
    * @return the  recipient list.
    */
  public GeneralNames[] getRecipientList() {
    return recipientList;
  }
  
  /**
    * Returns the value of the MLReceiptPolicy.
    *
    * @return the value of the MLReceiptPolicy.
    */
  public int getValue() {
    return value;
  }

  
  /**
    * Calculates a hash code for this MLReceiptPolicy.
    *
    * @return the hash code for this MLReceiptPolicy.
    */
  public int hashCode() {
    // Only the choice value is hashed, which stays consistent with equals because equal policies
    // always share the same value.
    return value;
  }
  
  /**
    * Sets the recipient list, for this receipt policy instead of/in addition to 
    * the originator.
    * This list may contain more than one recipient when the ml reviceipt policy 
    * recipients are the members of a nested mail list.
    *
    * @param recipientList the list of GeneralNames.
    * @throws IllegalArgumentException if the MLReceiptPolicy's value is NONE,
    *         i.e., a recipientList is neither needed nor could it be used.
    */
  public void setRecipientList(GeneralNames[] recipientList) {
    if(value == NONE) {
      // The NONE alternative encodes as NULL and has nowhere to put recipients.
      throw new IllegalArgumentException("Recipient list not required; no receipt should be sent (value = NONE).");
    }
    this.recipientList = recipientList;
  }
  
  /**
    * Sets the recipient list, for this receipt policy, instead of/in addition to 
    * the originator.
    * This list may contain more than one recipient when the ml reviceipt policy 
    * recipients are the members of a nested mail list.
    *
    * @param recipients the list of recipients.
    * @throws IllegalArgumentException if the MLReceiptPolicy's value is NONE,
    *         i.e., a recipientList is neither needed nor could it be used.
    */
  public void setRecipientList(String[] recipients) {
    if(value == NONE) {
      throw new IllegalArgumentException("Recipient list not required; no receipt should be sent (value = NONE).");
    }
    // A null array causes a NullPointerException here. Each string is turned into its own
    // GeneralNames entry.
    recipientList = new GeneralNames[recipients.length];
    for(int i = 0; i < recipients.length; i++) {
      recipientList[i] = ESSUtil.createGeneralNames(recipients[i]);
    }
  }
  
  /**
    * Returns this MLReceiptPolicy as an ASN1Object.
    *
    * @return the MLReceiptPolicy encoded as a ASN1Object.
    * @throws CodingException if this MLReceiptPolicy's value is not NONE
    *         and the recipient list is not set properly.
    */
  public ASN1Object toASN1Object() throws CodingException  {
    ASN1Object value;
    if(this.value == NONE) {
      value = new NULL();
    }
    else {
      // according to it's definition, the sequence's minimum is 1
      if(recipientList == null || recipientList.length == 0) {
        throw new CodingException("Missing recipient list to return to a receipt " +
            (this.value == INSTEAD_OF ? "instead of" : "in addition to") + " the originator!");
      }
      value = ASN.createSequenceOf(recipientList);
      
    }
    
    // The value becomes an explicitly tagged context-specific element; decode accepts it back
    // through forceImplicitlyTagged.
    return new CON_SPEC(this.value, value, true);
  }

  /**
   * Returns the MLReceiptPolicy in a printable format.
   *
   * @return the MLReceiptPolicy in a printable format.
   */
  public String toString() {
    StringBuffer mlReceiptPolicy = new StringBuffer();
    
    mlReceiptPolicy.append(new StringBuffer("Receipts ").
                            append(value == 0 ? "must not" : "should").
                            append(" be returned").toString());
    if(value > 0 && recipientList != null && recipientList.length > 0) {
      mlReceiptPolicy.append(new StringBuffer(" to the following list of recipients ").
                            append(value == 1 ? "instead of" : "in addition to")
                            .append(" the originator:").toString());
      for(int i = 0; i < recipientList.length; i++) {
        mlReceiptPolicy.append(new StringBuffer("\nrecipient ").
                                append(i+1).append(": ").
                                append(recipientList[i]).toString());
      }
      
    }
    
    return mlReceiptPolicy.toString();
  }

  /**
    * Lazily resolved class reference.
    */
  static Class generalNamesClass;
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch(ClassNotFoundException ex) {
      throw new java.lang.NoClassDefFoundError(ex.getMessage());
    }
  }
}
