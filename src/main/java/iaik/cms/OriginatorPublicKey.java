/*
 * Wraps a public key as a key identifier and hands conversion between the key and its ASN.1 form
 * to a SecurityProvider. That provider is the one given to the constructor, or else the global
 * default, looked up on each decode or encode. Two instances are equal when their keys' encodings
 * match byte for byte, and the hash is taken from the same key.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.PublicKey;

import javax.crypto.interfaces.DHPublicKey;

/**
 * This identifier is supposed to simply identify the public key being used.
 * 
 */
public class OriginatorPublicKey implements KeyIdentifier {

  private PublicKey publicKey;

  /**
   * Used by decode and toASN1Object; when null, the global default provider is looked up at call
   * time.
   */
  private SecurityProvider securityProvider;

  public OriginatorPublicKey() {
  }

  public OriginatorPublicKey(ASN1Object data) throws CodingException {
    decode(data);
  }

  public OriginatorPublicKey(ASN1Object data, SecurityProvider cProvider)
      throws CodingException {
    // Must be set before decode runs, because decode reads this field to choose the parser.
    this.securityProvider = cProvider;
    decode(data);
  }

  public OriginatorPublicKey(PublicKey publicKey) {
    if (publicKey == null)
      throw new IllegalArgumentException(
          "Cannot create a OriginatorPublicKey. Missing public key!");
    this.publicKey = publicKey;
  }

  public void decode(ASN1Object asn1) throws CodingException {
    SecurityProvider cProvider = this.securityProvider;
    if (cProvider == null)
      cProvider = SecurityProvider.getSecurityProvider();

    try {
      // A CMSException from the provider is rethrown as a CodingException that keeps only its
      // message.
      this.publicKey = cProvider.getOriginatorPublicKey(asn1);
    } catch (CMSException e) {
      throw new CodingException(e.getMessage());
    }
  }

  public boolean equals(Object obj) {
    if (this == obj)
      return true;

    if (!(obj instanceof OriginatorPublicKey))
      return false;
    OriginatorPublicKey other = (OriginatorPublicKey) obj;
    // Compares encoded bytes, so keys of different classes or providers match when their encodings
    // agree; both instances need a key set.
    return CryptoUtils.equalsBlock(this.publicKey.getEncoded(),
        other.getPublicKey().getEncoded());
  }

  public int getKeyIdType() {
    // key id type of an originator public key
    return 4;
  }

  public String getKeyIdTypeName() {
    return "OriginatorPublicKey";
  }

  public PublicKey getPublicKey() {
    return this.publicKey;
  }

  public int hashCode() {
    // An ESDH key is cast to DHPublicKey and hashed by its public value Y; any other key is hashed
    // from its encoding.
    if (this.publicKey.getAlgorithm().equalsIgnoreCase("ESDH")) {
      return ((DHPublicKey) this.publicKey).getY().hashCode();
    } else {
      return Util.calculateHashCode(this.publicKey.getEncoded());
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    SecurityProvider cProvider = this.securityProvider;
    if (cProvider == null)
      cProvider = SecurityProvider.getSecurityProvider();

    try {
      return cProvider.getASN1OriginatorPublicKey(this.publicKey);
    } catch (CMSException ce) {
      throw new CodingException(
          "Cannot get ASN.1 representation of public key: " + ce.toString());
    }
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(this.publicKey.getAlgorithm() + "key:\n");
    sb.append(this.publicKey);
    return sb.toString();
  }

}
