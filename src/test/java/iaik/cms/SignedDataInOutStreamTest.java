/*
 * Tests SignedDataInOutStream, which parses a signed message while writing it to a second stream.
 * The content is read through getInputStream before verify and addSignerInfo, and write() comes
 * last to emit the message with the added signer. The output is parsed again, and every signer,
 * old and new, must verify. The second test covers both implicit content and explicit content
 * given apart.
 */
package iaik.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Parse a signed message while copying it, add a signer, write; both signers verify.
 */
class SignedDataInOutStreamTest {

  @Test
  void addSigner() throws Exception {
    SignedDataStream signedData = new SignedDataStream(new ByteArrayInputStream(SignedDataTest.CONTENT),
        SignedDataStream.IMPLICIT);
    signedData.setCertificates(new X509Certificate[] { TestPki.USER_CERT, TestPki.OTHER_CERT });
    signedData.addSignerInfo(SignedDataTest.userSigner());
    ByteArrayOutputStream first = new ByteArrayOutputStream();
    signedData.writeTo(first, 8);

    ByteArrayOutputStream second = new ByteArrayOutputStream();
    SignedDataInOutStream inOut = new SignedDataInOutStream(new ByteArrayInputStream(first.toByteArray()), second);
    // Reading the whole content first lets the parser reach the signer infos; verify(0) then
    // checks the original user signer.
    assertArrayEquals(SignedDataTest.CONTENT, Util.readStream(inOut.getInputStream()));
    assertEquals(TestPki.USER_CERT, inOut.verify(0));
    // The added signer is identified by issuer and serial number and uses SHA-256, the same digest
    // algorithm as the existing signer.
    inOut.addSignerInfo(new SignerInfo(new IssuerAndSerialNumber(TestPki.OTHER_CERT), AlgorithmID.sha256,
        TestPki.OTHER_KEYS.getPrivate()));
    inOut.write();

    SignedDataStream parsed = new SignedDataStream(new ByteArrayInputStream(second.toByteArray()));
    assertArrayEquals(SignedDataTest.CONTENT, Util.readStream(parsed.getInputStream()));
    SignedDataTest.verifyAll(parsed, TestPki.USER_CERT, TestPki.OTHER_CERT);
  }

  /**
   * A digest algorithm given before parsing serves a signer added with it (and is written out);
   * an explicit message is parsed with its content given apart, digested also with the message's
   * own algorithm.
   */
  @Test
  void extraDigestAlgorithmAndExplicitMessage() throws Exception {
    for (int mode = SignedData.IMPLICIT; mode <= SignedData.EXPLICIT; mode++) {
      SignedData signedData = new SignedData(SignedDataTest.CONTENT, mode);
      signedData.setCertificates(new X509Certificate[] { TestPki.USER_CERT, TestPki.OTHER_CERT });
      signedData.addSignerInfo(SignedDataTest.userSigner());
      ByteArrayInputStream in = new ByteArrayInputStream(signedData.getEncoded());
      // SHA-512 is given to the constructor before parsing because the message only lists SHA-256,
      // while the signer added below digests the content with SHA-512.
      AlgorithmID[] sha512 = { AlgorithmID.sha512 };

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      SignedDataInOutStream inOut;
      if (mode == SignedData.IMPLICIT) {
        inOut = new SignedDataInOutStream(in, out, sha512);
      } else {
        // In explicit mode the content stream is passed first; the output stream and then the
        // encoded message follow through setOutputStream and decode, in that order.
        inOut = new SignedDataInOutStream(new ByteArrayInputStream(SignedDataTest.CONTENT), sha512, null);
        inOut.setOutputStream(out);
        inOut.decode(in);
      }
      assertArrayEquals(SignedDataTest.CONTENT, Util.readStream(inOut.getInputStream()));
      assertEquals(TestPki.USER_CERT, inOut.verify(0));
      inOut.addSignerInfo(new SignerInfo(new SubjectKeyID(TestPki.OTHER_CERT), AlgorithmID.sha512,
          TestPki.OTHER_KEYS.getPrivate()));
      inOut.write();

      SignedData parsed = new SignedData(new ByteArrayInputStream(out.toByteArray()));
      if (mode == SignedData.EXPLICIT) {
        parsed.setContent(SignedDataTest.CONTENT);
      }
      SignedDataTest.verifyAll(parsed, TestPki.USER_CERT, TestPki.OTHER_CERT);
    }
  }
}
