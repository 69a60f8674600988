/*
 * Generates an RSA key pair and a one-day self-signed certificate, signs the UTF-8 bytes of
 * "Hello" as SignedData with the content included, and encodes it. It then parses the bytes back,
 * verifies the single signer and prints the content and the signer's subject.
 */
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Signs "Hello" with SignedData (content included), encodes it, parses it back and verifies it.
 */
public class SignExample {

  public static void main(String[] args) throws Exception {
    // an RSA key and a self-signed certificate for it
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    X500Name name = new X500Name("CN=Example Signer");
    Date now = new Date();
    // 86400000 ms is 24 × 60 × 60 × 1000, so the certificate is valid for one day; issuer and
    // subject are the same name.
    X509Certificate cert = new X509Certificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now,
        new Date(now.getTime() + 86400000L), name, keys.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded());

    // sign
    SignedData signedData = new SignedData("Hello".getBytes(StandardCharsets.UTF_8), SignedData.IMPLICIT);
    // Carries the certificate that the signer's issuer and serial number identify.
    signedData.setCertificates(new X509Certificate[] { cert });
    signedData.addSignerInfo(new SignerInfo(new IssuerAndSerialNumber(cert), AlgorithmID.sha256, keys.getPrivate()));
    byte[] encoded = signedData.getEncoded();

    // parse and verify
    SignedData parsed = new SignedData(new ByteArrayInputStream(encoded));
    // Index 0 is the only SignerInfo added before encoding.
    X509Certificate signer = parsed.verify(0);
    System.out.println("content: " + new String(parsed.getContent(), StandardCharsets.UTF_8));
    System.out.println("verified: " + signer.getSubjectDN());
  }
}
