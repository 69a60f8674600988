package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.CryptoUtils;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

/**
 * The CMS DigestedData content type, parsed from a stream:
 * <pre><code>
 *   DigestedData ::= SEQUENCE {
 *     version CMSVersion,
 *     digestAlgorithm DigestAlgorithmIdentifier,
 *     encapContentInfo EncapsulatedContentInfo,
 *     digest Digest }
 * </code></pre>
 * The content is hashed while it is read; the digest that follows it is read when the content
 * ends, and {@link #verify()} compares the two.
 */
public class DigestedDataStream implements ContentStream, EOFListener, EncodeListener {

  /**
   * Implicit mode: the content is included.
   */
  public final static int IMPLICIT = 1;

  /**
   * Explicit mode: the content is transmitted by other means.
   */
  public final static int EXPLICIT = 2;

  /** The block size for encoding the content; not positive for a definite length. */
  protected int blockSize_ = 2048;

  /** The SecurityProvider, or null for the default. */
  protected SecurityProvider securityProvider_;

  /** IMPLICIT or EXPLICIT. */
  protected int mode_ = IMPLICIT;

  /** The type of the content. */
  protected ObjectID contentType_;

  /** The encapsulated content info. */
  protected EncapsulatedContentInfoStream encapContentInfo_;

  /** The digest algorithm. */
  protected AlgorithmID digestAlgorithm_;

  /** The version, 0 for data content, 2 otherwise. */
  protected int version_;

  /** The digest carried in the message. */
  byte[] digest;

  /** The digest computed from the content. */
  byte[] contentDigest;

  /** Hashes the content while it is read. */
  private InputStreamHashEngine hashEngine_;

  /** The content as it is read, through the hash engine. */
  private InputStream inputStream_;

  /** The rest of the message after the content, read when the content ends. */
  private DerInputStream derInput_;

  /**
   * Creates an empty DigestedDataStream, to be decoded.
   */
  public DigestedDataStream() {
  }

  /**
   * Parses a DigestedData from the given stream; the content is read through {@link #getInputStream()}.
   *
   * @param is the stream holding the DigestedData
   * @throws IOException if reading fails
   * @throws CMSParsingException if the stream holds no valid DigestedData
   */
  public DigestedDataStream(InputStream is) throws IOException, CMSParsingException {
    decode(is);
  }

  /**
   * Reads the DigestedData (or a ContentInfo holding one) up to its content.
   *
   * @param is the stream holding the DigestedData
   * @throws IOException if reading fails
   * @throws CMSParsingException if the stream holds no valid DigestedData
   */
  public void decode(InputStream is) throws IOException, CMSParsingException {
    // An existing DerInputStream is reused so the read position stays shared with the caller.
    DerInputStream sequence = ((is instanceof DerInputStream) ? (DerInputStream)is : new DerInputStream(is)).readSequence();
    // A leading OBJECT IDENTIFIER (tag 0x06) means the SEQUENCE is a ContentInfo wrapping the
    // DigestedData.
    if (sequence.nextTag() == 0x06) {
      if (!sequence.readObjectID().equals(ObjectID.cms_digestedData)) {
        throw new CMSParsingException("Content type not DigestedData!");
      }
      // Steps into the [0] wrapper and then the inner DigestedData SEQUENCE.
      sequence = sequence.readContextSpecific().readSequence();
    }
    // Kept so notifyEOF can read the digest that follows the content in this same SEQUENCE.
    derInput_ = sequence;
    version_ = sequence.readInteger().intValue();
    digestAlgorithm_ = new AlgorithmID(sequence);
    encapContentInfo_ = new EncapsulatedContentInfoStream(sequence);
    contentType_ = encapContentInfo_.getContentType();
    if (encapContentInfo_.hasContent()) {
      try {
        // Needs digestAlgorithm_, so it must stay after the algorithm is parsed.
        setInputStream(encapContentInfo_.getInputStream());
      } catch (NoSuchAlgorithmException ex) {
        throw new CMSParsingException(ex.getMessage());
      }
      // The EOF notifier wraps the hashing stream, so every content byte is hashed before
      // notifyEOF reads the digest.
      NotifyEOFInputStream in = new NotifyEOFInputStream(inputStream_);
      in.addEOFListener(this);
      inputStream_ = in;
      // Reading through either this object or encapContentInfo_ hashes the content and triggers
      // notifyEOF.
      encapContentInfo_.setInputStream(in);
    } else {
      // Without content the digest follows at once, so it is read now. The caller must then supply
      // the content through setInputStream before verify.
      mode_ = EXPLICIT;
      notifyEOF();
    }
  }

  /**
   * Reads the digest and the end of the DigestedData once the content has been read.
   */
  public void notifyEOF() throws IOException {
    // Must run only after the content is fully consumed, because the digest is read from the same
    // stream after it.
    digest = derInput_.readOctetStringByteArray();
    derInput_.readEOC();
  }

  /**
   * Sets the content in explicit mode; it is hashed while it is read through {@link #getInputStream()}.
   *
   * @param is the content
   * @throws NoSuchAlgorithmException if the digest algorithm is not available
   */
  public void setInputStream(InputStream is) throws NoSuchAlgorithmException {
    // A null securityProvider_ falls back to the default provider.
    SecurityProvider provider = (securityProvider_ == null) ? SecurityProvider.getSecurityProvider() : securityProvider_;
    hashEngine_ = provider.getInputStreamHashEngine(digestAlgorithm_, is);
    // Bytes are hashed only as they are read from the returned stream.
    inputStream_ = hashEngine_.getInputStream();
  }

  /**
   * Returns the content; it must be read to its end before {@link #verify()}.
   *
   * @return the content stream
   */
  public InputStream getInputStream() {
    return inputStream_;
  }

  /**
   * Says whether the digest in the message matches the content.
   *
   * @return true if the digests match
   * @throws CMSException if there is no content or no digest to compare
   */
  public boolean verify() throws CMSException {
    // The hash is taken on the first verify and cached. Content must be read to its end first, or
    // only a prefix is hashed.
    if ((contentDigest == null) && (hashEngine_ != null)) {
      contentDigest = hashEngine_.getHash();
    }
    if ((digest == null) || (contentDigest == null)) {
      // A missing side is an error, not a false result.
      throw new CMSException("No digest or no content to verify!");
    }
    return CryptoUtils.equalsBlock(digest, contentDigest);
  }

  /**
   * Returns the digest carried in the message.
   *
   * @return the digest
   */
  public byte[] getDigest() {
    return digest;
  }

  /**
   * Returns the content type of this DigestedData, i.e. <code>ObjectID.cms_digestedData</code>.
   *
   * @return the content type
   */
  public ObjectID getContentType() {
    return ObjectID.cms_digestedData;
  }

  /**
   * Returns this DigestedData as an ASN1Object.
   *
   * @return the ASN.1 DigestedData
   * @throws CMSException if it cannot be encoded
   */
  public ASN1Object toASN1Object() throws CMSException {
    // -1 selects blockSize_.
    return toASN1Object(-1);
  }

  /**
   * Returns this DigestedData as an ASN1Object; the digest is added once the content has been encoded.
   *
   * @param blockSize the block size for the content, not positive for the one set
   * @return the ASN.1 DigestedData
   * @throws CMSException if it cannot be encoded
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    if (encapContentInfo_ == null) {
      throw new CMSException("No content info set!");
    }
    // Example: a blockSize of 0 with blockSize_ 2048 encodes in 2048-byte blocks.
    blockSize = (blockSize > 0) ? blockSize : blockSize_;
    encapContentInfo_.setBlockSize(blockSize);
    SEQUENCE digestedData = new SEQUENCE(true);
    digestedData.addComponent(new INTEGER(version_));
    digestedData.addComponent(digestAlgorithm_.toASN1Object());
    digestedData.addComponent(encapContentInfo_.toASN1Object());
    // The digest is not added here; encodeCalled appends it during encoding.
    digestedData.addEncodeListener(this, 0, 2);
    return digestedData;
  }

  /**
   * Adds the digest, known once the content has been read.
   */
  public void encodeCalled(ASN1Object digestedData, int id) throws CodingException {
    // Appended after encapContentInfo, so it is the last component. digest must be set by the time
    // encoding reaches this point.
    digestedData.addComponent(new OCTET_STRING(digest));
  }

  /**
   * Writes the BER encoding of this DigestedData to the given stream.
   *
   * @param os the stream to write to
   * @throws IOException if writing fails
   */
  public void writeTo(OutputStream os) throws IOException {
    writeTo(os, -1);
  }

  /**
   * Writes the BER encoding of this DigestedData to the given stream, using the given block size.
   *
   * @param os the stream to write to
   * @param blockSize the block size for the content, not positive for the one set
   * @throws IOException if writing fails
   */
  public void writeTo(OutputStream os, int blockSize) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), os);
    } catch (CMSException ex) {
      // Only the message is kept, so the CMSException cause is lost in the IOException.
      throw new IOException(ex.getMessage());
    }
  }

  /**
   * Returns a printable representation of this DigestedData.
   *
   * @return a printable representation
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns a printable representation of this DigestedData.
   *
   * @param detailed whether to print the encapsulated content info in detail
   * @return a printable representation
   */
  public String toString(boolean detailed) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Version: ").append(version_).append("\nDigestAlgorithm: ").append(digestAlgorithm_);
    if (encapContentInfo_ != null) {
      buffer.append("\nEncapsulatedContentInfo: {\n");
      // The nested description is indented inside the braces.
      Utils.printIndented(encapContentInfo_.toString(detailed), true, buffer);
      buffer.append("\n}");
    }
    if (digest != null) {
      buffer.append("\nDigest: ").append(Util.toString(digest));
    }
    return buffer.toString();
  }
}
