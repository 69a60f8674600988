/* Stand-in for the outside package iaik.x509: an X.509 certificate over the JDK's CertificateFactory. */
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.utils.InternalErrorException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;
import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate parsed by the JDK; names come as {@link Name}, extensions as objects.
 * Equal by encoding; serialized as its encoding.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

  private static final long serialVersionUID = 1L;

  private transient java.security.cert.X509Certificate cert;
  private byte[] encoding;

  /** Parses the certificate from its DER encoding. */
  public X509Certificate(byte[] encoding) throws CertificateException {
    this(new ByteArrayInputStream(encoding));
  }

  /** Reads one certificate from the stream. */
  public X509Certificate(InputStream is) throws CertificateException {
    // This stub leaves parsing to the JDK's X.509 CertificateFactory, unlike the IAIK class, which
    // decodes the certificate with its own ASN.1 code, so input the JDK rejects fails here with
    // the JDK's CertificateException.
    cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(is);
    encoding = cert.getEncoded();
  }

  /** Returns the certificate as ASN.1 object. */
  public ASN1Object toASN1Object() {
    return decode(encoding);
  }

  static ASN1Object decode(byte[] encoding) {
    try {
      return DerCoder.decode(encoding);
    } catch (CodingException ex) {
      throw new InternalErrorException("Cannot decode parsed encoding", ex);
    }
  }

  /**
   * Returns the extension of the given type (an AuthorityKeyIdentifier or SubjectKeyIdentifier),
   * or null if the certificate does not have it.
   */
  public Object getExtension(ObjectID oid) throws X509ExtensionInitException {
    byte[] value = cert.getExtensionValue(oid.getID());
    if (value == null) {
      return null;
    }
    try {
      ASN1Object ext = DerCoder.decode((byte[]) DerCoder.decode(value).getValue());
      // Only SubjectKeyIdentifier and AuthorityKeyIdentifier are built in this stub, and any other
      // extension the certificate has throws X509ExtensionInitException, unlike the IAIK class,
      // which returns a V3Extension for each extension (UnknownExtension when no class is
      // registered for its type).
      if (oid.equals(SubjectKeyIdentifier.oid)) {
        return new SubjectKeyIdentifier((byte[]) ext.getValue());
      } else if (oid.equals(AuthorityKeyIdentifier.oid)) {
        return new AuthorityKeyIdentifier(ext);
      }
    } catch (CodingException ex) {
      throw new X509ExtensionInitException("Cannot parse extension " + oid + ": " + ex);
    }
    throw new X509ExtensionInitException("Unsupported extension: " + oid);
  }

  static Name toName(X500Principal principal) {
    try {
      return new Name(principal.getEncoded());
    } catch (CodingException ex) {
      throw new InternalErrorException("Cannot decode parsed name", ex);
    }
  }

  /** Returns the subject as {@link Name}. */
  public Name getSubjectDN() {
    return toName(cert.getSubjectX500Principal());
  }

  /** Returns the issuer as {@link Name}. */
  public Name getIssuerDN() {
    return toName(cert.getIssuerX500Principal());
  }

  public byte[] getEncoded() {
    return encoding.clone();
  }

  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
    cert.checkValidity();
  }

  public void checkValidity(Date date)
      throws CertificateExpiredException, CertificateNotYetValidException {
    cert.checkValidity(date);
  }

  public int getVersion() {
    return cert.getVersion();
  }

  public BigInteger getSerialNumber() {
    return cert.getSerialNumber();
  }

  public Date getNotBefore() {
    return cert.getNotBefore();
  }

  public Date getNotAfter() {
    return cert.getNotAfter();
  }

  public byte[] getTBSCertificate() throws CertificateEncodingException {
    return cert.getTBSCertificate();
  }

  public byte[] getSignature() {
    return cert.getSignature();
  }

  public String getSigAlgName() {
    return cert.getSigAlgName();
  }

  public String getSigAlgOID() {
    return cert.getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return cert.getSigAlgParams();
  }

  public boolean[] getIssuerUniqueID() {
    return cert.getIssuerUniqueID();
  }

  public boolean[] getSubjectUniqueID() {
    return cert.getSubjectUniqueID();
  }

  public boolean[] getKeyUsage() {
    return cert.getKeyUsage();
  }

  public int getBasicConstraints() {
    return cert.getBasicConstraints();
  }

  public PublicKey getPublicKey() {
    return cert.getPublicKey();
  }

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    cert.verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CertificateException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    cert.verify(key, sigProvider);
  }

  public boolean hasUnsupportedCriticalExtension() {
    return cert.hasUnsupportedCriticalExtension();
  }

  public Set<String> getCriticalExtensionOIDs() {
    return cert.getCriticalExtensionOIDs();
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return cert.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue(String oid) {
    return cert.getExtensionValue(oid);
  }

  public String toString() {
    return cert.toString();
  }

  protected Object writeReplace() {
    return this;
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    try {
      cert = new X509Certificate(encoding).cert;
    } catch (CertificateException ex) {
      throw new IOException("Cannot parse certificate: " + ex);
    }
  }
}
