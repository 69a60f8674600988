/* Stand-in for the outside package iaik.x509.attr: an attribute certificate, carried as its encoding. */
package iaik.x509.attr;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Arrays;

/**
 * An attribute certificate (RFC 5755): SEQUENCE { acinfo, signatureAlgorithm, signatureValue }.
 */
public class AttributeCertificate extends Certificate {

  private static final long serialVersionUID = 1L;

  private final byte[] encoding;

  /** Takes the certificate from its ASN.1 form. */
  public AttributeCertificate(ASN1Object obj) throws CodingException {
    super("AttributeCertificate");
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() != 3) {
      throw new CodingException("Invalid AttributeCertificate: expected SEQUENCE of 3 components");
    }
    encoding = DerCoder.encode(obj);
  }

  /** Parses the certificate from its DER encoding. */
  public AttributeCertificate(byte[] encoding) throws CodingException {
    this(DerCoder.decode(encoding));
  }

  /** Returns the certificate as ASN.1 object. */
  public ASN1Object toASN1Object() {
    try {
      return DerCoder.decode(encoding);
    } catch (CodingException ex) {
      throw new IllegalStateException("Cannot decode parsed encoding: " + ex);
    }
  }

  public byte[] getEncoded() {
    return encoding.clone();
  }

  /** Checks the signature with the issuer's key, by the signature algorithm's OID. */
  public void verify(PublicKey key) throws NoSuchAlgorithmException, InvalidKeyException,
      NoSuchProviderException, SignatureException {
    verify(key, (String) null);
  }

  public void verify(PublicKey key, String sigProvider) throws NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    ASN1Object[] ac = (ASN1Object[]) toASN1Object().getValue();
    String alg = ((ObjectID) ((ASN1Object[]) ac[1].getValue())[0]).getID();
    Signature sig = sigProvider == null ? Signature.getInstance(alg)
        : Signature.getInstance(alg, sigProvider);
    sig.initVerify(key);
    sig.update(DerCoder.encode(ac[0]));
    // BIT STRING: header, unused bits octet, signature octets
    byte[] bits = DerCoder.encode(ac[2]);
    int off = 2 + ((bits[1] & 0x80) != 0 ? bits[1] & 0x7f : 0) + 1;
    if (!sig.verify(Arrays.copyOfRange(bits, off, bits.length))) {
      throw new SignatureException("Signature of attribute certificate does not verify");
    }
  }

  /** An attribute certificate carries no public key: null. */
  public PublicKey getPublicKey() {
    return null;
  }

  public String toString() {
    return "AttributeCertificate (" + encoding.length + " bytes)";
  }
}
