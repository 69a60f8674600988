package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;

/**
 * This class represents the data structure:
 * 
 * <PRE>
 * OriginatorInfo ::= SEQUENCE {
 *   certs [0] IMPLICIT CertificateSet  OPTIONAL,
 *   crls  [1] IMPLICIT RevocationInfoChoices OPTIONAL }
 * </PRE>
 * 
 * In this implementation if the certs or crls field is empty it is simply left
 * out when encoding.
 * 
 */
public class OriginatorInfo {

  /**
   * The debug switch.
   */
  private static boolean debug = false;

  static {
    // The AND with the initial false value keeps debug output off whatever the global debug mode
    // is.
    debug = DebugCMS.getDebugMode() && debug;
  }

  /**
   * The certificate set.
   */
  private CertificateSet certificateSet;

  /**
   * The revocation info choices.
   */
  private RevocationInfoChoices revocationInfoChoices;

  /**
   * Creates a new OriginatorInfo without any contained certificates and CRLs.
   */
  public OriginatorInfo() {
    // Both collections start non-null, so the accessors that dereference them directly work on a
    // new instance.
    this.certificateSet = new CertificateSet();
    this.revocationInfoChoices = new RevocationInfoChoices();
  }

  /**
   * Creates a new OriginatorInfo from the ASN.1 object supplied with the first
   * argument.
   * 
   * @param asn1
   *          the ASN.1 encoded OriginatorInfo.
   * @exception CMSParsingException
   *              if the ASN.1 structure is malformed or unsupported.
   * @pre asn1 != null
   */
  public OriginatorInfo(ASN1Object asn1) throws CMSParsingException {
    // this() runs first so that a field whose tag is absent from the encoding stays an empty
    // collection rather than null.
    this();
    decode(asn1);
  }

  /**
   * Creates a new OriginatorInfo by reading as much data as required from the
   * InputStream supplied with the first argument.
   * 
   * @param in
   *          the InputStream from which the OriginatorInfo gets read.
   * @exception CMSParsingException
   *              if the input stream does not contain a valid OriginatorInfo.
   * @exception java.io.IOException
   *              if an error occurs when reading from the input stream.
   * @pre in != null
   */
  public OriginatorInfo(InputStream in) throws CMSParsingException,
      IOException {
    this();
    decode(in);
  }

  /**
   * Tests whether this OriginatorInfo contains CRLs.
   * 
   * @return true if this OriginatorInfo contains CRLs, false otherwise.
   */
  public boolean containsCRLs() {
    return !this.revocationInfoChoices.isEmpty();
  }

  /**
   * Tests whether this OriginatorInfo contains certificates.
   * 
   * @return true if this OriginatorInfo contains certificates, false otherwise.
   */
  public boolean containsCertificates() {
    return !this.certificateSet.isEmpty();
  }

  /**
   * Parses the ASN.1 encoded OriginatorInfo supplied with the first argument.
   * 
   * @param asn1
   *          the ASN.1 encoded OriginatorInfo object.
   * @exception CMSParsingException
   *              if the $asn1 object is malformed or unsupported.
   * @pre asn1 != null
   */
  public void decode(ASN1Object asn1) throws CMSParsingException {
    // The object is re-encoded and parsed through the stream decoder, so both decode paths share
    // one parser.
    byte[] encoding = DerCoder.encode(asn1);
    if (encoding == null)
      throw new CMSParsingException("Cannot decode OriginatorInfo!");
    try {
      decode(new ByteArrayInputStream(encoding));
    } catch (Exception e) {
      throw new CMSParsingException(e.getMessage());
    }
  }

  /**
   * Reads and parses an ASN.1 encoded OriginatorInfo object from the given
   * input stream. In contrast to the constructor OriginatorInfo(ASN1Object) the
   * ASN.1 object needs not to be read completely. For example when the ASN
   * object is read from a file this method will read as much bytes as required
   * for building the ASN1Object by successively calling
   * InputStream.read(byte[]), thus leaving the file position directly after the
   * last read byte.
   * 
   * @param in
   *          the InputStream from which the OriginatorInfo gets read.
   * @exception CMSParsingException
   *              if the input stream does not contain a valid OriginatorInfo.
   * @exception java.io.IOException
   *              if an error occurs when reading from the input stream.
   * @pre in != null
   */
  public void decode(InputStream in) throws IOException, CMSParsingException {
    if (!(in instanceof DerInputStream))
      in = new DerInputStream(in);

    // Only the contents of the outer SEQUENCE are read; the stream is left after it.
    DerInputStream ois = ((DerInputStream) in).readSequence();

    try {
      while (ois.nextIsContextSpecific()) {
        // implicitly tagged SET
        int tag = ois.readContextSpecific(17);
        // Tags may repeat, in which case a later field replaces the earlier one; a tag other than
        // 0 or 1 aborts parsing.
        switch (tag) {
        case 0: { // certificateSet
          certificateSet = new CertificateSet(ois);
          break;
        }

        case 1: { // revocationInfoChoices
          revocationInfoChoices = new RevocationInfoChoices(ois);
          break;
        }

        default: {
          throw new CMSParsingException("Invalid implicit tag " + tag + "!");
        }
        }
      }

    } catch (CMSParsingException pe) {
      // Parse errors reach the caller as an IOException, and the message is kept.
      throw new IOException("Error parsing Object! " + pe.getMessage());
    }

  }

  /**
   * Returns the AttributeCertificates of this OriginatorInfo.
   * 
   * @return the attribute certificates.
   */
  public AttributeCertificate[] getAttributeCertificates() {
    return certificateSet.getAttributeCertificates();
  }

  /**
   * Returns all CRLs.
   * 
   * @return all X.509 CRLs in this OriginatorInfo object.
   */
  public X509CRL[] getCRLs() {
    return this.revocationInfoChoices.getX509CRLs();
  }

  /**
   * Finds the certificate with the given identifier.
   * 
   * @param certificateIdentifier
   *          the identifier for which to search the corresponding certificate.
   * @return the certificate with the given identifier.
   * @exception CMSException
   *              if no certificate with the given identifier could be found.
   * @pre certificateIdentifier != null
   */
  public X509Certificate getCertificate(
      CertificateIdentifier certificateIdentifier) throws CMSException {
    // A set can become null through setCertificateSet(null); in that case the method reports "not
    // found" rather than throwing NullPointerException.
    if (this.certificateSet == null)
      throw new CMSException("Certificate not found!");
    X509Certificate cert = this.certificateSet
        .getX509Certificate(certificateIdentifier);
    if (cert == null)
      throw new CMSException("Certificate not found!");
    return cert;
  }

  /**
   * Returns the CertificateSet if it is available.
   * 
   * @return the contained certificate set.
   */
  public CertificateSet getCertificateSet() {
    return this.certificateSet;
  }

  /**
   * Returns the certificates in the <code>CertificateSet</code> of this
   * OriginatorInfo.
   * 
   * @return the certificates in the CertificateSet of this originatorInfo.
   */
  public java.security.cert.Certificate[] getCertificates() {
    return this.certificateSet.getCertificates();
  }

  /**
   * Returns all other certificates.
   * 
   * @return all other certificates in this OriginatorInfo object.
   */
  public OtherCertificate[] getOtherCertificates() {
    return certificateSet.getOtherCertificates();
  }

  /**
   * Returns all other revocation infos.
   * 
   * @return all other revocation infos in this OriginatorInfo object.
   */
  public OtherRevocationInfo[] getOtherRevocationInfos() {
    return revocationInfoChoices.getOtherRevocationInfos();
  }

  /**
   * Returns the RevocationInfoChoices of this OriginatorInfo.
   * 
   * @return the revocation info choices.
   */
  public RevocationInfoChoices getRevocationInfoChoices() {
    return revocationInfoChoices;
  }

  /**
   * Returns all X.509 certificates present in this OriginatorInfo.
   * 
   * @return the X.509 certificates.
   */
  public X509Certificate[] getX509Certificates() {
    return certificateSet.getX509Certificates();
  }

  /**
   * Tests whether this OriginatorInfo is empty, i.e. does not contain any
   * certificates and CRLs.
   * 
   * @return true if this OriginatorInfo is empty, false otherwise.
   */
  public boolean isEmpty() {
    return certificateSet.isEmpty() && revocationInfoChoices.isEmpty();
  }

  /**
   * Sets the X.509 CRLs of this OriginatorInfo. A <code>null</code> or empty
   * array removes all revocation infos.
   * 
   * @param crls
   *          the X.509 CRLs to set.
   */
  public void setCRLs(X509CRL[] crls) {
    // An empty array clears the revocation infos instead of passing an empty array to
    // setRevocationInfos.
    if (crls == null || crls.length == 0)
      revocationInfoChoices.removeAllRevocationInfos();
    else
      revocationInfoChoices.setRevocationInfos(crls);
  }

  /**
   * Sets the CertificateSet object contained in this OriginatorInfo to the
   * given argument.
   * 
   * @param certificateSet
   *          the certificate set to set.
   * @post this.certificateSet == certificateSet
   */
  public void setCertificateSet(CertificateSet certificateSet) {
    // A null argument is accepted, but other accessors that dereference certificateSet then throw
    // NullPointerException.
    this.certificateSet = certificateSet;
  }

  /**
   * Sets the given Certificates.
   * 
   * @param certs
   *          the certificates to be encoded.
   */
  public void setCertificates(
      java.security.cert.Certificate[] certs) {
    this.certificateSet.setCertificates(certs);
  }

  /**
   * Sets the RevocationInfoChoices contained in this OriginatorInfo to the
   * given argument. A <code>null</code> argument removes all revocation infos.
   * 
   * @param infoChoices
   *          the revocation info choices to set.
   */
  public void setRevocationInfoChoices(RevocationInfoChoices infoChoices) {
    // Null clears the existing object in place rather than storing null, so revocationInfoChoices
    // never becomes null here.
    if (infoChoices == null)
      this.revocationInfoChoices.removeAllRevocationInfos();
    else
      this.revocationInfoChoices = infoChoices;
  }

  /**
   * Returns the ASN.1 encoded OriginatorInfo for this OriginatorInfo. If some
   * certificates or CRLs has been added or removed since the last call of
   * writeTo(OutputStream) or toASN1Object(), the ASN.1 object will be updated
   * to include these changes.
   * 
   * @return the ASN.1 representation of this OriginatorInfo object.
   * @exception CMSException
   *              if an error occurred when processing the contained
   *              certificates or revocation infos.
   */
  public ASN1Object toASN1Object() throws CMSException {
    ConstructedType originatorInfo = new SEQUENCE();

    try {
      // Empty or null collections are left out, which gives an empty SEQUENCE when there is
      // nothing to include.
      if (certificateSet != null && !certificateSet.isEmpty())
        originatorInfo
            .addComponent(new CON_SPEC(0, certificateSet.toASN1Object(), true));

      if (revocationInfoChoices != null && !revocationInfoChoices.isEmpty())
        originatorInfo.addComponent(
            new CON_SPEC(1, revocationInfoChoices.toASN1Object(), true));
    } catch (CodingException ae) {
      throw new CMSException(ae.toString());
    }

    return originatorInfo;
  }

  /**
   * Returns a string representation of this OriginatorInfo.
   * 
   * @return a string representation of this object.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();

    if (certificateSet != null)
      sb.append(certificateSet);

    if (revocationInfoChoices != null)
      sb.append(revocationInfoChoices);

    return sb.toString();
  }

  /**
   * Writes the ASN.1 DER-encoded OriginatorInfo into the OutputStream supplied
   * as first argument. This method always recomputes the ASN.1 representation
   * of this OriginatorInfo object.
   * 
   * @param out
   *          the OutputStream to which this object will be written.
   * @exception IOException
   *              if an error occurred when writing to the output stream.
   */
  public void writeTo(OutputStream out) throws IOException {
    try {
      // The ASN.1 structure is rebuilt on every write, so changes since the last call are always
      // included.
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException e) {
      throw new IOException(e.toString());
    }
  }
}
