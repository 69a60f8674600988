package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

/**
 * Helpers for reading and writing S/MIME messages.
 */
final class SMimeUtil {

  private SMimeUtil() {
  }

  /**
   * Parses a message (headers and body) from the given stream.
   */
  static MimePart parseMessage(InputStream in) throws IOException {
    try {
      // With no session, the message is parsed without session properties.
      return new MimeMessage((Session) null, in);
    } catch (MessagingException ex) {
      throw new IOException("Error parsing message: " + ex.toString());
    }
  }

  /**
   * Reads up to and including the first line of the given boundary.
   */
  static void skipToBoundary(LineInputStream in, String boundary) throws IOException {
    String line;
    while ((line = in.readLine()) != null) {
      // startsWith also matches the closing delimiter "--boundary--".
      if (line.startsWith("--" + boundary)) {
        return;
      }
    }
    throw new IOException("Boundary " + boundary + " not found!");
  }

  /**
   * Puts an empty line in front of a content that does not start with a header line, so that it
   * is parsed as a body without headers. The stream must support mark.
   */
  static InputStream addEmptyHeaderLine(InputStream in) throws IOException {
    // The limit of 1000 covers up to 998 characters read plus the one line-end byte. The mark must
    // still be valid at the reset below.
    in.mark(1000);
    StringBuffer line = new StringBuffer();
    int c;
    while ((line.length() < 998) && ((c = in.read()) != -1) && (c != '\r') && (c != '\n')) {
      line.append((char) c);
    }
    in.reset();
    // A header line is a field name of printable ASCII other than ':' (33 to 126) followed by ':'.
    // "Content-Type: text/plain" is kept as it is; "Hello world" gets an empty line in front,
    // since a space cannot appear in a name. An empty first line already ends an empty header
    // block.
    if ((line.length() == 0) || line.toString().matches("[!-9;-~]+:.*")) {
      return in;
    }
    // This CRLF is the empty line that ends a header block with no headers, so the rest is read as
    // the body.
    return new SequenceInputStream(new ByteArrayInputStream(new byte[] { '\r', '\n' }), in);
  }

  /**
   * Sets the given headers in the part; saves the changes of a message if saveChanges is true.
   */
  static void setHeaders(MimePart part, InternetHeaders headers, boolean saveChanges)
      throws MessagingException {
    // A null part or null headers is a no-op.
    if ((part == null) || (headers == null)) {
      return;
    }
    Enumeration e = headers.getAllHeaders();
    while (e.hasMoreElements()) {
      Header h = (Header) e.nextElement();
      // setHeader replaces every earlier value of the name. If a name repeats in headers, only its
      // last value remains.
      part.setHeader(h.getName(), h.getValue());
    }
    if (saveChanges && (part instanceof MimeMessage)) {
      ((MimeMessage) part).saveChanges();
    }
  }
}
