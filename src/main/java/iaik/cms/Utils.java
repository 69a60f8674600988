package iaik.cms;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.PolicyInformation;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.security.provider.IAIK;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSCertIDv2;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.CryptoUtils;
import iaik.utils.RFC2253NameParserException;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class provides some static utility methods.
 */
public class Utils {

  /**
   * Private constructor: only the static helpers are meant to be used, never an instance.
   */
  private Utils() {
  }

  /**
   * Cached provider version; -1 means not yet looked up, filled on the first call to
   * getIaikProviderVersion.
   */
  static double iaikVersion = -1;

  /**
   * Copy all bytes from given <code>InputStream source</code>.
   *
   *@param  source  the <code>InputStream</code> to copy from
   *@param  target  the <code>OutputStream</code> to copy to,
   * <code>null</code> if discarded
   *@param  buffer  a buffer, if <code>null</code>, a buffer will be
   * allocated
   *@return <code>long</code> number of copied bytes
   *@exception  IOException if the copy operation failes
   */
  public static long copy(InputStream source, OutputStream target,
        byte[] buffer) throws IOException {
    // An explicit check so a null source fails before any buffer is allocated.
    if (source == null) {
      throw new NullPointerException("Argument \"source\" must not be null.");
    }

    // 4096 bytes is used when no buffer is passed; a caller-supplied buffer of any nonzero length
    // works, as each read fills at most its length.
    if (buffer == null) {
      buffer = new byte[4096];
    }

    int cnt;
    long ret = 0;

    // Reads until read returns -1; a read of 0 bytes is counted as 0 and the loop keeps going.
    if (target != null) {
      while ((cnt = source.read(buffer)) >= 0) {
        target.write(buffer, 0, cnt);
        ret += cnt;
      }
    } else {
      // With no target the stream is still drained to its end, so the returned count is the total
      // length.
      while ((cnt = source.read(buffer)) >= 0) {
        ret += cnt;
      }
    }

    // Count is a long, so streams over 2 GB are counted without overflow.
    return ret;
  }

  /**
   * Copy all bytes from given <code>InputStream source</code>.
   *
   *@param  source  the <code>InputStream</code> to copy from
   *@param  target  the <code>OutputStream</code> to copy to,
   * <code>null</code> if discarded
   *@param  buffer  a buffer, if <code>null</code>, a buffer will be
   * allocated
   *@exception  IOException if the copy operation failes
   */
  public static void copyStream(InputStream source, OutputStream target,
        byte[] buffer) throws IOException {
    // Same as copy, but without counting the bytes.
    if (source == null) {
      throw new NullPointerException("Argument \"source\" must not be null.");
    }

    if (buffer == null) {
      buffer = new byte[4096];
    }

    int cnt;
    if (target != null) {
      while ((cnt = source.read(buffer)) >= 0) {
        target.write(buffer, 0, cnt);
      }
    } else {
      // Drains the source to its end and discards everything read.
      while ((cnt = source.read(buffer)) >= 0) {
        ;
      }
    }
  }

  /**
   * Build the certificate chain from the given certificate to the root
   * certificate.
   *
   * @param  userCertificate the user certificate.
   * @param  containsChain the certificates from which the chain is built
   * @return X509Certificate[] the X509Certificates of the chain
   * constructed from the user certificate.
   * @exception  CertificateException  if the certificate chain cannot be
   * built.
   */
  static X509Certificate[] buildChain(X509Certificate userCertificate,
        X509Certificate[] containsChain) throws CertificateException {
    if (userCertificate == null) {
      throw new NullPointerException(
            "Argument \"userCertificate\" must not be null.");
    }
    // With no candidate certificates the chain holds only the user certificate.
    if ((containsChain == null) || (containsChain.length == 0)) {
      return (new X509Certificate[] {
        userCertificate
      });
    }

    Vector vec = new Vector(4);

    try {
      // Candidates are keyed by their RFC 2253 subject name; when two share a subject, the later
      // one in the array replaces the earlier one.
      Hashtable certs = new Hashtable(containsChain.length + 2);

      // insert contained certificates into hashtable
      X509Certificate current, found;
      Name dn;
      for (int i = 0; i < containsChain.length; i++) {
        current = containsChain[i];
        dn = (Name) current.getSubjectDN();
        certs.put(dn.getRFC2253String(), current);
      }

      // the user certificate is the first element of the chain
      vec.addElement(userCertificate);
      byte[] aki, ski;
      // The walk starts at the user certificate and looks up the issuer of the current certificate
      // by name.
      current = userCertificate;
      dn = (Name) current.getIssuerDN();
      found = (X509Certificate) certs.get(dn.getRFC2253String());

      // we use a counter to ensure that we do not construct a
      // certificate chain that may contain a circle.
      int loopCheck = 20;
      // Stops when no issuer is found, at a self-issued certificate (found equals current), or
      // after 20 steps, so a cycle of certificates cannot loop forever.
      while ((found != null) && (!current.equals(found)) && (loopCheck-- > 0)) {
        // check if AKI of current matches the SKI of found
        AuthorityKeyIdentifier akiExtension = (AuthorityKeyIdentifier) current.getExtension(
              AuthorityKeyIdentifier.oid);
        SubjectKeyIdentifier skiExtension = (SubjectKeyIdentifier) found.getExtension(
              SubjectKeyIdentifier.oid);
        // Key identifiers are compared only when both extensions are present; otherwise the name
        // match alone links the certificates.
        if ((akiExtension != null) && (skiExtension != null)) {
          aki = akiExtension.getKeyIdentifier();
          ski = skiExtension.get();
          // note that AKI and SKI may be of arbitrary length
          if (!CryptoUtils.equalsBlock(aki, ski)) {
            // A mismatch ends the chain at the current certificate instead of failing.
            break;
          }

        }

        vec.addElement(found);
        current = found;
        dn = (Name) current.getIssuerDN();
        found = (X509Certificate) certs.get(dn.getRFC2253String());
      }

    } catch (RFC2253NameParserException rpe) {
      // Parse errors in names and extensions are rethrown as CertificateException so callers see a
      // single exception type.
      throw new CertificateException(
            "Error parsing dn: " + rpe.toString());
    } catch (X509ExtensionInitException exi) {
      throw new CertificateException(
            "Error parsing cert extension: " + exi.toString());
    }

    X509Certificate[] certs2 = new X509Certificate[vec.size()];
    vec.copyInto(certs2);
    return certs2;
  }

  /**
   * Provider versions below 3.13 get the decoded object back; later versions wrap the raw encoding
   * so the original bytes are kept.
   */
  static ASN1Object selectEncoded(byte[] encoded, ASN1Object obj) {
    if (Utils.getIaikProviderVersion() < 3.13) {
      return obj;
    } else {
      return Asn1Helper.toEncodedObject(encoded);
    }
  }


  /**
   * Returns the version of the registered IAIK JCE Provider.
   *
   * @return double The version if the IAIK JCE Provider
   */
  public static double getIaikProviderVersion() {
    // Looked up once; not synchronized, so concurrent first calls may each compute the same value.
    if (iaikVersion == -1) {
      Provider provider = Security.getProvider("IAIK");
      // If no provider is registered under "IAIK", a new IAIK instance supplies the version, and
      // it is not registered.
      if (provider == null) {
        provider = new IAIK();
      }
      iaikVersion = provider.getVersion();
    }
    return iaikVersion;
  }

  public static boolean isClassAvailable(String className) {
    // Any Throwable, including linkage errors, is treated as the class being unavailable.
    try {
      if (Class.forName(className) != null) {
        return true;
      }
    } catch (Throwable t) {

    }
    return false;
  }


  /**
   * Creates a SigningCertificate from certificate references.
   * @param certs The certificate references (ESSCertID).
   * @param policies The policies or null if there are no policies to handle.
   * @return SigningCertificate object
   */
  public static SigningCertificate makeSigningCertificate(ESSCertID[] certs,
        PolicyInformation[] policies)
  {
    SigningCertificate signingCertificate = new SigningCertificate(certs);
    // Null policies are passed through as they are.
    signingCertificate.setPolicies(policies);
    return signingCertificate;
  }

  /**
   * Creates a SigningCertificate from certificates.
   * @param certificates The certificates of the certificate path.
   * @param policies The policies or null if there are no policies to handle.
   * @param ignoreExpired whether to ignore expired certificates or not
   * @return SigningCertificate object
   * @exception CMSException if the signing certificate cannot be created.
   */
   public static SigningCertificate makeSigningCertificate(Certificate[] certificates,
         PolicyInformation[] policies,
         boolean ignoreExpired) throws CMSException
   {
     // A null security provider is passed on to the SigningCertificate constructor.
     return makeSigningCertificate(certificates, policies, ignoreExpired, null);
   }

  /**
   * Creates a SigningCertificate from certificates.
   * @param certificates The certificates of the certificate path.
   * @param policies The policies or null if there are no policies to handle.
   * @param ignoreExpired whether to ignore expired certificates or not
   * @param securityProvider the SecurityProvider to use
   * @return SigningCertificate object
   * @exception CMSException if the signing certificate cannot be created.
   */
  public static SigningCertificate makeSigningCertificate(Certificate[] certificates,
        PolicyInformation[] policies,
        boolean ignoreExpired, SecurityProvider securityProvider) throws CMSException
  {
    try {
      SigningCertificate signingCertificate = new SigningCertificate(certificates,
                                                                     ignoreExpired, securityProvider);
      signingCertificate.setPolicies(policies);
      return signingCertificate;
    }
    catch (Exception ex) {
      // Any failure, checked or unchecked, becomes a CMSException; only the message is kept, not
      // the cause.
      throw new CMSException("Cannot create ESS SigningCertificate: " +
                             ex.getMessage());
    }
  }

  /**
   * Creates a SigningCertificateV2 from certificate references.
   * @param certs The certificate references (ESSCertID).
   * @param policies The policies or null if there are no policies to handle.
   * @return SigningCertificateV2 object
   */
  public static SigningCertificateV2 makeSigningCertificateV2(ESSCertIDv2[] certs,
        PolicyInformation[] policies)
  {
    SigningCertificateV2 signingCertificateV2 = new SigningCertificateV2(certs);
    signingCertificateV2.setPolicies(policies);
    return signingCertificateV2;
  }


  /**
   * Creates a SigningCertificateV2 from certificates.
   * @param certificates The certificates of the certificate path.
   * @param hashAlgorithm the hash algorithm to use for fingerprint calculation.
   * @param policies The policies or null if there are no policies to handle.
   * @param ignoreExpired whether to ignore expired certificates or not
   * @return SigningCertificateV2 object
   * @exception CMSException if the signing certificate cannot be created.
   */
   public static SigningCertificateV2 makeSigningCertificateV2(Certificate[] certificates,
         AlgorithmID hashAlgorithm,
         PolicyInformation[] policies,
         boolean ignoreExpired) throws CMSException
   {
     // A null security provider is passed on to the SigningCertificateV2 constructor.
     return makeSigningCertificateV2(certificates, hashAlgorithm, policies, ignoreExpired, null);
   }


  /**
   * Creates a SigningCertificateV2 from certificates.
   * @param certificates The certificates of the certificate path.
   * @param hashAlgorithm the hash algorithm to use for fingerprint calculation.
   * @param policies The policies or null if there are no policies to handle.
   * @param ignoreExpired whether to ignore expired certificates or not
   * @param securityProvider the SecurityProvider to use
   * @return SigningCertificateV2 object
   * @exception CMSException if the signing certificate cannot be created.
   */
  public static SigningCertificateV2 makeSigningCertificateV2(Certificate[] certificates,
        AlgorithmID hashAlgorithm,
        PolicyInformation[] policies,
        boolean ignoreExpired, SecurityProvider securityProvider) throws CMSException
  {
    try {
      SigningCertificateV2 signingCertificateV2 = new SigningCertificateV2(certificates,
                                                                           hashAlgorithm, ignoreExpired, securityProvider);
      signingCertificateV2.setPolicies(policies);
      return signingCertificateV2;
    }
    catch (Exception ex) {
      // Same message as for version 1, so the text does not tell the two types apart.
      throw new CMSException("Cannot create ESS SigningCertificate: " +
                             ex.getMessage());
    }
  }

  /**
   * Parses the given object and returns a human readable object description.
   *
   * @param objectSummary The object description generated by the printObject method.
   * @param firstLine whether this is the first (with respect to nesting) summary
   * @return String a human readable object description.
   */
  public static String printIndented(String objectSummary, boolean firstLine)
  {
    return printIndented(objectSummary, firstLine, " ");
  }


  /**
   * Parses the given object and returns a human readable object description.
   *
   * @param objectSummary The object description generated by the printObject method.
   * @param firstLine whether this is the first (with respect to nesting) summary
   * @param indent indentation string to be used
   * @return String a human readable object description.
   */
  public static String printIndented(String objectSummary, boolean firstLine,
                                     String indent)
  {
    StringBuffer sb = new StringBuffer();
    printIndented(objectSummary, firstLine, indent, sb);
    return sb.toString();
  }


  /**
   * Parses the given object and appends a human readable object description.
   *
   * @param objectSummary The object description generated by the printObject method.
   * @param firstLine whether this is the first (with respect to nesting) summary
   * @param indent indentation string to be used
   * @param sb a StringBuffer to append this object description to.
   */
  public static void printIndented(String objectSummary, boolean firstLine,
                                   String indent, StringBuffer sb)
  {
    // A null indent means no indentation.
    if (indent == null) {
      indent = "";
    }

    // Blank lines are dropped because StringTokenizer merges consecutive delimiters.
    StringTokenizer st = new StringTokenizer(objectSummary, "\n");

    // An empty summary or one made only of newlines throws NoSuchElementException.
    String current = st.nextToken();
    // When firstLine is false the first line gets no indent, so it can continue text already in
    // the buffer.
    if (!firstLine) {
      sb.append(current);
    } else {
      sb.append(indent + current);
    }

    while (st.hasMoreTokens()) {
      current = st.nextToken();
      sb.append("\n" + indent + current);
    }
  }

  /**
   * Parses the given object and appends a human readable object description.
   *
   * @param objectSummary The object description generated by the printObject method.
   * @param firstLine whether this is the first (with respect to nesting) summary
   * @param sb a StringBuffer to append this object description to.
   */
  public static void printIndented(String objectSummary, boolean firstLine, StringBuffer sb)
  {
    printIndented(objectSummary, firstLine, " ", sb);
  }

  static byte[] readEncodedBytes(InputStream in) throws CodingException, IOException {
    // Below provider version 5.3 the object is decoded and re-encoded; later versions read the
    // encoded bytes directly.
    if (Utils.getIaikProviderVersion() < 5.3 ) {
      return ((new ASN1(in)).toByteArray());
    } else {
      return Asn1Helper.readEncodedBytes(in);
    }
  }

  static InputStream unwrapOctetStrings(DerInputStream in) throws IOException {
    // skip nested wrapping of octetStrings
    InputStream retVal = in;
    // Descends while the content is itself a nested DER stream, then returns the innermost content
    // stream.
    while ((retVal = in.readOctetString()) instanceof DerInputStream) {
      in = (DerInputStream) retVal;
    }
    return retVal;
  }


  static void checkContentType(CMSAttributes attributes, byte[] oid, ObjectID eContentType) throws CMSException {
    // No signed attributes means there is nothing to check or add.
    if (attributes == null || attributes.size() <= 0) {
      return;
    }

    Attribute contentTypeAttr = attributes.getAttribute(CMSContentType.oid);
    ObjectID contentType = null;
    if (contentTypeAttr != null) {
      // Only the first value of the attribute is used.
      contentType = (ObjectID) contentTypeAttr.getValue()[0];
    }

    if (contentType == null) {  // contentTypeAttribute not available, check for missed attribute
      // A missing content type attribute is an error when oid is non-null; when oid is null the
      // attribute is added from eContentType.
      if (oid != null) {
        throw new CMSException("Missing ContentType attribute!");
      } else {  // add the missing contentType attribute
        try {
          attributes.addAttribute(new Attribute(new CMSContentType(eContentType)));
        } catch (CodingException ce) {
          throw new CMSException("Unable to set ContentType attribute" + ": " + ce.toString());
        }
      }
    } else { // we have a content type attribute, so check for correctness
      // The attribute has to equal the eContentType of the encapsulated content.
      if (!contentType.equals(eContentType)) {
        throw new CMSException("ContentType attribute does not match to eContentType of EncapsulatedContentInfo!");
      }
    }
  }

  static void addMessageDigest(CMSAttributes attributes, byte[] digest) throws CMSException {
    // Nothing is added when the set is empty, which matches checkContentType.
    if (attributes == null || attributes.size() <= 0) {
      return;
    }

    Attribute messageDigest = attributes.getAttribute(CMSMessageDigest.oid);
    // An existing message digest attribute is kept and never replaced.
    if (messageDigest == null) {
      try {
        attributes.addAttribute(new Attribute(new CMSMessageDigest(digest)));
      } catch (CodingException ce) {
        throw new CMSException("Unable to set MessageDigest attribute" + ": " + ce.toString());
      }
    }
  }
}
