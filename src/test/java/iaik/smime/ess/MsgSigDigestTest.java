/*
 * Signs the bytes of "ESS test" as implicit SignedData with the user key, parses the result and
 * builds a MsgSigDigest from the parsed signer. The expected value is a SHA-256 digest, computed
 * here, of the signer's signed attributes as they were signed. signAndParse and newSigner are also
 * used by the other ESS tests to get a parsed signer carrying given attributes.
 */
package iaik.smime.ess;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.cms.TestPki;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

/**
 * MsgSigDigest over a signer's signed attributes.
 */
class MsgSigDigestTest {

  static SignerInfo newSigner() {
    return new SignerInfo(new IssuerAndSerialNumber(TestPki.USER_CERT), AlgorithmID.sha256,
                          TestPki.USER_KEYS.getPrivate());
  }

  /**
   * Signs a message with the given signed attributes and returns the signer as parsed back.
   */
  static SignerInfo signAndParse(Attribute... signedAttributes) throws Exception {
    // IMPLICIT keeps the signed bytes inside the SignedData, so the parsed copy needs nothing
    // else.
    SignedData signedData = new SignedData("ESS test".getBytes(StandardCharsets.US_ASCII), SignedData.IMPLICIT);
    SignerInfo signer = newSigner();
    signer.setSignedAttributes(signedAttributes);
    signedData.addSignerInfo(signer);
    // The returned signer comes from the encoding, so its signed attributes are the ones a
    // receiver would see.
    return new SignedData(new ByteArrayInputStream(signedData.getEncoded())).getSignerInfos()[0];
  }

  @Test
  void digestOfSignedAttributes() throws Exception {
    // The zero-filled 20-byte MsgSigDigest is only some signed attribute to digest, and the last
    // assertion shows it comes back unchanged.
    SignerInfo signer = signAndParse(new Attribute(new MsgSigDigest(new byte[20])));
    MsgSigDigest msgSigDigest = new MsgSigDigest(signer);
    // the signed attributes as the signer signed them: [0] IMPLICIT re-tagged as SET OF
    byte[] signedAttributes = DerCoder.encode(signer.toASN1Object().getComponentAt(3));
    // 0x31 is SET, tag 17, with the constructed bit 0x20. It replaces the [0] tag of component 3,
    // the signed attributes field of the SignerInfo.
    signedAttributes[0] = 0x31;
    // SHA-256 because newSigner signs with AlgorithmID.sha256.
    byte[] expected = MessageDigest.getInstance("SHA-256").digest(signedAttributes);
    assertArrayEquals(expected, msgSigDigest.getDigest());
    assertEquals(msgSigDigest, new MsgSigDigest(DerCoder.decode(DerCoder.encode(msgSigDigest.toASN1Object()))));
    assertEquals(new MsgSigDigest(new byte[20]), signer.getSignedAttributeValue(MsgSigDigest.oid));
  }

  @Test
  void noSignedAttributesFails() {
    // A signer without signed attributes gives nothing to digest, so the constructor throws
    // ESSException.
    assertThrows(ESSException.class, () -> new MsgSigDigest(newSigner()));
  }
}
