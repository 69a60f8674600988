package iaik.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import iaik.x509.X509Certificate;

import org.junit.jupiter.api.Test;

/**
 * Utils.buildChain orders a signer's chain out of a set of certificates.
 */
class UtilsTest {

  @Test
  void buildChain() throws Exception {
    // OTHER_CERT has no place in the user's chain, so it is dropped; the result runs from the
    // signer to its CA.
    X509Certificate[] chain = Utils.buildChain(TestPki.USER_CERT,
        new X509Certificate[] { TestPki.OTHER_CERT, TestPki.CA_CERT });
    assertArrayEquals(new X509Certificate[] { TestPki.USER_CERT, TestPki.CA_CERT }, chain);
  }
}
