package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.cert.Certificate;

/**
 * Certificates-only wrapper: a SignedData whose content type is cms_data, used only to carry
 * certificates, attribute certificates and CRLs.
 */
public class CMSCertList implements Serializable
{
  /**
   * Use serialVersionUID for interoperability
   */
  private static final long serialVersionUID = 1462294415585271228L;

  /**
   * Debug on?
   */
  private static boolean debug;

  /**
   * SignedData.
   */
  private SignedData signedData;

  static {
    debug = false;

    // debug is set to false just above, so this is always false whatever the debug mode.
    debug = DebugCMS.getDebugMode() && debug;
  }

  /**
   * Constructor.
   * Creates a CMSCertList instance.
   */
  public CMSCertList()
  {
    signedData = new SignedData(ObjectID.cms_data);
  }

  /**
   * Constructor.
   * Creates a CMSCertList instance and initializes it with an encoded
   * Certificates(-only) object.
   *
   * @param in  an InputStream containing the encoded structure.
   * @exception IOException Thrown while reading from the input stream.
   * @exception CMSParsingException  thrown if the object does not contain a well formed ContentInfo.
   */
  public CMSCertList(InputStream in) throws IOException, CMSParsingException
  {
    // Throws ClassCastException if the ContentInfo holds anything other than SignedData.
    this.signedData = (SignedData) new ContentInfo(in).getContent();
  }

  /**
   * Get the attribute certificates in this CMSCertList.
   *
   * @return The attribute certificates.
   */
  public AttributeCertificate[] getAttributeCertificates()
  {
    return signedData.getAttributeCertificates();
  }

  /**
   * Get the CRLs in this Certificates(-only) object.
   *
   * @return The CRLs.
   */
  public X509CRL[] getCRLList()
  {
    return signedData.getCRLs();
  }

  /**
   * Get the certificates in the CMSCertList.
   *
   * @return The certificates.
   */
  public Certificate[] getCertificateList()
  {
    return signedData.getCertificates();
  }

  /**
   * Get the CertificateSet.
   *
   * @return The CertificateSet.
   */
  public CertificateSet getCertificateSet()
  {
    return signedData.getCertificateSet();
  }

  /**
   * Get the certificates in the CMSCertList that are X.509 certificates.
   *
   * @return The X.509 certificates.
   */
  public X509Certificate[] getX509Certificates()
  {
    return signedData.getX509Certificates();
  }

  /**
   * Read this object from the specified ObjectInputStream.
   *
   * @param in an ObjectInputStream from which this object should be decoded.
   * @exception IOException Thrown while reading from the ObjectInput stream.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    try {
      // Serialized form is the raw ContentInfo encoding written by writeObject, not Java default
      // field serialization.
      this.signedData = (SignedData) new ContentInfo(in).getContent();
    	
    } catch(CMSParsingException e) {
    	// The parse error becomes an IOException as readObject requires; only its text is kept.
    	throw new IOException(e.toString());
    }
  }

  /**
   * Sets the CRLs.
   *
   * @param crls The CRLs.
   */
  public void setCRLList(X509CRL[] crls)
  {
    signedData.setCRLs(crls);
  }

  /**
   * Sets the certificate set.
   *
   * @param certificateSet The set of certificates.
   */
  public void setCertificateList(CertificateSet certificateSet)
  {
    signedData.setCertificateSet(certificateSet);
  }

  /**
   * Sets the certificates.
   *
   * @param certificates The certificates.
   */
  public void setCertificateList(Certificate[] certificates)
  {
    signedData.setCertificates(certificates);
  }

  /**
   * Get the CMSCertList as an encoded byte array.
   *
   * @return The encoded certificate list.
   * @exception CMSException thrown if the object does not contain a well formed ContentInfo.
   */
  public byte[] toByteArray() throws CMSException
  {
    // Encodes afresh from signedData on each call; no encoding is kept.
    return new ContentInfo(signedData).toByteArray();
  }

  /**
   * Return the certificate certList as a string.
   *
   * @return  a String representation of this object.
   */
  public String toString()
  {
    return signedData.toString();
  }

  /**
   * Write this object to the specified ObjectOutputStream.
   *
   * @param out an ObjectOutputStream to which this object is encoded.
   * @exception IOException Thrown while writing to the ObjectOutput stream.
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    try {
      // Writes the same bytes as toByteArray, so readObject can parse them back as a ContentInfo.
      out.write(this.toByteArray());
    } catch(CMSException e) {
      throw new IOException(e.toString());
    }
  }

  /**
   * Write the DER encoded to a stream.
   *
   * @param out an OutputStream to which this object should be encoded as a DER encoded structure.
   * @exception IOException Thrown while writing to the output stream.
   */
  public void writeTo(OutputStream out) throws IOException
  {
    try {
      ContentInfo ci = new ContentInfo(signedData);
      // Streams straight to out instead of building a byte array first as toByteArray does.
      DerCoder.encodeTo(ci.toASN1Object(), out);

    } catch(CMSException e) {
    	throw new IOException(e.toString());
    }
  }
}
