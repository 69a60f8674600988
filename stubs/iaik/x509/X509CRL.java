/* Stand-in for the outside package iaik.x509: an X.509 CRL over the JDK's CertificateFactory. */
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

/**
 * An X.509 CRL parsed by the JDK; the issuer comes as {@link Name}.
 * Equal by encoding; serialized as its encoding.
 */
public class X509CRL extends java.security.cert.X509CRL implements Serializable {

  private static final long serialVersionUID = 1L;

  private transient java.security.cert.X509CRL crl;
  private byte[] encoding;

  /** Parses the CRL from its DER encoding. */
  public X509CRL(byte[] encoding) throws CRLException {
    this(new ByteArrayInputStream(encoding));
  }

  /** Reads one CRL from the stream. */
  public X509CRL(InputStream is) throws CRLException {
    try {
      // Parsing is left to the JDK's X.509 CertificateFactory in this stub, unlike the IAIK class,
      // which decodes the CRL with its own ASN.1 code; a CertificateException from getting the
      // factory is rethrown as CRLException.
      crl = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509").generateCRL(is);
    } catch (java.security.cert.CertificateException ex) {
      throw new CRLException(ex);
    }
    encoding = crl.getEncoded();
  }

  /** Returns the CRL as ASN.1 object. */
  public ASN1Object toASN1Object() {
    return X509Certificate.decode(encoding);
  }

  /** Returns the issuer as {@link Name}. */
  public Name getIssuerDN() {
    return X509Certificate.toName(crl.getIssuerX500Principal());
  }

  public byte[] getEncoded() {
    return encoding.clone();
  }

  public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    crl.verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CRLException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    crl.verify(key, sigProvider);
  }

  public int getVersion() {
    return crl.getVersion();
  }

  public Date getThisUpdate() {
    return crl.getThisUpdate();
  }

  public Date getNextUpdate() {
    return crl.getNextUpdate();
  }

  public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
    return crl.getRevokedCertificate(serialNumber);
  }

  public Set<? extends X509CRLEntry> getRevokedCertificates() {
    return crl.getRevokedCertificates();
  }

  public byte[] getTBSCertList() throws CRLException {
    return crl.getTBSCertList();
  }

  public byte[] getSignature() {
    return crl.getSignature();
  }

  public String getSigAlgName() {
    return crl.getSigAlgName();
  }

  public String getSigAlgOID() {
    return crl.getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return crl.getSigAlgParams();
  }

  public boolean isRevoked(Certificate cert) {
    return crl.isRevoked(cert);
  }

  public boolean hasUnsupportedCriticalExtension() {
    return crl.hasUnsupportedCriticalExtension();
  }

  public Set<String> getCriticalExtensionOIDs() {
    return crl.getCriticalExtensionOIDs();
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return crl.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue(String oid) {
    return crl.getExtensionValue(oid);
  }

  public String toString() {
    return crl.toString();
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    try {
      crl = new X509CRL(encoding).crl;
    } catch (CRLException ex) {
      throw new IOException("Cannot parse CRL: " + ex);
    }
  }
}
