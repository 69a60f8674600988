package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;

/**
 * A CMS content type that can be parsed from a stream and wrapped in a ContentInfo.
 */
public interface ContentStream {

  /**
   * Returns the content type of this structure (e.g. id-signedData).
   *
   * @return the content type object identifier
   */
  public ObjectID getContentType();

  /**
   * Parses the structure from the given stream.
   *
   * @param is the stream holding the encoded structure
   * @exception IOException if reading fails
   * @exception CMSParsingException if the encoding is invalid
   */
  public void decode(InputStream is) throws IOException, CMSParsingException;

  /**
   * Returns the structure as ASN.1 object.
   *
   * @return the ASN.1 representation
   * @exception CMSException if the structure cannot be encoded
   */
  public ASN1Object toASN1Object() throws CMSException;
}
