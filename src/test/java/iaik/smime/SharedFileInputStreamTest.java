/*
 * Builds a two-part multipart message, writes it to a temporary file and reads it back through
 * SharedFileInputStream, so javax.mail parses the headers and both parts from the file. It then
 * takes a sub-stream with newStream, compares its bytes with the file's own bytes, and checks that
 * the sub-stream stops working once the parent stream is closed.
 */
package iaik.smime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SharedFileInputStreamTest {

  @Test
  void readsMessageFromFileAndClosesChildren(@TempDir File dir) throws Exception {
    Session session = Session.getInstance(new Properties());
    MimeMessage msg = new MimeMessage(session);
    msg.setSubject("shared");
    MimeMultipart mp = new MimeMultipart();
    for (String text : new String[] { "first part", "second part" }) {
      MimeBodyPart part = new MimeBodyPart();
      part.setText(text);
      mp.addBodyPart(part);
    }
    msg.setContent(mp);
    msg.saveChanges();
    File file = new File(dir, "msg.eml");
    try (OutputStream out = new FileOutputStream(file)) {
      msg.writeTo(out);
    }

    SharedFileInputStream in = new SharedFileInputStream(file);
    MimeMessage read = new MimeMessage(session, in);
    assertEquals("shared", read.getSubject());
    MimeMultipart content = (MimeMultipart) read.getContent();
    assertEquals(2, content.getCount());
    assertEquals("first part", content.getBodyPart(0).getContent());
    assertEquals("second part", content.getBodyPart(1).getContent());

    // a window of the file, relative to the stream it comes from
    byte[] bytes = Files.readAllBytes(file.toPath());
    // The window runs from position 10 up to but not including 20, so it yields exactly ten bytes
    // and then end of stream.
    InputStream window = in.newStream(10, 20);
    byte[] ten = new byte[10];
    assertEquals(10, window.read(ten));
    // ISO-8859-1 maps each byte to one char, so equal strings here mean the window held the file's
    // bytes 10 to 19 one for one.
    assertEquals(new String(bytes, 10, 10, "ISO-8859-1"), new String(ten, "ISO-8859-1"));
    assertEquals(-1, window.read());

    in.close();
    // The window is still open itself, yet after the parent's close the test expects its next read
    // to throw IOException.
    assertThrows(IOException.class, () -> window.read());
  }
}
