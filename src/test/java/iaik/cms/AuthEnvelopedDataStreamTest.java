/*
 * Exercises AuthEnvelopedDataStream end to end: create() builds a message for a password recipient
 * and a key-transport recipient, write() encodes it, and decrypt() or a password-derived key reads
 * it back. The tests build on this path to check AES-GCM, AES-CCM and ChaCha20-Poly1305,
 * tampering, failing recipient choices, BouncyCastle interoperation in both directions, EC key
 * agreement, custom other recipient infos and originator info. CONTENT, PASSWORD and KEK are
 * shared static inputs that no test modifies. Each reading stream needs setupCipher before
 * getInputStream; without it getInputStream throws CMSRuntimeException.
 */
package iaik.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CRL;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSAuthEnvelopedData;
import org.bouncycastle.cms.CMSAuthEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransAuthEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcePasswordAuthEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OutputAEADEncryptor;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

/**
 * AuthEnvelopedDataStream: AES-GCM / AES-CCM for key transport, password and other recipients;
 * originator info; tampered messages.
 */
class AuthEnvelopedDataStreamTest {

  /**
   * Plain text of every message; 5000 bytes is long enough that the ciphertext spans more than one
   * 2048 byte part.
   */
  static final byte[] CONTENT = new byte[5000];

  static final char[] PASSWORD = "secret password".toCharArray();

  /**
   * Key-encryption key of WrapValue: encryptKey always wraps under it, and otherRecipientInfos
   * passes it to setupCipher to unwrap.
   */
  static final SecretKey KEK = new SecretKeySpec(new byte[16], "AES");

  static {
    // A fixed seed fills CONTENT with the same bytes on every run, so a failing comparison is
    // reproducible.
    new Random(1).nextBytes(CONTENT);
  }

  /** Encrypts CONTENT for PASSWORD (PWRI-KEK over AES-256-CBC) and the user's certificate, with a content type attribute. */
  static AuthEnvelopedDataStream create(AlgorithmID alg) throws Exception {
    AuthEnvelopedDataStream stream = new AuthEnvelopedDataStream(new ByteArrayInputStream(CONTENT), alg);
    // Cloned before setParameter so that the shared pwri_kek constant keeps its own parameters for
    // other users.
    AlgorithmID pwriKek = (AlgorithmID) CMSAlgorithmID.pwri_kek.clone();
    pwriKek.setParameter(CMSAlgorithmID.aes256_CBC.toASN1Object());
    // Password recipient, index 0: PBKDF2 with an 8-byte salt and 1000 iterations derives the KEK,
    // which wraps the content key under AES-256-CBC.
    stream.addRecipientInfo(new PasswordRecipientInfo(PASSWORD, (AlgorithmID) AlgorithmID.pbkdf2.clone(),
        new PBEParameterSpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, 1000), pwriKek, null));
    // Key-transport recipient, index 1; ccmWithInputLength and setupCipherFails select it by that
    // index, and bouncyCastleDecrypts expects it second.
    stream.addRecipientInfo(new KeyTransRecipientInfo(TestPki.USER_CERT, AlgorithmID.rsaEncryption));
    // A content type attribute is authenticated with the content; changedMessageFails alters it to
    // show the MAC covers it.
    stream.setAuthenticatedAttributes(new Attribute[] { new Attribute(ObjectID.contentType,
        new ASN1Object[] { ObjectID.cms_data }) });
    return stream;
  }

  static byte[] write(AuthEnvelopedDataStream stream) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    stream.writeTo(out);
    return out.toByteArray();
  }

  /**
   * Picks the recipient info that matches USER_CERT and reads the whole plain text; a failed
   * authentication shows up here as an IOException from reading.
   */
  static byte[] decrypt(byte[] encoding) throws Exception {
    AuthEnvelopedDataStream stream = new AuthEnvelopedDataStream(new ByteArrayInputStream(encoding));
    stream.setupCipher(TestPki.USER_KEYS.getPrivate(), TestPki.USER_CERT);
    return Util.readStream(stream.getInputStream());
  }

  @Test
  void gcmForCertificateAndPassword() throws Exception {
    byte[] encoding = write(create(CMSAlgorithmID.aes128_GCM));

    assertArrayEquals(CONTENT, decrypt(encoding));

    AuthEnvelopedDataStream stream = new AuthEnvelopedDataStream(new ByteArrayInputStream(encoding));
    // The authenticated attributes can be read from a parsed stream before any cipher is set up.
    assertNotNull(stream.getAuthenticatedAttribute(ObjectID.contentType));
    PasswordRecipientInfo pwri = (PasswordRecipientInfo) stream.getRecipientInfos(RecipientInfo.PASSWORD)[0];
    // Second way in: the password unwraps the content key, which is passed directly to
    // setupCipher.
    stream.setupCipher(pwri.decryptKey(PASSWORD));
    assertArrayEquals(CONTENT, Util.readStream(stream.getInputStream()));
  }

  @Test
  void ccmWithInputLength() throws Exception {
    AuthEnvelopedDataStream stream = create(CMSAlgorithmID.aes256_CCM);
    // CCM needs the total plain text length before it can encrypt, so it is given here ahead of
    // writing.
    stream.setInputLength(CONTENT.length);
    byte[] encoding = write(stream);

    stream = new AuthEnvelopedDataStream(new ByteArrayInputStream(encoding));
    // Index 1 is the key-transport recipient; AES-256-CCM yields a 32-byte content key.
    SecretKey cek = stream.setupCipher(TestPki.USER_KEYS.getPrivate(), 1);
    assertEquals(32, cek.getEncoded().length);
    assertArrayEquals(CONTENT, Util.readStream(stream.getInputStream()));
  }

  @Test
  void changedMessageFails() throws Exception {
    byte[] encoding = write(create(CMSAlgorithmID.aes128_GCM));
    // the MAC (12 bytes) ends the message, before the end-of-contents octets
    byte[] changedMac = encoding.clone();
    changedMac[encoding.length - 3] ^= 1;
    assertThrows(IOException.class, () -> decrypt(changedMac));
    // the content type cms_data (1.2.840.113549.1.7.1) in the authenticated attribute becomes 1.7.2
    byte[] changedAttribute = encoding.clone();
    // DER of 1.2.840.113549.1.7.1 is 06 09 followed by nine bytes, so offset 10 is its last arc;
    // the last occurrence lies in the authenticated attribute, after the encrypted content info,
    // and writing 2 there changes the OID.
    changedAttribute[lastIndexOf(encoding, DerCoder.encode(ObjectID.cms_data)) + 10] = 2;
    assertThrows(IOException.class, () -> decrypt(changedAttribute));
    // a byte of the ciphertext, in the last of its 2048 byte parts
    byte[] changedContent = encoding.clone();
    // Counting back 100 bytes from the attribute OID skips its short attribute header and lands
    // inside the encrypted content.
    changedContent[lastIndexOf(encoding, DerCoder.encode(ObjectID.cms_data)) - 100] ^= 1;
    assertThrows(IOException.class, () -> decrypt(changedContent));
  }

  @Test
  void keyTransBySubjectKeyId() throws Exception {
    AuthEnvelopedDataStream stream =
        new AuthEnvelopedDataStream(new ByteArrayInputStream(CONTENT), CMSAlgorithmID.aes128_GCM);
    // The int argument makes the recipient be identified by subject key identifier instead of
    // issuer and serial number.
    stream.addRecipientInfo(new KeyTransRecipientInfo(TestPki.USER_CERT, 1, AlgorithmID.rsaEncryption));
    byte[] encoding = write(stream);
    RecipientInfo parsed = new AuthEnvelopedDataStream(new ByteArrayInputStream(encoding)).getRecipientInfos()[0];
    // version 2 for a subject key identifier (RFC 5652, 6.2.1)
    assertEquals(BigInteger.valueOf(2), parsed.toASN1Object().getComponentAt(0).getValue());
    assertArrayEquals(CONTENT, decrypt(encoding));
  }

  @Test
  void setupCipherFails() throws Exception {
    AuthEnvelopedDataStream stream =
        new AuthEnvelopedDataStream(new ByteArrayInputStream(write(create(CMSAlgorithmID.aes128_GCM))));
    // Reading without a prior setupCipher fails at once instead of returning undecrypted data.
    assertThrows(CMSRuntimeException.class, stream::getInputStream);
    PasswordRecipientInfo pwri = (PasswordRecipientInfo) stream.getRecipientInfos(RecipientInfo.PASSWORD)[0];
    assertThrows(CMSException.class, () -> pwri.decryptKey("wrong password".toCharArray()));
    // no recipient info is for the other certificate, even with the key of the (last) recipient
    assertThrows(CMSException.class, () -> stream.setupCipher(TestPki.USER_KEYS.getPrivate(), TestPki.OTHER_CERT));
    // Index 1 does hold a recipient info, but the wrong private key cannot unwrap its content key.
    assertThrows(CMSException.class, () -> stream.setupCipher(TestPki.OTHER_KEYS.getPrivate(), 1));
  }

  @Test
  void bouncyCastleDecrypts() throws Exception {
    bouncyCastleDecrypts(write(create(CMSAlgorithmID.aes128_GCM)));
  }

  /** BouncyCastle decrypts the message of create() for both recipients. */
  static void bouncyCastleDecrypts(byte[] encoding) throws Exception {
    Provider bc = new BouncyCastleProvider();
    RecipientInformationStore recipients = new CMSAuthEnvelopedData(new org.bouncycastle.asn1.cms.ContentInfo(
        CMSObjectIdentifiers.authEnvelopedData, ASN1Primitive.fromByteArray(encoding))).getRecipientInfos();
    // The test relies on BouncyCastle listing recipients in encoding order: password first, then
    // key transport.
    Iterator<RecipientInformation> it = recipients.getRecipients().iterator();
    assertArrayEquals(CONTENT, it.next().getContent(new JcePasswordAuthEnvelopedRecipient(PASSWORD).setProvider(bc)));
    assertArrayEquals(CONTENT, it.next().getContent(
        new JceKeyTransAuthEnvelopedRecipient(TestPki.USER_KEYS.getPrivate()).setProvider(bc)));
  }

  @Test
  void chaCha20Poly1305() throws Exception {
    AuthEnvelopedDataStream stream = create(AlgorithmID.chacha20Poly1305);
    byte[] encoding = write(stream);
    // ChaCha20-Poly1305 always produces a 16-byte tag.
    assertEquals(16, stream.getMac().length);
    assertArrayEquals(CONTENT, decrypt(encoding));
    stream = new AuthEnvelopedDataStream(new ByteArrayInputStream(encoding));
    stream.setupCipher(((PasswordRecipientInfo) stream.getRecipientInfos(RecipientInfo.PASSWORD)[0]).decryptKey(PASSWORD));
    assertArrayEquals(CONTENT, Util.readStream(stream.getInputStream()));
    bouncyCastleDecrypts(encoding);
    byte[] changedMac = encoding.clone();
    changedMac[encoding.length - 3] ^= 1;
    assertThrows(IOException.class, () -> decrypt(changedMac));

    // Reverse direction: BouncyCastle encrypts for USER_CERT and this library decrypts.
    CMSAuthEnvelopedDataGenerator generator = new CMSAuthEnvelopedDataGenerator();
    generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(TestPki.USER_CERT));
    assertArrayEquals(CONTENT, decrypt(bouncyCastleEncrypts(generator, CMSAlgorithm.ChaCha20Poly1305)));
  }

  /** BouncyCastle encrypts CONTENT with the given algorithm for the generator's recipients. */
  static byte[] bouncyCastleEncrypts(CMSAuthEnvelopedDataGenerator generator, ASN1ObjectIdentifier algorithm)
      throws Exception {
    // The cast is needed because the auth-enveloped generator takes an AEAD encryptor, which the
    // builder yields for an AEAD algorithm.
    return generator.generate(new CMSProcessableByteArray(CONTENT), (OutputAEADEncryptor)
        new JceCMSContentEncryptorBuilder(algorithm).setProvider(new BouncyCastleProvider()).build()).getEncoded();
  }

  @Test
  void keyAgreementForEcCertificate() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    // 256 selects a 256-bit curve for the recipient and, per round, the originator.
    generator.initialize(256);
    KeyPair recipient = generator.generateKeyPair();
    X509Certificate cert = TestPki.certificate("CN=EC User,O=Test", recipient.getPublic(), TestPki.CA_CERT,
        TestPki.CA_KEYS.getPrivate(), false);
    // Each row pairs a key agreement scheme with its key wrap algorithm; one loop round per row.
    ASN1ObjectIdentifier[][] schemes = { { CMSAlgorithm.ECDH_SHA256KDF, CMSAlgorithm.AES128_WRAP },
        { CMSAlgorithm.ECDH_SHA384KDF, CMSAlgorithm.AES256_WRAP } };
    for (int i = 0; i < schemes.length; i++) {
      // A fresh originator key pair per round keeps the two messages' agreed keys unrelated.
      KeyPair originator = generator.generateKeyPair();
      CMSAuthEnvelopedDataGenerator dataGenerator = new CMSAuthEnvelopedDataGenerator();
      JceKeyAgreeRecipientInfoGenerator kari = new JceKeyAgreeRecipientInfoGenerator(schemes[i][0],
          originator.getPrivate(), i == 0 ? originator.getPublic() : withoutCurve(originator.getPublic()), schemes[i][1]);
      if (i == 0) {
        // by issuer and serial number, beside a key-transport recipient
        dataGenerator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(TestPki.USER_CERT));
        kari.addRecipient(cert);
      } else {
        // by subject key identifier, with user keying material and an originator key that names no curve
        kari.setUserKeyingMaterial(new byte[] { 1, 2, 3 });
        kari.addRecipient(new JcaX509ExtensionUtils().createSubjectKeyIdentifier(recipient.getPublic())
            .getKeyIdentifier(), recipient.getPublic());
      }
      dataGenerator.addRecipientInfoGenerator(kari.setProvider(new BouncyCastleProvider()));
      byte[] encoding = bouncyCastleEncrypts(dataGenerator, CMSAlgorithm.AES128_GCM);

      AuthEnvelopedDataStream stream = new AuthEnvelopedDataStream(new ByteArrayInputStream(encoding));
      stream.setupCipher(recipient.getPrivate(), cert);
      assertArrayEquals(CONTENT, Util.readStream(stream.getInputStream()));
      AuthEnvelopedDataStream byIndex = new AuthEnvelopedDataStream(new ByteArrayInputStream(encoding));
      // The key agreement recipient info is added last in both rounds (after the key-transport one
      // in round 0), so the last index selects it.
      byIndex.setupCipher(recipient.getPrivate(), byIndex.getRecipientInfos().length - 1);
      assertArrayEquals(CONTENT, Util.readStream(byIndex.getInputStream()));
      AuthEnvelopedDataStream other = new AuthEnvelopedDataStream(new ByteArrayInputStream(encoding));
      // A freshly generated, unrelated private key must not unlock the message even with the right
      // certificate.
      assertThrows(CMSException.class, () -> other.setupCipher(generator.generateKeyPair().getPrivate(), cert));
    }
  }

  /** The EC public key encoded without its curve, as RFC 5753 lets an originator send it. */
  static PublicKey withoutCurve(PublicKey key) throws Exception {
    // Rebuilds the SubjectPublicKeyInfo with id_ecPublicKey and no parameters, keeping only the
    // public point bytes.
    byte[] encoded = new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey),
        SubjectPublicKeyInfo.getInstance(key.getEncoded()).getPublicKeyData().getBytes()).getEncoded();
    return SecurityProvider.getSecurityProvider().getOriginatorPublicKey(DerCoder.decode(encoded));
  }

  /**
   * Scans from the end and returns where the last occurrence of part starts; for data {1,2,1,2}
   * and part {1,2} it returns 2, and it throws when part never occurs.
   */
  static int lastIndexOf(byte[] data, byte[] part) {
    for (int i = data.length - part.length; i >= 0; i--) {
      if (java.util.Arrays.equals(java.util.Arrays.copyOfRange(data, i, i + part.length), part)) {
        return i;
      }
    }
    throw new IllegalArgumentException("not found");
  }

  /** An other recipient: the content-encryption key wrapped with AES key wrap under KEK. */
  public static class WrapValue extends OtherRecipientInfoValue {
    /**
     * Registered in otherRecipientInfos, so a value of this type decodes back to a WrapValue.
     */
    static final ObjectID TYPE = new ObjectID("1.3.6.1.4.1.99999.1.1");
    ObjectID type = TYPE;
    byte[] wrapped;

    public WrapValue() {
    }

    /**
     * Lets a test create a value of a type that is not registered.
     */
    WrapValue(ObjectID type) {
      this.type = type;
    }

    /**
     * The value is an OCTET STRING holding the wrapped key bytes.
     */
    public void decode(ASN1Object asn) {
      wrapped = (byte[]) asn.getValue();
    }

    /**
     * Unwraps with the key given to setupCipher; the identifier and algorithm arguments are not
     * used.
     */
    public SecretKey decryptKey(Key key, KeyIdentifier ki, String alg) throws CMSException {
      try {
        Cipher cipher = Cipher.getInstance("AESWrap");
        cipher.init(Cipher.UNWRAP_MODE, key);
        return (SecretKey) cipher.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
      } catch (Exception ex) {
        throw new CMSException(ex.toString());
      }
    }

    public void encryptKey(SecretKey key) throws CMSException {
      try {
        Cipher cipher = Cipher.getInstance("AESWrap");
        cipher.init(Cipher.WRAP_MODE, KEK);
        wrapped = cipher.wrap(key);
      } catch (Exception ex) {
        throw new CMSException(ex.toString());
      }
    }

    public byte[] getEncryptedKey(KeyIdentifier ki) {
      return wrapped;
    }

    /**
     * With no identifiers and no match for any key id or certificate, this recipient info can only
     * be selected by index.
     */
    public KeyIdentifier[] getRecipientIdentifiers() {
      return new KeyIdentifier[0];
    }

    public ObjectID getType() {
      return type;
    }

    public boolean isRecipientInfoFor(KeyIdentifier ki) {
      return false;
    }

    public CertificateIdentifier isRecipientInfoFor(X509Certificate cert) {
      return null;
    }

    public ASN1Object toASN1Object() {
      return new OCTET_STRING(wrapped);
    }
  }

  @Test
  void otherRecipientInfos() throws Exception {
    // Registration must come before parsing, or decoding could not map TYPE to WrapValue.
    OtherRecipientInfo.register(WrapValue.TYPE, WrapValue.class);
    // Its type is not registered, so on parsing it stays an UnknownOtherRecipientInfoValue.
    OtherRecipientInfo unregistered = new OtherRecipientInfo(new WrapValue(new ObjectID("1.3.6.1.4.1.99999.1.2")));
    AuthEnvelopedDataStream stream =
        new AuthEnvelopedDataStream(new ByteArrayInputStream(CONTENT), CMSAlgorithmID.aes128_GCM);
    stream.addRecipientInfo(new OtherRecipientInfo(new WrapValue()));
    stream.addRecipientInfo(unregistered);
    byte[] encoding = write(stream);

    stream = new AuthEnvelopedDataStream(new ByteArrayInputStream(encoding));
    RecipientInfo[] others = stream.getRecipientInfos(RecipientInfo.OTHER);
    assertTrue(((OtherRecipientInfo) others[0]).value instanceof WrapValue);
    assertTrue(((OtherRecipientInfo) others[1]).value instanceof UnknownOtherRecipientInfoValue);
    // The unknown value is kept as decoded, so it re-encodes to exactly the bytes written.
    assertArrayEquals(DerCoder.encode(unregistered.toASN1Object()), DerCoder.encode(others[1].toASN1Object()));
    // Index 0 is the registered WrapValue, which unwraps the content key under KEK.
    stream.setupCipher(KEK, 0);
    assertArrayEquals(CONTENT, Util.readStream(stream.getInputStream()));
  }

  @Test
  void originatorInfo() throws Exception {
    X509CertificateHolder ca = new X509CertificateHolder(TestPki.CA_CERT.getEncoded());
    // The OCSP certificate id names USER_CERT by its issuer's SHA-1 hashes and its serial number.
    CertificateID certId = new CertificateID(new JcaDigestCalculatorProviderBuilder().build()
        .get(CertificateID.HASH_SHA1), ca, TestPki.USER_CERT.getSerialNumber());
    BasicOCSPRespBuilder basic = new BasicOCSPRespBuilder(new RespID(new X500Name("CN=Test CA,O=Test")));
    basic.addResponse(certId, CertificateStatus.GOOD);
    byte[] ocsp = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic.build(
        new JcaContentSignerBuilder("SHA256withRSA").build(TestPki.CA_KEYS.getPrivate()), null, new Date()))
        .getEncoded();
    // An invented format OID stands for a certificate type that is neither X.509 nor attribute
    // certificate.
    ObjectID otherFormat = new ObjectID("1.3.6.1.4.1.99999.2");
    OriginatorInfo info = new OriginatorInfo();
    info.getCertificateSet().addCertificates(new Certificate[] { TestPki.CA_CERT,
        new OtherCertificate(otherFormat, new OCTET_STRING(new byte[] { 1, 2, 3 })) });
    info.getRevocationInfoChoices().addRevocationInfos(new CRL[] { TestPki.crl(BigInteger.TEN),
        new OCSPRevocationInfo(ocsp) });
    AuthEnvelopedDataStream stream = create(CMSAlgorithmID.aes128_GCM);
    stream.setOriginatorInfo(info);

    // Writes and reparses the message, then checks each originator item comes back with the same
    // content.
    info = new AuthEnvelopedDataStream(new ByteArrayInputStream(write(stream))).getOriginatorInfo();
    assertArrayEquals(TestPki.CA_CERT.getEncoded(), info.getX509Certificates()[0].getEncoded());
    assertEquals(otherFormat, info.getOtherCertificates()[0].getOtherCertFormat());
    assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) info.getOtherCertificates()[0].toASN1Object().getValue());
    assertEquals(BigInteger.TEN, info.getCRLs()[0].getRevokedCertificates().iterator().next().getSerialNumber());
    OtherRevocationInfo[] others = info.getOtherRevocationInfos();
    assertTrue(others[0] instanceof OCSPRevocationInfo);
    assertArrayEquals(ocsp, others[0].getEncoded());
  }
}
