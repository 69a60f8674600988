package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.io.InputStream;

/**
 * The EncapsulatedContentInfo with the content as a stream:
 * <pre>
 * EncapsulatedContentInfo ::= SEQUENCE {
 *   eContentType ContentType,
 *   eContent [0] EXPLICIT OCTET STRING OPTIONAL }
 * </pre>
 * A parsed content is handed out as stream while it is read; an encoded content is written
 * as constructed OCTET STRING in blocks of the block size.
 */
public class EncapsulatedContentInfoStream {

  /**
   * The type of the content.
   */
  protected ObjectID contentType_;

  /**
   * The content, or null if there is none.
   */
  protected InputStream inputStream_;

  /**
   * The size of the blocks the content is encoded in; 0 or less uses a default block size.
   */
  protected int blockSize_ = -1;

  /**
   * Creates an EncapsulatedContentInfoStream without content.
   *
   * @param contentType the type of the content
   */
  public EncapsulatedContentInfoStream(ObjectID contentType) {
    contentType_ = contentType;
  }

  /**
   * Creates an EncapsulatedContentInfoStream with the content read from the given stream.
   *
   * @param is the content
   * @param contentType the type of the content
   */
  public EncapsulatedContentInfoStream(InputStream is, ObjectID contentType) {
    // The stream is not read here, only when the structure is encoded.
    inputStream_ = is;
    contentType_ = contentType;
  }

  /**
   * Parses an EncapsulatedContentInfo; its content (if any) is then read from getInputStream.
   *
   * @param in the stream positioned at the EncapsulatedContentInfo
   * @exception IOException if reading fails
   */
  public EncapsulatedContentInfoStream(DerInputStream in) throws IOException {
    DerInputStream seq = in.readSequence();
    contentType_ = seq.readObjectID();
    // eContent is OPTIONAL; when absent, inputStream_ stays null and hasContent is false.
    if (seq.nextIsContextSpecific()) {
      // The content is read lazily. Whatever follows it in seq can be read only after this stream
      // is consumed.
      inputStream_ = Utils.unwrapOctetStrings(seq.readContextSpecific());
    }
  }

  /**
   * Returns the type of the content.
   *
   * @return the content type
   */
  public ObjectID getContentType() {
    return contentType_;
  }

  /**
   * Whether there is content.
   *
   * @return true if content is included
   */
  public boolean hasContent() {
    return inputStream_ != null;
  }

  /**
   * Returns the content stream, or null if there is no content.
   *
   * @return the content stream
   */
  public InputStream getInputStream() {
    return inputStream_;
  }

  /**
   * Sets the content stream.
   *
   * @param is the content stream
   */
  public void setInputStream(InputStream is) {
    inputStream_ = is;
  }

  /**
   * Sets the size of the blocks the content is encoded in.
   *
   * @param blockSize the block size; 0 or less uses a default block size
   */
  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }

  /**
   * Returns this EncapsulatedContentInfo as ASN.1 object; the content is read from its stream
   * while encoding.
   *
   * @return the EncapsulatedContentInfo SEQUENCE
   * @exception CMSException if the content cannot be encoded
   */
  public ASN1Object toASN1Object() throws CMSException {
    SEQUENCE seq = new SEQUENCE(blockSize_ > 0);
    seq.addComponent(contentType_);
    ASN1Object content = getContentOctets();
    if (content != null) {
      // Omitted when there is no content. Otherwise it is wrapped in the EXPLICIT [0] of the
      // syntax.
      seq.addComponent(new CON_SPEC(0, content));
    }
    return seq;
  }

  /**
   * Returns the content as OCTET STRING (constructed, read from the stream while encoding), or
   * null if there is no content.
   */
  ASN1Object getContentOctets() {
    // The stream is read during encoding, not now; a block size of 0 or less uses the default
    // block size.
    return inputStream_ == null ? null : new OCTET_STRING(inputStream_, blockSize_);
  }

  /**
   * Returns a string describing this EncapsulatedContentInfo.
   *
   * @param detailed whether to describe the content too
   * @return the description
   */
  public String toString(boolean detailed) {
    // detailed has no effect here; the content itself is never printed.
    return "ContentType: " + contentType_.getName() + (hasContent() ? ", content included" : ", no content");
  }
}
