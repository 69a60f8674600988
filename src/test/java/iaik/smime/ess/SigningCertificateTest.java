/*
 * Builds SigningCertificate and SigningCertificateV2 attributes for a user and CA chain with
 * Utils, signs them as signed attributes and parses them back. The certificate hashes inside are
 * checked against MessageDigest results: SHA-1 for the first form, SHA-512 when asked, and SHA-256
 * by default for the V2 form. It also shows that the default hash algorithm is left out of the
 * encoding.
 */
package iaik.smime.ess;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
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
 * Utils.makeSigningCertificate / makeSigningCertificateV2 as signed attributes.
 */
class SigningCertificateTest {

  private static final Certificate[] CHAIN = {TestPki.USER_CERT, TestPki.CA_CERT};

  /**
   * The digest is taken over the certificate's full DER encoding, which is what the certificate
   * hashes are compared with.
   */
  private static byte[] hash(String algorithm, Certificate cert) throws Exception {
    return MessageDigest.getInstance(algorithm).digest(cert.getEncoded());
  }

  @Test
  void signingCertificates() throws Exception {
    SigningCertificate v1 = Utils.makeSigningCertificate(CHAIN, null, false);
    // No hash algorithm and no policies are given here, and the CA hash checked below shows the
    // default is SHA-256.
    SigningCertificateV2 v2 = Utils.makeSigningCertificateV2(CHAIN, null, null, false);
    SigningCertificateV2 v2sha512 = Utils.makeSigningCertificateV2(CHAIN, AlgorithmID.sha512,
        new PolicyInformation[] {new PolicyInformation(new iaik.asn1.ObjectID("1.2.3.4"))}, false);
    // Only the first form and the SHA-512 V2 form are signed, while the default V2 form is checked
    // without signing.
    SignerInfo signer = MsgSigDigestTest.signAndParse(new Attribute(v1), new Attribute(v2sha512));

    SigningCertificate parsed = (SigningCertificate)signer.getSignedAttributeValue(SigningCertificate.oid);
    assertEquals(v1, parsed);
    // There is one ID per chain certificate, in chain order.
    for (int i = 0; i < CHAIN.length; i++) {
      assertArrayEquals(hash("SHA-1", CHAIN[i]), parsed.getESSCertIDs()[i].getCertHash());
      // An ID rebuilt from the same certificate equals the parsed one, so parsing loses nothing
      // that equality compares.
      assertEquals(new ESSCertID(CHAIN[i], true, null), parsed.getESSCertIDs()[i]);
    }

    SigningCertificateV2 parsedV2 = (SigningCertificateV2)signer.getSignedAttributeValue(SigningCertificateV2.oid);
    assertEquals(v2sha512, parsedV2);
    assertEquals(AlgorithmID.sha512.getAlgorithm(), parsedV2.getESSCertIDs()[0].getHashAlgorithm().getAlgorithm());
    assertArrayEquals(hash("SHA-512", TestPki.USER_CERT), parsedV2.getESSCertIDs()[0].getCertHash());
    assertArrayEquals(hash("SHA-256", TestPki.CA_CERT), v2.getESSCertIDs()[1].getCertHash());
    // the default SHA-256 is left out of the encoding and comes back when parsed
    ASN1Object sha256Id = v2.getESSCertIDs()[1].toASN1Object();
    // The hash being component 0 shows that no AlgorithmID is written before it.
    assertTrue(sha256Id.getComponentAt(0).isA(ASN.OCTET_STRING));
    assertEquals(AlgorithmID.sha256.getAlgorithm(),
        new ESSCertIDv2(DerCoder.decode(DerCoder.encode(sha256Id))).getHashAlgorithm().getAlgorithm());
  }
}
