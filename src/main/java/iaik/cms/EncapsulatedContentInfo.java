package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * The EncapsulatedContentInfo with the content held in memory.
 */
public class EncapsulatedContentInfo extends EncapsulatedContentInfoStream {

  /**
   * The content, or null if there is none.
   */
  private byte[] content;

  /**
   * Creates an EncapsulatedContentInfo without content.
   *
   * @param contentType the type of the content
   */
  public EncapsulatedContentInfo(ObjectID contentType) {
    super(contentType);
  }

  /**
   * Creates an EncapsulatedContentInfo with the given content.
   *
   * @param content the content
   * @param contentType the type of the content
   */
  public EncapsulatedContentInfo(byte[] content, ObjectID contentType) {
    super(contentType);
    this.content = content;
  }

  /**
   * Parses an EncapsulatedContentInfo and reads its content.
   *
   * @param in the stream positioned at the EncapsulatedContentInfo
   * @exception IOException if reading fails
   */
  public EncapsulatedContentInfo(DerInputStream in) throws IOException {
    // super parses the structure; any content is then read fully into memory.
    super(in);
    if (inputStream_ != null) {
      // Consumes the parsed stream completely, so large content is held entirely in memory.
      content = Util.readStream(inputStream_);
    }
  }

  /**
   * Returns the content.
   *
   * @return the content, or null if there is none
   */
  public byte[] getContent() {
    return content;
  }

  /**
   * Sets the content.
   *
   * @param content the content
   */
  public void setContent(byte[] content) {
    this.content = content;
  }

  /**
   * Counts only the byte array as content, not the inherited stream field.
   */
  public boolean hasContent() {
    return content != null;
  }

  /**
   * Returns the content in blocks of the block size if one is set, in one piece otherwise.
   */
  ASN1Object getContentOctets() {
    if (content == null) {
      return null;
    }
    // Example: 2500 bytes with blockSize_ 1000 give blocks of 1000, 1000 and 500 bytes. Without a
    // positive block size the content is one OCTET STRING.
    return blockSize_ > 0 ? new OCTET_STRING(new ByteArrayInputStream(content), blockSize_) : new OCTET_STRING(content);
  }
}
