package iaik.cms;

import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * An EncryptedContentInfo that reads the whole encrypted content into memory when parsed.
 */
public class EncryptedContentInfo extends EncryptedContentInfoStream {

  /**
   * The encrypted content.
   */
  private byte[] content;

  /**
   * Creates an EncryptedContentInfo for content encrypted with the given algorithm.
   *
   * @param contentType the type of the content
   * @param contentEncryptionAlgorithm the content-encryption algorithm
   */
  public EncryptedContentInfo(ObjectID contentType, AlgorithmID contentEncryptionAlgorithm) {
    super(contentType, contentEncryptionAlgorithm);
  }

  void readEncryptedContent(DerInputStream in) throws IOException {
    super.readEncryptedContent(in);
    // There is no stream when the message has no encryptedContent, and getContent then stays null.
    if (inputStream_ != null) {
      content = Util.readStream(inputStream_);
      // The whole encrypted content is held in memory. The stream is rebuilt over the buffer so
      // getInputStream can still read it.
      inputStream_ = new ByteArrayInputStream(content);
    }
  }

  /**
   * Returns the encrypted content.
   *
   * @return the encrypted content, null if there is none
   */
  public byte[] getContent() {
    return content;
  }
}
