package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509CRL;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Writes a SignedData as an indefinite-length BER stream: the header goes out on the first write
 * or flush, content is streamed through the digest engines, and certificates, CRLs and signer
 * infos follow on close.
 */
public class SignedDataOutputStream extends OutputStream implements SignerInfoParent {

  /**
   * Implicit mode. The plain EContent is included 
   * in the SignedData.
   */
  public static final int IMPLICIT = 1;
  
  /**
   * Explicit mode. The plain EContent is not included
   * in the SignedData.
   */
  public static final int EXPLICIT = 2;
  
  /** The debug mode flag */
  private static boolean debug = false;
  
  static {
    // Debug output can only be on when both this class's flag and the global CMS debug mode are
    // set.
    debug = DebugCMS.getDebugMode() && debug;
  }
  
  /**
   * Version 1 is the starting value; it is raised whenever the content type, certificates,
   * revocation infos or signer infos require a higher one.
   */
  private int version = 1;
  
  private DigestVector digests;
  
  private ObjectID contentType;
  
  private CertificateSet certificateSet;
  
  private RevocationInfoChoices revocationInfo;
  
  private Vector signerInfos;
  
  private OutputStream out;
  
  private OutputStream content;
  
  private int mode = IMPLICIT;
  
  private SecurityProvider securityProvider;
  
  private boolean headerWritten;
  
  /**
   * A flag, that tells, if the close call should be passed through to underlying
   * output stream. Default is true;
   */
  private boolean passThroughClose;
  
  /**
   * flag, that shows, if stream is closed for further writes.
   */
  private boolean closed;
  
  /**
   * Creates an <tt>SignedDataOutputStream</tt> instance.
   */
  private SignedDataOutputStream() {
    digests = new DigestVector();
    certificateSet = new CertificateSet();
    revocationInfo = new RevocationInfoChoices();
    signerInfos = new Vector();
    passThroughClose = true;
  }
  
  /**
   * Creates a new <tt>SignedDataOutputStream</tt> to send the data to  
   * <tt>outputStream</tt>. The EContentType is <tt>Data</tt>, ie the
   * input data presented to this instance by <tt>write()</tt> methods
   * represents the plain EContent. <tt>mode</tt> can be either 
   * <tt>SignedDataOutputStream.IMPLICIT</tt> if the content should 
   * be included in the SignedData or <tt>SignedDataOutputStream.EXPLICIT</tt>
   * if it should be omitted.  
   * 
   * @param outputStream the stream to send the SignedData encoding to.
   * @param mode the embedding mode.
   * 
   * @throws NullPointerException if <tt>outputStream</tt> is <tt>null</tt>.
   * @throws IllegalArgumentException if <tt>mode</tt> is not a valid embedding 
   * mode.
   */
  public SignedDataOutputStream(OutputStream outputStream, int mode) {
    this(outputStream, ObjectID.cms_data, mode, null);
  }
  
  /**
   * Creates a new <tt>SignedDataOutputStream</tt> to send the data to
   * <tt>outputStream</tt>. The EContentType should be of type
   * <tt>contentType</tt>, which is a valid OID for an EContentType. 
   * <tt>mode</tt> can be either <tt>SignedDataOutputStream.IMPLICIT</tt> 
   * if the content should be included in the SignedData or 
   * <tt>SignedDataOutputStream.EXPLICIT</tt>
   * if it should be omitted.
   * 
   * @param outputStream an <tt>OutputStream</tt> to which the DER-encoded
   * SignedData will be written.
   * @param contentType the type of the encapsulated content. This should be
   * an OID assigned for CMS data types.
   * @param mode the embedding mode
   * 
   * @throws NullPointerException if <tt>outputStream</tt> or 
   * <tt>contentType</tt> is <tt>null</tt>.
   * @throws IllegalArgumentException if <tt>mode</tt> is not a
   * valid embedding mode.
   */
  public SignedDataOutputStream(OutputStream outputStream, 
    ObjectID contentType, int mode) {
    
    this(outputStream, contentType, mode, null);
  }
  
  /**
   * Creates a new <tt>SignedDataOutputStream</tt> to send the data to
   * <tt>outputStream</tt>. The EContentType should be of type
   * <tt>contentType</tt>, which is a valid OID for an EContentType. 
   * <tt>mode</tt> can be either <tt>SignedDataOutputStream.IMPLICIT</tt> 
   * if the content should be included in the SignedData or 
   * <tt>SignedDataOutputStream.EXPLICIT</tt>
   * if it should be omitted.
   * A security provider can be assigned, which provides cryptographic 
   * support. If no security provider is assigned, the default
   * security provider will be used.
   * 
   * @param outputStream an <tt>OutputStream</tt> to which the DER-encoded
   * SignedData will be written.
   * @param contentType the type of the encapsulated content. This should be
   * an OID assigned for CMS data types.
   * @param mode the embedding mode
   * @param securityProvider a security provider for security operations, like
   * calculation of message digests and signatures.
   * 
   * @throws NullPointerException if <tt>outputStream</tt> or 
   * <tt>contentType</tt> is <tt>null</tt>.
   * @throws IllegalArgumentException if <tt>mode</tt> is not a
   * valid embedding mode.
   */
  public SignedDataOutputStream(OutputStream outputStream, 
    ObjectID contentType, int mode, SecurityProvider securityProvider) {
    
    this();
    if (outputStream == null) {
      throw new NullPointerException("Output stream must not be null!");
    }
    if (mode != IMPLICIT && mode != EXPLICIT) {
        throw new IllegalArgumentException("Illegal mode specification: " + mode
          + "! Expected " + IMPLICIT + " (implicit) or " + EXPLICIT
          + " (explicit)");
    }
    this.contentType = contentType;
    this.out = outputStream;
    // In implicit mode the content is copied into the output stream; in explicit mode it goes to a
    // stream that does not write into the SignedData.
    this.content = mode == IMPLICIT 
      ? new DataOutputStream(this.out, false)
      : new NullOutputStream();
    this.mode = mode;
    // A content type other than Data forces version 3.
    if (!this.contentType.equals(ObjectID.cms_data)) {
      this.version = 3;
    }
    this.securityProvider = securityProvider;
  }

  public void addCRLs(X509CRL[] cRLs) {
    if (cRLs != null && cRLs.length > 0) {
      this.revocationInfo.addRevocationInfos(cRLs);
      updateVersion();
    } //else ignore
  }

  public void addCertificates(Certificate[] certificates) {
    if (certificates != null && certificates.length > 0) {
      this.certificateSet.addCertificates(certificates);
      updateVersion();
    } //else ignore
  }

  public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {
    
    try {
      // Binds the signer to the content type before anything else; a failure is reported as
      // NoSuchAlgorithmException.
      signerInfo.checkContentType(this.contentType);
    }
    catch (CMSException e) {
      throw new NoSuchAlgorithmException(e.getMessage());
    }
    signerInfo.setParent(this);
    if (signerInfo.getSecurityProvider() == null) {
      signerInfo.setSecurityProvider(this.securityProvider);
    }
    AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
    // A signer that already has a signature value needs no digest computed, so its entry is added
    // disabled and no engine is attached to it.
    boolean calculated = signerInfo.getSignatureValue() == null;
    boolean added = this.digests.addDigest(digestAlgorithm, calculated);
    // Each newly enabled algorithm wraps the content stream in one more hash engine, so every
    // enabled digest sees the same bytes. Signers must therefore be added before the first write,
    // or the digests miss earlier data.
    if (added && calculated) {
        //wrap the current content output stream with a message digest stream
        this.content = this.digests.wrap(this.content, false);
    }
    this.signerInfos.addElement(signerInfo);
    // A version 3 signer raises the SignedData version to 3; this only ever raises it.
    if (this.version < 3 && signerInfo.getVersion() == 3) {
      this.version = 3;
    }
  }

  /**
   * Updates the SignedData version.
   */
  private void updateVersion() {
    
    // The version is worked out again from scratch each time, so removing certificates or CRLs can
    // lower it again.
    this.version = 1; //default
    
    if (this.certificateSet.containsOtherCertificates() 
        || this.revocationInfo.containsOtherRevocationInfos()) {
        // Other certificate or revocation formats take precedence and give version 5.
        this.version = 5;
    }
    else {
      int attrCertType = this.certificateSet.getAttributeCertificateType();
      // Attribute certificate type 1 gives version 3 and type 2 gives version 4; the meaning of
      // the codes is defined by CertificateSet.
      if (attrCertType == 1) {
          this.version = 3;
      } else if (attrCertType == 2) {
          this.version = 4;
      }
      if (this.version < 3) {
        Enumeration signerInfoEnum = this.signerInfos.elements();
        while (signerInfoEnum.hasMoreElements()) {
          SignerInfo si = (SignerInfo) signerInfoEnum.nextElement();
          if (si.getVersion() == 3) {
              this.version = 3;
              break;
          }
        } //while
      }
      if (this.version < 3) {
        if (!this.contentType.equals(ObjectID.cms_data)) {
          this.version = 3;
        }
      }
    }
    
  }
  
  private void checkOpen() throws IOException {
    if (this.closed) {
      throw new IOException("Stream already closed!");
    }
  }
  
  /**
   * Closes this <tt>SignedDataOutputStream</tt>. If
   * this method is finally called, the DER encoding is correctly
   * finished and ready for use. After this close call, no
   * more <tt>write</tt> calls are allowed. If pass through close
   * is enabled, the underlying <tt>OutputStream</tt> is also closed.
   * 
   * @throws IOException if the stream is already closed or
   * writing fails.
   */  
  public void close() throws IOException {
    
    checkOpen();
    // The stream is marked closed before anything is written, so a failing close cannot be retried
    // and later writes are rejected.
    this.closed = true;
    
    // A stream closed without any writes still needs its header, so the output is a complete
    // structure with empty content.
    writeHeader();

    // close the content output stream
    this.content.close();
  
    // Each pair of zero bytes is an end-of-contents marker closing one indefinite-length element
    // that writeHeader opened; they must close in reverse order: eContent, then
    // EncapsulatedContentInfo, and finally SignedData.
    if (this.mode == IMPLICIT) {
      // signal END //eContent[0]
      this.out.write(new byte[] {
          0, 0 });
    }
  
    // signal END //eContentInfo
    this.out.write(new byte[] {
        0, 0 });
 
    try {
      // certificates
      if (this.certificateSet != null 
        && !this.certificateSet.isEmpty()) {
        ASN1Object certs = this.certificateSet.toASN1Object();
        CON_SPEC certificates =
          new CON_SPEC(0, certs, true);
        this.out.write(DerCoder.encode(certificates));
      }
    
      // revocationInfo
      if (this.revocationInfo != null 
        && !this.revocationInfo.isEmpty()) {
        ASN1Object ris = this.revocationInfo.toASN1Object();
        CON_SPEC revInfos =
          new CON_SPEC(1, ris, true);
        this.out.write(DerCoder.encode(revInfos));
      }
    
      // SignerInfos //SignedData
      this.out.write(DerCoder.encode(ASN.createSetOf(this.signerInfos)));
    
      // signal END
      this.out.write(new byte[] {
          0, 0 });
      
      // The underlying stream is closed only after the final end marker, and only when
      // pass-through close is enabled.
      if (this.passThroughClose) {
        this.out.close();
      }
    }
    catch (CodingException ce) {
      throw new IOException(ce.toString());
    }
  }
  
  private void writeHeader() throws IOException {
    // The header is written once, so the version and digest algorithms are fixed at the first
    // write or flush; signers or certificates added later cannot change them.
    if (!this.headerWritten) {
      try {
        // SignedData sequence
        this.out.write(new byte [] {
        0x30, (byte) 0x80 });
        // version
        this.out.write(DerCoder.encode(new INTEGER(this.version)));
        // digestAlgorithms
        this.out.write(DerCoder.encode(
          ASN.createSetOf(this.digests.getAlgorithms())));
      
        // EncapsulatedContentInfo
        // sequence
        this.out.write(new byte [] {
          0x30, (byte) 0x80 });
      
        // eContentType;
        this.out.write(DerCoder.encode(this.contentType));
      
        if (this.mode == IMPLICIT) {
          // eContent [0] starts here
          this.out.write(new byte [] {
            (byte) 0xA0, (byte) 0x80 });
        }
        
        this.headerWritten = true;
      }
      catch (CodingException ce) {
        throw new IOException(ce.toString());
      }
    }
  }
  
  /**
   * Flushes this stream.
   *
   * @exception IOException  on I/O error.
   */
  public void flush() throws IOException {
    checkOpen();
    writeHeader();
    this.content.flush();
  }

  /**
   * Returns the message digest for the given digest algorithm.
   * If no digest value has been set, it is calculated from the
   * content written so far.
   * 
   * @param digestAlgorithm the digest algorithm
   * 
   * @return the message digest
   * 
   * @throws NoSuchAlgorithmException if no digest for the given
   * algorithm is available
   * @throws CMSRuntimeException if the digest cannot be calculated yet
   */
  public byte[] getMessageDigest(
    AlgorithmID digestAlgorithm) 
    throws NoSuchAlgorithmException, CMSRuntimeException {
    return this.digests.getMessageDigest(digestAlgorithm);
  }

  /**
   * Gets the security provider, which has been set for cryptographical
   * support.
   * 
   * @return the SecurityProvider
   */
  public SecurityProvider getSecurityProvider() {
    return this.securityProvider;
  }

  /**
   * Checks, if pass through close is enabled. 
   */
  public boolean isPassThroughClose() {
    return this.passThroughClose;
  }

  /**
   * Passing null or an empty array removes all CRLs.
   */
  public void setCRLs(X509CRL[] cRLs) {
    if (cRLs != null && cRLs.length != 0) {
      this.revocationInfo.setRevocationInfos(cRLs);
    }
    else {
      this.revocationInfo.removeAllRevocationInfos();
    }
    updateVersion();
  }

  
  /**
   * A null set empties the current set instead of replacing it, so the field never becomes null.
   */
  public void setCertificateSet(CertificateSet certificates) {
    if (certificates == null) {
      this.certificateSet.removeAllCertificates();
    }
    else {
      this.certificateSet = certificates;
    }
    updateVersion();
  }

  
  public void setCertificates(Certificate[] certificates) {
    if (certificates != null && certificates.length != 0) {
      this.certificateSet.setCertificates(certificates);
    }
    else {
      this.certificateSet.removeAllCertificates();
    }
    updateVersion();
  }

  /**
   * Sets the content's digest for the given digest algorithm.
   */
  public void setMessageDigest(
    AlgorithmID digestAlgorithm, 
    byte[] digest) 
    throws NoSuchAlgorithmException {
    this.digests.setDigestValue(digestAlgorithm, digest);
  }

  /**
   * If pass through close is enabled, the close call will be passed
   * through to the underlying output stream when this
   * stream is closed.
   * 
   * @param passClose true to pass the close call through,
   * false otherwise
   */
  public void setPassThroughClose(boolean passClose) {
    this.passThroughClose = passClose;
  }

  
  public void setRevocationInfoChoices(RevocationInfoChoices revocationInfos) {
    if (revocationInfos == null) {
      this.revocationInfo.removeAllRevocationInfos();
    }
    else {
      this.revocationInfo = revocationInfos;
    }
    updateVersion();
  }

  /**
   * Sets the security provider for all cryptographic 
   * operations.
   * 
   * @param securityProvider the SecurityProvider
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
    if (this.signerInfos != null) {
      Object[] si = Util.toArray(this.signerInfos);
      for (int i = 0; i < si.length; i++) {
        SignerInfo signerInfo = (SignerInfo) si[i];
        if (signerInfo.getSecurityProvider() == null) {
          signerInfo.setSecurityProvider(this.securityProvider);
        }
      }
    } //else signerinfos not set yet
  }

  public void setSignerInfos(SignerInfo[] signerInfo) throws NoSuchAlgorithmException {
    // Existing signers are dropped, but their digest entries and wrapped engines stay; null array
    // entries are skipped.
    this.signerInfos.removeAllElements();
    if (signerInfo != null) {
      for (int i = 0; i < signerInfo.length; i++) {
        if (signerInfo[i] == null) {
          //ignore
        }
        else {
          addSignerInfo(signerInfo[i]);
        }
      }
    }
    updateVersion();
  }

  /**
   * Returns the brief string representation of this 
   * SignedDataOutputStream.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns the string representation of this 
   * SignedDataOutputStream. If <tt>verbose</tt> is true,
   * the signer infos are printed in detail, otherwise
   * only their number is shown. 
   * 
   * @param verbose whether to print the signer infos in detail
   * @return the string representation of this <tt>SignedDataOutputStream</tt>
   */
  public String toString(boolean verbose) {
    StringBuffer sb = new StringBuffer();
    sb.append("Version: ").append(this.version).append("\n");
    AlgorithmID [] algorithms = this.digests.getAlgorithms();
    if (algorithms.length > 0) {
      sb.append("DigestAlgorithms: ");
      for (int i = 0; i < algorithms.length; i++) {
        sb.append(algorithms[i].getName()).append(",");
      }
      // The loop only runs when there is at least one algorithm, so a trailing comma is always
      // present to remove here.
      sb.setLength(sb.length() - 1); //remove trailing ","
      sb.append("\n");
    }
    sb.append("EncapsulatedContentInfo: {\n");
    String sub = "ContentType: " + this.contentType.getName() 
      + (this.mode == IMPLICIT
            ? ", content included\n"
            : ", no content\n");
    Utils.printIndented(sub, true, sb);
    if (this.certificateSet != null && !this.certificateSet.isEmpty()) {
      sb.append(this.certificateSet);
    }
    if (this.revocationInfo != null && !this.revocationInfo.isEmpty()) {
      sb.append(this.revocationInfo);
    }
    sb.append("SignerInfos: ").append(this.signerInfos.size()).append("\n");
    if (verbose) {
      int i = 1;
      Enumeration siEnum = this.signerInfos.elements();
      while (siEnum.hasMoreElements()) {
        sb.append("SignerInfo ").append(i).append(": {\n");
        Utils.printIndented(((SignerInfo) siEnum.nextElement()).toString(verbose), true, sb);
        sb.append("\n}\n");
        i++;
      }
    }
    return sb.toString();
  }

  /**
   * @see java.io.OutputStream#write(int)
   */
  public void write(int ch) throws IOException {
    checkOpen();
    // A single byte is masked to 0..255 and sent through the array path, so header and closed
    // checks apply in one place.
    write(new byte [] {
      (byte) (ch & 0xff)
    }, 0, 1);
  }

  /**
   * @see java.io.OutputStream#write(byte[])
   */
  public void write(byte[] buffer) throws IOException {
    // A null buffer throws NullPointerException when its length is read.
    write(buffer, 0, buffer.length);
  }

  /**
   * @see java.io.OutputStream#write(byte[], int, int)
   */
  public void write(byte[] buffer, int offset, int len) throws IOException {
    checkOpen();
    writeHeader();
    this.content.write(buffer, offset, len);
  }
  
  /**
   * This class represents a message digest
   * algorithm and its value. It is used to be stored in a 
   * vector. Two message digest entries are equal, if they
   * provide the same algorithm.
   */
  class DigestEntry {
    
    /**
     * The algorithm of this digest.
     */
    AlgorithmID algorithm;
    
    /**
     * The digest engine for calculation of this hash value.
     */
    OutputStreamHashEngine engine;
    
    /**
     * The digest value, that was set before.
     */
    byte[] value;
    
    /**
     * Flag, whether this information is enabled, that means
     * whether the message digest engine is called for update.
     */
    boolean enabled = true;
      
    DigestEntry() {
    }
    
    /**
     * Creates a new digest entry with the given 
     * algorithm.
     * 
     * @param algorithm the digest algorithm
     */
    DigestEntry(AlgorithmID algorithm) {
        this();
        this.algorithm = algorithm; 
    }
    
    /**
     * This message digest entry is equal to another entry,
     * if it provides the same algorithm implementation name. It is
     * also equal to an <tt>AlgorithmID</tt> with the same
     * implementation name.
     * 
     * @param other the AlgorithmID or another entry to compare
     * with this entry
     * 
     * @return <tt>true</tt>, if <tt>other</tt> is equal to
     * this entry, false otherwise
     */
    public boolean equals(Object other) {
      // Entries compare by implementation name, so different AlgorithmID instances of the same
      // algorithm share one digest entry; any exception counts as unequal.
      try {
        if (other instanceof DigestEntry) {
          return this.algorithm.getImplementationName().equals(
            ((DigestEntry) other).algorithm.getImplementationName());
        }
        else if (other instanceof AlgorithmID) {
          return this.algorithm.getImplementationName().equals(
            ((AlgorithmID) other).getImplementationName());
        }
      }
      catch (Exception ex) {
        
      }
      return false;
    }
    
    boolean isEnabled() {
      return this.enabled;
    }
    
    byte[] getHash() throws CMSRuntimeException {
      // A value set beforehand takes precedence over computation; once computed, it is cached, and
      // later writes no longer change it.
      if (this.value == null) {
        if (this.engine == null) {
          throw new CMSRuntimeException(
            "MessageDigest engine not initialized yet!");
        }
        if (this.engine.getOutputStream() == null) {
          throw new CMSRuntimeException(
          "Cannot calculate message digest value. OututStream not set yet!");
        }
        // calculate digest
        this.value = this.engine.getHash();
      }
      return this.value;
    }
    
    /**
     * The hash uses the algorithm OID while equals uses the implementation name; entries that are
     * equal are assumed to share the same OID.
     */
    public int hashCode() {
      //only use the OID hashcode
      return this.algorithm.getAlgorithm().hashCode();
    }
    
    void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }
    
    void setValue(byte[] digestValue) {
      this.value = digestValue;
    }
    
  }
  
  /**
   * A vector of DigestEntries. A new element is only 
   * added to this vector, if it doesn't already exist.
   * It stores the digest algorithms to be digested 
   * for the signer infos. Each algorithm is stored only once.
   * 
   * A message digest engine can be bound to a 
   * DigestEntry.
   * 
   */
  class DigestVector extends Vector {

    /**
     * Creates a new DigestVector.
     */
    DigestVector() {}

    /**
     * Adds a new DigestEntry to this vector. 
     * If there exists already a DigestEntry with the given 
     * <tt>algorithm</tt>, it will not be added.
     * If it exists, but is currently disabled and <tt>state</tt>
     * is true, it is enabled.
     *
     * @param algorithm the digest algorithm
     * @param state the state, whether the digest engine is active,
     * that is, it will be called for update.
     * 
     * @return true, if a new entry has been added or an existing one
     * has been enabled, false otherwise
     */
    boolean addDigest(
      AlgorithmID algorithm, 
      boolean state) {
      boolean added = false;
      if (!hasDigest(algorithm)) {
        DigestEntry entry = new DigestEntry(algorithm);
        entry.setEnabled(state);
        addElement(entry);
        added = true;
      }
      else {
        // Adding an algorithm that exists but is disabled, with state true, enables it and reports
        // true, so the caller wraps a new engine for it.
        if (state) {
          try {
            DigestEntry entry = findEntry(algorithm);
            if (!entry.isEnabled()) {
              //enabled now
              entry.setEnabled(state);
              added = true;
            }
          }
          catch (NoSuchAlgorithmException nsae) {
            //cannot happen, because contained
          }
        }        
      }
      return added;
    }

    /**
     * Checks if this vector contains a DigestEntry
     * with the given algorithm, no matter its enabled state.
     * 
     * @param algorithm the message digest algorithm
     * @return true, if this vector contains a DigestEntry
     * with the given algorithm, false otherwise
     */
    boolean hasDigest(AlgorithmID algorithm) {
      try {
        findEntry(algorithm);
        return true;
      }
      catch (Exception e) {
        return false;
      }
    }
    
    /**
     * Gets the message digest value.
     * @param algorithm the algorithm for which to get the value for.
     * @return the message digest
     * @throws NoSuchAlgorithmException if <tt>algorithm</tt> is not 
     * contained in this vector.
     * 
     * @throws CMSRuntimeException if the digest value cannot be
     * calculated yet.
     */
    byte[] getMessageDigest(AlgorithmID algorithm) 
      throws NoSuchAlgorithmException, CMSRuntimeException {
      DigestEntry entry = findEntry(algorithm);
      return entry.getHash();
    }
    
    /**
     * Gets the digest entry, which is contained
     * in this vector and corresponds to <tt>algorithm</tt>.
     * Throws an exception, if the given <tt>algorithm</tt>
     * entry is not contained in this vector.
     * 
     * @param algorithm the digest algorithm
     * @return the digest entry, identified by algorithm
     * @throws NoSuchAlgorithmException if this algorithm 
     * is not contained in this vector.
     */
    private DigestEntry findEntry(AlgorithmID algorithm) throws NoSuchAlgorithmException {
       // The loop reads the Vector's internal fields directly and is not synchronized.
       for (int i = 0; i < this.elementCount; i++) {
         DigestEntry entry = (DigestEntry) this.elementData[i];
         if (entry.equals(algorithm)) {
           return entry;
         }
       }
       throw new NoSuchAlgorithmException("No such MessageDigest: " 
         + algorithm.getName());
    }
    
    /**
     * Gets the algorithms of all current digest entries.
     * 
     * @return the AlgorithmID array, holding at the array index i the
     * algorithmID of the entry at index i.
     */
    AlgorithmID[] getAlgorithms() {
      AlgorithmID[] result = new AlgorithmID[this.elementCount];
      for (int i = 0; i < this.elementCount; i++) {
        result[i] = ((DigestEntry) this.elementData[i]).algorithm;
      }
      return result;
    }
    
    /**
     * Sets a pre calculated message digest value for the given 
     * digest algorithm.
     *  
     * @param algorithm the algorithm, for which a digest value is set
     * @param digest the digest value
     * 
     * @throws NoSuchAlgorithmException if the given <tt>algorithm</tt>
     * is missing in this vector.
     */
    void setDigestValue(AlgorithmID algorithm, byte[] digest) throws NoSuchAlgorithmException {
      DigestEntry entry = findEntry(algorithm);
      entry.setValue(digest);
    }

    /**
     * Wraps the given <tt>OutputStream</tt> in the output streams of
     * the enabled digest engines. If <tt>force</tt> is set to true, 
     * engines are always replaced by new ones.
     * If false, only entries, which don't have an engine
     * yet, are bound to a new engine.
     * 
     * @param out the output stream to wrap in the engines
     * @param force if true, replaces all engines
     * @return the output stream of the last wrapping engine
     * @throws NoSuchAlgorithmException if one of the message digest
     * engines cannot be created.
     */
    OutputStream wrap(OutputStream out, boolean force) throws NoSuchAlgorithmException {
      if (out != null) {
        // The stream's own provider is used, or the default provider if none is set.
        SecurityProvider providerToUse = securityProvider;
        if (providerToUse == null) {
          providerToUse = SecurityProvider.getSecurityProvider();
        }
        for (int i = 0; i < this.elementCount; i++) {
          DigestEntry entry = (DigestEntry) this.elementData[i];
          if (entry.isEnabled()) { //only wrap enabled entries
            // When force is false, entries that already have an engine are skipped, so each new
            // wrap adds only the newly enabled engines around the current stream.
            if (force || entry.engine == null) {
              try {
                entry.engine = providerToUse.getOutputStreamHashEngine(entry.algorithm, out);
                // retrieve next output stream
                out = entry.engine.getOutputStream();
              }
              catch (Exception e) {
                throw new NoSuchAlgorithmException(e.toString());
              }
            } //else already bound to an engine
          } //else not enabled - ignore
        }
      }
      return out;
    }
  }

}
