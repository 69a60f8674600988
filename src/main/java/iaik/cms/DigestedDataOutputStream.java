package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

/**
 * DigestedDataOutputStream creates an DERCoded<br>
 * DigestedData structure on closing, filters data through the given OutputStream<br>
 * and creates a message digest over this data<br>
 */
public class DigestedDataOutputStream extends OutputStream {
    
    /**
     * For debugging only.
     */
    private static boolean debug_ = false;

    static {
      // Debug output turns on only when both the global CMS debug mode and this class flag are
      // true; because the flag starts false, it stays off unless that initial value is changed.
      debug_ = DebugCMS.getDebugMode() && debug_; 
    }
    
    /**
    * Implicit (compact) non-detached mode.
    */
    public final static int IMPLICIT = 1;
    
    /**
    * Explicit detached mode.
    */
    public final static int EXPLICIT = 2;
    
    /**
    * The version of the DigestedData structure we will create.
    */
    private int version;
  
    /**
    * The algorithm for message digest calculation.
    */
    private AlgorithmID digestAlgorithm; 
    
    /**
    * The content type of the content to digest.
    */
    private ObjectID contentType; 
    
    /**
     * OutputStreamHashEngine for performing the digest calculation.
    */
    private OutputStreamHashEngine hashEngine;
    
    /**
     * The OutputStream to use.
     */
    private OutputStream out; 
    
    /**
    * The OutputStream to feed with data.
    */
    private OutputStream digestStream;

    /**
    * The message digest value.
    */
    private byte[] digest;
    
    /**
    * Specifies, whether implicit or explicit mode should be used.
    */
    private int mode;

    /**
     * The SecurityProvider for doing crypto.
     */
    private SecurityProvider securityProvider;

    /**
     * The DigestedData header is written lazily on the first write, flush or close, and only once.
     */
    private boolean headerWritten;


    /**
     * When true, close() also closes the wrapped stream.
     */
    private boolean passThroughClose = true;

    private boolean closed;

    /**
     * The private constructor (for internal use only),
     */
    private DigestedDataOutputStream() {

      // Version 0 applies to cms_data content; the constructor raises it to 2 for other content
      // types.
      version = 0; 
      mode = DigestedDataOutputStream.IMPLICIT;
    }
	
    /**
    * The constructor.
    *
    * @param contentType the type of the content to digest
    * @param out the OutputStream to use
    * @param digestAlgorithm the algorithm for message digest calculation
    * @param mode specifies whether implicit or explicit mode should be used
    * @exception CMSException if CMS data handling fails
    */
    public DigestedDataOutputStream(ObjectID contentType, OutputStream out, 
                                    AlgorithmID digestAlgorithm, int mode)
		throws CMSException {

		this(contentType, out, digestAlgorithm, mode, null);
    }

	/**
	 * The constructor.
	 *
	 * @param contentType the type of the content to digest
	 * @param out the OutputStream to use
	 * @param digestAlgorithm the algorithm for message digest calculation
	 * @param mode specifies whether implicit or explicit mode should be used
	 * @param sProvider the {@link SecurityProvider SecurityProvider} to use.
	 * @exception CMSException if CMS data handling fails
	 */
	public DigestedDataOutputStream(ObjectID contentType, OutputStream out, 
									AlgorithmID digestAlgorithm, int mode,
									SecurityProvider sProvider) 
		throws CMSException {

		this();
		
		if (digestAlgorithm == null) {
			throw new NullPointerException("No digestAlgorithm specified!");
		}
		
		if ((mode != DigestedDataOutputStream.IMPLICIT) &&
			(mode != DigestedDataOutputStream.EXPLICIT)) {
			throw new IllegalArgumentException("Illegal mode specification: " + 
				mode + "! Expected " + DigestedDataOutputStream.IMPLICIT +
				" (implicit) or " + DigestedDataOutputStream.EXPLICIT + 
				" (explicit)");
		}

		// The stream check comes after the mode check, so an invalid mode is reported even when
		// out is null.
		if (out == null) {
			throw new NullPointerException("Output stream must not be null!");
		}
		
		securityProvider = sProvider;
		
		this.contentType = contentType;

		if (mode == DigestedDataOutputStream.IMPLICIT) {
			// In implicit mode the content bytes flow to out inside the [0] element; in explicit
			// mode they go to a NullOutputStream.
			digestStream = new DataOutputStream(out, false);
		} else {
			digestStream = new NullOutputStream();
		} 
		this.mode    = mode;
		this.out = out;

		// Cloned so that later changes to the caller's AlgorithmID do not affect this stream.
		this.digestAlgorithm = (AlgorithmID)digestAlgorithm.clone();

		if (this.contentType.equals(ObjectID.cms_data) == false) { 
			version = 2;
		}
		
		try {
			// This must run after digestStream is assigned: the hash engine wraps that stream and
			// then replaces it, so every write is both hashed and forwarded.
			initHashEngine(this.digestAlgorithm);
		} catch (NoSuchAlgorithmException ex) {
			throw new CMSException(ex.toString());
		}
	}
    /**
    * The constructor without (optional) content type, i.e. the content type
    * will default to ObjectID.cms_data.
    *
    * @param out the OutputStream to use
    * @param digestAlgorithm the algorithm for message digest calculation
    * @param mode specifies whether implicit or explicit mode should be used
    * @exception CMSException if CMS data handling fails
    */
    public DigestedDataOutputStream(OutputStream out, 
                                    AlgorithmID digestAlgorithm, int mode)
		throws CMSException {

		this(ObjectID.cms_data, out, digestAlgorithm, mode, null);
    }
    
    private void checkOpen() throws IOException {
    	if(closed)
    		throw new IOException("Stream already closed!");
    }
    
    /**
    * Closes this OutputStream and writes all remaining output data to the 
    * underlying OutputStream
    *
    * Builds the ASN.1 object to represent the DigestedData structure,
    * calculates the message digest and encodes the DigestedData structure
    * into the underlying OutputStream.
    */
    public void close() throws IOException {
    	// A second close() throws IOException rather than writing the trailer again.
    	checkOpen();
    	closed = true;
    	// The header is written even if nothing was written before, so empty content still
    	// produces a complete structure.
    	writeHeader();
        digestStream.close();
    
        // Each pair of zero bytes is an end-of-contents marker for one indefinite-length element
        // opened in writeHeader. Implicit mode opens one extra [0] element, so it closes three
        // levels before the digest and one after it.
        if (mode == DigestedDataOutputStream.IMPLICIT) {
        	// terminate the [0] content
        	out.write(new byte [2]);
        }
        // terminate the EncapsulatedContentInfo structure
        out.write(new byte [2]);
    
        // A digest supplied through setDigest takes priority over the computed hash.
        if (digest == null) {
        	if (hashEngine == null) {
        		throw new IOException("Message Digest not initialized!");
        	}
            digest = hashEngine.getHash();
        }
        
        // The digest must be written after the EncapsulatedContentInfo is closed, because it is
        // the final field of the DigestedData SEQUENCE.
        out.write(DerCoder.encode(new OCTET_STRING(digest)));

        // terminate the DigestedData structure
        out.write(new byte [2]);
    
        if (passThroughClose) {
    	    out.close();
        }
    }

	/**
	 * Each 0x30 0x80 starts a SEQUENCE with indefinite length, and 0xa0 0x80 starts an
	 * indefinite-length [0] element. The matching end-of-contents markers are written in close().
	 */
	private void writeHeader() throws IOException {
		if(!headerWritten) {
        	// write the DigestedData header
        	out.write(new byte [] {0x30, (byte) 0x80});
            out.write(DerCoder.encode(new INTEGER(version)));
            out.write(DerCoder.encode(digestAlgorithm.toASN1Object()));
    
            out.write(new byte [] {0x30, (byte) 0x80});
            out.write(DerCoder.encode(contentType));
            if (mode == DigestedDataOutputStream.IMPLICIT){
                out.write(new byte [] {(byte) 0xa0, (byte) 0x80});
            }
            headerWritten = true;
		}
	}


    /**
     * A flush also forces the header out, so a header is written even when no content has been
     * written yet.
     */
    public void flush() throws IOException {
    	checkOpen();
    	writeHeader();
		digestStream.flush();
    }
    
    /**
    * Returns the message digest value.
    * Note that this is only valid after close() has been called.
    *
    * @return the message digest value.
    */
    public byte[] getDigest() {
        return digest;
    }
    
	/**
	 * Returns the {@link SecurityProvider SecurityProvider} being used.
	 *
	 * @return the {@link SecurityProvider SecurityProvider} being used.
	 */
	public SecurityProvider getSecurityProvider() {
		return securityProvider;
	}

	
	/**
    * Returns the version of the DigestedData structure we will create.
    *
    * @return the version of the DigestedData structure we will create.
    */
    public int getVersion() {
        return version;
    }
	
	  /**
	 * Returns whether the {@link #close()} method of the underlying output stream
	 * is called when close is called.
     * 
     * Default: true.
	 * 
     * @return whether the underlying stream is closed
	 */
	public boolean isPassThroughClose() {
		return passThroughClose;
	}
    
    /**
    * Sets the message digest value.
    *
    * @param digest the message digest value
    */
    public void setDigest(byte [] digest) {         
        // The value given here replaces the computed hash in close() and is encoded as it is.
        this.digest = digest;
    }
	  
	/**
	 * Sets whether the {@link #close()} method of the underlying output stream
	 * is called when close is called.
	 * 
	 * Default: true.
	 * 
	 * @param passThroughClose whether the underlying stream is to be closed
	 */
	public void setPassThroughClose(boolean passThroughClose) {
		this.passThroughClose = passThroughClose;
	}
    
	/**
	 * Sets the {@link SecurityProvider SecurityProvider} to use.
	 *
	 * The {@link SecurityProvider SecurityProvider} already set for this
	 * DigestedDataOutputStream is replaced.
	 *
	 * @param sProvider the {@link SecurityProvider SecurityProvider}
	 * to use.
	 */
	public void setSecurityProvider(SecurityProvider sProvider) {
		securityProvider = sProvider;
	}
	

	/**
	 * Initializes the hash engine for message digest calculation.
	 *
	 * @param digestAlgorithm the algorithm for message digest calculation.
	 * @exception NoSuchAlgorithmException if the specified digestAlgorithm
	 * cannot be found.
	 */
	private void initHashEngine(AlgorithmID digestAlgorithm)
		throws NoSuchAlgorithmException {

		SecurityProvider secProv = securityProvider;
		if(secProv == null) {
			secProv = SecurityProvider.getSecurityProvider();
		}

		hashEngine = secProv.getOutputStreamHashEngine(digestAlgorithm,
		                                               digestStream);

		digestStream = hashEngine.getOutputStream();
	}
	
	/**
	* Returns a human readable representation of this DigestedData object.
	*
	* @return A human readable representation of this DigestedData object.
	*/
	public String toString() {
		return toString(false);
	}

	/**
	* Returns a human readable representation of this DigestedData object.
	*
	* @param deepInspection specifies whether a deep inspection of the
	*  object should be performed.
	*/
	public String toString(boolean deepInspection) {

		StringBuffer buffer = new StringBuffer();
		buffer.append("Version: " + version + "\n");
		buffer.append("DigestAlgorithm: ");
		if (digestAlgorithm != null) {
			buffer.append(digestAlgorithm.getName());
		}
		buffer.append("\n");
		buffer.append("EncapsulatedContentInfo: {\n");
		Utils.printIndented("ContentType: " + contentType.getName() + 
			((mode == DigestedDataOutputStream.IMPLICIT) ? 
				", content included\n" :
				", no content\n"), 
			true, buffer);
		buffer.append("}\n");
		buffer.append("Digest: ");
		if (digest != null) {
			buffer.append(Util.toString(digest));
		}
		return buffer.toString();
	}

	/**
	 * Only the low 8 bits of b are written.
	 */
	public void write(int b) throws IOException {
		checkOpen();
		write(new byte[] {(byte) (b & 0xff)}, 0, 1);
	}

	public void write(byte[] b) throws IOException {
		// A null array causes a NullPointerException, and this happens before the closed check.
		write(b,0 ,b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		checkOpen();
		writeHeader();
		digestStream.write(b, off, len);
	}
}
