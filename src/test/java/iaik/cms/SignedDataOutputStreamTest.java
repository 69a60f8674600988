/*
 * Writes signed messages with SignedDataOutputStream in implicit and explicit mode, parses them,
 * and checks the content, the CRLs and the first signature. A 5000-byte content also exercises
 * length encoding. In-memory SignedData re-encodes a parsed streamed message with definite
 * lengths. After a block size is set, it writes indefinite lengths that still parse and verify.
 */
package iaik.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import iaik.utils.Util;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * SignedDataOutputStream, implicit and explicit; the output parses and verifies.
 */
class SignedDataOutputStreamTest {

  @Test
  void streamed() throws Exception {
    for (int mode = SignedDataOutputStream.IMPLICIT; mode <= SignedDataOutputStream.EXPLICIT; mode++) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      SignedDataOutputStream stream = new SignedDataOutputStream(out, mode);
      stream.addCertificates(new X509Certificate[] { TestPki.USER_CERT, TestPki.CA_CERT });
      stream.addCRLs(new X509CRL[] { TestPki.crl(BigInteger.ONE) });
      stream.addSignerInfo(SignedDataTest.userSigner());
      // The content arrives in two writes, split after byte 5, so the digest must cover data that
      // comes in pieces.
      stream.write(SignedDataTest.CONTENT, 0, 5);
      stream.write(SignedDataTest.CONTENT, 5, SignedDataTest.CONTENT.length - 5);
      stream.close();

      SignedData parsed = new SignedData(new ByteArrayInputStream(out.toByteArray()));
      if (mode == SignedDataOutputStream.IMPLICIT) {
        assertArrayEquals(SignedDataTest.CONTENT, parsed.getContent());
      } else {
        assertNull(parsed.getContent());
        parsed.setContent(SignedDataTest.CONTENT);
      }
      // One CRL was added, so exactly one must come back; verify(0) must return the user
      // certificate carried in the message.
      assertEquals(1, parsed.getCRLs().length);
      assertEquals(TestPki.USER_CERT, parsed.verify(0));
    }
  }

  /**
   * Content of several blocks (constructed OCTET STRING, indefinite lengths) parses streamed and in
   * memory; SignedData encodes with definite lengths unless a block size is set.
   */
  @Test
  void definiteAndIndefiniteLengths() throws Exception {
    byte[] content = new byte[5000];
    Arrays.fill(content, (byte) 'x');
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    SignedDataOutputStream stream = new SignedDataOutputStream(out, SignedDataOutputStream.IMPLICIT);
    stream.addCertificates(new X509Certificate[] { TestPki.USER_CERT });
    stream.addSignerInfo(SignedDataTest.userSigner());
    stream.write(content);
    stream.close();
    SignedDataStream streamed = new SignedDataStream(new ByteArrayInputStream(out.toByteArray()));
    assertArrayEquals(content, Util.readStream(streamed.getInputStream()));
    assertEquals(TestPki.USER_CERT, streamed.verify(0));

    SignedData signedData = new SignedData(new ByteArrayInputStream(out.toByteArray()));
    // Byte 1 is the first length octet of the outer element: 0x82 marks a definite length held in
    // the next two octets, enough for a message of a few thousand bytes.
    assertEquals(0x82, signedData.getEncoded()[1] & 0xff);
    signedData.setBlockSize(1024);
    byte[] indefinite = signedData.getEncoded();
    // 0x80 is the indefinite-length marker, so setting a block size switched the outer element to
    // indefinite form.
    assertEquals(0x80, indefinite[1] & 0xff);
    SignedData parsed = new SignedData(new ByteArrayInputStream(indefinite));
    assertArrayEquals(content, parsed.getContent());
    assertEquals(TestPki.USER_CERT, parsed.verify(0));
  }
}
