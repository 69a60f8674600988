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
 * J3: parse a signed message while copying it, add a signer, write; both signers verify.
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
    assertArrayEquals(SignedDataTest.CONTENT, Util.readStream(inOut.getInputStream()));
    assertEquals(TestPki.USER_CERT, inOut.verify(0));
    inOut.addSignerInfo(new SignerInfo(new IssuerAndSerialNumber(TestPki.OTHER_CERT), AlgorithmID.sha256,
        TestPki.OTHER_KEYS.getPrivate()));
    inOut.write();

    SignedDataStream parsed = new SignedDataStream(new ByteArrayInputStream(second.toByteArray()));
    assertArrayEquals(SignedDataTest.CONTENT, Util.readStream(parsed.getInputStream()));
    SignedDataTest.verifyAll(parsed, TestPki.USER_CERT, TestPki.OTHER_CERT);
  }
}
