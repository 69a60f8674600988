package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;
import iaik.cms.Utils;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.util.Enumeration;
import java.util.Vector;

/**
  * MLExpansionHistory is an attribute value as defined in section 4 of RFC 2634:
  *
  * The attribute value type of
  * <pre>
  *   mlExpansionHistory ATTRIBUTE ::= {
  *     WITH SYNTAX MLExpansionHistory
  *     EQUALITY MATCHING RULE octetStringMatch
  *     SINGLE VALUE true
  *     ID id-aa-ets-mlExpandHistory
  *   }
  * 
  *   MLExpansionHistory ::= SEQUENCE SIZE (1..ub-ML-Expansion-History) OF MLData
  * </pre>
  *
  * The maximum value of <code>ub-ML-Expansion-History</code> is 64.
  *
  * @see MLData
  */
public class MLExpansionHistory extends ESSAttributeValue {

  /**
    * Used debug tracing.
    */
  private static boolean debugMode = false;
 
  /**
    * The object identifier of the mlExpansionHistory attribute.
    */
  public final static ObjectID oid;
  
  /**
    * The maximum value of <code>ub-ML-Expansion-History</code>
    */
  public final static int UB_ML_EXPANSION_HISTORY = 64;
  
  /**
    * The list of MLData entries.
    */
  private Vector mlDataList = new Vector();
  
  
  /**
   * Entries are added afterwards by decode, addMLData or setMLDataList. Until then the list is
   * empty, which is below the ASN.1 minimum of one entry.
   */
  public MLExpansionHistory() {
  }
  
  /**
    * Constructor, used to create an instance when an
    * MLExpansionHistory is received.
    *
    * @param mlDataList the ASN1Object containing the MLExpansionHistory.
    * @throws iaik.smime.ess.MLExpansionHistoryOverflowException if the
    *         maximum number of MLData entries is exceeded.
    */
  public MLExpansionHistory(ASN1Object mlDataList) 
    throws CodingException, MLExpansionHistoryOverflowException {
    this();
    decode(mlDataList);
  }
  
  /**
    * Constructor, used to create a new MLExpansionHistory attribute.
    *
    * @param mlData the first MLData entry of this MLExpansionHistory.
    */
  public MLExpansionHistory(MLData mlData) {
    this();
    // No size check is needed here because a single entry can never exceed the limit of 64.
    mlDataList.addElement(mlData);
  }
  
  /**
    * Constructor, used to create a new MLExpansionHistory attribute.
    *
    * @param mlData the MLData entries of this MLExpansionHistory.
    * @throws iaik.smime.ess.MLExpansionHistoryOverflowException if the
    *         maximum number of MLData entries is exceeded.
    */
  public MLExpansionHistory(MLData[] mlData) throws MLExpansionHistoryOverflowException {
    this();
    setMLDataList(mlData);
  }
  
  /**
    * Adds an MLData object.
    *
    * @param mlData the MLData to be added.
    * @throws iaik.smime.ess.MLExpansionHistoryOverflowException if the
    *         maximum number of MLData entries is exceeded.
    */
  public void addMLData(MLData mlData) throws MLExpansionHistoryOverflowException { 
    // The entry is appended before the size check, so on overflow the list keeps the extra entry
    // and the exception carries all entries, including the new one.
    mlDataList.addElement(mlData);
    int size = mlDataList.size();
    if(size > UB_ML_EXPANSION_HISTORY) {
      throw new MLExpansionHistoryOverflowException("MLExpansion overflow: " + size, 
                  (MLData[])Util.toArray(mlDataList, MLData.class));
    }
  }
  
  /**
    * Returns the number of entries in this MLExpansionHistory.
    *
    * @return the number of entries in this MLExpansionHistory.
    */
  public int countMLDataEntries() {
    return mlDataList.size();
  }
  
  /**
    * Does the work for the constructor; no further initialization takes place.
    *
    * @param mlDataList the ASN1-encoded MLData
    * @throws iaik.smime.ess.MLExpansionHistoryOverflowException if the
    *         maximum number of MLData entries is exceeded.
    */
  public void decode(ASN1Object mlDataList) 
      throws CodingException, MLExpansionHistoryOverflowException {
    // All entries are parsed before the size check, so an oversized history is fully decoded first
    // and then reported in the exception.
    MLData[] mlData = (MLData[])ASN.parseSequenceOf(mlDataList, MLData.class);
    
    int size = mlData.length;
    // check the size before going any further
    if(size > UB_ML_EXPANSION_HISTORY) {
      // On overflow nothing is appended, so this instance stays unchanged.
      throw new MLExpansionHistoryOverflowException("MLExpansion overflow: " + size, mlData);
    }
    
    for(int i = 0; i < mlData.length; i++) {
      // The decoded entries are appended to any existing ones without a second limit check, so
      // decoding into a non-empty instance can push it past 64.
      this.mlDataList.addElement(mlData[i]);
    }
  }

  /**
    * Checks for equality of this MLExpansionHistory with the given one.
    *
    * @param o the MLExpansionHistory to be checked for equality with this MLExpansionHistory.
    * @return true, if the MLExpansionHistorys are equal; false, otherwise.
    */
  public boolean equals(Object o) {
    if(this == o) {
      return true;
    }
    
    if(!(o instanceof MLExpansionHistory)) {
      return false;
    }
    
    MLExpansionHistory other = (MLExpansionHistory)o;
    
    // Comparing sizes first is a cheap early exit before both sides are DER-encoded.
    if(mlDataList.size() != other.mlDataList.size()) {
      return false;
    }
    
    try {
      // Equality means identical DER encodings, which matches the octetStringMatch rule. Entry
      // order therefore matters.
      return CryptoUtils.equalsBlock(DerCoder.encode(toASN1Object()), DerCoder.encode(other.toASN1Object()));
    }
    catch(CodingException ex) {
      // A history that cannot be encoded, for example because of an incomplete entry, is never
      // equal to anything, not even to an equal-looking copy.
      return false;
    }
    
  }
  
  /**
    * Returns the object identifier of this ESSAttributeValue.
    *
    * @return the object identifier of this ESSAttributeValue.
    */
  public ObjectID getAttributeType() {
    return oid;
  }
  
  /**
    * Returns the most recent MLData entry.
    *
    * @return the most recent MLData entry.
    */
  public MLData getLastMLData() {
    if (mlDataList.isEmpty()) {
      return null;
    }
    // The last element is treated as the newest entry, since new entries are always appended at
    // the end.
    return (MLData)mlDataList.lastElement();
  }
  
  /**
    * Returns the corresponding MLDData entry for a given EntityIdentifier.
    *
    * @param identifier the EntityIdentifier for which the MLData is looked up.
    * @return the corresponding MLDData entry for a given EntityIdentifier.
    */
  public MLData getMLData(EntityIdentifier identifier) {
    Enumeration en = mlDataList.elements();
    MLData mlData;
    
    while(en.hasMoreElements()) {
      mlData = (MLData)en.nextElement();
      // The first matching entry is returned; any later entries for the same identifier are never
      // reached.
      if(mlData.belongsTo(identifier)) {
        return mlData;
      }
    }
    return null;
  }
  
  /**
    * Returns the attribute's MLDData entries.
    *
    * @return MLDData entries.
    */
  public MLData[] getMLDataList() {
    return (MLData[])Util.toArray(mlDataList, MLData.class);
  }
  
  /**
    * Calculates a hash code for this MLExpansionHistory.
    *
    * @return the hash code for this MLExpansionHistory.
    */
  public int hashCode() {
    if(mlDataList.size() == 0) {
      // An empty history falls back to the hash of the attribute type.
      return super.hashCode();
    }
    else {
      // OK, use the hashCode of the first MLData entry...
      return mlDataList.firstElement().hashCode();
    }
  }
  
  /**
    * Sets the MLDData entries.
    *
    * @param mlData a list of MLData entries.
    */
  public void setMLDataList(MLData[] mlData) throws MLExpansionHistoryOverflowException { 
    int size = mlData.length;
    // The limit is checked before anything is cleared, so on overflow the old entries stay in
    // place.
    if(size > UB_ML_EXPANSION_HISTORY) {
      throw new MLExpansionHistoryOverflowException("MLExpansion overflow: " + size, mlData);
    }

    mlDataList.removeAllElements();
    for(int i = 0; i < mlData.length; i++) {
      mlDataList.addElement(mlData[i]);
    }
  }
  
  /**
    * Returns this MLExpansionHistory as an ASN1Object.
    *
    * @return the MLExpansionHistory encoded as a ASN1Object.
    */
  public ASN1Object toASN1Object() throws CodingException {
    
    // An empty list encodes as an empty SEQUENCE. This is not rejected here, although the ASN.1
    // definition requires at least one entry.
    return ASN.createSequenceOf(mlDataList);
  }
  
  /**
    * Returns the MLExpansionHistory in a printable format in short form.
    *
    * @return the MLExpansionHistory in a printable format in short form.
    */
  public String toString() {
    return toString(false);
  }
  
  /**
    * Returns the MLExpansionHistory in a printable format.
    *
    * @param detailed whether the string returned shall be in detailed form.
    * @return the MLExpansionHistory in a printable format.
    */
  public String toString(boolean detailed) {
    StringBuffer mlExpansionHistory = new StringBuffer();
    
    int size = mlDataList.size();
    mlExpansionHistory.append("This MLExpansionHistory contains " + size + " MLData entr"
                              + (size == 1 ? "y" : "ies") + (detailed ? ":" : "."));
    if(detailed) {
      int i = 1;
      Enumeration en = mlDataList.elements();
      while (en.hasMoreElements()) {
        mlExpansionHistory.append("\nMLData No " + i++ + ":\n");
        Utils.printIndented(((MLData)en.nextElement()).toString(), true, "  ", mlExpansionHistory);
      }
    }
    return mlExpansionHistory.toString(); 
  }

  // the static initializer
  static {
    // Debug tracing is on only when the field was set to true here and DebugCMS also has debug
    // mode enabled.
    debugMode = DebugCMS.getDebugMode() && debugMode;

    // register this class as handler for the mlExpandHistory attribute
    Attribute.register(ObjectID.mlExpandHistory, MLExpansionHistory.class);

    // get the object ID of the mlExpandHistory attribute
    oid = ObjectID.mlExpandHistory;
  }
}
