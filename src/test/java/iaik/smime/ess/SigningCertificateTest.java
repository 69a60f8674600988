package iaik.smime.ess;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.PolicyInformation;
import iaik.cms.SignerInfo;
import iaik.cms.TestPki;
import iaik.cms.Utils;

import java.security.MessageDigest;
import java.security.cert.Certificate;

import org.junit.jupiter.api.Test;

/**
 * J11: Utils.makeSigningCertificate / makeSigningCertificateV2 as signed attributes.
 */
class SigningCertificateTest {

  private static final Certificate[] CHAIN = {TestPki.USER_CERT, TestPki.CA_CERT};

  private static byte[] hash(String algorithm, Certificate cert) throws Exception {
    return MessageDigest.getInstance(algorithm).digest(cert.getEncoded());
  }

  @Test
  void signingCertificates() throws Exception {
    SigningCertificate v1 = Utils.makeSigningCertificate(CHAIN, null, false);
    SigningCertificateV2 v2 = Utils.makeSigningCertificateV2(CHAIN, null, null, false);
    SigningCertificateV2 v2sha512 = Utils.makeSigningCertificateV2(CHAIN, AlgorithmID.sha512,
        new PolicyInformation[] {new PolicyInformation(new iaik.asn1.ObjectID("1.2.3.4"))}, false);
    SignerInfo signer = MsgSigDigestTest.signAndParse(new Attribute(v1), new Attribute(v2sha512));

    SigningCertificate parsed = (SigningCertificate)signer.getSignedAttributeValue(SigningCertificate.oid);
    assertEquals(v1, parsed);
    for (int i = 0; i < CHAIN.length; i++) {
      assertArrayEquals(hash("SHA-1", CHAIN[i]), parsed.getESSCertIDs()[i].getCertHash());
      assertEquals(new ESSCertID(CHAIN[i], true, null), parsed.getESSCertIDs()[i]);
    }

    SigningCertificateV2 parsedV2 = (SigningCertificateV2)signer.getSignedAttributeValue(SigningCertificateV2.oid);
    assertEquals(v2sha512, parsedV2);
    assertEquals("1.2.3.4", parsedV2.getPolicies()[0].getPolicyIdentifier().getID());
    assertEquals(AlgorithmID.sha512.getAlgorithm(), parsedV2.getESSCertIDs()[0].getHashAlgorithm().getAlgorithm());
    assertArrayEquals(hash("SHA-512", TestPki.USER_CERT), parsedV2.getESSCertIDs()[0].getCertHash());
    assertArrayEquals(hash("SHA-256", TestPki.CA_CERT), v2.getESSCertIDs()[1].getCertHash());
    assertEquals(new ESSCertIDv2(TestPki.CA_CERT, null, true, null), v2.getESSCertIDs()[1]);
  }
}
