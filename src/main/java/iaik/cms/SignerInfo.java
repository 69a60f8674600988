package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A CMS SignerInfo (RFC 5652, 5.3): the signer's identifier, digest and signature algorithms,
 * optional signed and unsigned attributes and the signature value. A parsed SignerInfo keeps the
 * encoding of each part, so it is written back unchanged.
 */
public class SignerInfo implements ASN1Type {

  private CMSVersion version;

  private SignerIdentifier sid;

  private AlgorithmID digestAlgorithm;

  private SignedAttributes signedAttributes;

  private AlgorithmID signatureAlgorithm;

  private SignatureValue signatureValue;

  /**
   * The unsigned attributes and their [1] tagged encoding, if parsed.
   */
  private CMSAttributes unsignedAttributes;
  private byte[] unsignedEncoded;

  private PrivateKey privateKey;

  private SecurityProvider securityProvider;

  /**
   * The signed data this signer belongs to; it gives the content's message digest.
   */
  private SignerInfoParent parent;

  /**
   * Parses a SignerInfo from its encoding.
   */
  SignerInfo(byte[] encoded, SecurityProvider securityProvider) throws CodingException {
    // The provider is set before decoding so the whole object is in place when decode returns.
    this.securityProvider = securityProvider;
    decode(encoded);
  }

  /**
   * Creates a SignerInfo for a signer with an RSA key; the signature algorithm is rsaEncryption.
   *
   * @param signer identifies the signer's certificate
   * @param digestAlgorithm the digest algorithm
   * @param privateKey the signer's private key
   */
  public SignerInfo(CertificateIdentifier signer, AlgorithmID digestAlgorithm, PrivateKey privateKey) {
    this(signer, digestAlgorithm, null, privateKey);
  }

  /**
   * Creates a SignerInfo for a signer.
   *
   * @param signer identifies the signer's certificate (issuer and serial number: version 1;
   *          subject key identifier: version 3)
   * @param digestAlgorithm the digest algorithm
   * @param signatureAlgorithm the signature algorithm; null for rsaEncryption with an RSA key
   * @param privateKey the signer's private key
   */
  public SignerInfo(CertificateIdentifier signer, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
      PrivateKey privateKey) {
    // Only a key whose algorithm name is exactly "RSA" may omit the signature algorithm; any other
    // key gets an IllegalArgumentException.
    if (signatureAlgorithm == null) {
      if (!"RSA".equals(privateKey.getAlgorithm())) {
        throw new IllegalArgumentException("Signature algorithm required for " + privateKey.getAlgorithm() + " keys!");
      }
      signatureAlgorithm = AlgorithmID.rsaEncryption;
    }
    this.sid = new SignerIdentifier(signer);
    // Key identifier type 1 (subject key identifier) gives version 3; every other identifier type
    // gives version 1.
    this.version = new CMSVersion(signer.getKeyIdType() == 1 ? 3 : 1);
    this.digestAlgorithm = digestAlgorithm;
    this.signatureAlgorithm = signatureAlgorithm;
    this.privateKey = privateKey;
  }

  /**
   * Decodes this SignerInfo from its ASN.1 representation.
   */
  public void decode(ASN1Object obj) throws CodingException {
    // The object is encoded again so that the byte parser below can record each part's encoding.
    decode(DerCoder.encode(obj));
  }

  /**
   * Parses the encoding through a RecordingInputStream, so each part keeps its bytes.
   */
  private void decode(byte[] encoded) throws CodingException {
    try {
      RecordingInputStream rec = new RecordingInputStream(new ByteArrayInputStream(encoded), encoded.length);
      DerInputStream seq = new DerInputStream(rec).readSequence();
      rec.setDerStream(seq);
      version = new CMSVersion(rec, true);
      sid = new SignerIdentifier(rec, true);
      // The offset is taken before the algorithm is read, so its recorded bytes start at its own
      // tag.
      digestAlgorithm = readAlgorithm(rec, seq, rec.size());
      // nextIsContextSpecific reads the next tag ahead
      int offset = rec.size();
      // Signed attributes are the optional [0] element. Without them, offset still points before
      // the tag that was read ahead, so the signature algorithm's recorded bytes start at its tag.
      if (seq.nextIsContextSpecific()) {
        signedAttributes = new SignedAttributes(rec, true);
        // After signed attributes, the offset is moved past them so they are not recorded as part
        // of the signature algorithm.
        offset = rec.size();
      }
      signatureAlgorithm = readAlgorithm(rec, seq, offset);
      signatureValue = new SignatureValue(rec, true);
      if (seq.nextIsContextSpecific()) {
        // the [1] tag is already read by nextIsContextSpecific
        offset = rec.size() - 1;
        // The implicit [1] tag stands in for the SET tag (universal 17).
        seq.readContextSpecific(17);
        unsignedAttributes = new CMSAttributes(seq);
        // The bytes from the [1] tag on are kept so that toASN1Object writes them back unchanged.
        unsignedEncoded = rec.getBytesFrom(offset);
      }
    } catch (IOException ex) {
      throw new CodingException("Error parsing SignerInfo: " + ex.getMessage());
    }
  }

  /**
   * Records the bytes from offset up to the end of the algorithm just read; offset must be taken
   * before its tag is read.
   */
  private static AlgorithmID readAlgorithm(RecordingInputStream rec, DerInputStream seq, int offset)
      throws IOException {
    CMSAlgorithmID algorithm = CMSAlgorithmID.read(seq);
    algorithm.setEncoded(rec.getBytesFrom(offset));
    return algorithm;
  }

  /**
   * Checks the content-type attribute against the given content type, or adds it if this signer
   * is not signed yet.
   */
  void checkContentType(ObjectID contentType) throws CMSException {
    // A null signature value means not signed yet, in which case the content-type attribute may
    // still be added.
    Utils.checkContentType(signedAttributes, signatureValue == null ? null : signatureValue.getValue(), contentType);
  }

  /**
   * Sets the signed data this signer belongs to.
   */
  void setParent(SignerInfoParent parent) {
    this.parent = parent;
  }

  /**
   * Computes the signature value over the signed attributes (adding the message-digest attribute)
   * or, without signed attributes, over the content's digest.
   */
  void sign() throws CMSException {
    // A parsed SignerInfo has no private key, so it cannot be signed again.
    if (privateKey == null || parent == null) {
      throw new CMSException("Cannot compute the signature: no private key or no SignedData set!");
    }
    try {
      byte[] digest = parent.getMessageDigest(digestAlgorithm);
      SecurityProvider provider = getProvider();
      byte[] signature;
      // An empty set of signed attributes counts as none, and the content digest is signed
      // directly.
      if (signedAttributes != null && signedAttributes.size() > 0) {
        // The message-digest attribute has to be added before the attributes are encoded, because
        // it is part of the signed bytes.
        Utils.addMessageDigest(signedAttributes, digest);
        signature = provider.calculateSignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm, privateKey,
            signedAttributes.encodeValue(false, true));
      } else {
        signature = provider.calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm, privateKey, digest);
      }
      signatureValue = new SignatureValue(signature);
    } catch (CMSException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new CMSException("Error computing signature value: " + ex.toString());
    }
  }

  /**
   * Verifies the signature value with the given public key; with signed attributes the
   * message-digest attribute must match the content's digest.
   */
  void verify(PublicKey publicKey) throws CMSSignatureException {
    if (signatureValue == null) {
      throw new CMSSignatureException("No signature value to verify!");
    }
    boolean ok;
    try {
      byte[] digest = parent.getMessageDigest(digestAlgorithm);
      SecurityProvider provider = getProvider();
      // The attribute digest is checked before the signature, so a content mismatch gets its own
      // message.
      if (signedAttributes != null && signedAttributes.size() > 0) {
        CMSMessageDigest messageDigest = (CMSMessageDigest) getSignedAttributeValue(CMSMessageDigest.oid);
        if (messageDigest == null) {
          throw new CMSSignatureException("Missing message digest attribute!");
        }
        if (!CryptoUtils.equalsBlock(messageDigest.getDigest(), digest)) {
          throw new CMSSignatureException("Signature verification error: message digest does not match content!");
        }
        ok = provider.verifySignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm, publicKey,
            signedAttributes.encodeValue(false, true), signatureValue.getValue());
      } else {
        ok = provider.verifySignatureFromHash(signatureAlgorithm, digestAlgorithm, publicKey, digest,
            signatureValue.getValue());
      }
    } catch (CMSSignatureException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new CMSSignatureException("Signature verification error: " + ex.toString());
    }
    // A false result is reported outside the try, so it is not wrapped again.
    if (!ok) {
      throw new CMSSignatureException("Signature verification error!");
    }
  }

  /**
   * Drops the signature value; with removeMessageDigest also the message-digest attribute, so both
   * are computed again.
   */
  void clearSignature(boolean removeMessageDigest) {
    // If removeMessageDigest is false, the old message-digest attribute stays among the signed
    // attributes.
    signatureValue = null;
    if (removeMessageDigest && signedAttributes != null) {
      signedAttributes.removeAttribute(CMSMessageDigest.oid);
    }
  }

  /**
   * Provider order: this signer's own, then the parent's, then the default one.
   */
  private SecurityProvider getProvider() {
    SecurityProvider provider = securityProvider;
    if (provider == null && parent != null) {
      provider = parent.getSecurityProvider();
    }
    return (provider == null) ? SecurityProvider.getSecurityProvider() : provider;
  }

  /**
   * Returns the digest algorithm.
   */
  public AlgorithmID getDigestAlgorithm() {
    return digestAlgorithm;
  }

  /**
   * Returns the signature value, or null if not computed yet.
   */
  public byte[] getSignatureValue() {
    return (signatureValue == null) ? null : signatureValue.getValue();
  }

  /**
   * Returns the version: 1 (issuer and serial number) or 3 (subject key identifier).
   */
  public int getVersion() {
    return version.getVersion();
  }

  /**
   * Returns the identifier of the signer's certificate.
   */
  public CertificateIdentifier getSignerIdentifier() {
    return sid.getCertificateIdentifier();
  }

  /**
   * Tells whether the given certificate is the one this signer identifies.
   *
   * @param cert the certificate to check
   * @return true if the signer identifier matches the certificate
   */
  public boolean isSignerCertificate(X509Certificate cert) {
    return getSignerIdentifier().identifiesCert(cert);
  }

  /**
   * Sets the signed attributes; content-type and message-digest are added when signing.
   *
   * @param attributes the signed attributes
   */
  public void setSignedAttributes(Attribute[] attributes) {
    // This replaces all earlier signed attributes, including any message-digest attribute.
    signedAttributes = new SignedAttributes();
    signedAttributes.addAttributes(attributes);
  }

  /**
   * Returns the signed attributes, or null if there are none.
   */
  public Attribute[] getSignedAttributes() {
    return (signedAttributes == null) ? null : signedAttributes.toArray();
  }

  /**
   * Returns the value of the first signed attribute of the given type, or null.
   *
   * @param type the attribute type
   * @return the attribute value or null
   * @exception CodingException if the value cannot be decoded
   */
  public AttributeValue getSignedAttributeValue(ObjectID type) throws CodingException {
    Attribute attribute = (signedAttributes == null) ? null : signedAttributes.getAttribute(type);
    return (attribute == null) ? null : attribute.getAttributeValue();
  }

  /**
   * Returns the security provider set for this signer, or null.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /**
   * Sets the security provider for this signer.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
  }

  /**
   * Returns this SignerInfo as ASN.1 SEQUENCE, computing the signature value if not done yet;
   * parsed parts keep their encoding.
   */
  public ASN1Object toASN1Object() throws CodingException {
    // Signing is done lazily when encoding, and a failure is reported as a CodingException.
    if (signatureValue == null) {
      try {
        sign();
      } catch (CMSException ex) {
        throw new CodingException(ex.getMessage());
      }
    }
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(version.toASN1Object());
    seq.addComponent(sid.toASN1Object());
    seq.addComponent(digestAlgorithm.toASN1Object());
    // Empty signed attributes are left out, which matches sign(), where they lead to signing the
    // digest directly.
    if (signedAttributes != null && signedAttributes.size() > 0) {
      seq.addComponent(signedAttributes.toTaggedASN1(true));
    }
    seq.addComponent(signatureAlgorithm.toASN1Object());
    seq.addComponent(signatureValue.toASN1Object());
    if (unsignedAttributes != null) {
      // Parsed unsigned attributes are written from their recorded bytes; otherwise they are built
      // as a [1] tagged SET.
      ASN1Object unsigned = Utils.selectEncoded(unsignedEncoded, null);
      seq.addComponent(unsigned != null ? unsigned : new CON_SPEC(1, unsignedAttributes.toAsn1SET(true), true));
    }
    return seq;
  }

  public String toString() {
    return toString(false);
  }

  /**
   * Returns a description of this SignerInfo; verbose adds the signed attributes.
   */
  public String toString(boolean verbose) {
    StringBuffer sb = new StringBuffer();
    sb.append("Version: ").append(version).append("\n");
    sb.append("SignerIdentifier: ").append(sid.getCertificateIdentifier()).append("\n");
    sb.append("DigestAlgorithm: ").append(digestAlgorithm.getName()).append("\n");
    sb.append("SignatureAlgorithm: ").append(signatureAlgorithm.getName()).append("\n");
    if (signedAttributes != null && signedAttributes.size() > 0) {
      sb.append("SignedAttributes: ").append(signedAttributes.size()).append("\n");
      if (verbose) {
        Utils.printIndented(signedAttributes.toString(), true, sb);
        sb.append("\n");
      }
    }
    // The signature value is null until sign() runs or a parsed value is set.
    sb.append("Signature value: ").append(signatureValue == null ? "not computed" : signatureValue.toString());
    return sb.toString();
  }
}
