package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

/**
 * This class allows to parse a SignedData object from an input stream and
 * optionally write the remaining components (certificates, CRLs and
 * SignerInfos) to an output stream.
 **/
public class SignedDataInOutStream extends SignedDataStream {

  /**
   * Static, so this setting applies to every instance in the JVM and not just one.
   */
  private static boolean keepComponentEncodings = true;

  /**
   * Creates a SignedDataInOutStream from given input stream and writes the
   * encoding to the specified OutputStream.
   * 
   * @param is
   *          contains the encoded SignedData object.
   * @param os
   *          the output stream to write to.
   * @exception CMSParsingException
   *              an error occurred parsing the content of the structure.
   * @exception IOException
   *              an I/O error occurred reading the stream.
   */
  public SignedDataInOutStream(InputStream is, OutputStream os) throws CMSParsingException, IOException {
    this(is, os, (AlgorithmID[]) null);
  }

  /**
   * Creates a SignedDataInOutStream from given input stream and writes the
   * encoding to the specified OutputStream.
   * 
   * @param is
   *          contains the encoded SignedData object.
   * @param os
   *          the output stream to write to.
   * @param securityProvider
   *          the SecurityProvider for the requested operations.
   * @exception CMSParsingException
   *              an error occurred parsing the content of the structure.
   * @exception IOException
   *              an I/O error occurred reading the stream.
   */
  public SignedDataInOutStream(InputStream is, OutputStream os, SecurityProvider securityProvider)
      throws CMSParsingException, IOException {
    this(is, os, (AlgorithmID[]) null, securityProvider);
    // The constructor this one delegates to already stores a non-null os, so this line only
    // changes anything when os is null.
    super.outputStream_ = os;
  }

  /**
   * Creates a SignedDataInOutStream from given input stream and optionally
   * writes the encoding to the specified OutputStream.
   * 
   * @param is
   *          an InputStream from which the SignedData object is sequentially
   *          read.
   * @param os
   *          the output stream to write to, may be null.
   * @param algorithms
   *          the digest algorithms to be used for this SignedData object, may
   *          be <code>null</code>.
   * @exception CMSParsingException
   *              an error occurred parsing the component of the structure.
   * @exception IOException
   *              an I/O error occurred reading the stream.
   */
  public SignedDataInOutStream(InputStream is, OutputStream os, AlgorithmID[] algorithms)
      throws CMSParsingException, IOException {
    this(is, os, algorithms, null);
  }

  /**
   * Creates a SignedDataInOutStream from given input stream and optionally
   * writes the encoding to the specified OutputStream.
   * 
   * @param is
   *          an InputStream from which the SignedData object is sequentially
   *          read.
   * @param os
   *          the output stream to write to, may be null.
   * @param algorithms
   *          the digest algorithms to be used for this SignedData object, may
   *          be <code>null</code>.
   * @param securityProvider
   *          the SecurityProvider for the requested operations.
   * @exception NullPointerException
   *              if the input stream is null.
   * @exception CMSParsingException
   *              an error occurred parsing the component of the structure.
   * @exception IOException
   *              an I/O error occurred reading the stream.
   */
  public SignedDataInOutStream(InputStream is, OutputStream os, AlgorithmID[] algorithms,
      SecurityProvider securityProvider) throws CMSParsingException, IOException {
    // Null is rejected before anything is parsed; a null output stream, by contrast, is allowed
    // and just means nothing is copied out.
    if (is == null) {
      throw new NullPointerException("is must not be null!");
    }
    if (os != null) {
      super.outputStream_ = os;
    }
    super.securityProvider_ = securityProvider;

    // add the digest algorithms
    if (algorithms != null) {
      // Algorithms are registered before decode so they are already known while the content is
      // parsed.
      super.digests_.addDigests(algorithms);
    }
    this.decode(is);
  }

  /**
   * Creates a SignedDataInOutStream from given input stream.
   * 
   * @param is
   *          an InputStream from which the SignedData object is sequentially
   *          read.
   * @param algorithms
   *          the digest algorithms to be used for this SignedData object.
   * @param securityProvider
   *          the SecurityProvider for the requested operations.
   * @exception CMSParsingException
   *              an error occurred parsing the component of the structure.
   * @exception IOException
   *              an I/O error occurred reading the stream.
   */
  public SignedDataInOutStream(InputStream is, AlgorithmID[] algorithms, SecurityProvider securityProvider)
      throws CMSParsingException, IOException {
    super(is, algorithms, securityProvider);
  }

  static boolean isKeepComponentEncodings() {
    return keepComponentEncodings;
  }

  /**
   * Sets whether encodings of certain components are kept for potential
   * later use.
   * 
   * @param keep
   *          if true, encodings for certain components are kept for potential
   *          later use.
   */
  public static void setKeepComponentEncodings(final boolean keep) {
    SignedDataInOutStream.keepComponentEncodings = keep;
  }

  /**
   * Sets the OutputStream to write to. Only allowed before the SignedData
   * has been parsed.
   * 
   * @param os
   *          the output stream to write to.
   * @exception IllegalStateException
   *              if the SignedData has already been parsed.
   */
  public void setOutputStream(OutputStream os) {
    // The content type is set during parsing, so a non-null value means the output stream can no
    // longer be changed.
    if (super.contentType_ != null) {
      throw new IllegalStateException("SignedData has been already parsed!");
    }
    super.outputStream_ = os;
  }

  /**
   * Sets the SDSEncodeListener. Not supported if an output stream is set.
   * 
   * @param listener
   *          the listener to be called.
   * @exception NoSuchAlgorithmException
   *              an unsupported algorithm is used in signerInfos.
   */
  public void setSDSEncodeListener(final SDSEncodeListener listener) throws NoSuchAlgorithmException {
    // With an output stream set, the encoding goes to that stream, so a listener or the encode and
    // writeTo calls below would produce a second encoding; all of them are refused.
    if (super.outputStream_ != null) {
      // not supported when an output stream is set
      throw new RuntimeException("Method not supported!");
    }
    super.setSDSEncodeListener(listener);
  }

  /**
   * Returns the ASN1Object that represents this SignedData object. Not
   * supported if an output stream is set.
   * 
   * @return the ASN1Object that represents this SignedData object.
   * @exception CMSException
   *              if an error occurs creating the ASN1Object returned by this
   *              method.
   */
  public ASN1Object toASN1Object() throws CMSException {
    if (super.outputStream_ != null) {
      // not supported when an output stream is set
      throw new RuntimeException("Method not supported!");
    }
    return super.toASN1Object();
  }

  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    if (super.outputStream_ != null) {
      // not supported when an output stream is set
      throw new RuntimeException("Method not supported!");
    }
    return super.toASN1Object(blockSize);
  }

  /**
   * Writes the certificates, CRLs and SignerInfos followed by the closing
   * end-of-contents octets to the output stream set.
   * 
   * @exception NullPointerException
   *              if no output stream is set.
   * @exception IOException
   *              an I/O error occurs writing to this output stream.
   */
  public void write() throws IOException {
    // Only the tail of the structure is written here: certificates, CRLs and SignerInfos. The
    // earlier part is assumed to have been passed to the stream during parsing.
    if (super.outputStream_ == null) {
      throw new NullPointerException("No output stream set!");
    }

    try {
      if (super.certSet_ != null && !super.certSet_.isEmpty()) {
        super.outputStream_.write(DerCoder.encode(new CON_SPEC(0, super.certSet_.toASN1Object(), true)));
      }
      if (super.crls_ != null && !super.crls_.isEmpty()) {
        super.outputStream_.write(DerCoder.encode(new CON_SPEC(1, super.crls_.toASN1Object(), true)));
      }
      super.outputStream_.write(DerCoder.encode(ASN.createSetOf(super.signerInfos_)));
      // Each pair of zero bytes closes one indefinite-length constructed encoding. Three pairs are
      // written, one per open level; changing the count would leave the encoding unbalanced.
      final byte[] endOctets = new byte[2]; // end-of-contents octets
      super.outputStream_.write(endOctets);
      super.outputStream_.write(endOctets); // and again
      super.outputStream_.write(endOctets); // 3rd time
    } catch (CodingException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Encodes this SignedData object to the given output stream. Not supported
   * if an output stream is set.
   * 
   * @param os
   *          the output stream the encoded SignedData object is written to.
   * @exception IOException
   *              if an I/O error occurs generating the encoding.
   */
  public void writeTo(OutputStream os) throws IOException {
    if (super.outputStream_ != null) {
      // not supported when an output stream is set
      throw new RuntimeException("Method not supported!");
    }
    super.writeTo(os);
  }

  /**
   * Encodes this SignedData object to the given output stream. Not supported
   * if an output stream is set.
   * 
   * @param os
   *          the output stream the encoded SignedData object is written to.
   * @param bufferSize
   *          the size of the internal buffer used to buffer the encoded content
   *          data.
   * @exception IOException
   *              if an I/O error occurs generating the encoding.
   */
  public void writeTo(OutputStream os, int bufferSize) throws IOException {
    if (super.outputStream_ != null) {
      // not supported when an output stream is set
      throw new RuntimeException("Method not supported!");
    }
    super.writeTo(os, bufferSize);
  }
}
