package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * This class represents a KeyTransRecipientInfo. It includes the following components:
 * 
 * <PRE>
 *    KeyTransRecipientInfo ::= SEQUENCE {
 *      version INTEGER, # always set to 0 or 2
 *      rid RecipientIdentifier,
 *      keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *      encryptedKey EncryptedKey }
 * 
 *    RecipientIdentifier ::= CHOICE {
 *      issuerAndSerialNumber IssuerAndSerialNumber,
 *      subjectKeyIdentifier \[0\] SubjectKeyIdentifier }
 * 
 *    KeyEncryptionAlgorithmIdentifier ::= AlgorithmIdentifier
 * 
 *    EncryptedKey ::= OCTET STRING
 * </PRE>
 * 
 */
public class KeyTransRecipientInfo extends RecipientInfo {

  /**
   * The identifier used to identify the recipient's certificate and private
   * key.
   */
  private KeyIdentifier recipientIdentifier;

  /**
   * The encrypted content encryption key.
   */
  private byte[] encryptedKey;

  /**
   * The public key of the recipient used to encrypt the content encryption key.
   */
  private PublicKey recipientPublicKey;

  /**
   * Creates an empty KeyTransRecipientInfo.
   */
  public KeyTransRecipientInfo() {
    // Version 0 is the value for an issuerAndSerialNumber identifier; the constructors raise it to
    // 2 only when the identifier is a subjectKeyIdentifier.
    this.version_ = 0;
  }

  /**
   * Creates a new KeyTransRecipientInfo from the ASN.1 encoded data supplied in
   * the <code>ASN1Object</code>.
   * 
   * @param asn1
   *          the ASN.1 encoded KeyTransRecipientInfo object.
   * @exception CodingException
   *              if the ASN.1 object is not properly DER-encoded.
   * @pre asn1 != null
   */
  public KeyTransRecipientInfo(ASN1Object asn1) throws CodingException {
    // No other field is initialised before decoding, so every field comes from the encoding,
    // including the version, which is not checked against the identifier type.
    decode(asn1);
  }

  /**
   * Creates a new KeyTransRecipientInfo with the given recipient identifier,
   * the given encryption algorithm and the public key of the recipient.
   * 
   * @param recipientIdentifier
   *          the <code>KeyIdentifier</code> used to identify the recipient's
   *          private key.
   * @param keyEncryptionAlgorithm
   *          the algorithm used to encrypt the content encryption key.
   * @param recipientPublicKey
   *          the public key used to encrypt the content encryption key.
   * @exception IllegalArgumentException
   *              if the recipient identifier is neither an
   *              IssuerAndSerialNumber nor a SubjectKeyIdentifier.
   * 
   * @pre recipientIdentifier != null && keyEncryptionAlgorithm != null &&
   *      recipientPublicKey != null
   */
  public KeyTransRecipientInfo(CertificateIdentifier recipientIdentifier,
      AlgorithmID keyEncryptionAlgorithm, PublicKey recipientPublicKey) {
    // Chaining to the no-arg constructor sets version 0 first, so an issuerAndSerialNumber
    // identifier keeps version 0 without an explicit branch.
    this();
    this.recipientIdentifier = recipientIdentifier;
    // Type 1 (subjectKeyIdentifier) needs version 2, type 0 keeps version 0, and any other type is
    // rejected before a field other than the identifier has been set.
    int type = recipientIdentifier.getKeyIdType();
    // 1: subjectKeyIdentifier, 0: issuerAndSerialNumber
    if (type == 1)
      this.version_ = 2;
    else if (type != 0)
      throw new IllegalArgumentException(
          "Invalid recipientIdentifier! Expected SubjectKeyIdentifier or IssuerAndSerialNumber!");

    // The encrypted key stays null here; encryptKey must run before toASN1Object, or encoding
    // throws NullPointerException.
    this.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm;
    this.recipientPublicKey = recipientPublicKey;
  }

  /**
   * Creates a new KeyTransRecipientInfo with the given recipient identifier,
   * the given encryption algorithm and the encrypted key.
   * 
   * @param recipientIdentifier
   *          the <code>KeyIdentifier</code> used to identify the recipient's
   *          private key.
   * @param keyEncryptionAlgorithm
   *          the algorithm used to encrypt the content encryption key.
   * @param encryptedKey
   *          the encrypted key.
   * 
   * @pre recipientIdentifier != null && keyEncryptionAlgorithm != null &&
   *      encryptedKey != null
   */
  public KeyTransRecipientInfo(CertificateIdentifier recipientIdentifier,
      AlgorithmID keyEncryptionAlgorithm, byte[] encryptedKey) {
    // Unlike the public-key constructor, this one does not reject identifier types other than 0
    // and 1; those keep version 0.
    this();
    this.recipientIdentifier = recipientIdentifier;
    // subjectKeyIdentifier requires version 2
    if (recipientIdentifier.getKeyIdType() == 1)
      this.version_ = 2;

    this.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm;
    // The array is stored by reference, so later changes by the caller show up in the encoding.
    this.encryptedKey = encryptedKey;
  }

  /**
   * Creates a new KeyTransRecipientInfo with the given arguments.
   * 
   * @param recipientCertificate
   *          the certificate used to identify the recipient's private key.
   * @param recipientIdentifierType
   *          the type of the <code>KeyIdentifier</code>.
   * @param keyEncryptionAlgorithm
   *          the algorithm used to encrypt the content encryption key.
   * @exception IllegalArgumentException
   *              if the recipientIdentifierType is not supported.
   * @exception X509ExtensionException
   *              if the identifier cannot be created from the certificate.
   */
  public KeyTransRecipientInfo(X509Certificate recipientCertificate,
      int recipientIdentifierType, AlgorithmID keyEncryptionAlgorithm)
      throws X509ExtensionException {
    this();
    initFrom(recipientCertificate, recipientIdentifierType,
        keyEncryptionAlgorithm);
    // subjectKeyIdentifier requires version 2
    if (recipientIdentifierType == 1)
      this.version_ = 2;
  }

  /**
   * Creates a new KeyTransRecipientInfo with the given arguments. The
   * recipient is identified by issuer and serial number.
   * 
   * @param recipientCertificate
   *          the certificate used to identify the recipient's private key.
   * @param keyEncryptionAlgorithm
   *          the algorithm used to encrypt the content encryption key.
   * @pre recipientCertificate != null && keyEncryptionAlgorithm != null &&
   *      recipientCertificate.getPublicKey() != null
   */
  public KeyTransRecipientInfo(X509Certificate recipientCertificate,
      AlgorithmID keyEncryptionAlgorithm) {
    // Type 0 selects issuerAndSerialNumber, and building that identifier does not read extensions,
    // so the empty catch is not expected to see the exception in practice.
    this();
    try {
      initFrom(recipientCertificate, 0, keyEncryptionAlgorithm);
    } catch (X509ExtensionException x509ee) {
    }
  }

  /**
   * Decodes a KeyTransRecipientInfo from the given ASN.1 object.
   * 
   * @param asn1
   *          the ASN.1 encoded KeyTransRecipientInfo object.
   * @exception CodingException
   *              if the ASN.1 object is not properly DER-encoded.
   * @pre asn1 != null
   */
  public void decode(ASN1Object asn1) throws CodingException {
    // Components are read by fixed position 0 to 3, following the SEQUENCE order; a structure with
    // fewer components fails when a missing index is read.
    this.version_ = ((BigInteger) asn1.getComponentAt(0).getValue()).intValue();
    RecipientIdentifier rid = new RecipientIdentifier(
        asn1.getComponentAt(1));
    // Only certificate-based identifiers can appear in this structure, so the CHOICE is reduced to
    // a CertificateIdentifier.
    this.recipientIdentifier = rid.getCertificateIdentifier();
    this.keyEncryptionAlgorithm_ = new AlgorithmID(
        asn1.getComponentAt(2));
    this.encryptedKey = (byte[]) asn1.getComponentAt(3).getValue();
  }

  /**
   * Decrypts the encrypted content encryption key and returns it in a
   * <code>SecretKey</code> that may be subsequently used to decrypt (i.e.
   * de-cipher) this data.
   * 
   * @param recipientKey
   *          the private key of the recipient that may be used to decrypt the
   *          content encryption key which was encrypted for this recipient.
   * @param recipientKeyIdentifier
   *          the KeyIdentifier of the recipient. May be <code>null</code>.
   * @param providerName
   *          the name of the security provider supposed to be used for
   *          decryption.
   * @return the content encryption key.
   * @exception CMSException
   *              if decryption of the content encryption key fails or this
   *              KeyTransRecipientInfo does not belong to the given recipient.
   * @exception java.security.InvalidKeyException
   *              if recipient key is not a private key.
   */
  public SecretKey decryptKey(Key recipientKey,
      KeyIdentifier recipientKeyIdentifier, String providerName)
      throws CMSException, InvalidKeyException {
    // A provider set on this instance takes precedence over the process-wide default.
    SecurityProvider securityProvider = this.securityProvider_;
    if (securityProvider == null)
      securityProvider = SecurityProvider.getSecurityProvider();
    // With a null identifier the recipient check is skipped and decryption is simply attempted
    // with the given key.
    if (recipientKeyIdentifier != null)
      if (!isRecipientInfoFor(recipientKeyIdentifier))
        throw new CMSException(
            "KeyTransRecipientInfo does not belong to given recipient.");

    // A null key passes this check and is handed to the provider as a null PrivateKey; how that is
    // handled is left to the provider.
    if (recipientKey != null && !(recipientKey instanceof PrivateKey))
      throw new InvalidKeyException(
          "Need a private key for decrypting the content encryption key!");

    try {
      return securityProvider.decryptKey(this.encryptedKey,
          this.keyEncryptionAlgorithm_, (PrivateKey) recipientKey, providerName);
    } catch (Exception ex) {
      // Every provider failure, including a wrong key or padding errors, becomes a CMSException
      // that carries only the message text.
      throw new CMSException(
          "Unable to decrypt encrypted content-encryption key: " + ex.getMessage());
    }
  }

  /**
   * Encrypts the content encryption key using the public key of the recipient
   * and stores it as the encrypted key of this KeyTransRecipientInfo. This
   * method requires the KeyTransRecipientInfo already to be initialized with
   * the recipient's public key.
   * 
   * @param encryptionKey
   *          the content encryption key that gets encrypted
   * @throws CMSException
   *           if asymmetric encryption of the secret key fails.
   * 
   * @pre this.keyEncryptionAlgorithm_ != null && this.recipientPublicKey !=
   *      null && encryptionKey != null
   * @post this.encryptedKey != null
   */
  public void encryptKey(SecretKey encryptionKey) throws CMSException {
    // get the recipient security provider
    SecurityProvider securityProvider = this.securityProvider_;
    if (securityProvider == null)
      securityProvider = SecurityProvider.getSecurityProvider();

    // These checks run before the provider is called, so missing state shows up as a
    // NullPointerException rather than being wrapped in a CMSException.
    if (this.keyEncryptionAlgorithm_ == null)
      throw new NullPointerException(
          "Unable to encrypt symmetric key. Key-encryption algorithm not set!");
    if (this.recipientPublicKey == null)
      throw new NullPointerException(
          "Unable to encrypt symmetric key. Public key of the recipient not set!");
    if (encryptionKey == null)
      throw new NullPointerException("Cannot encrypt a null key!");

    try {
      // On failure the previous encryptedKey value is left unchanged.
      this.encryptedKey = securityProvider.encryptKey(encryptionKey,
          this.keyEncryptionAlgorithm_, this.recipientPublicKey);
    } catch (Exception ex) {
      throw new CMSException(
          "Unable to encrypt the symmetric key: " + ex.getMessage());
    }
  }

  /**
   * Returns the encrypted content encryption key.
   * 
   * @return the encrypted key.
   */
  public byte[] getEncryptedKey() {
    return this.encryptedKey;
  }

  /**
   * Returns the encrypted content encryption key which is encrypted for the
   * recipient identified by the given recipient key identifier.
   * 
   * @param recipientKeyIdentifier
   *          the KeyIdentifier.
   * @return the encrypted key.
   * @exception CMSException
   *              if no encrypted key could be found for the given recipient.
   */
  public byte[] getEncryptedKey(KeyIdentifier recipientKeyIdentifier)
      throws CMSException {
    // A null identifier skips the check and returns the key unconditionally.
    if (recipientKeyIdentifier != null)
      if (!isRecipientInfoFor(recipientKeyIdentifier))
        throw new CMSException(
            "KeyTransRecipientInfo does not belong to given recipient.");

    return this.encryptedKey;
  }

  /**
   * Creates a CertificateIdentifier from the given certificate and identifier
   * type.
   * 
   * @param certificate
   *          the certificate used to identify the recipient's private key
   * @param type
   *          the type of the CertificateIdentifier (0: issuer and serial
   *          number, 1: subject key identifier)
   * @exception X509ExtensionException
   *              if an error occurs when parsing the extension data.
   * @exception IllegalArgumentException
   *              if the type is not supported.
   * @pre certificate != null
   */
  private static CertificateIdentifier createIdentifier(
      X509Certificate certificate, int type) throws X509ExtensionException {
    // The numeric types must match getKeyIdType: 0 is issuerAndSerialNumber, 1 is
    // subjectKeyIdentifier.
    if (type == 0)
      return new IssuerAndSerialNumber(certificate);
    else if (type == 1)
      return new SubjectKeyID(certificate);
    else
      throw new IllegalArgumentException(
          "Cannot create KeyTransRecipientInfo: illegal recipient identifier type: "
              + type);
  }

  /**
   * Returns the <code>KeyIdentifier</code>s of this KeyTransRecipientInfo.
   * 
   * @return the recipient identifiers.
   */
  public KeyIdentifier[] getRecipientIdentifiers() {
    // Key transport always has exactly one recipient, so the array always has length 1.
    return new KeyIdentifier[] { this.recipientIdentifier };
  }

  /**
   * Initializes this KeyTransRecipientInfo from the given certificate.
   * 
   * @param recipientCertificate
   *          the certificate used to identify the recipient's private key.
   * @param recipientIdentifierType
   *          the type of the CertificateIdentifier. Allowed values are:
   *          0 (issuer and serial number) or 1 (subject key identifier).
   * @param keyEncryptionAlgorithm
   *          the algorithm used to encrypt the content encryption key.
   * @pre recipientCertificate != null
   * @post this.recipientIdentifier != null
   */
  private void initFrom(X509Certificate recipientCertificate,
      int recipientIdentifierType, AlgorithmID keyEncryptionAlgorithm)
      throws X509ExtensionException {
    // The public key is taken from the certificate so that encryptKey can run without a separate
    // key argument.
    this.recipientPublicKey = recipientCertificate.getPublicKey();
    this.recipientIdentifier = createIdentifier(recipientCertificate,
        recipientIdentifierType);
    this.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm;
  }

  /**
   * Tests whether the given <code>KeyIdentifier</code> identifies the
   * recipient of this KeyTransRecipientInfo.
   * 
   * @param recipientKeyIdentifier
   *          the KeyIdentifier to test.
   * @return true if the given key identifier is of the same type and identifies
   *         the same recipient as this key trans recipient info.
   */
  public boolean isRecipientInfoFor(KeyIdentifier recipientKeyIdentifier) {
    // Throws NullPointerException if this object has not been initialised with an identifier.
    return this.recipientIdentifier.equals(recipientKeyIdentifier);
  }

  /**
   * Tests whether the given certificate identifies the recipient of this
   * KeyTransRecipientInfo.
   * 
   * @param recipientCertificate
   *          the certificate to test.
   * @return the recipient identifier corresponding to the given certificate or
   *         null otherwise.
   */
  public CertificateIdentifier isRecipientInfoFor(
      X509Certificate recipientCertificate) {
    try {
      // The identifier is derived with this object's own identifier type so that equals compares
      // like with like; a certificate without a subject key identifier extension then yields null.
      CertificateIdentifier newIdent = createIdentifier(recipientCertificate,
          this.recipientIdentifier.getKeyIdType());
      if (this.isRecipientInfoFor(newIdent))
        return newIdent;
    } catch (X509ExtensionException x509ee) {
    }

    return null;
  }

  /**
   * Returns the ASN.1 encoded KeyTransRecipientInfo object.
   * 
   * @return the ASN.1 representation of this KeyTransRecipientInfo object.
   * @pre this.recipientIdentifier != null
   * @pre this.keyEncryptionAlgorithm_ != null
   * @pre this.encryptedKey != null
   * @throws NullPointerException
   *           if this KeyTransRecipientInfo has not been fully initialized
   */
  public ASN1Object toASN1Object() {
    // The checks run in field order, so the message names the first missing field.
    if (this.recipientIdentifier == null)
      throw new NullPointerException(
          "recipientIdentifier field of this KeyTransRecipientInfo not set!");
    if (this.keyEncryptionAlgorithm_ == null)
      throw new NullPointerException(
          "keyEncryptionAlgorithm field of this KeyTransRecipientInfo not set!");
    if (this.encryptedKey == null)
      throw new NullPointerException(
          "encryptedKey field of this KeyTransRecipientInfo not set!");

    ConstructedType keyTransRecipientInfo = new SEQUENCE();

    keyTransRecipientInfo.addComponent(new INTEGER(this.version_));

    // The cast holds because every constructor and decode store a CertificateIdentifier.
    RecipientIdentifier rid = new RecipientIdentifier(
        (CertificateIdentifier) this.recipientIdentifier);
    keyTransRecipientInfo.addComponent(rid.toASN1Object());

    keyTransRecipientInfo.addComponent(this.keyEncryptionAlgorithm_
        .toASN1Object());

    keyTransRecipientInfo.addComponent(new OCTET_STRING(this.encryptedKey));

    return keyTransRecipientInfo;
  }

  /**
   * Returns a string representation of this object.
   * 
   * @return a string representation of this object.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append("version: " + this.version_ + "\n");
    sb.append("recipientIdentifier: " + this.recipientIdentifier + "\n");
    sb.append("keyEncryptionAlgorithm: " + this.keyEncryptionAlgorithm_ + "\n");
    // Only the first 5 bytes of the encrypted key are shown, to keep the output short.
    sb.append("encryptedKey: "
        + (this.encryptedKey == null ? "not set" : Util.toString(
            this.encryptedKey, 0, 5)) + "...");

    return sb.toString();
  }

}
