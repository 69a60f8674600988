package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

/**
 * Class representing the DigestedData structure.
 */
public class DigestedData extends DigestedDataStream implements Content {

	/**
	 * The content to digest.
	 */
	private byte[] content;

	/**
	 * The constructor (for internal use only).
	 */
	protected DigestedData() {
		
		// A non-positive block size makes toASN1Object fall back to this value, so the encoding
		// uses definite lengths unless a positive block size is passed in.
		super.blockSize_ = -1;
	}
	
	/**
	 * The constructor (for decoding).
	 *
	 * @param object
	 *   The object to decode into the DigestedData structure.
	 *
	 * @exception CMSParsingException
	 *   If the object does not contain a (known) CMS structure.
	 */
	public DigestedData(ASN1Object object) throws CMSParsingException {
		
		this(object, null);
	}

	/**
	 * The constructor (for decoding).
	 *
	 * @param object
	 *   The object to decode into the DigestedData structure.
	 * @param securityProvider
	 *   The {@link SecurityProvider SecurityProvider} to use.
	 *
	 * @exception CMSParsingException
	 *   If the object does not contain a (known) CMS structure.
	 */
	public DigestedData(ASN1Object object, SecurityProvider securityProvider)
		throws CMSParsingException {
		
		// The shared constructor runs first, so the block size default is in place before decode
		// fills the remaining fields.
		this();
		super.securityProvider_ = securityProvider;
		decode(object);
	}

	/**
	 * The constructor (for explicit mode).
	 *
	 * @param contentType
	 *   The content type of the content to digest.
	 * @param digestAlgorithm
	 *   The algorithm for message digest calculation.
	 * @param digest
	 *   The already calculated message digest.
	 */
	public DigestedData(ObjectID contentType, AlgorithmID digestAlgorithm,
						byte[] digest) {

		this();
		super.mode_ = DigestedDataStream.EXPLICIT;
		super.contentType_ = contentType;
		super.encapContentInfo_ = new EncapsulatedContentInfo(contentType);
		super.digestAlgorithm_ = digestAlgorithm;
		super.digest = digest;
		// Any content type other than cms_data raises the version to 2; for cms_data the version
		// stays at the value inherited from the superclass.
		if (super.contentType_.equals(ObjectID.cms_data) == false) { 
			super.version_ = 2;
		}
	}
	
	/**
	 * The constructor (for content digesting).
	 *
	 * @param contentType
	 *   The content type of the content to digest.
	 * @param content
	 *   The content to digest.
	 * @param digestAlgorithm
	 *   The algorithm for message digest calculation.
	 * @param mode 
	 *   Specifies whether to use implicit or explicit mode.
	 * @exception CMSException
	 *   If setting up the message digest fails.
	 */
	public DigestedData(ObjectID contentType, byte[] content, 
						AlgorithmID digestAlgorithm, int mode) 
		throws CMSException {

		this(contentType, content, digestAlgorithm, mode, null);
	}
	
	/**
	 * The constructor (for content digesting).
	 *
	 * @param contentType
	 *   The content type of the content to digest.
	 * @param content
	 *   The content to digest.
	 * @param digestAlgorithm
	 *   The algorithm for message digest calculation.
	 * @param mode 
	 *   Specifies whether to use implicit or explicit mode.
	 * @param securityProvider
	 *   The {@link SecurityProvider SecurityProvider} to use.
	 * @exception CMSException
	 *   If setting up the message digest fails.
	 */
	public DigestedData(ObjectID contentType, byte[] content, 
						AlgorithmID digestAlgorithm, int mode,
						SecurityProvider securityProvider) 
		throws CMSException {

		this();
		
		// The digest algorithm is cloned further down, so a null argument is rejected here with a
		// clear message rather than failing inside clone().
		if (digestAlgorithm == null) {
			throw new NullPointerException("No digestAlgorithm specified!");
		}
		
		if ((mode != DigestedDataStream.IMPLICIT) &&
			(mode != DigestedDataStream.EXPLICIT)) {
			throw new IllegalArgumentException("Illegal mode specification: " + 
				mode + "! Expected " + DigestedDataStream.IMPLICIT +
				" (implicit) or " + DigestedDataStream.EXPLICIT + 
				" (explicit)");
		}

		super.securityProvider_ = securityProvider;
		
		super.contentType_ = contentType;
		super.mode_        = mode;
		this.content       = content;

		// The version rule matches the explicit-mode constructor: it is 2 whenever the content
		// type is not cms_data.
		if (super.contentType_.equals(ObjectID.cms_data) == false) { 
			super.version_ = 2;
		}
		
		// Only implicit mode places the content inside the encapsulated content info; explicit
		// mode records the content type alone and keeps the content detached.
		if (mode == DigestedDataStream.IMPLICIT) {
			super.encapContentInfo_  = 
				new EncapsulatedContentInfo(content, super.contentType_);
		} else {
			super.encapContentInfo_  = 
				new EncapsulatedContentInfo(super.contentType_);
		} 
			
		// The algorithm is cloned, so later changes to the caller's AlgorithmID do not alter this
		// structure.
		super.digestAlgorithm_ = (AlgorithmID)digestAlgorithm.clone();
		try {
			// Passing false stores the computed hash as the digest that gets encoded, because a
			// new structure is being built here.
			setupMessageDigest(super.digestAlgorithm_, false);
		} catch (NoSuchAlgorithmException ex) {
			// Only the message of the lookup failure is carried into the CMSException.
			throw new CMSException(ex.getMessage());
		}
	}

	/**
	 * The constructor (for decoding from a stream).
	 *
	 * @param in
	 *   The stream to decode from.
	 *
	 * @exception IOException
	 *   If reading from the stream fails.
	 * @exception CMSParsingException
	 *   If the stream does not contain a (known) CMS structure.
	 */
	public DigestedData(InputStream in) 
		throws IOException, CMSParsingException {
		
		this(in, null);
	}
	
	/**
	 * The constructor (for decoding from a stream).
	 *
	 * @param in
	 *   The stream to decode from.
	 * @param securityProvider
	 *   The {@link SecurityProvider SecurityProvider} to use.
	 *
	 * @exception IOException
	 *   If reading from the stream fails.
	 * @exception CMSParsingException
	 *   If the stream does not contain a (known) CMS structure.
	 */
	public DigestedData(InputStream in, SecurityProvider securityProvider) 
		throws IOException, CMSParsingException {
		
		this();
		super.securityProvider_ = securityProvider;
		decode(in);
	}

	/**
	 * Constructs a DigestedData object from the specified content.
	 *
	 * @param content
	 *   The content to digest.
	 * @param digestAlgorithm
	 *   The algorithm for message digest calculation.
	 * @exception NoSuchAlgorithmException
	 *   If the digest algorithm cannot be found.
	 */
	public DigestedData(byte[] content, AlgorithmID digestAlgorithm) 
		throws NoSuchAlgorithmException {
		
		// This overload has no content type, and the version is left at the superclass default.
		this(content, digestAlgorithm, null);
	}
	
	/**
	 * Constructs a DigestedData object from the specified content.
	 *
	 * @param content
	 *   The content to digest.
	 * @param digestAlgorithm
	 *   The algorithm for message digest calculation.
	 * @param mode
	 *   The mode for the generated DigestedData object (explicit or implicit).
	 * @exception CMSException
	 *   If the digest algorithm cannot be found.
	 */
	public DigestedData(byte[] content, AlgorithmID digestAlgorithm, int mode)
		throws CMSException 
	{
		this(ObjectID.cms_data, content, digestAlgorithm, mode);
	}
	
	
	/**
	 * Constructs a DigestedData object from the specified content.
	 *
	 * @param content
	 *   The content to digest.
	 * @param digestAlgorithm
	 *   The algorithm for message digest calculation.
	 * @param securityProvider
	 *   The {@link SecurityProvider SecurityProvider} to use.
	 * @exception NoSuchAlgorithmException
	 *   If the digest algorithm cannot be found.
	 */
	public DigestedData(byte[] content, AlgorithmID digestAlgorithm, 
						SecurityProvider securityProvider) 
		throws NoSuchAlgorithmException {
		
		// The content type and encapsulated content info are never set here, so toASN1Object
		// throws "No content info set!" until they are supplied some other way.
		this();
		
		super.securityProvider_ = securityProvider;
		this.content            = content;
		super.mode_               = DigestedDataStream.EXPLICIT;
		super.digestAlgorithm_    = digestAlgorithm;

		// Passing true writes the hash to contentDigest and leaves digest unset, so the encoded
		// digest stays null unless it is set elsewhere.
		setupMessageDigest(digestAlgorithm, true);
	}

	/**
	 * Decodes the specified ASN.1 object.
	 *
	 * @param object
	 *   The object to decode.
	 *
	 * @exception CMSParsingException
	 *   If the object does not contain a (known) CMS structure.
	 */
	public void decode(ASN1Object object) throws CMSParsingException {

		try {
			// The object is DER-encoded again and passed to the stream decoder, so there is a
			// single parsing path for both input forms.
			decode(new ByteArrayInputStream(DerCoder.encode(object)));
		} catch (IOException ex) {
			throw new CMSParsingException(ex.getMessage());
		}
	}

	/**
	 * Decodes from the specified input stream.
	 *
	 * @param in
	 *   The stream to decode from.
	 *
	 * @exception IOException
	 *   If reading from the stream fails.
	 * @exception CMSParsingException
	 *   If the stream does not contain a (known) CMS structure.
	 */
	public void decode(InputStream in)
		throws IOException, CMSParsingException {
		
		if (in instanceof DerInputStream == false) {
			in = new DerInputStream(in);
		}
		
		// read SEQUENCE 
		DerInputStream sequence = ((DerInputStream)in).readSequence();
		
		// read content type
		if (sequence.nextTag() == 0x06) {
			if (sequence.readObjectID().equals(ObjectID.cms_digestedData) ==
					false) {
				throw new CMSParsingException("Content type not DigestedData!");
			}
			// read [0] EXPLICIT content
			sequence = sequence.readContextSpecific();
			// read inner sequence
			sequence = sequence.readSequence();
		}
				
		// The fields are read in DigestedData order: version, digestAlgorithm, encapContentInfo,
		// digest. Changing this order breaks parsing.
		super.version_ = sequence.readInteger().intValue(); 
		super.digestAlgorithm_ = new AlgorithmID(sequence);
		super.encapContentInfo_ = new EncapsulatedContentInfo(sequence);
		super.contentType_ = super.encapContentInfo_.getContentType();
		
		// If no content is encapsulated, the structure is treated as detached, and content stays
		// null until setContent is called.
		if (!super.encapContentInfo_.hasContent()){
			super.mode_ = DigestedDataStream.EXPLICIT;
		} else {
			this.content = 
				((EncapsulatedContentInfo)super.encapContentInfo_).getContent();
			try {
				// Passing true computes the content hash into contentDigest, so the decoded digest
				// read below is kept for comparison and is not overwritten.
				setupMessageDigest(super.digestAlgorithm_, true);
			} catch (NoSuchAlgorithmException ex) {
				throw new CMSParsingException(ex.getMessage());
			}
		}
		
		super.digest = sequence.readOctetStringByteArray();
		
		// Reading the end-of-contents octets depends on the provider version, so indefinite-length
		// input is fully consumed only on provider version 3.16 and later.
		if (Utils.getIaikProviderVersion() >= 3.16) {
			// read the end-of-contents octets of the sequence
			sequence.readEOC();
		}		
	}

	/**
	 * Returns the content associated with this DigestedData object.
	 * Note that this might be null.
	 *
	 * @return
	 *   The content associated with this DigestedData object.<br>
	 *   Note that this might be null if the encapsulated content info has
	 *   been decoded but the actual content is not included
	 *   (cf. property mode of this DigestedData Object).
	 */
	public byte[] getContent() {
		return this.content;
	}

	/**
	 * Returns the encoded ASN.1 object for this DigestedData object.
	 *
	 * @return
	 *   The encoded object.
	 *
	 * @exception CMSException
	 *   If the encoding fails.
	 */
	public byte[] getEncoded() throws CMSException {
		
		try {
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DerCoder.encodeTo(toASN1Object(), out);

			return out.toByteArray();
		} catch (IOException ex) {
			throw new CMSException(ex.getMessage());
		}
	}

	/**
	 * Returns an InputStream to read from this DigestedData object.
	 *
	 * Note that this might be null if the encapsulated content info has
	 * been decoded but the actual content is not included
	 * (cf. property mode of this DigestedData Object).
	 *
	 * @return
	 *   The InputStream to read from.
	 */
	public InputStream getInputStream() {
		if (this.content == null){
			return null;
		}else {
			return new ByteArrayInputStream(content);
		}
	}

	/**
	 * Sets the content for this DigestedData.
	 *
	 * @param content
	 *   The content for this DigestedData.
	 * @exception CMSException
	 *   If creating the message digest fails.
	 */
	public void setContent(byte[] content) throws CMSException {
		
		this.content = content;
		
		// A null content clears the field and skips hashing; no exception is thrown.
		if (this.content != null) {
			try {
				// If a digest already exists, the new hash goes to contentDigest for verification.
				// Otherwise it becomes the digest, and in implicit mode the content is also
				// embedded.
				boolean store = (super.digest != null);
				setupMessageDigest(super.digestAlgorithm_, store);
				if (!store && (super.mode_ == DigestedDataStream.IMPLICIT)) {
					if (super.encapContentInfo_ == null) {
						//set it up
						super.encapContentInfo_ = 
							new EncapsulatedContentInfo(super.contentType_);
					}
					((EncapsulatedContentInfo)super.encapContentInfo_).
						setContent(content);
				}
			} catch (NoSuchAlgorithmException ex) {
				throw new CMSException(ex.toString());
			}
		}
	}

	/**
	 * Sets up this DigestedData object for message digest calculation.
	 *
	 * @param digestAlgorithm
	 *   The algorithm for message digest calculation.
	 * @param isDecode
	 *   If decoding is in progress the represented digest is calculated
	 *   "externally". Here we calculate it internally without replacing
	 *   the given digest. If we are not decoding, we set the calculated
	 *   digest. 
	 *
	 * @exception NoSuchAlgorithmException
	 *   If the algorithm cannot be found.
	 */
	protected void setupMessageDigest(AlgorithmID digestAlgorithm, 
									  boolean isDecode) 
		throws NoSuchAlgorithmException {

		SecurityProvider secProv = super.securityProvider_;
		if (secProv == null) {
			secProv = SecurityProvider.getSecurityProvider();
		}
		
		// The content must be set before this call; a missing content is reported as
		// NoSuchAlgorithmException.
		if (this.content == null) {
			throw new NoSuchAlgorithmException("No content to digest!");
		} 
		
		if (isDecode) {
			super.contentDigest = secProv.getHash(digestAlgorithm, this.content);
		} else {
			super.digest 	= secProv.getHash(digestAlgorithm, this.content); 
		}
	}
	
    protected ASN1Object toASN1Object(int blocksize) throws CMSException {
	   
		if (super.digestAlgorithm_ == null) {
			throw new CMSException("No digest algorithm set!");
		}
		if (super.encapContentInfo_ == null) {
			throw new CMSException("No content info set!");
		}
		
		// A positive argument overrides the stored block size. A positive result selects a
		// SEQUENCE with indefinite-length encoding.
		blocksize = (blocksize > 0) ? blocksize : super.blockSize_;

		super.encapContentInfo_.setBlockSize(blocksize);
		
		// write inner SEQUENCE
		ConstructedType innerSeq = 
			new SEQUENCE(blocksize > 0);
		innerSeq.addComponent(new INTEGER(super.version_));
		innerSeq.addComponent(super.digestAlgorithm_.toASN1Object());
		innerSeq.addComponent(super.encapContentInfo_.toASN1Object());
	
		// The digest is encoded as it is; it may still be null if only contentDigest was computed.
		innerSeq.addComponent(new OCTET_STRING(super.digest));

	    return innerSeq;
	}	

	/**
	 * Fields that are still null print as empty values, so this can be called on a partly built
	 * object.
	 */
	public String toString(boolean deepInspection) {
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("Version: " + super.version_ + "\n");
		buffer.append("DigestAlgorithm: ");
		if (super.digestAlgorithm_ != null) {
			buffer.append(super.digestAlgorithm_.getName());
		}
		buffer.append("\n");
		buffer.append("EncapsulatedContentInfo: {\n");
		if (super.encapContentInfo_ != null) {
			Utils.printIndented(super.encapContentInfo_.toString(deepInspection),
							    true, buffer);
		}
		buffer.append("\n}\n");
		buffer.append("Digest: ");
		if (super.digest != null) {
			buffer.append(Util.toString(super.digest));
		}
		return buffer.toString();
	}
}
