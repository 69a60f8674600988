package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.io.InputStream;

/**
 * The ContentInfo wrapper of a CMS content:
 * <pre>
 * ContentInfo ::= SEQUENCE {
 *   contentType ContentType,
 *   content [0] EXPLICIT ANY DEFINED BY contentType }
 * </pre>
 * A parsed content is created by its content type (SignedData, DigestedData).
 */
public class ContentInfo {

  /**
   * Creates the content objects by content type.
   */
  private static ContentFactory contentFactory = new ObjectContentFactory();

  static {
    // Only these two types can be parsed; any other content type fails with "Unknown content
    // type".
    contentFactory.register(Content.class, ObjectID.cms_signedData, SignedData.class);
    contentFactory.register(Content.class, ObjectID.cms_digestedData, DigestedData.class);
  }

  /**
   * The content.
   */
  private Content content;

  /**
   * Creates a ContentInfo for the given content.
   *
   * @param content the content to wrap
   */
  public ContentInfo(Content content) {
    this.content = content;
  }

  /**
   * Parses a ContentInfo from the given stream.
   *
   * @param is the stream holding the encoded ContentInfo
   * @exception IOException if reading fails
   * @exception CMSParsingException if the encoding is invalid or the content type unknown
   */
  public ContentInfo(InputStream is) throws IOException, CMSParsingException {
    // An existing DerInputStream is reused, so its read position is shared with the caller.
    DerInputStream seq = (is instanceof DerInputStream ? (DerInputStream) is : new DerInputStream(is))
        .readSequence();
    ObjectID contentType = seq.readObjectID();
    try {
      // The registered class must implement Content, or this cast fails.
      content = (Content) contentFactory.create(Content.class, contentType, false);
    } catch (InstantiationException ex) {
      throw new CMSParsingException("Unknown content type: " + contentType.getName());
    }
    // The content is decoded from inside the [0] wrapper, after the content type.
    content.decode(seq.readContextSpecific());
  }

  /**
   * Returns the content.
   *
   * @return the content
   */
  public Content getContent() {
    return content;
  }

  /**
   * Returns this ContentInfo as ASN.1 object.
   *
   * @return the ContentInfo SEQUENCE
   * @exception CMSException if the content cannot be encoded
   */
  public ASN1Object toASN1Object() throws CMSException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(content.getContentType());
    // No implicit flag, so this is the EXPLICIT [0] the ContentInfo syntax requires.
    seq.addComponent(new CON_SPEC(0, content.toASN1Object()));
    return seq;
  }

  /**
   * Returns the DER encoding of this ContentInfo.
   *
   * @return the encoding
   * @exception CMSException if the content cannot be encoded
   */
  public byte[] toByteArray() throws CMSException {
    // The whole structure, including the content, is encoded in memory.
    return DerCoder.encode(toASN1Object());
  }
}
