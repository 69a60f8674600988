package iaik.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

/**
 * J2: SignedDataOutputStream, implicit and explicit; the output parses and verifies.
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
      assertEquals(1, parsed.getCRLs().length);
      assertEquals(TestPki.USER_CERT, parsed.verify(0));
    }
  }
}
