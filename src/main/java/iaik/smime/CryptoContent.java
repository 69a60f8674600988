package iaik.smime;

import javax.mail.Part;

/**
 * Content of an S/MIME message that is cryptographically protected (e.g. a SignedContent), to be
 * set as the content of a MimeMessage or body part.
 */
public interface CryptoContent {

  /**
   * Returns the content type of this content.
   *
   * @return the content type, with its parameters
   */
  public String getContentType();

  /**
   * Sets the headers this content needs (disposition, file name, transfer encoding) in the part
   * that carries it.
   *
   * @param part the part to set the headers in
   */
  public void setHeaders(Part part);
}
