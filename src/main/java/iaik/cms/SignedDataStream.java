package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The CMS SignedData content type (RFC 5652, 5.1), parsed from or written to a stream:
 * <pre><code>
 *   SignedData ::= SEQUENCE {
 *     version CMSVersion,
 *     digestAlgorithms DigestAlgorithmIdentifiers,
 *     encapContentInfo EncapsulatedContentInfo,
 *     certificates [0] IMPLICIT CertificateSet OPTIONAL,
 *     crls [1] IMPLICIT RevocationInfoChoices OPTIONAL,
 *     signerInfos SignerInfos }
 * </code></pre>
 * The content is digested while it is read; certificates, CRLs and signer infos, which follow it,
 * are parsed when the content ends (so read the content from {@link #getInputStream()} to its end
 * before verifying), and written after it.
 */
public class SignedDataStream implements ContentStream, EOFListener, EncodeListener, SignerInfoParent {

  /**
   * Implicit mode: the content is included.
   */
  public static final int IMPLICIT = 1;

  /**
   * Explicit mode: the content is transmitted by other means.
   */
  public static final int EXPLICIT = 2;

  /** The block size for encoding the content; not positive for the default (SignedData: definite length). */
  protected int blockSize_ = 2048;

  /** The SecurityProvider, or null for the default. */
  protected SecurityProvider securityProvider_;

  /** IMPLICIT or EXPLICIT. */
  protected int mode_ = IMPLICIT;

  /** The type of the encapsulated content. */
  protected ObjectID contentType_;

  /** The version. */
  protected int version_ = 1;

  /** The parsed SignedData after its content, read when the content ends. */
  protected DerInputStream thisObject_;

  /** The certificates. */
  protected CertificateSet certSet_ = new CertificateSet();

  /** The CRLs. */
  protected RevocationInfoChoices crls_ = new RevocationInfoChoices();

  /** The SignerInfos. */
  protected Vector signerInfos_ = new Vector();

  /** The content stream. */
  protected InputStream inputStream_;

  /** The digest algorithms and the content's digest for each. */
  DigestVector digests_ = new DigestVector();

  /** Where the parsed SignedData is copied to (see SignedDataInOutStream), or null. */
  OutputStream outputStream_;

  /** The copy of the content written to outputStream_. */
  private DataOutputStream copy_;

  private SDSEncodeListener encodeListener_;

  /**
   * Creates an empty SignedDataStream, to be decoded.
   */
  protected SignedDataStream() {
  }

  /**
   * Creates a SignedDataStream without content of the given content type.
   *
   * @param contentType the type of the encapsulated content
   */
  public SignedDataStream(ObjectID contentType) {
    // No content stream is set, so encoding writes the content type without eContent.
    contentType_ = contentType;
  }

  /**
   * Creates a SignedDataStream for signing the data content read from the given stream.
   *
   * @param is the content
   * @param mode IMPLICIT or EXPLICIT
   * @exception IllegalArgumentException if mode is neither 1 nor 2
   */
  public SignedDataStream(InputStream is, int mode) {
    // Only 1 (IMPLICIT) and 2 (EXPLICIT) are accepted.
    if (mode != IMPLICIT && mode != EXPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected " + IMPLICIT
          + " (implicit) or " + EXPLICIT + " (explicit)");
    }
    inputStream_ = is;
    contentType_ = ObjectID.cms_data;
    mode_ = mode;
  }

  /**
   * Parses a SignedData (or a ContentInfo holding one) from the given stream.
   *
   * @param is the stream holding the SignedData
   * @exception CMSParsingException if the stream holds no valid SignedData
   * @exception IOException if reading fails
   */
  public SignedDataStream(InputStream is) throws CMSParsingException, IOException {
    decode(is);
  }

  /**
   * Takes the content of an explicitly signed message, digested with the given algorithms while
   * it is read from {@link #getInputStream()}; the SignedData itself follows with decode.
   *
   * @param data the content
   * @param hashAlgorithms the digest algorithms
   * @exception IOException if a digest algorithm is not supported
   */
  public SignedDataStream(InputStream data, AlgorithmID[] hashAlgorithms) throws IOException {
    this(data, hashAlgorithms, null);
  }

  /**
   * Takes the content of an explicitly signed message, digested with the given algorithms while
   * it is read from {@link #getInputStream()}; the SignedData itself follows with decode.
   *
   * @param data the content
   * @param hashAlgorithms the digest algorithms
   * @param securityProvider the SecurityProvider, null for the default
   * @exception IOException if a digest algorithm is not supported
   */
  public SignedDataStream(InputStream data, AlgorithmID[] hashAlgorithms, SecurityProvider securityProvider)
      throws IOException {
    securityProvider_ = securityProvider;
    // The content is digested while it is read, before the detached SignedData is decoded, so the
    // algorithms must be known here.
    mode_ = EXPLICIT;
    digests_.addDigests(hashAlgorithms);
    try {
      inputStream_ = digests_.wrap(data);
    } catch (NoSuchAlgorithmException ex) {
      throw new IOException(ex.getMessage());
    }
  }

  /**
   * Reads the SignedData (or a ContentInfo holding one) up to its content; the rest is read when
   * the content from {@link #getInputStream()} ends.
   *
   * @param is the stream holding the SignedData
   * @exception IOException if reading fails
   * @exception CMSParsingException if the stream holds no valid SignedData
   */
  public void decode(InputStream is) throws IOException, CMSParsingException {
    // An existing DerInputStream is reused so that its position stays shared with the caller.
    DerInputStream derIn = ((is instanceof DerInputStream) ? (DerInputStream) is : new DerInputStream(is))
        .readSequence();
    // Tag 6 is the universal OBJECT IDENTIFIER tag. A SignedData starts with an INTEGER, so an OID
    // here means an enclosing ContentInfo whose type must be id-signedData.
    if (derIn.nextTag() == 6) {
      if (!derIn.readObjectID().equals(ObjectID.cms_signedData)) {
        throw new CMSParsingException("Content type not SignedData!");
      }
      // The SignedData sits inside the explicit [0] of the ContentInfo.
      derIn = derIn.readContextSpecific().readSequence();
    }
    // Kept so that notifyEOF can continue parsing right after the content, once the content has
    // been read.
    thisObject_ = derIn;
    version_ = derIn.readInteger().intValue();
    try {
      // The algorithms are added as enabled. Algorithms already given to the constructor are found
      // by OID and not added twice.
      digests_.addDigests((AlgorithmID[]) ASN.parseSequenceOf(DerCoder.decode(derIn), AlgorithmID.class));
    } catch (CodingException ex) {
      throw new CMSParsingException("Error parsing digest algorithms: " + ex.getMessage());
    }
    EncapsulatedContentInfoStream contentInfo = new EncapsulatedContentInfoStream(derIn);
    contentType_ = contentInfo.getContentType();
    // The header is written before mode_ is set. Whether eContent is opened depends only on what
    // was parsed.
    if (outputStream_ != null) {
      writeHeader(contentInfo.hasContent());
    }
    mode_ = contentInfo.hasContent() ? IMPLICIT : EXPLICIT;
    // In explicit mode the content is the stream given to the constructor, if any. It may already
    // be wrapped, and wrap adds engines only for entries without one.
    InputStream content = (mode_ == IMPLICIT) ? contentInfo.getInputStream() : inputStream_;
    try {
      // digested while read, also a content given apart (explicit) with the algorithms just read
      content = (content == null) ? null : digests_.wrap(content);
    } catch (NoSuchAlgorithmException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
    // Without eContent nothing separates the header from certificates and signer infos, so they
    // are read at once rather than at the end of the content.
    if (mode_ == EXPLICIT) {
      inputStream_ = content;
      notifyEOF();
      return;
    }
    if (outputStream_ != null) {
      copy_ = new DataOutputStream(outputStream_, false);
      // Every byte the caller reads from the content is also written to the copy, so the copy only
      // completes if the content is read to its end.
      content = new TeeInputStream(content, copy_);
    }
    NotifyEOFInputStream in = new NotifyEOFInputStream(content);
    // notifyEOF fires when the content ends. Until then certSet_, crls_ and signerInfos_ hold
    // nothing parsed.
    in.addEOFListener(this);
    inputStream_ = in;
  }

  /**
   * Writes the parsed SignedData up to its content to outputStream_, as indefinite-length
   * ContentInfo, with all digest algorithms (also those given before parsing, for signers added
   * later).
   */
  private void writeHeader(boolean content) throws IOException {
    try {
      // 0x30 0x80 opens a SEQUENCE with indefinite length (BER). This one is the ContentInfo, so
      // the closing end-of-contents octets must be written later by whoever finishes the copy.
      outputStream_.write(new byte[] { 0x30, (byte) 0x80 });
      outputStream_.write(DerCoder.encode(ObjectID.cms_signedData));
      // Each 0x80 length opens an indefinite-length element: the explicit [0] of the ContentInfo,
      // then the SignedData SEQUENCE itself. Each needs its own two zero bytes at the end.
      outputStream_.write(new byte[] { (byte) 0xA0, (byte) 0x80, 0x30, (byte) 0x80 });
      outputStream_.write(DerCoder.encode(new INTEGER(version_)));
      // The set comes from digests_, not from the parsed field, so algorithms added before
      // decoding (for signers added later) are listed as well.
      outputStream_.write(DerCoder.encode(ASN.createSetOf(digests_.getAlgorithms())));
      // Opens the EncapsulatedContentInfo, which notifyEOF closes with two zero bytes.
      outputStream_.write(new byte[] { 0x30, (byte) 0x80 });
      outputStream_.write(DerCoder.encode(contentType_));
      if (content) {
        // eContent [0] is opened only when the parsed message carries content. notifyEOF writes
        // its extra end-of-contents octets only when copy_ was set, which happens only in implicit
        // mode.
        outputStream_.write(new byte[] { (byte) 0xA0, (byte) 0x80 });
      }
    } catch (CodingException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Reads certificates, CRLs and signer infos once the content has been read.
   */
  public void notifyEOF() throws IOException {
    if (outputStream_ != null) {
      // end the copy of the content, of eContent [0] and of the EncapsulatedContentInfo
      if (copy_ != null) {
        copy_.close();
        // Two zero bytes are the BER end-of-contents octets. These close eContent [0], and only
        // when content was copied.
        outputStream_.write(new byte[2]);
      }
      // These close the EncapsulatedContentInfo, which is always opened by writeHeader.
      outputStream_.write(new byte[2]);
    }
    try {
      while (thisObject_.nextIsContextSpecific()) {
        // Both optional fields are IMPLICIT SET OF types, so each context-specific tag is read as
        // a SET (universal tag 17). A repeated tag replaces the earlier set.
        int tag = thisObject_.readContextSpecific(17);
        if (tag == 0) {
          certSet_ = new CertificateSet(thisObject_);
        } else if (tag == 1) {
          crls_ = new RevocationInfoChoices(thisObject_);
        } else {
          throw new IOException("Invalid implicit tag " + tag + "!");
        }
      }
      DerInputStream set = thisObject_.readSet();
      // A next tag of -1 ends the SignerInfos set. An empty set leaves signerInfos_ unchanged.
      while (set.nextTag() != -1) {
        SignerInfo signerInfo = new SignerInfo(Utils.readEncodedBytes(set), securityProvider_);
        signerInfo.setParent(this);
        signerInfos_.addElement(signerInfo);
      }
      // Consumes the end of the SignedData. Anything left over, or a missing end, makes the parse
      // fail here.
      thisObject_.readEOC();
    } catch (CMSParsingException ex) {
      throw new IOException("Error parsing SignedData: " + ex.getMessage());
    } catch (CodingException ex) {
      throw new IOException("Error parsing SignerInfo: " + ex.getMessage());
    }
  }

  /**
   * Adds a signer. Its signature value is computed when the signer is encoded, after the content.
   *
   * @param signerInfo the signer
   * @exception NoSuchAlgorithmException if the signer does not fit the content type
   */
  public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {
    try {
      signerInfo.checkContentType(contentType_);
    } catch (CMSException ex) {
      throw new NoSuchAlgorithmException(ex.getMessage());
    }
    signerInfo.setParent(this);
    if (signerInfo.getSecurityProvider() == null) {
      signerInfo.setSecurityProvider(securityProvider_);
    }
    // A signer that already carries its signature value does not need the content digested. Its
    // algorithm is listed but stays disabled unless another signer or the caller enables it.
    digests_.addDigest(signerInfo.getDigestAlgorithm(), signerInfo.getSignatureValue() == null);
    signerInfos_.addElement(signerInfo);
    // Any version-3 signer raises the SignedData to version 3 (RFC 5652, 5.1). The version is
    // never lowered, even if that signer is later removed.
    if (version_ < 3 && signerInfo.getVersion() == 3) {
      version_ = 3;
    }
  }

  /**
   * Replaces the signers.
   *
   * @param signerInfos the signers
   * @exception NoSuchAlgorithmException see addSignerInfo
   */
  public void setSignerInfos(SignerInfo[] signerInfos) throws NoSuchAlgorithmException {
    // Only the signers are dropped; their digest algorithms stay in digests_. If addSignerInfo
    // throws partway, the list holds only the signers added before the failure.
    signerInfos_.removeAllElements();
    for (int i = 0; i < signerInfos.length; i++) {
      addSignerInfo(signerInfos[i]);
    }
  }

  /**
   * Returns the signers.
   *
   * @return the SignerInfos
   */
  public SignerInfo[] getSignerInfos() {
    SignerInfo[] signerInfos = new SignerInfo[signerInfos_.size()];
    signerInfos_.copyInto(signerInfos);
    return signerInfos;
  }

  /**
   * Drops the signature values of all signers, so that they are computed again when encoding.
   *
   * @param removeSignedAttributes whether to drop the signed attributes too
   * @param removeMessageDigest whether to drop the message-digest attribute, so that it is
   *          computed again
   */
  public void clearSignatures(boolean removeSignedAttributes, boolean removeMessageDigest) {
    for (Enumeration e = signerInfos_.elements(); e.hasMoreElements();) {
      SignerInfo signerInfo = (SignerInfo) e.nextElement();
      signerInfo.clearSignature(removeMessageDigest);
      if (removeSignedAttributes) {
        signerInfo.setSignedAttributes(null);
      }
    }
  }

  /**
   * Verifies the signature of the signer at the given index with the public key of its
   * certificate, which must be included.
   *
   * @param signerInfoIndex the index of the signer
   * @return the signer's certificate
   * @exception CMSSignatureException if the signature is invalid or cannot be verified
   */
  public X509Certificate verify(int signerInfoIndex) throws CMSSignatureException {
    SignerInfo signerInfo = getSignerInfo(signerInfoIndex);
    X509Certificate cert;
    try {
      cert = getCertificate(signerInfo.getSignerIdentifier());
    } catch (CMSException ex) {
      throw new CMSSignatureException("Signer certificate not included: " + ex.getMessage());
    }
    verify(signerInfo, cert.getPublicKey());
    return cert;
  }

  /**
   * Verifies the signature of the signer that the given certificate identifies.
   *
   * @param signerCertificate the signer's certificate
   * @return the signer
   * @exception CMSSignatureException if there is no such signer or the signature is invalid
   */
  public SignerInfo verify(X509Certificate signerCertificate) throws CMSSignatureException {
    for (Enumeration e = signerInfos_.elements(); e.hasMoreElements();) {
      SignerInfo signerInfo = (SignerInfo) e.nextElement();
      // Only the first signer matching the certificate is verified, even if several match.
      if (signerInfo.isSignerCertificate(signerCertificate)) {
        verify(signerInfo, signerCertificate.getPublicKey());
        return signerInfo;
      }
    }
    throw new CMSSignatureException("No signer for the given certificate!");
  }

  /**
   * Verifies the signature of the signer at the given index with the given public key.
   *
   * @param publicKey the signer's public key
   * @param signerInfoIndex the index of the signer
   * @exception CMSSignatureException if the signature is invalid or cannot be verified
   */
  public void verify(PublicKey publicKey, int signerInfoIndex) throws CMSSignatureException {
    verify(getSignerInfo(signerInfoIndex), publicKey);
  }

  /**
   * Verifies the signer's signature after checking its content-type attribute, if it has signed
   * attributes, against the content type (RFC 5652, 5.6).
   */
  private void verify(SignerInfo signerInfo, PublicKey publicKey) throws CMSSignatureException {
    try {
      signerInfo.checkContentType(contentType_);
    } catch (CMSException ex) {
      throw new CMSSignatureException(ex.getMessage());
    }
    signerInfo.verify(publicKey);
  }

  private SignerInfo getSignerInfo(int index) throws CMSSignatureException {
    // Any index outside 0..size-1 is reported as a signature exception rather than an
    // ArrayIndexOutOfBoundsException.
    if (index < 0 || index >= signerInfos_.size()) {
      throw new CMSSignatureException("No SignerInfo at index " + index + "!");
    }
    return (SignerInfo) signerInfos_.elementAt(index);
  }

  /**
   * Returns the included certificate that the given identifier identifies.
   *
   * @param certificateIdentifier the identifier
   * @return the certificate
   * @exception CMSException if no such certificate is included
   */
  public X509Certificate getCertificate(CertificateIdentifier certificateIdentifier) throws CMSException {
    X509Certificate cert = certSet_.getX509Certificate(certificateIdentifier);
    if (cert == null) {
      throw new CMSException("Certificate not found!");
    }
    return cert;
  }

  /**
   * Returns the included certificates.
   */
  public Certificate[] getCertificates() {
    return certSet_.getCertificates();
  }

  /**
   * Returns the included X.509 certificates.
   */
  public X509Certificate[] getX509Certificates() {
    return certSet_.getX509Certificates();
  }

  /**
   * Returns the included attribute certificates.
   */
  public AttributeCertificate[] getAttributeCertificates() {
    return certSet_.getAttributeCertificates();
  }

  /**
   * Returns the certificate set.
   */
  public CertificateSet getCertificateSet() {
    return certSet_;
  }

  /**
   * Sets the certificates to include; null removes all.
   */
  public void setCertificates(Certificate[] certificates) {
    if (certificates == null) {
      certSet_.removeAllCertificates();
    } else {
      certSet_.setCertificates(certificates);
    }
  }

  /**
   * Sets the certificate set; null removes all certificates.
   */
  public void setCertificateSet(CertificateSet certificateSet) {
    certSet_ = (certificateSet == null) ? new CertificateSet() : certificateSet;
  }

  /**
   * Returns the included X.509 CRLs.
   */
  public X509CRL[] getCRLs() {
    return crls_.getX509CRLs();
  }

  /**
   * Sets the CRLs to include; null removes all.
   */
  public void setCRLs(X509CRL[] crls) {
    if (crls == null) {
      crls_.removeAllRevocationInfos();
    } else {
      crls_.setRevocationInfos(crls);
    }
  }

  /**
   * Returns the digest algorithms.
   */
  public AlgorithmID[] getDigestAlgorithms() {
    return digests_.getAlgorithms();
  }

  /**
   * Returns the content's digest for the given algorithm; the content must have been read.
   *
   * @param digestAlgorithm the digest algorithm
   * @return the digest
   * @exception NoSuchAlgorithmException if the content is not digested with this algorithm
   */
  public byte[] getMessageDigest(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException {
    return digests_.getMessageDigest(digestAlgorithm);
  }

  /**
   * Returns the content stream; a parsed content is digested while it is read.
   */
  public InputStream getInputStream() {
    return inputStream_;
  }

  /**
   * Sets the content stream, digested with the digest algorithms while it is read.
   *
   * @param is the content
   */
  public void setInputStream(InputStream is) {
    // Engines and values from earlier content are dropped, so the new content is digested from its
    // first byte.
    digests_.reset();
    // Assigned before wrapping so that, if an algorithm is unsupported, the unwrapped stream
    // remains.
    inputStream_ = is;
    try {
      inputStream_ = (is == null) ? null : digests_.wrap(is);
    } catch (NoSuchAlgorithmException ex) {
      // left unwrapped: encoding reports the unsupported algorithm
    }
  }

  /**
   * Returns the content type, id-signedData.
   */
  public ObjectID getContentType() {
    return ObjectID.cms_signedData;
  }

  /**
   * Returns the SecurityProvider set, or null.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider_;
  }

  /**
   * Sets the block size for encoding the content; not positive for the default (SignedData: definite
   * length).
   */
  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }

  /**
   * Sets a listener called while encoding, before the signature values are computed.
   *
   * @param listener the listener
   * @exception NoSuchAlgorithmException not thrown here
   */
  public void setSDSEncodeListener(SDSEncodeListener listener) throws NoSuchAlgorithmException {
    encodeListener_ = listener;
  }

  /**
   * Returns this SignedData as ASN.1 object; the content is read while encoding.
   *
   * @return the SignedData SEQUENCE
   * @exception CMSException if it cannot be encoded
   */
  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(-1);
  }

  /**
   * Returns this SignedData as ASN.1 object; the content is read and digested while encoding,
   * then the signatures are computed and certificates, CRLs and signer infos added.
   *
   * @param blockSize the block size for the content, not positive for the one set
   * @return the SignedData SEQUENCE
   * @exception CMSException if it cannot be encoded
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    if (blockSize <= 0) {
      blockSize = blockSize_;
    }
    if (inputStream_ != null) {
      try {
        // wrap adds engines only for enabled entries that have neither an engine nor a value. A
        // stream wrapped earlier by setInputStream is therefore not digested twice.
        inputStream_ = digests_.wrap(inputStream_);
      } catch (NoSuchAlgorithmException ex) {
        throw new CMSException(ex.getMessage());
      }
    }
    // In explicit mode, or without a content stream, eContent is omitted and only the content type
    // is encoded.
    EncapsulatedContentInfoStream contentInfo = (mode_ == IMPLICIT && inputStream_ != null)
        ? new EncapsulatedContentInfoStream(inputStream_, contentType_)
        : new EncapsulatedContentInfoStream(contentType_);
    contentInfo.setBlockSize(blockSize);
    SEQUENCE signedData = new SEQUENCE(true);
    try {
      signedData.addComponent(new INTEGER(version_));
      signedData.addComponent(ASN.createSetOf(digests_.getAlgorithms()));
    } catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }
    signedData.addComponent(contentInfo.toASN1Object());
    // The remaining components are appended by encodeCalled during encoding, after the content has
    // been read and digested, because the signatures need those digests.
    signedData.addEncodeListener(this, 0, 2);
    return signedData;
  }

  /**
   * Adds certificates, CRLs and signer infos (whose signatures are computed now) once the content
   * has been encoded.
   */
  public void encodeCalled(ASN1Object signedData, int id) throws CodingException {
    try {
      // In explicit mode the content is not part of the encoding, so it is read to its end here
      // only to complete the digests.
      if (mode_ == EXPLICIT && inputStream_ != null) {
        // the content is not encoded, only digested
        Utils.copyStream(inputStream_, null, null);
      }
      if (encodeListener_ != null) {
        // The listener runs after all digests are complete but before the signer infos, and thus
        // the signatures, are encoded.
        encodeListener_.beforeComputeSignature(this);
      }
    } catch (IOException ex) {
      throw new CodingException("Error reading content: " + ex.toString());
    } catch (CMSException ex) {
      throw new CodingException(ex.toString());
    }
    // Empty certificate and CRL sets are omitted because both fields are OPTIONAL.
    if (!certSet_.isEmpty()) {
      signedData.addComponent(new CON_SPEC(0, certSet_.toASN1Object(), true));
    }
    if (!crls_.isEmpty()) {
      signedData.addComponent(new CON_SPEC(1, crls_.toASN1Object(), true));
    }
    // The signer infos come last, matching the SignedData syntax.
    signedData.addComponent(ASN.createSetOf(signerInfos_));
  }

  /**
   * Writes this SignedData, wrapped in a ContentInfo, to the given stream.
   *
   * @param os the stream to write to
   * @exception IOException if writing fails
   */
  public void writeTo(OutputStream os) throws IOException {
    writeTo(os, -1);
  }

  /**
   * Writes this SignedData, wrapped in an indefinite-length ContentInfo, to the given stream.
   *
   * @param os the stream to write to
   * @param blockSize the block size for the content, not positive for the one set
   * @exception IOException if writing fails
   */
  public void writeTo(OutputStream os, int blockSize) throws IOException {
    try {
      SEQUENCE contentInfo = new SEQUENCE(true);
      contentInfo.addComponent(ObjectID.cms_signedData);
      // The SignedData goes into the explicit [0] of the ContentInfo.
      contentInfo.addComponent(new CON_SPEC(0, toASN1Object(blockSize)));
      DerCoder.encodeTo(contentInfo, os);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  public String toString() {
    return toString(false);
  }

  /**
   * Returns a description of this SignedData; verbose describes each signer.
   */
  public String toString(boolean verbose) {
    StringBuffer sb = new StringBuffer();
    sb.append("Version: ").append(version_).append("\n");
    // A SignedDataStream created empty for decoding has no content type until decode runs.
    sb.append("EncapsulatedContentType: ").append(contentType_ == null ? "-" : contentType_.getName()).append("\n");
    if (!certSet_.isEmpty()) {
      sb.append(certSet_);
    }
    if (!crls_.isEmpty()) {
      sb.append(crls_);
    }
    sb.append("SignerInfos: ").append(signerInfos_.size()).append("\n");
    if (verbose) {
      for (int i = 0; i < signerInfos_.size(); i++) {
        sb.append("SignerInfo ").append(i + 1).append(": {\n");
        Utils.printIndented(((SignerInfo) signerInfos_.elementAt(i)).toString(true), true, sb);
        sb.append("\n}\n");
      }
    }
    return sb.toString();
  }

  /**
   * A digest algorithm and the content's digest: set as value, or computed by an engine while the
   * content is read.
   */
  static class DigestEntry {

    AlgorithmID algorithm;

    /** Whether the content is digested for it; false when a signer brings its signature. */
    boolean enabled;

    InputStreamHashEngine engine;

    byte[] value;

    DigestEntry(AlgorithmID algorithm, boolean enabled) {
      this.algorithm = algorithm;
      this.enabled = enabled;
    }
  }

  /**
   * The digest algorithms, each once, with the content's digests (the field digests_); modelled on
   * SignedDataOutputStream's DigestVector.
   */
  class DigestVector extends Vector {

    private DigestEntry find(AlgorithmID algorithm) {
      for (int i = 0; i < elementCount; i++) {
        DigestEntry entry = (DigestEntry) elementData[i];
        // Entries are matched by OID alone, so two AlgorithmIDs that differ only in their
        // parameters count as the same algorithm.
        if (entry.algorithm.getAlgorithm().equals(algorithm.getAlgorithm())) {
          return entry;
        }
      }
      return null;
    }

    /**
     * Adds the algorithms not yet contained.
     */
    void addDigests(AlgorithmID[] algorithms) {
      for (int i = 0; i < algorithms.length; i++) {
        addDigest(algorithms[i], true);
      }
    }

    /**
     * Tells whether the algorithm is contained.
     */
    boolean hasDigest(AlgorithmID algorithm) {
      return find(algorithm) != null;
    }

    /**
     * Adds the algorithm if not contained; enabled means the content is digested for it.
     */
    void addDigest(AlgorithmID algorithm, boolean enabled) {
      DigestEntry entry = find(algorithm);
      if (entry == null) {
        addElement(new DigestEntry(algorithm, enabled));
      } else if (enabled) {
        entry.enabled = true;
      }
    }

    /**
     * Adds the algorithm with the given digest value, or sets its value.
     */
    void setDigestValue(AlgorithmID algorithm, byte[] digest) {
      // An entry with a value is skipped by wrap, so this digest is used instead of one computed
      // from the content.
      addDigest(algorithm, true);
      find(algorithm).value = digest;
    }

    /**
     * Digests the given content for all algorithms (SignedData passes true for all).
     */
    void digestContent(byte[] content, boolean all) throws NoSuchAlgorithmException {
      for (int i = 0; i < elementCount; i++) {
        DigestEntry entry = (DigestEntry) elementData[i];
        // Every entry is digested, enabled or not, and earlier values are overwritten.
        entry.value = provider().getHash(entry.algorithm, content);
      }
    }

    /**
     * Returns the algorithms.
     */
    AlgorithmID[] getAlgorithms() {
      AlgorithmID[] algorithms = new AlgorithmID[elementCount];
      for (int i = 0; i < elementCount; i++) {
        algorithms[i] = ((DigestEntry) elementData[i]).algorithm;
      }
      return algorithms;
    }

    /**
     * Wraps the content stream in a hash engine for each enabled algorithm that has neither an
     * engine nor a value.
     */
    InputStream wrap(InputStream in) throws NoSuchAlgorithmException {
      SecurityProvider provider = provider();
      for (int i = 0; i < elementCount; i++) {
        DigestEntry entry = (DigestEntry) elementData[i];
        if (entry.enabled && entry.engine == null && entry.value == null) {
          // Each engine wraps the stream returned by the previous one, so reading the outermost
          // stream feeds every engine. Entries that already have an engine are skipped, so calling
          // wrap again does not add a second engine.
          entry.engine = provider.getInputStreamHashEngine(entry.algorithm, in);
          in = entry.engine.getInputStream();
        }
      }
      return in;
    }

    /**
     * Drops all engines and values, for new content.
     */
    void reset() {
      for (int i = 0; i < elementCount; i++) {
        DigestEntry entry = (DigestEntry) elementData[i];
        entry.engine = null;
        entry.value = null;
      }
    }

    /**
     * Returns the digest for the algorithm, from its value or its engine.
     */
    byte[] getMessageDigest(AlgorithmID algorithm) throws NoSuchAlgorithmException {
      DigestEntry entry = find(algorithm);
      if (entry == null) {
        throw new NoSuchAlgorithmException("No such MessageDigest: " + algorithm.getName());
      }
      if (entry.value == null) {
        if (entry.engine == null) {
          throw new CMSRuntimeException("Message digest not calculated yet: no content set!");
        }
        // The hash is cached in value. Content read after this first call does not change the
        // returned digest, so the content should be read to its end first.
        entry.value = entry.engine.getHash();
      }
      return entry.value;
    }

    private SecurityProvider provider() {
      // The default provider is looked up on every call while securityProvider_ is null.
      return (securityProvider_ == null) ? SecurityProvider.getSecurityProvider() : securityProvider_;
    }
  }
}
