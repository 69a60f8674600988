package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.InternalErrorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/**
 * This class represents the CMS SignedData content type. If no security
 * provider is set, the default security provider is used for the required
 * digest operations.
 **/
public class SignedData extends SignedDataStream implements Content {

  /**
   * Temporary storage of the content.
   */
  byte[] content;

  /**
   * The TBS message data wrapped in an ASN.1 object.
   */
  private EncapsulatedContentInfo contentInfo;

  /**
   * Create a new, empty SignedData object. Use the setXXX and addXXX
   * methods to fill this structure.
   */
  protected SignedData() {
    // A negative block size means no block size is set, so toASN1Object encodes with definite
    // lengths unless a caller passes a positive size.
    super.blockSize_ = -1;
  }

  /**
   * Create a new SignedData object from given ASN.1 object.
   * 
   * @param in
   *          the ASN1 object the SignedData shall be constructed from.
   * @exception CMSParsingException
   *              an error occurred parsing the structure.
   */
  public SignedData(ASN1Object in) throws CMSParsingException {
    this(in, null);
  }

  /**
   * Create a new SignedData object from given ASN.1 object.
   * 
   * @param in
   *          the ASN1 object the SignedData shall be constructed from.
   * @param securityProvider
   *          the SecurityProvider for the requested operations.
   * @exception CMSParsingException
   *              an error occurred parsing the structure.
   */
  public SignedData(ASN1Object in, SecurityProvider securityProvider) throws CMSParsingException {
    this();
    super.securityProvider_ = securityProvider;
    this.decode(in);
  }

  /**
   * Create a new SignedData object with the given contentType.
   * 
   * @param contentType
   *          The object ID that specifies the type of content within this
   *          SignedData structure.
   */
  public SignedData(ObjectID contentType) {
    super(contentType);
    super.blockSize_ = -1;
  }

  /**
   * Create a new SignedData object from the given input stream.
   * 
   * @param in
   *          the input stream containing the SignedData.
   * @exception CMSParsingException
   *              an error occurred parsing the structure.
   * @exception IOException
   *              an I/O error occurred reading the stream.
   */
  public SignedData(InputStream in) throws CMSParsingException, IOException {
    this(in, null);
  }

  /**
   * Create a new SignedData object from the given input stream.
   * 
   * @param in
   *          the input stream containing the SignedData.
   * @param securityProvider
   *          the SecurityProvider for the requested operations.
   * @exception CMSParsingException
   *              an error occurred parsing the structure.
   * @exception IOException
   *              an I/O error occurred reading the stream.
   */
  public SignedData(InputStream in, SecurityProvider securityProvider) throws CMSParsingException, IOException {
    this();
    super.securityProvider_ = securityProvider;
    this.decode(in);
  }

  /**
   * Creates a new SignedData object with given content. This object will be
   * created with content type id-data.
   * 
   * @param content
   *          the content to be signed.
   * @param mode
   *          the encoding mode for this SignedData object: 1 for implicit
   *          encoding, 2 for explicit encoding of the content inside the
   *          encapsulated content field of the SignedData object.
   * @exception IllegalArgumentException
   *              if given mode is neither 1 nor 2.
   */
  public SignedData(byte[] content, int mode) {
    this();
    // Only 1 (implicit, content carried inside the structure) and 2 (explicit, content kept
    // outside) are accepted; any other value is rejected before a field is set.
    if (mode != IMPLICIT && mode != EXPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected " + IMPLICIT
          + " (implicit) or " + EXPLICIT + " (explicit)");
    }
    // The array is stored as given, so later changes by the caller to it change the content that
    // gets digested and encoded.
    this.content = content;
    super.mode_ = mode;
    super.contentType_ = ObjectID.cms_data;
  }

  /**
   * Creates a new SignedData object with given content and content type.
   * 
   * @param content
   *          the content to be signed.
   * @param contentType
   *          the content type of the content to be signed.
   * @param mode
   *          the encoding mode for this SignedData object: 1 for implicit
   *          encoding, 2 for explicit encoding of the content inside the
   *          encapsulated content field of the SignedData object.
   * @exception NullPointerException
   *              if given contentType is null.
   * @exception IllegalArgumentException
   *              if given mode is neither 1 nor 2.
   */
  public SignedData(byte[] content, ObjectID contentType, int mode) {
    this();
    if (contentType == null) {
      throw new NullPointerException("contentType must not be null!");
    }
    if (mode != IMPLICIT && mode != EXPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected " + IMPLICIT
          + " (implicit) or " + EXPLICIT + " (explicit)");
    }
    this.content = content;
    super.mode_ = mode;
    super.contentType_ = contentType;

    // Any content type other than id-data raises the version to 3; id-data keeps the version the
    // superclass constructor set.
    if (!super.contentType_.equals(ObjectID.cms_data)) {
      super.version_ = 3;
    }
  }

  /**
   * Creates a new SignedData object with given content and digest algorithms.
   * SignerInfo objects, Certificates and CRLs can be added later. This
   * SignedData object uses explicit mode (2), so the content will not be
   * added to the content field of the SignedData object.
   * 
   * @param content
   *          the content to be signed.
   * @param digestAlgorithms
   *          the digest algorithms used to create this signed data object. The
   *          hash values of the content with given algorithm identifiers will
   *          be computed.
   * @exception NoSuchAlgorithmException
   *              if a given digest algorithm is not supported.
   */
  public SignedData(byte[] content, AlgorithmID[] digestAlgorithms) throws NoSuchAlgorithmException {
    this(content, digestAlgorithms, null);
  }

  /**
   * Creates a new SignedData object with given content and digest algorithms.
   * SignerInfo objects, Certificates and CRLs can be added later. This
   * SignedData object uses explicit mode (2), so the content will not be
   * added to the content field of the SignedData object.
   * 
   * @param content
   *          the content to be signed.
   * @param digestAlgorithms
   *          the digest algorithms used to create this signed data object. The
   *          hash values of the content with given algorithm identifiers will
   *          be computed.
   * @param securityProvider
   *          the SecurityProvider for the requested operations.
   * @exception NoSuchAlgorithmException
   *              if a given digest algorithm is not supported.
   */
  public SignedData(byte[] content, AlgorithmID[] digestAlgorithms, SecurityProvider securityProvider)
      throws NoSuchAlgorithmException {
    this();
    super.securityProvider_ = securityProvider;

    // Set before processContent, which digests this field for every digest algorithm already
    // registered.
    this.content = content; // needed by processContent()
    // Explicit mode: toASN1Object leaves the content out of the encapsulated content info.
    super.mode_ = EXPLICIT;
    super.contentType_ = ObjectID.cms_data;
    super.digests_.addDigests(digestAlgorithms);

    processContent();
  }

  /**
   * Adds a digest algorithm. If this SignedData object has content, the
   * digest value of that content will be computed.
   * 
   * @param algorithm
   *          the algorithm to be used in computing the message digest.
   * @exception NoSuchAlgorithmException
   *              if the algorithm is not supported by the security provider.
   */
  public void addDigestAlgorithm(AlgorithmID algorithm) throws NoSuchAlgorithmException {
    // only digest algorithms not already contained are added
    if (!super.digests_.hasDigest(algorithm)) {
      // Without content only the algorithm is recorded; its digest can be filled in once content
      // is set.
      if (content != null) {
        SecurityProvider securityProvider = super.securityProvider_;
        if (securityProvider == null) {
          // A null provider falls back to the default SecurityProvider, as the class description
          // states.
          securityProvider = SecurityProvider.getSecurityProvider();
        }
        byte[] digest = securityProvider.getHash(algorithm, content);
        super.digests_.setDigestValue(algorithm, digest);
      } else {
        super.digests_.addDigest(algorithm, false);
      }
    }
  }

  /**
   * Adds a signer with specified signature to this SignedData object.
   * 
   * @param signerInfo
   *          the signerInfo object describing a signer and a signature.
   * @exception NoSuchAlgorithmException
   *              if a digest algorithm required by signerInfo is not supported.
   */
  public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {

    try {
      // Checked against this object's content type first; a CMSException here is reported as
      // NoSuchAlgorithmException, so callers see one exception type for a rejected signer.
      signerInfo.checkContentType(this.contentType_);
    } catch (CMSException ex) {
      throw new NoSuchAlgorithmException(ex.getMessage());
    }

    signerInfo.setParent(this);

    if (signerInfo.getSecurityProvider() == null) {
      // A signer with no provider of its own inherits this object's provider, which may itself be
      // null.
      signerInfo.setSecurityProvider(super.securityProvider_);
    }

    // only digest algorithms not already contained are added
    AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
    if (!super.digests_.hasDigest(digestAlgorithm)) {
      // A digest is computed only when content exists and the signer has no signature value yet; a
      // signer that arrives already signed just has its algorithm recorded.
      if (content != null && signerInfo.getSignatureValue() == null) {
        SecurityProvider securityProvider = super.securityProvider_;
        if (securityProvider == null) {
          securityProvider = SecurityProvider.getSecurityProvider();
        }
        byte[] digest = securityProvider.getHash(digestAlgorithm, content);
        super.digests_.setDigestValue(digestAlgorithm, digest);
      } else {
        super.digests_.addDigest(digestAlgorithm, false);
      }
    }

    // The signature is computed only when content is present; without content the signer is added
    // unsigned.
    if (content != null) {
      // compute the signature value
      try {
        signerInfo.sign();
      } catch (CMSException ex) {
        throw new NoSuchAlgorithmException("Error computing signature value: " + ex.toString());
      }
    }

    super.signerInfos_.addElement(signerInfo);
    // The version only ever rises to 3 here and is never lowered, so one version-3 signer is
    // enough to keep the whole structure at 3.
    if (super.version_ < 3 && signerInfo.getVersion() == 3) {
      super.version_ = 3;
    }
  }

  /**
   * Decode the given ASN.1 object and initialize this SignedData object with
   * the information contained in the given ASN1 object.
   * 
   * @param in
   *          contains the encoded SignedData.
   * @exception CMSParsingException
   *              an error occurred parsing the structure.
   */
  public void decode(ASN1Object in) throws CMSParsingException {
    try {
      // The object is re-encoded to DER and parsed through the stream decoder, so both decode
      // paths share a single parser.
      decode(new ByteArrayInputStream(DerCoder.encode(in)));
    } catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Decodes the given input stream and initialize this SignedData object with
   * the information contained in the given encoding.
   * 
   * @param in
   *          contains the encoded SignedData.
   * @exception IOException
   *              an I/O error occurred reading the stream.
   * @exception CMSParsingException
   *              an error occurred parsing the encoded data.
   */
  public void decode(InputStream in) throws IOException, CMSParsingException {

    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }
    DerInputStream derIn = (DerInputStream) in;

    // The outer SEQUENCE is either a full ContentInfo wrapping SignedData or the SignedData
    // itself.
    derIn = derIn.readSequence();

    // look, if the stream provides the content type object id (tag 6)
    if (derIn.nextTag() == 6) {
      // The leading OBJECT IDENTIFIER is present only in the ContentInfo form, and it must be
      // id-signedData; its [0] explicit field holds the inner SignedData SEQUENCE.
      ObjectID type = derIn.readObjectID();
      if (!type.equals(ObjectID.cms_signedData)) {
        throw new CMSParsingException("Content type not SignedData!");
      }

      derIn = derIn.readContextSpecific().readSequence();
    }
    super.thisObject_ = derIn;

    super.version_ = super.thisObject_.readInteger().intValue();

    // read the digest algorithms
    try {
      super.digests_.addDigests((AlgorithmID[]) ASN.parseSequenceOf(DerCoder.decode(super.thisObject_),
          AlgorithmID.class));
    } catch (CodingException ex) {
      throw new IOException("Error parsing digest algorithms!");
    }

    contentInfo = new EncapsulatedContentInfo(super.thisObject_);
    super.contentType_ = contentInfo.getContentType();
    // Without encapsulated content the structure is treated as explicit (mode 2) and no digests
    // are computed here; the content must be supplied later.
    if (!contentInfo.hasContent()) {
      super.mode_ = EXPLICIT;
      notifyEOF();
      return;
    }
    content = contentInfo.getContent();

    // compute the digest values of the content
    try {
      // An unsupported digest algorithm found while parsing is reported as a parsing error.
      this.processContent();
    } catch (NoSuchAlgorithmException e) {
      throw new CMSParsingException(e.getMessage());
    }
    notifyEOF();
  }

  /**
   * Returns the content of this SignedData object.
   * 
   * @return a byte array containing the content to be signed.
   */
  public byte[] getContent() {
    return content;
  }

  /**
   * Returns this SignedData object encoded into a byte array.
   * 
   * @exception CMSException
   *              is throw if an I/O error occurs generating the encoding.
   * @return a byte array containing the encoded SignedData object.
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream os = new ByteArrayOutputStream();

      DerCoder.encodeTo(toASN1Object(), os);
      return os.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Returns an input stream from which the content of this SignedData object
   * can be read.
   * 
   * @return an input stream from which the content may be read or null, if the
   *         object does not contain any content.
   */
  public InputStream getInputStream() {
    if (content == null) {
      return null;
    }
    return new ByteArrayInputStream(content);
  }

  /**
   * Sets the content of this SignedData object.
   * 
   * @param content
   *          - the content to be signed.
   */
  public void setContent(byte[] content) {
    this.content = content;
    try {
      // Digesting the new content may fail for an unsupported algorithm; that failure is dropped,
      // so setContent never throws.
      super.digests_.digestContent(content, true);
    } catch (Exception ex) {
      // ignored
    }
  }

  /**
   * Sets the input stream to read the content to be signed from. If the given
   * <code>is</code> is not <code>null</code> the content will be read from the
   * input stream.
   * 
   * @param is
   *          the input stream to read the content from.
   */
  public void setInputStream(InputStream is) {
    super.setInputStream(is);
    if (is != null) {
      try {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The whole stream is read into memory at once so the content also becomes available as a
        // byte array.
        Utils.copyStream(super.inputStream_, os, null);
        content = os.toByteArray();
      } catch (Exception ex) {
        throw new InternalErrorException("Error reading from stream!", ex);
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////
  // internal helper methods

  /**
   * Computes the digest values of the content.
   * This method assumes that the "content" member variable is not null.
   * 
   * @exception NoSuchAlgorithmException
   *              if an unsupported algorithm is used.
   */
  private void processContent() throws NoSuchAlgorithmException {
    super.digests_.digestContent(content, true);
  }

  /////////////////////////////////////////////////////////////////////////
  // encoding related methods

  protected ASN1Object toASN1Object(int blockSize) throws CMSException {

    // A negative argument means use the block size configured on this object.
    if (blockSize < 0) {
      blockSize = super.blockSize_;
    }
    // Content is embedded only in implicit mode and only when content exists; otherwise just the
    // content type is encoded.
    if (super.mode_ == IMPLICIT && content != null) {
      contentInfo = new EncapsulatedContentInfo(content, super.contentType_);
      contentInfo.setBlockSize(blockSize);
    } else {
      contentInfo = new EncapsulatedContentInfo(super.contentType_);
    }

    // A positive block size gives an indefinite-length SEQUENCE; zero or a negative size gives a
    // definite length.
    ConstructedType sequence = new SEQUENCE(blockSize > 0);
    // indefinite length encoding if a positive block size is set
    try {
      sequence.addComponent(new INTEGER(super.version_));
      sequence.addComponent(ASN.createSetOf(super.digests_.getAlgorithms()));
      sequence.addComponent(contentInfo.toASN1Object());
      // The certificates [0] and CRLs [1] fields are optional and left out when null or empty, so
      // no empty implicit set gets emitted.
      if (super.certSet_ != null && !super.certSet_.isEmpty()) {
        sequence.addComponent(new CON_SPEC(0, super.certSet_.toASN1Object(), true));
      }
      if (super.crls_ != null && !super.crls_.isEmpty()) {
        sequence.addComponent(new CON_SPEC(1, super.crls_.toASN1Object(), true));
      }

      sequence.addComponent(ASN.createSetOf(super.signerInfos_));
    } catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }

    return sequence;
  }

  /**
   * Returns a string representation of this SignedData object. The result
   * depends on the verbose parameter. If verbose is true this method returns a
   * description of this object as an indented String.
   * 
   * @param verbose
   *          If true, the result will be a complete decoding of the object. If
   *          false, the result will be only a brief description.
   * @return a String describing this object.
   */
  public String toString(boolean verbose) {
    StringBuffer ret = new StringBuffer();
    ret.append("Version: ").append(super.version_).append("\n");

    Enumeration e;
    AlgorithmID[] digestAlgo = super.digests_.getAlgorithms();
    if (digestAlgo.length > 0) {
      ret.append("DigestAlgorithms: ");
      for (int i = 0; i < digestAlgo.length; i++) {
        ret.append(digestAlgo[i].getName()).append(",");
      }
      // Safe because the loop runs at least once when length > 0, so a trailing comma is always
      // there to remove.
      ret.setLength(ret.length() - 1); // remove last comma
      ret.append("\n");
    }

    ret.append("EncapsulatedContentInfo: ").append("{\n");
    if (contentInfo != null) {
      Utils.printIndented(contentInfo.toString(verbose), true, ret);
    }
    ret.append("\n}\n");
    if (super.certSet_ != null && !super.certSet_.isEmpty()) {
      ret.append(super.certSet_);
    }

    if (super.crls_ != null && !super.crls_.isEmpty()) {
      ret.append(super.crls_);
    }

    // append signer information
    ret.append("SignerInfos: ").append(super.signerInfos_.size()).append("\n");
    if (verbose) {
      e = super.signerInfos_.elements();
      for (int i = 1; e.hasMoreElements(); i++) {
        ret.append("SignerInfo ").append(i).append(": {\n");
        Utils.printIndented(((SignerInfo) e.nextElement()).toString(verbose), true, ret);
        ret.append("\n}\n");
      }
    }

    return ret.toString();
  }
}
