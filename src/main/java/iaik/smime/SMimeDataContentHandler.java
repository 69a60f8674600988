/*
 * Reads and writes S/MIME contents for the activation framework. getContent returns a signature
 * part as its raw input stream and wraps every other type in a SignedContent over the data source.
 * writeTo writes SMimeSigned and Multipart objects and refuses anything else. No transfer flavors
 * are offered, and getTransferData returns null.
 */
package iaik.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/**
 * The content handler for multipart/signed, application/pkcs7-mime and
 * application/pkcs7-signature: reads a SignedContent (a signature as its raw stream) and writes
 * SignedContents and signatures.
 *
 * @see SMimeParameters#setDataHandlerCommandMap
 */
public class SMimeDataContentHandler implements DataContentHandler {

  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[0];
  }

  public Object getTransferData(DataFlavor flavor, DataSource ds) {
    return null;
  }

  public Object getContent(DataSource ds) throws IOException {
    try {
      ContentType ct = new ContentType(ds.getContentType());
      // endsWith also matches a prefixed subtype such as x-pkcs7-signature.
      if (ct.getSubType().endsWith("pkcs7-signature")) {
        return ds.getInputStream();
      }
    } catch (ParseException ex) {
      throw new IOException("Invalid content type: " + ds.getContentType());
    }
    // Reached for multipart/signed, application/pkcs7-mime and any other type handed to this
    // handler.
    return new SignedContent(ds);
  }

  public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
    try {
      if (obj instanceof SMimeSigned) {
        ((SMimeSigned) obj).writeTo(os);
      } else if (obj instanceof Multipart) {
        ((Multipart) obj).writeTo(os);
      } else {
        throw new IOException("Cannot write " + obj.getClass().getName() + " as " + mimeType);
      }
    } catch (MessagingException ex) {
      // DataContentHandler.writeTo declares only IOException, so mail errors are wrapped in one.
      throw new IOException(ex.toString());
    }
  }
}
