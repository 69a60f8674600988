/*
 * Checks that a parsed SignedData keeps the exact bytes of its signer infos. A message is built
 * whose signed attributes are out of DER order and re-signed over those bytes. It must re-encode
 * unchanged and still verify, which works only if the parsed encoding is reused and not rebuilt. A
 * second test adds a value to an attribute parsed with its encoding kept, and checks that both
 * values come back in order.
 */
package iaik.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.asn1.ASN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.smime.ess.ESSSecurityLabel;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Signature;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * A parsed message keeps the encodings of its signer infos, re-encodes byte for byte and
 * verifies; its attributes resolve to their classes.
 */
class SignerInfoTest {

  @Test
  void reencodeAndResolve() throws Exception {
    byte[] encoding = SignedDataTest.sign(SignedData.IMPLICIT);
    SignerInfo signer = new SignedData(new ByteArrayInputStream(encoding)).verify(TestPki.USER_CERT);
    // issuer and serial number: version 1; the subject key identifier signer (below) raises all to 3
    assertEquals(1, signer.getVersion());
    assertEquals(BigInteger.valueOf(3), DerCoder.decode(encoding).getComponentAt(0).getValue());
    assertEquals(ObjectID.cms_data, ((CMSContentType) signer.getSignedAttributeValue(CMSContentType.oid)).get());
    assertTrue(signer.getSignedAttributeValue(CMSMessageDigest.oid) instanceof CMSMessageDigest);

    // put the signed attributes out of DER order and sign them again: only kept encodings verify
    Attribute[] attributes = signer.getSignedAttributes();
    // The DER-sorted SET OF of the parsed attributes under an implicit [0] tag matches the bytes
    // in the message, so it can be found and replaced.
    byte[] sorted = DerCoder.encode(new CON_SPEC(0, ASN.createSetOf(attributes), true));
    Attribute[] reversed = { attributes[1], attributes[0] };
    // Passing false keeps the reversed order; the next assertion confirms the bytes differ from
    // the sorted form.
    byte[] unsorted = DerCoder.encode(new CON_SPEC(0, ASN.createSetOf(reversed, false), true));
    assertFalse(Arrays.equals(sorted, unsorted));
    byte[] changed = encoding.clone();
    System.arraycopy(unsorted, 0, changed, SignedDataTest.indexOf(changed, sorted), unsorted.length);
    Signature rsa = Signature.getInstance("SHA256withRSA");
    rsa.initSign(TestPki.USER_KEYS.getPrivate());
    // The signature covers the attributes under the SET OF tag 0x31, not the implicit [0] tag; the
    // copy into the message above keeps [0] because the tag is changed only afterwards.
    unsorted[0] = 0x31;
    rsa.update(unsorted);
    byte[] signature = rsa.sign();
    // The new signature overwrites the old one in place; both have the same length because they
    // come from the same RSA key.
    System.arraycopy(signature, 0, changed, SignedDataTest.indexOf(changed, signer.getSignatureValue()), signature.length);

    SignedData parsed = new SignedData(new ByteArrayInputStream(changed));
    assertArrayEquals(changed, parsed.getEncoded());
    SignedDataTest.verifyAll(parsed, TestPki.USER_CERT, TestPki.OTHER_CERT);
    assertEquals(3, parsed.verify(TestPki.OTHER_CERT).getVersion());
  }

  @Test
  void valueAddedToParsedAttribute() throws Exception {
    ESSSecurityLabel label = new ESSSecurityLabel(new ObjectID("1.3.6.1.4.1.2706.17.0"));
    byte[] set = DerCoder.encode(ASN.createSetOf(new Attribute[] { new Attribute(label) }));
    // parsed with its encoding kept, then a plain value added
    Attribute parsed = new CMSAttributes(new ByteArrayInputStream(set), true).getAttribute(ESSSecurityLabel.oid);
    ESSSecurityLabel added = new ESSSecurityLabel(new ObjectID("1.3.6.1.4.1.2706.17.1"));
    parsed.addAttributeValue(added);
    assertEquals(label, parsed.getAttributeValues()[0]);
    assertSame(added, parsed.getAttributeValues()[1]);
  }
}
