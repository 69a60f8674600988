package iaik.smime;

import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataHandler;
import javax.mail.MessagingException;

/**
 * Prepares the content data handlers given to a SignedContent.
 */
final class SMimeContent {

  private SMimeContent() {
  }

  /**
   * Returns a new data handler over the content object of dh, or dh itself if its data has no
   * content object (raw data).
   */
  static DataHandler copyDataHandler(DataHandler dh) throws MessagingException {
    Object obj;
    try {
      obj = dh.getContent();
      // An InputStream means raw data. It is closed because only its type is needed, and dh is
      // returned as it is, since a stream cannot be read twice.
      if (obj instanceof InputStream) {
        ((InputStream) obj).close();
        return dh;
      }
    } catch (IOException ex) {
      throw new MessagingException("Error reading content: " + ex.toString());
    }
    // The new handler keeps the content type of dh.
    return new DataHandler(obj, dh.getContentType());
  }
}
