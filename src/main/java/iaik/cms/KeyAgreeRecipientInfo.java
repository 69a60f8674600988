package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * A KeyAgreeRecipientInfo as parsed from a message; it re-encodes as parsed. The recipient
 * decrypts the content-encryption key by ECDH (RFC 5753); encrypting for one is not supported:
 *
 * <PRE>
 * KeyAgreeRecipientInfo ::= SEQUENCE {
 *   version CMSVersion,  -- always set to 3
 *   originator [0] EXPLICIT OriginatorIdentifierOrKey,
 *   ukm [1] EXPLICIT UserKeyingMaterial OPTIONAL,
 *   keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *   recipientEncryptedKeys RecipientEncryptedKeys }
 * </PRE>
 */
public class KeyAgreeRecipientInfo extends RecipientInfo {

  /** The recipient info as parsed. */
  private ASN1Object asn1;

  /** The originator: IssuerAndSerialNumber, SubjectKeyID or OriginatorPublicKey. */
  private KeyIdentifier originator;

  /** The originator's public key, if known. */
  private PublicKey originatorKey;

  /** The user keying material, or null. */
  private byte[] ukm;

  /** The identifiers of the recipients, in the order of the encrypted keys. */
  private KeyIdentifier[] recipientIds;

  /** The encrypted keys of the recipients. */
  private byte[][] encryptedKeys;

  /**
   * Creates a KeyAgreeRecipientInfo from its ASN.1 representation.
   *
   * @param asn1 the KeyAgreeRecipientInfo as ASN.1 SEQUENCE
   * @exception CodingException if the structure is malformed
   */
  public KeyAgreeRecipientInfo(ASN1Object asn1) throws CodingException {
    decode(asn1);
  }

  public void decode(ASN1Object asn1) throws CodingException {
    // The parsed structure is kept, and toASN1Object returns it unchanged.
    this.asn1 = asn1;
    version_ = ((BigInteger) asn1.getComponentAt(0).getValue()).intValue();
    // originator is [0] EXPLICIT, so the inner CHOICE is the tagged value.
    originator = keyIdentifier((ASN1Object) asn1.getComponentAt(1).getValue(), true);
    // ukm is optional. If the third component is context-specific, it is [1] ukm, and the
    // following components move up by one.
    int i = asn1.getComponentAt(2).isA(ASN.CON_SPEC) ? 3 : 2;
    // ukm is EXPLICIT, so the OCTET STRING inside the tag holds the bytes.
    ukm = (i == 3) ? (byte[]) ((ASN1Object) asn1.getComponentAt(2).getValue()).getValue() : null;
    keyEncryptionAlgorithm_ = new AlgorithmID(asn1.getComponentAt(i));
    ASN1Object keys = asn1.getComponentAt(i + 1);
    recipientIds = new KeyIdentifier[keys.countComponents()];
    encryptedKeys = new byte[recipientIds.length][];
    for (int k = 0; k < recipientIds.length; k++) {
      // Each RecipientEncryptedKey is a SEQUENCE of an identifier and an encrypted key.
      // recipientIds and encryptedKeys share their indices.
      recipientIds[k] = keyIdentifier(keys.getComponentAt(k).getComponentAt(0), false);
      encryptedKeys[k] = (byte[]) keys.getComponentAt(k).getComponentAt(1).getValue();
    }
  }

  /**
   * Parses an OriginatorIdentifierOrKey or a KeyAgreeRecipientIdentifier.
   */
  private KeyIdentifier keyIdentifier(ASN1Object id, boolean isOriginator) throws CodingException {
    // Only IssuerAndSerialNumber comes as an untagged SEQUENCE.
    if (id.isA(ASN.SEQUENCE)) {
      return new IssuerAndSerialNumber(id);
    }
    CON_SPEC tagged = (CON_SPEC) id;
    // [1] is OriginatorPublicKey. Its implicit tag hides a SEQUENCE of algorithm and key.
    if (tagged.getAsnType().getTag() == 1) {
      tagged.forceImplicitlyTagged(ASN.SEQUENCE);
      return new OriginatorPublicKey((ASN1Object) tagged.getValue(), securityProvider_);
    }
    // [0] holds the originator's key identifier as an implicit OCTET STRING. The recipient's
    // rKeyId is an implicit SEQUENCE, of which only the first component, the key identifier, is
    // kept.
    tagged.forceImplicitlyTagged(isOriginator ? ASN.OCTET_STRING : ASN.SEQUENCE);
    ASN1Object ski = (ASN1Object) tagged.getValue();
    return new SubjectKeyID((byte[]) (isOriginator ? ski : ski.getComponentAt(0)).getValue());
  }

  /**
   * Returns the originator of the key agreement.
   *
   * @return the originator's identifier
   */
  public KeyIdentifier getOriginator() {
    return originator;
  }

  /**
   * Sets the originator's public key, e.g. taken from the originator's certificate.
   */
  void setOriginatorKey(PublicKey originatorKey, AlgorithmParameterSpec params) {
    // This key is used only when the originator is not given by its public key.
    this.originatorKey = originatorKey;
  }

  /**
   * Decrypts the content-encryption key of the given recipient, or without an identifier the
   * first that the key decrypts, by ECDH of the recipient's private key with the originator's
   * public key.
   */
  public SecretKey decryptKey(Key key, KeyIdentifier recipientIdentifier, String cekAlgName)
      throws CMSException, InvalidKeyException {
    // A public key carried in the message takes precedence over one set by setOriginatorKey.
    PublicKey publicKey = (originator instanceof OriginatorPublicKey) ? ((OriginatorPublicKey) originator).getPublicKey()
        : originatorKey;
    if (publicKey == null) {
      throw new CMSException("Originator public key unknown!");
    }
    if (!(key instanceof PrivateKey)) {
      throw new InvalidKeyException("Need a private key for key agreement!");
    }
    // With an identifier, only that recipient's key is tried, and an unknown recipient fails here.
    // Without one, every key is tried in order.
    byte[][] keys = (recipientIdentifier == null) ? encryptedKeys : new byte[][] { getEncryptedKey(recipientIdentifier) };
    SecurityProvider provider = (securityProvider_ != null) ? securityProvider_ : SecurityProvider.getSecurityProvider();
    Exception error = null;
    for (int k = 0; k < keys.length; k++) {
      try {
        return provider.decryptKey(keys[k], keyEncryptionAlgorithm_, ukm, publicKey, (PrivateKey) key, cekAlgName);
      } catch (Exception ex) {
        error = ex;
      }
    }
    throw new CMSException("Unable to decrypt encrypted content-encryption key: " + error);
  }

  public void encryptKey(SecretKey cek) throws CMSException {
    throw new CMSException("Key agreement is not supported!");
  }

  public byte[] getEncryptedKey(KeyIdentifier recipientIdentifier) throws CMSException {
    for (int i = 0; i < recipientIds.length; i++) {
      if (recipientIds[i].equals(recipientIdentifier)) {
        return encryptedKeys[i];
      }
    }
    throw new CMSException("No encrypted key for the given recipient!");
  }

  public KeyIdentifier[] getRecipientIdentifiers() {
    return recipientIds;
  }

  public boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier) {
    for (int i = 0; i < recipientIds.length; i++) {
      if (recipientIds[i].equals(recipientIdentifier)) {
        return true;
      }
    }
    return false;
  }

  public CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCertificate) {
    // The certificate is matched by issuer and serial number first, then by subject key
    // identifier. If the identifier cannot be taken from the certificate, the result is null.
    CertificateIdentifier id = new IssuerAndSerialNumber(recipientCertificate);
    if (isRecipientInfoFor(id)) {
      return id;
    }
    try {
      id = new SubjectKeyID(recipientCertificate);
      return isRecipientInfoFor(id) ? id : null;
    } catch (X509ExtensionException ex) {
      return null;
    }
  }

  public ASN1Object toASN1Object() {
    // The structure is returned as parsed, since this class builds none of its own.
    return asn1;
  }

  public String toString() {
    return "version: " + version_ + "\noriginator: " + originator + "\nkeyEncryptionAlgorithm: "
        + keyEncryptionAlgorithm_ + "\nrecipients: " + recipientIds.length;
  }
}
