package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.cms.Utils;

import java.util.Date;

/**
  *  This class represents the type MLData as defined in section 4.5 of RFC 2634:
  * <pre><code>
  *   MLExpansionHistory ::= SEQUENCE SIZE (1..ub-ML-Expansion-History) OF MLData
  *
  *   MLData ::= SEQUENCE {
  *      mailListIdentifier     EntityIdentifier,
  *      expansionTime          GeneralizedTime,
  *      mlReceiptPolicy        MLReceiptPolicy OPTIONAL
  *   }
  * 
  *   EntityIdentifier ::= CHOICE {
  *     issuerAndSerialNumber  IssuerAndSerialNumber,
  *     subjectKeyIdentifier   SubjectKeyIdentifier
  *   }
  *
  *   SubjectKeyIdentifier ::= OCTET STRING
  * 
  *   MLReceiptPolicy ::= CHOICE {
  *     none                   NULL,
  *     insteadOf              SEQUENCE SIZE (1..MAX) OF GeneralNames,
  *     inAdditionTo           SEQUENCE SIZE (1..MAX) OF GeneralNames
  *   }
  * </code></pre>
  *
  * The maximum value of <code>ub-ML-Expansion-History</code> is 64.
  *
  * @see MLExpansionHistory
  */
public class MLData implements ASN1Type {
  
  /** The mail list is externally defined by an X.509 certificate. */
  private EntityIdentifier mailListIdentifier;
  
  /** Specifies the time at which the mail list was expanded. */
  private ChoiceOfTime expansionTime;
  
  /** 
    * Specifies to which recipients a return receipt MUST or SHOULD be returned 
    * in addition to or instead of the originator. This attribute is not
    * necessarily present in all mlExpansionHistory attributes.
    */
  private MLReceiptPolicy mlReceiptPolicy;
  
  
  
  /**
    * Only for internal use.
    */
  public MLData() {
  }
  
  /**
    * Constructor for decoding MLData.
    *
    * @param mlData the ASN1Object to decode.
    */
  public MLData(ASN1Object mlData) throws CodingException {
    // Decoding fills the fields directly and skips the null checks of the value constructor, so
    // every field reflects only what the encoding contained.
    decode(mlData);
  }

  /**
    * Constructor
    *
    * @param mailListIdentifier the mail list (must not be null).
    * @param expansionTime the time at which the mail list was expanded (must not be null).
    */
  public MLData(EntityIdentifier mailListIdentifier, Date expansionTime) {
    // Both components are mandatory in the ASN.1 structure; rejecting null here keeps toASN1Object
    // from failing later with a CodingException.
    if(mailListIdentifier == null) {
      throw new IllegalArgumentException("Cannot create MLData. Missing mailListIdentifier!");
    }
    if(expansionTime == null) {
      throw new IllegalArgumentException("Cannot create MLData. Missing expansionTime!");
    }

    this.mailListIdentifier = mailListIdentifier;
    // The time is forced to GeneralizedTime because the ASN.1 definition allows no UTCTime choice
    // for expansionTime.
    this.expansionTime = new ChoiceOfTime(expansionTime);
    this.expansionTime.setEncodingType(ASN.GeneralizedTime);
  }

  /**
    * Checks whether the given EntityIdentifier is included in this MLData.
    *
    * @param identifier the EntityIdentifier to be looked for.
    * @return true, if the given EntityIdentifier is included; false, otherwise.
    */
  public boolean belongsTo(EntityIdentifier identifier) {
    // This throws a NullPointerException on an instance built with the no-arg constructor and
    // never decoded, because mailListIdentifier is still null.
    return mailListIdentifier.equals(identifier);
  }
  
  /**
    * Does the work for the constructor; no further initialization takes place.
    *
    * @param mlData the ASN1Object to decode.
    */
  public void decode(ASN1Object mlData) throws CodingException {

    // Components are read by position: 0 is the identifier and 1 the time. An input with fewer
    // than two components fails at one of these calls.
    this.mailListIdentifier = new EntityIdentifier(mlData.getComponentAt(0)); 
    expansionTime = new ChoiceOfTime(mlData.getComponentAt(1)); 
    // The receipt policy is optional, so a third component is decoded only when exactly three are
    // present; any further components are ignored.
    if(mlData.countComponents() == 3) {
      mlReceiptPolicy = new MLReceiptPolicy(mlData.getComponentAt(2)); 
    }
        
  }

  /**
    * Checks for equality of this MLData with the given one.
    * All components have to be the same!
    *
    * @param o the MLData to be checked for equality with this MLData.
    * @return true, if this MLData is equal to the given MLData; false, otherwise.
    */
  public boolean equals(Object o) {

    boolean ret = false;

    if (this == o) {
      ret = true;
    }
    else if (o instanceof MLData) {
      MLData mlData = (MLData)o;
      
      // Times are compared as Date values, so two instances with the same instant but different
      // time encodings still count as equal.
      if (mailListIdentifier.equals(mlData.mailListIdentifier)   
            &&
              expansionTime.getDate().equals(mlData.expansionTime.getDate())) {
                
        // OK; the MLReceiptPolicy is optional!
        if (mlReceiptPolicy != null && mlData.mlReceiptPolicy != null) {
          ret = mlReceiptPolicy.equals(mlData.mlReceiptPolicy);
        }
        else {
          // When only one side carries a receipt policy, the result is false; when neither does,
          // it is true.
          ret = (mlReceiptPolicy == null && mlData.mlReceiptPolicy == null);
        }
      }
    }
    return ret;
  }
  
  /**
    * Returns the time at which the mail list was expanded.
    *
    * @return the time at which the mail list was expanded.
    */
  public Date getExpansionTime() {
    // The null check covers instances built with the no-arg constructor and not yet decoded.
    return expansionTime == null ? null : expansionTime.getDate();
  }
  
  /**
    * Returns the  MLReceiptPolicy specifying to which recipients 
    * a return receipt MUST or SHOULD be returned.
    *
    * @return the  MLReceiptPolicy specifying to which recipients 
    *         a return receipt MUST or SHOULD be returned.
    */
  public MLReceiptPolicy getMLReceiptPolicy() {
    return mlReceiptPolicy;
  }
  
  /**
    * Returns the mail list.
    *
    * @return the mail list.
    */
  public EntityIdentifier getMailListIdentifier() {
    return mailListIdentifier;
  }

  /**
    * Calculates a hash code for this MLData.
    *
    * @return the hash code for this MLData.
    */
  public int hashCode() {
    // Only the identifier is hashed. This stays consistent with equals, because equal instances
    // always have equal identifiers.
    return mailListIdentifier.hashCode();
  }
  
  /**
    * Sets the MLReceiptPolicy for this MLData.
    *
    * @param mlReceiptPolicy the MLReceiptPolicy.
    */
  public void setMLReceiptPolicy(MLReceiptPolicy mlReceiptPolicy) {
    this.mlReceiptPolicy = mlReceiptPolicy;
  }
  
  /**
    * Returns this MLData as an ASN1Object.
    *
    * @return the MLData encoded as a ASN1Object.
    */
  public ASN1Object toASN1Object() throws CodingException {
    // These checks repeat the constructor rules for instances filled by decode or by the no-arg
    // constructor, and fail at encoding time rather than with a NullPointerException.
    if(mailListIdentifier == null) {
      throw new CodingException("Invalid MLData. Missing mailListIdentifier!");
    }
    if(expansionTime == null) {
      throw new CodingException("Invalid MLData. Missing expansionTime!");
    }
    ConstructedType mlDataObj = new SEQUENCE();
  
    mlDataObj.addComponent(mailListIdentifier.toASN1Object());
    mlDataObj.addComponent(expansionTime.toASN1Object());
    // Leaving the policy out gives a two-component sequence, which decode reads back with no
    // policy.
    if(mlReceiptPolicy != null) {
      mlDataObj.addComponent(mlReceiptPolicy.toASN1Object());
    }
    return mlDataObj;
  }
  
  /**
   * Returns the MLData in a printable format.
   *
   * @return the MLData in a printable format.
   */
  public String toString() {
    StringBuffer mlData = new StringBuffer();
    mlData.append("mailListIdentifier:\n");
    // The identifier is printed indented under its own heading because its text may span several
    // lines.
    Utils.printIndented(mailListIdentifier.toString(), true, "  ", mlData);
    mlData.append("\nexpansionTime: " + expansionTime);
    if(mlReceiptPolicy != null) {
      mlData.append("\nmlReceiptPolicy: " + mlReceiptPolicy);
    }   
    return mlData.toString();
  }
}
