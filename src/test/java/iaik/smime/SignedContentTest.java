/*
 * Runs SignedContent through full write and read cycles. write sets the content as a MimeMessage
 * body with SignedContent's own content type and headers, then serializes the message. read lets
 * javax.mail parse the bytes and return the body, and the stream constructor parses bytes
 * directly. The tests cover multipart/signed and encapsulated signing, verifying by signer index,
 * line-end changes and tampering, a security label handler that runs before content is returned,
 * and certs-only messages.
 */
package iaik.smime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSSignatureException;
import iaik.cms.TestPki;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.SecurityLabelException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;

class SignedContentTest {

  private static final Session SESSION = Session.getInstance(new Properties());

  private static final Certificate[] CERTS = { TestPki.USER_CERT, TestPki.CA_CERT };

  private static final String TEXT = "Signed text,\nsecond line.";

  /** Puts the content into a message and writes it. */
  private static byte[] write(SignedContent sc) throws Exception {
    MimeMessage msg = new MimeMessage(SESSION);
    msg.setSubject("signed");
    // The message takes the content type that SignedContent reports, and only then does setHeaders
    // add the headers that SignedContent sets itself.
    msg.setContent(sc, sc.getContentType());
    sc.setHeaders(msg);
    // saveChanges updates the message headers, which must happen before writeTo so the written
    // headers match the content.
    msg.saveChanges();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    msg.writeTo(out);
    return out.toByteArray();
  }

  /** Reads a message and gets its content as javax.mail hands it over. */
  private static SignedContent read(byte[] encoded) throws Exception {
    MimeMessage msg = new MimeMessage(SESSION, new ByteArrayInputStream(encoded));
    // The cast works only if javax.mail's handling of the parsed content type hands back a
    // SignedContent object.
    return (SignedContent) msg.getContent();
  }

  private static String text(Object content) {
    // Line ends may come back as CRLF after a MIME round trip, so they are folded to LF before
    // comparing with TEXT, which uses LF.
    return ((String) content).replace("\r\n", "\n");
  }

  /** A multipart/signed message of TEXT, signed by the user. */
  private static SignedContent signedText() throws Exception {
    // false leaves the content unencapsulated, which the round-trip test checks by finding
    // multipart/signed in the written bytes.
    SignedContent sc = new SignedContent(false);
    sc.setText(TEXT);
    sc.setCertificates(CERTS);
    sc.addSigner(TestPki.USER_KEYS.getPrivate(), TestPki.USER_CERT);
    return sc;
  }

  @Test
  void multipartSignedRoundTrip() throws Exception {
    SignedContent sc = signedText();
    byte[] encoded = write(sc);
    assertTrue(new String(encoded, "ISO-8859-1").contains("multipart/signed"));

    // The stream constructor and javax.mail parsing are two separate read paths, and each must
    // verify to the user certificate and give back TEXT.
    SignedContent parsed = new SignedContent(new ByteArrayInputStream(encoded));
    assertEquals(TestPki.USER_CERT, parsed.verify());
    assertEquals(TEXT, text(parsed.getContent()));

    SignedContent fromMessage = read(encoded);
    assertEquals(TEXT, text(fromMessage.getContent()));
    assertEquals(TestPki.USER_CERT, fromMessage.verify());

    // content set twice: only the second one is written and signed
    SignedContent twice = new SignedContent(false);
    twice.setText("replaced");
    twice.setContent(TEXT, "text/plain");
    twice.addSigner(TestPki.USER_KEYS.getPrivate(), TestPki.USER_CERT);
    byte[] written = write(twice);
    // The first text set must leave no trace at all in the written bytes, not just be absent from
    // the parsed content.
    assertFalse(new String(written, "ISO-8859-1").contains("replaced"));
    SignedContent parsedTwice = read(written);
    assertEquals(TEXT, text(parsedTwice.getContent()));
    assertEquals(TestPki.USER_CERT, parsedTwice.verify());
  }

  @Test
  void multipartSignedLineEndsAndTampering() throws Exception {
    SignedContent sc = signedText();
    String encoded = new String(write(sc), "ISO-8859-1");
    // line ends changed to LF on the way are canonicalized back to CRLF before hashing
    SignedContent lf = new SignedContent(new ByteArrayInputStream(encoded.replace("\r\n", "\n").getBytes("ISO-8859-1")));
    assertEquals(TestPki.USER_CERT, lf.verify());

    // One changed character keeps the message parseable but changes the signed bytes, so verify
    // throws CMSSignatureException instead of returning a certificate.
    String tampered = encoded.replace("second line", "sec0nd line");
    SignedContent parsed = new SignedContent(new ByteArrayInputStream(tampered.getBytes("ISO-8859-1")));
    assertThrows(CMSSignatureException.class, () -> parsed.verify());
  }

  @Test
  void twoSignersWithDifferentDigests() throws Exception {
    // The same two signers are tried with the content unencapsulated (false) and encapsulated
    // (true).
    for (boolean encapsulate : new boolean[] { false, true }) {
      SignedContent sc = new SignedContent(encapsulate);
      sc.setText(TEXT);
      sc.addSigner(TestPki.USER_KEYS.getPrivate(), TestPki.USER_CERT);
      // The second signer asks for SHA-512 with RSA, while the first uses the shorter addSigner.
      // verify takes the index in the order the signers were added, so 0 gives the user
      // certificate and 1 the other one.
      sc.addSigner(TestPki.OTHER_KEYS.getPrivate(), TestPki.OTHER_CERT, AlgorithmID.sha512,
          AlgorithmID.rsaEncryption);
      SignedContent parsed = read(write(sc));
      assertEquals(TestPki.USER_CERT, parsed.verify(0));
      assertEquals(TestPki.OTHER_CERT, parsed.verify(1));
    }
  }

  @Test
  void multipartContent() throws Exception {
    MimeMultipart mp = new MimeMultipart();
    // The first part has an LF inside, so after the round trip it is compared through text(),
    // since its line ends may now be CRLF.
    for (String text : new String[] { "first\npart", "second part" }) {
      MimeBodyPart part = new MimeBodyPart();
      part.setText(text);
      mp.addBodyPart(part);
    }
    for (boolean encapsulate : new boolean[] { false, true }) {
      SignedContent sc = new SignedContent(encapsulate);
      sc.setContent(mp);
      sc.addSigner(TestPki.USER_KEYS.getPrivate(), TestPki.USER_CERT);
      SignedContent parsed = read(write(sc));
      assertEquals(TestPki.USER_CERT, parsed.verify());
      MimeMultipart content = (MimeMultipart) parsed.getContent();
      assertEquals(2, content.getCount());
      assertEquals("first\npart", text(content.getBodyPart(0).getContent()));
      assertEquals("second part", content.getBodyPart(1).getContent());
    }
  }

  @Test
  void opaqueSignedWithSecurityLabel() throws Exception {
    ESSSecurityLabel label = new ESSSecurityLabel(new ObjectID("1.3.6.1.4.1.2706.17.0"));
    label.setSecurityClassification(1);
    // true encapsulates the content, and the parsed message then reports SIGNED_DATA as its S/MIME
    // type.
    SignedContent sc = new SignedContent(true);
    sc.setContent(TEXT, "text/plain");
    sc.setCertificates(CERTS);
    sc.addSigner(TestPki.USER_KEYS.getPrivate(), TestPki.USER_CERT, AlgorithmID.sha256,
        AlgorithmID.rsaEncryption, new Attribute[] { new Attribute(label) });
    byte[] encoded = write(sc);

    SignedContent parsed = read(encoded);
    assertEquals(SignedContent.SIGNED_DATA, parsed.getSMimeType());
    ESSSecurityLabel[] seen = new ESSSecurityLabel[1];
    // The handler is set before getContent and has seen the label once getContent returns. The
    // one-element array lets the lambda store it, because a captured local variable must be
    // effectively final.
    parsed.setSecurityLabelHandler((securityLabel, signerInfos) -> seen[0] = securityLabel);
    assertEquals(TEXT, text(parsed.getContent()));
    assertEquals(label, seen[0]);
    assertEquals(TestPki.USER_CERT, parsed.verify());

    SignedContent refused = read(encoded);
    refused.setSecurityLabelHandler((securityLabel, signerInfos) -> {
      // When the handler throws, getContent passes the SecurityLabelException on and returns no
      // content.
      throw new SecurityLabelException("refused");
    });
    assertThrows(SecurityLabelException.class, () -> refused.getContent());
  }

  @Test
  void certsOnlyRoundTrip() throws Exception {
    // A certs-only message carries certificates but no signer, which is why verify on the parsed
    // copy throws CMSSignatureException.
    SignedContent sc = new SignedContent(true, SignedContent.CERTS_ONLY);
    sc.setCertificates(CERTS);
    SignedContent parsed = new SignedContent(new ByteArrayInputStream(write(sc)));
    assertEquals(SignedContent.CERTS_ONLY, parsed.getSMimeType());
    assertArrayEquals(CERTS, parsed.getCertificates());
    assertThrows(CMSSignatureException.class, () -> parsed.verify());
    // a parsed certs-only message with other certificates is written as certs-only again
    parsed.setCertificates(new Certificate[] { TestPki.OTHER_CERT });
    byte[] rewritten = write(parsed);
    // smime.p7c in the written bytes shows the rewritten message is again certs-only, and parsing
    // it gives only the new certificate.
    assertTrue(new String(rewritten, "ISO-8859-1").contains("smime.p7c"));
    assertArrayEquals(new Certificate[] { TestPki.OTHER_CERT },
        new SignedContent(new ByteArrayInputStream(rewritten)).getCertificates());

    SignedContent empty = new SignedContent(true, SignedContent.CERTS_ONLY);
    // With no certificates set, a certs-only content cannot be written, and write fails with
    // IOException.
    assertThrows(IOException.class, () -> write(empty));
  }
}
