/*
 * Shared fixtures and tests for in-memory SignedData. sign builds a message with two signers,
 * three certificates and one CRL in either mode; CONTENT, userSigner, verifyAll and indexOf are
 * also used by other test classes. The tests check parsing and verifying in both modes. Each of
 * these must end in an exception: altered content, content type or signature bytes, a wrong key, a
 * missing signer, a bad mode, and a content type that clashes with a signer's attribute.
 */
package iaik.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.attributes.CMSContentType;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * SignedData in memory, implicit and explicit, two signers, certificates and CRLs; error paths.
 */
class SignedDataTest {

  static final byte[] CONTENT = "Content to be signed.".getBytes(StandardCharsets.US_ASCII);

  /**
   * Signs with the user (issuer and serial number, signed attributes) and the other signer
   * (subject key identifier, no signed attributes).
   */
  static byte[] sign(int mode) throws Exception {
    SignedData signedData = new SignedData(CONTENT, mode);
    // Only the user and other certificates belong to signers; the CA certificate is carried
    // without a signer info.
    signedData.setCertificates(new X509Certificate[] { TestPki.USER_CERT, TestPki.OTHER_CERT, TestPki.CA_CERT });
    signedData.setCRLs(new X509CRL[] { TestPki.crl(BigInteger.valueOf(99)) });
    signedData.addSignerInfo(userSigner());
    signedData.addSignerInfo(new SignerInfo(new SubjectKeyID(TestPki.OTHER_CERT), AlgorithmID.sha256,
        TestPki.OTHER_KEYS.getPrivate()));
    return signedData.getEncoded();
  }

  static SignerInfo userSigner() throws Exception {
    SignerInfo signer = new SignerInfo(new IssuerAndSerialNumber(TestPki.USER_CERT), AlgorithmID.sha256,
        TestPki.USER_KEYS.getPrivate());
    // The content-type attribute must name the message's content type; the last check of
    // wrongKeyUnknownSignerAndBadMode shows addSignerInfo refusing a mismatch.
    signer.setSignedAttributes(new Attribute[] { new Attribute(new CMSContentType(ObjectID.cms_data)) });
    return signer;
  }

  @Test
  void implicitAndExplicit() throws Exception {
    SignedData parsed = new SignedData(new ByteArrayInputStream(sign(SignedData.IMPLICIT)));
    assertArrayEquals(CONTENT, parsed.getContent());
    assertEquals(2, parsed.getSignerInfos().length);
    assertEquals(3, parsed.getCertificates().length);
    assertEquals(1, parsed.getCRLs().length);
    verifyAll(parsed, TestPki.USER_CERT, TestPki.OTHER_CERT);

    // Parsed from a decoded ASN.1 object, so the explicit case also covers that constructor.
    parsed = new SignedData(DerCoder.decode(sign(SignedData.EXPLICIT)));
    assertNull(parsed.getContent());
    parsed.setContent(CONTENT);
    verifyAll(parsed, TestPki.USER_CERT, TestPki.OTHER_CERT);
  }

  @Test
  void changedContentOrSignatureFails() throws Exception {
    SignedData parsed = new SignedData(DerCoder.decode(sign(SignedData.EXPLICIT)));
    // explicit mode without content set
    assertThrows(CMSSignatureException.class, () -> parsed.verify(TestPki.OTHER_CERT));
    parsed.setContent("Changed content.".getBytes(StandardCharsets.US_ASCII));
    assertThrows(CMSSignatureException.class, () -> parsed.verify(0));
    assertThrows(CMSSignatureException.class, () -> parsed.verify(1));

    // eContentType changed: the signer with a content-type attribute fails, the other does not sign it
    byte[] encoding = sign(SignedData.IMPLICIT);
    byte[] data = DerCoder.encode(ObjectID.cms_data);
    byte[] changedType = encoding.clone();
    changedType[indexOf(changedType, data) + data.length - 1] = 2;
    SignedData retyped = new SignedData(new ByteArrayInputStream(changedType));
    assertThrows(CMSSignatureException.class, () -> retyped.verify(TestPki.USER_CERT));
    retyped.verify(TestPki.OTHER_CERT);

    for (int i = 0; i < 2; i++) {
      // Each signature value is read from a fresh parse by index, so the bytes to damage match the
      // signer that verify(index) checks.
      byte[] signature = new SignedData(new ByteArrayInputStream(encoding)).getSignerInfos()[i].getSignatureValue();
      byte[] changed = encoding.clone();
      int at = indexOf(changed, signature);
      // Flipping a bit ten bytes into the signature keeps the structure parseable but breaks only
      // signer i.
      changed[at + 10] ^= 1;
      SignedData broken = new SignedData(new ByteArrayInputStream(changed));
      final int index = i;
      assertThrows(CMSSignatureException.class, () -> broken.verify(index));
    }
  }

  @Test
  void wrongKeyUnknownSignerAndBadMode() throws Exception {
    SignedData parsed = new SignedData(new ByteArrayInputStream(sign(SignedData.IMPLICIT)));
    // The CA public key does not match the user's signature at index 0.
    assertThrows(CMSSignatureException.class, () -> parsed.verify(TestPki.CA_KEYS.getPublic(), 0));
    // Index 2 is past the two signers and is reported as a signature exception.
    assertThrows(CMSSignatureException.class, () -> parsed.verify(2));
    assertThrows(CMSSignatureException.class, () -> parsed.verify(TestPki.CA_CERT));
    assertThrows(IllegalArgumentException.class, () -> new SignedData(CONTENT, 3));
    // the signer's content-type attribute does not match the content type
    assertThrows(NoSuchAlgorithmException.class,
        () -> new SignedData(CONTENT, ObjectID.cms_digestedData, SignedData.IMPLICIT).addSignerInfo(userSigner()));
  }

  /**
   * Verifies every signer (a DER SET OF may reorder them) and checks the certificates returned.
   */
  static void verifyAll(SignedDataStream signedData, X509Certificate... signers) throws Exception {
    // A set makes the comparison ignore the order in which the signers' certificates are returned.
    Set<X509Certificate> verified = new HashSet<X509Certificate>();
    for (int i = 0; i < signedData.getSignerInfos().length; i++) {
      verified.add(signedData.verify(i));
    }
    assertEquals(new HashSet<X509Certificate>(Arrays.asList(signers)), verified);
  }

  static int indexOf(byte[] data, byte[] part) {
    outer:
    for (int i = 0; i <= data.length - part.length; i++) {
      for (int j = 0; j < part.length; j++) {
        if (data[i + j] != part[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }
}
