package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.x509.X509Certificate;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * The SignedData of an S/MIME message: the whole of an application/pkcs7-mime message, or the
 * signature of a multipart/signed one. Signers are added from their key and certificate.
 */
class SMimeSigned extends SignedDataStream {

  /**
   * Creates a SignedData for signing the content read from is.
   *
   * @param is the content, may be set later
   * @param mode IMPLICIT (1) or EXPLICIT (2)
   */
  SMimeSigned(InputStream is, int mode) {
    // IMPLICIT carries the content inside the SignedData; EXPLICIT leaves it out, as in
    // multipart/signed.
    super(is, mode);
  }

  /**
   * Takes the content of a multipart/signed message, hashed with the given algorithms while it is
   * read; the signature follows with decode.
   *
   * @param is the content
   * @param digestAlgorithms the digest algorithms of the micalg parameter
   * @exception IOException if a digest algorithm is not supported
   */
  SMimeSigned(InputStream is, AlgorithmID[] digestAlgorithms) throws IOException {
    super(is, digestAlgorithms);
  }

  /**
   * Parses the SignedData of an application/pkcs7-mime message.
   *
   * @param is the SignedData
   * @exception IOException if it cannot be parsed
   */
  SMimeSigned(InputStream is) throws IOException {
    try {
      decode(is);
    } catch (CMSParsingException ex) {
      // Only the message is kept; the CMSParsingException itself is not attached.
      throw new IOException("Error parsing SignedData: " + ex.getMessage());
    }
  }

  /**
   * Writes this SignedData; flushes are not passed on, since a base64 encoder pads at each.
   *
   * @param os the stream to write to
   * @param blockSize the block size for the content, not positive for the one set
   * @exception IOException if writing fails
   */
  public void writeTo(OutputStream os, int blockSize) throws IOException {
    // The stream wraps os but is never closed here, so os stays open.
    super.writeTo(new FilterOutputStream(os) {
      // Passes whole blocks on directly; FilterOutputStream's default would write them one byte at
      // a time.
      public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
      }

      // Deliberately empty. A base64 encoder pads at every flush, so a flush in the middle of the
      // data would corrupt the encoding.
      public void flush() {
      }
    }, blockSize);
  }

  /**
   * Adds a signer with SHA-256 and the key's signature algorithm; includes the signer's
   * certificate and, if includeIssuer is set, the issuer's certificate.
   */
  void addSigner(PrivateKey privateKey, X509Certificate signerCert, X509Certificate issuerCert,
      boolean includeIssuer) throws NoSuchAlgorithmException {
    // Digest is SHA-256. A null signature algorithm is passed on to mean the key's own algorithm.
    addSigner(privateKey, signerCert, AlgorithmID.sha256, null, issuerCert, includeIssuer);
  }

  /**
   * Adds a signer with the given algorithms; includes the signer's certificate and, if
   * includeIssuer is set, the issuer's certificate.
   */
  void addSigner(PrivateKey privateKey, X509Certificate signerCert, AlgorithmID digestAlgorithm,
      AlgorithmID signatureAlgorithm, X509Certificate issuerCert, boolean includeIssuer)
      throws NoSuchAlgorithmException {
    // The signer is identified by issuer and serial number, and its certificate is always
    // included.
    addSigner(privateKey, signerCert, digestAlgorithm, signatureAlgorithm,
        new IssuerAndSerialNumber(signerCert), true);
    // The issuer certificate is added only if asked for and given. addCertificate drops it if it
    // is already included.
    if (includeIssuer && (issuerCert != null)) {
      addCertificate(issuerCert);
    }
  }

  /**
   * Adds a signer identified by the given identifier; includes the signer's certificate if
   * includeCertificate is set.
   */
  void addSigner(PrivateKey privateKey, X509Certificate signerCert, AlgorithmID digestAlgorithm,
      AlgorithmID signatureAlgorithm, CertificateIdentifier certificateIdentifier,
      boolean includeCertificate) throws NoSuchAlgorithmException {
    addSigner(newSignerInfo(privateKey, digestAlgorithm, signatureAlgorithm, certificateIdentifier),
        includeCertificate ? signerCert : null);
  }

  /**
   * Adds a signer with the given signed attributes; includes the signer's certificate.
   */
  void addSigner(PrivateKey privateKey, X509Certificate signerCert, AlgorithmID digestAlgorithm,
      AlgorithmID signatureAlgorithm, Attribute[] signedAttributes) throws NoSuchAlgorithmException {
    SignerInfo signerInfo = newSignerInfo(privateKey, digestAlgorithm, signatureAlgorithm,
        new IssuerAndSerialNumber(signerCert));
    // The signed attributes must be set before the SignerInfo is added.
    signerInfo.setSignedAttributes(signedAttributes);
    addSigner(signerInfo, signerCert);
  }

  private static SignerInfo newSignerInfo(PrivateKey privateKey, AlgorithmID digestAlgorithm,
      AlgorithmID signatureAlgorithm, CertificateIdentifier certificateIdentifier)
      throws NoSuchAlgorithmException {
    try {
      return new SignerInfo(certificateIdentifier, digestAlgorithm, signatureAlgorithm, privateKey);
    } catch (IllegalArgumentException ex) {
      // SignerInfo rejects unusable algorithms with IllegalArgumentException. This is reported as
      // the checked NoSuchAlgorithmException that the addSigner methods declare.
      throw new NoSuchAlgorithmException(ex.getMessage());
    }
  }

  private void addSigner(SignerInfo signerInfo, X509Certificate cert)
      throws NoSuchAlgorithmException {
    // The SignerInfo goes in first; if that throws, no certificate is added.
    addSignerInfo(signerInfo);
    if (cert != null) {
      addCertificate(cert);
    }
  }

  /**
   * Adds the certificate to the included ones, if not yet included.
   */
  private void addCertificate(Certificate cert) {
    // The list is rebuilt on every call. contains uses Certificate.equals, which compares
    // encodings, so the same certificate in another object still counts as included.
    List certs = new Vector(Arrays.asList(getCertificates()));
    if (!certs.contains(cert)) {
      certs.add(cert);
      // The certificates are replaced only when one was actually added.
      setCertificates((Certificate[]) certs.toArray(new Certificate[certs.size()]));
    }
  }
}
