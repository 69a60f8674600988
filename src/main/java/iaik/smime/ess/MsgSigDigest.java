package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.NoSuchAlgorithmException;

/**
  * An MsgSigDigest is an attribute value as defined in section 5 of RFC 2634:
  *
  * <pre>
  *   msgSigDigest ATTRIBUTE ::= {
  *     WITH SYNTAX MsgSigDigest
  *     EQUALITY MATCHING RULE octetStringMatch
  *     SINGLE VALUE true
  *     ID id-aa-msgSigDigest
  *     }
  * 
  *   MsgSigDigest ::= OCTET STRING
  * </pre>
  *
  */
public class MsgSigDigest extends ESSAttributeValue {

  /**
    * Used debug tracing.
    */
  private static boolean debugMode = false;
 
  /**
    * The object identifier of the msgSigDigest attribute.
    */
  public final static ObjectID oid;
  
  /**
    * The digest value.
    */
  private byte[] digest;

  
  public MsgSigDigest() {
  }

  /**
    * Constructor, used to create an instance when an
    * MsgSigDigest attribute is received.
    *
    * @param digest the ASN1Object containing the digest.
    */
  public MsgSigDigest(ASN1Object digest) {
    this();
    // The value is read as a raw byte array without any tag check, so a non-OCTET STRING input
    // fails with a ClassCastException.
    decode(digest);
  }

  /**
    * Constructor for MsgSigDigest attributes.
    * The hash is computed over the SignedAttributes of the signerInfo passed to
    * this constructor. The digest algorithm must be available!
    * 
    * @param signerInfo the SignerInfo containing the SignedAttributes for
    *        which the MsgSigDigest shall be created.
    * @throws ESSException if the digest algorithm is not supported, the
    *         SignedAttributes of the SignerInfo cannot be encoded, or there are
    *         no SignedAttributes set...
    */
  public MsgSigDigest(SignerInfo signerInfo) throws ESSException {
    this(signerInfo, null);
  }
    
  /**
    * Constructor for MsgSigDigest attributes. The SecurityProvider
    * is used for cryptographic transformations.
    * The hash is computed over the SignedAttributes of the signerInfo passed to
    * this constructor.
    * The given SecurityProvider must support the digest algorithm used!
    *
    * @param signerInfo the SignerInfo containing the SignedAttributes for
    *        which the MsgSigDigest shall be created.
    * @param securityProvider the SecurityProvider used for cryptographic 
    *        transformations.
    * @throws ESSException if the digest algorithm is not supported, the
    *         SignedAttributes of the SignerInfo cannot be encoded, or there are
    *         no SignedAttributes set...
    */
  public MsgSigDigest(SignerInfo signerInfo, SecurityProvider securityProvider) throws ESSException {
    this();
    if(securityProvider == null) {
      // A null provider falls back to the globally configured SecurityProvider.
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    
    Attribute[] attributes = signerInfo.getSignedAttributes();
    // The digest covers the signed attributes only, so it cannot be computed without them.
    if(attributes == null || attributes.length == 0) {
      throw new ESSException("Cannot create MsgSigDigest from SignerInfo. No signed attributes included!");
    }
    
    AlgorithmID digestAlg = signerInfo.getDigestAlgorithm();
    try {
      // The attributes are DER-encoded as a SET OF, which is the form signed attributes take when
      // they are hashed, using the signer's own digest algorithm.
      digest = securityProvider.getHash(digestAlg,
                           DerCoder.encode(ASN.createSetOf(attributes)));
    }
    catch (NoSuchAlgorithmException ex) {
      throw new ESSException("Cannot calculate hash over signed attributes. Digest algorithm " 
                                + digestAlg.getAlgorithm().getName() + "not supported!");
    }
    catch(CodingException ex) {
      throw new ESSException("Error encoding signed attributes: " + ex.getMessage());
    }
  } 
  
  /** 
    * Creates a MsgSigDigest from the given digest value.
    *
    * @param digest the digest value.
    */
  public MsgSigDigest(byte[] digest) {
    this();
    // The array is stored as given and not copied, so later changes by the caller show up here.
    this.digest = digest;
  }

  
  /**
    * Does the work for the constructor; no further initialization takes place.
    */
  public void decode (ASN1Object digest) {

    this.digest = (byte[])digest.getValue();

  }

  /**
    * Checks for equality of this MsgSigDigest with the given one.
    *
    * @param o the MsgSigDigest to be checked for equality with this MsgSigDigest.
    * @return true, if the MsgSigDigests are equal; false, otherwise.
    */
  public boolean equals(Object o) {
    if(this == o) {
      return true;
    }
    
    if(!(o instanceof MsgSigDigest)) {
      return false;
    }
    
    MsgSigDigest other = (MsgSigDigest)o;
    // Two instances without a digest are equal, but an instance without a digest is never equal to
    // one that has a digest.
    if(digest != null && other.digest != null) {
      return CryptoUtils.equalsBlock(digest, other.digest);
    }
    else {
      return digest == null && other.digest == null;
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
    * Returns the digest value contained in this attribute.
    *
    * @return the digest value.
    */
  public byte[] getDigest() {
    return digest;
  }
  
  /**
    * Calculates a hash code for this MsgSigDigest.
    *
    * @return the hash code for this MsgSigDigest.
    */
  public int hashCode() {
    return Util.calculateHashCode(digest);
  }
  
  /**
    * Returns this MsgSigDigest as an ASN1Object.
    *
    * @return the MsgSigDigest encoded as an ASN1Object
    */
  public ASN1Object toASN1Object() {
    // A null digest is passed through as it is; the result depends on OCTET_STRING.
    return new OCTET_STRING(digest);
  }

  /**
    * Returns the MsgSigDigest in a printable format.
    *
    * @return the MsgSigDigest in a printable format.
    */
  public String toString() {
    StringBuffer msgSigDigest = new StringBuffer();
    msgSigDigest.append(Util.toString(digest));
    return msgSigDigest.toString();
  }
  
  // the static initializer
  static {
    // Debug tracing is on only when the field was set to true here and DebugCMS also has debug
    // mode enabled.
    debugMode = DebugCMS.getDebugMode() && debugMode;

    // register this class as handler for the msgSigDigest attribute
    Attribute.register(ObjectID.msgSigDigest, MsgSigDigest.class);

    // get the object ID of the msgSigDigest attribute
    oid = ObjectID.msgSigDigest;
  }
}
