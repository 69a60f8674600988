package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Attributes;
import iaik.security.cipher.CCMCMSParameterSpec;
import iaik.security.cipher.GCMParameterSpec;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * This class represents a CMS AuthEnvelopedData content type.
 */
public class AuthEnvelopedDataStream implements EncodeListener, ContentStream, EOFListener {
	/**
	 * Debug flag;
	 */
	private static boolean debug = false;

	static {
		debug = (DebugCMS.getDebugMode() && debug);
	}

	/**
	 * The version of the CMS AuthEnvelopedData structure.
	 */
	int version = 0;

	/**
	 * The optional originator info.
	 */
	OriginatorInfo originatorInfo;

	/**
	 * A collection holding all recipient infos.
	 */
	Vector recipientInfos = new Vector();

	/**
	 * The encrypted content info of this CMS AuthEnvelopedData content type.
	 */
	EncryptedContentInfoStream encryptedContentInfo;

	/**
	 * The used content authenticated encryption algorithm.
	 */
	AlgorithmID contentAlgorithm;

	/**
	 * The optional key length for floating key length algorithms.
	 */
	int keyLength;

	/**
	 * The block size to use for streaming.
	 */
	int blockSize = 2048;

	/**
	 * The optional authenticated attributes;
	 */
	CMSAttributes authenticatedAttributes;

	/**
	 * The MAC over the encrypted content.
	 */
	byte[] mac;

	/**
	 * The optional unauthenticated attributes;
	 */
	CMSAttributes unauthenticatedAttributes;

	/**
	 * The security provider.
	 */
	SecurityProvider securityProvider;

	private DerInputStream derInput;

	long inputLength = -1;

	/**
	 * Protected default constructor to create a AuthEnvelopedDataStream.
	 */
	protected AuthEnvelopedDataStream() {
		// nothing to do here
	}

	/**
	 * Creates an AuthEnvelopedDataStream object with the content algorithm and input stream containing the
	 * plaintext, but with no recipients set yet.
	 *
	 * @param contentType
	 *          the content type of the plaintext
	 * @param inputStream
	 *          the input stream containing the plaintext
	 * @param alg
	 *          the (authenticated) encryption algorithm to use
	 */
	public AuthEnvelopedDataStream(ObjectID contentType, InputStream inputStream, AlgorithmID alg) {
		this(contentType, inputStream, alg, -1, null);
	}

	/**
	 * Creates an AuthEnvelopedDataStream object with the content algorithm and input stream containing the
	 * plaintext, but with no recipients set yet.
	 *
	 * @param contentType
	 *          the content type of the plaintext
	 * @param inputStream
	 *          the input stream containing the plaintext
	 * @param alg
	 *          the (authenticated) encryption algorithm to use
	 * @param keyBits
	 *          optional key length (required for floating key length algorithms)
	 */
	public AuthEnvelopedDataStream(ObjectID contentType, InputStream inputStream, AlgorithmID alg, int keyBits) {
		this(contentType, inputStream, alg, keyBits, null);
	}

	/**
	 * Creates an AuthEnvelopedDataStream object with the content algorithm and input stream containing the
	 * plaintext, but with no recipients set yet.
	 *
	 * @param contentType
	 *          the content type of the plaintext
	 * @param inputStream
	 *          the input stream containing the plaintext
	 * @param alg
	 *          the (authenticated) encryption algorithm to use
	 * @param keyBits
	 *          optional key length (required for floating key length algorithms)
	 * @param provider
	 *          the security provider to use, maybe <code>null</code>
	 */
	public AuthEnvelopedDataStream(ObjectID contentType, InputStream inputStream, AlgorithmID alg, int keyBits,
			SecurityProvider provider) {
		this();
		this.securityProvider = provider;
		this.keyLength = keyBits;
		this.contentAlgorithm = alg;
		// The content info holds the plaintext stream. The cipher is only set up later, in
		// toASN1Object.
		encryptedContentInfo = new EncryptedContentInfoStream(contentType, inputStream);
		encryptedContentInfo.setSecurityProvider(securityProvider);
		encryptedContentInfo.setAuthEnc(true);
	}

	/**
	 * Creates an AuthEnvelopedDataStream object from the given BER/DER encoded input stream.
	 *
	 * @param inStream
	 *          the stream supplying the BER/DER encoded AuthEnvelopedData object
	 * @exception CMSParsingException
	 *              if parsing the BER/DER encoding fails
	 * @exception IOException
	 *              if nested objects can't be read
	 */
	public AuthEnvelopedDataStream(InputStream inStream) throws CMSParsingException, IOException {
		this(inStream, (SecurityProvider) null);
	}

	/**
	 * Creates an AuthEnvelopedDataStream object with the given input stream containing the plaintext with the
	 * default Data content type, but with no recipients set yet.
	 *
	 * @param inputStream
	 *          the input stream containing the plaintext
	 * @param alg
	 *          the encryption algorithm to use
	 */
	public AuthEnvelopedDataStream(InputStream inputStream, AlgorithmID alg) {
		this(ObjectID.cms_data, inputStream, alg);
	}

	/**
	 * Creates an AuthEnvelopedDataStream object with the given input stream containing the plaintext with the
	 * default Data content type, but with no recipients set yet.
	 *
	 * @param inputStream
	 *          the input stream containing the plaintext
	 * @param alg
	 *          the encryption algorithm to use
	 * @param keyBits
	 *          optional key length (required for floating key length algorithms)
	 */
	public AuthEnvelopedDataStream(InputStream inputStream, AlgorithmID alg, int keyBits) {
		this(ObjectID.cms_data, inputStream, alg, keyBits);
	}

	/**
	 * Extended constructor: Creates an AuthEnvelopedDataStream object from the given input stream with supplied
	 * SecurityProvider for several operations.
	 * 
	 * @param inStream
	 *          the input stream to create the AuthEnvelopedData from
	 * @param provider
	 *          the security provider to use, maybe <code>null</code>
	 * @exception CMSParsingException
	 *              if parsing the BER/DER encoding fails
	 * @exception IOException
	 *              if nested objects can't be read
	 */
	public AuthEnvelopedDataStream(InputStream inStream, SecurityProvider provider) throws CMSParsingException, IOException {
		this();
		this.securityProvider = provider;
		decode(inStream);
	}

	/**
	 * Creates an AuthEnvelopedDataStream.
	 *
	 * @param recipientInfos
	 *          the RecipientInfos reveiced from the sender identifying the recipients
	 * @param encryptedContentInfo
	 *          the encrypted CMS content info containing the authenticated cipher text
	 */
	public AuthEnvelopedDataStream(RecipientInfo[] recipientInfos, EncryptedContentInfoStream encryptedContentInfo) {
		this();
		setRecipientInfos(recipientInfos);
		this.encryptedContentInfo = encryptedContentInfo;
		this.encryptedContentInfo.setAuthEnc(true);
		// The content algorithm is taken from the given content info so decryption uses the
		// matching parameters.
		this.contentAlgorithm = encryptedContentInfo.getContentEncryptionAlgorithm();
	}

	/**
	 * Add the given RecipientInfo for an additional recipient.
	 *
	 * @param info
	 *          the RecipientInfo for the recipient to add
	 */
	public void addRecipientInfo(RecipientInfo info) {
		// A recipient info without its own provider inherits this object's provider. One with its
		// own provider keeps it.
		if (info.getSecurityProvider() == null) {
			// recipient info without own provider uses the provider of this object
			info.setSecurityProvider(this.securityProvider);
		}
		recipientInfos.addElement(info);
	}

	/**
	 * Factory method to create the AlgorithmParameterSpec used for the (content) authenticated encryption.
	 *
	 * @param algId
	 *          the authenticated encryption algorithm
	 * @param aad
	 *          optional authenticated attributes
	 * @param inputLength
	 *          the input bytes to encrypt, may be <code>-1</code> if input is streamed
	 *
	 * @return the AlgorithmParameterSpec for the authenticated encryption, may be <code>null</code>
	 *
	 * @exception Exception
	 *              if the AlgorithmParameterSpec couldn't be instantiated
	 */
	static AlgorithmParameterSpec createAlgorithmParameterSpec(AlgorithmID algId, byte[] aad, long inputLength)
			throws Exception {
		if (algId == null) {
			throw new NullPointerException("Content authenticated encryption algorithm must not be null!");
		}
		AlgorithmParameterSpec algSpec = null;
		// ChaCha20-Poly1305 always gets a spec, with a fresh random 12 byte nonce, even without
		// AAD.
		if (AuthEnvelopedDataStream.isChaCha20Poly1305(algId)) {
			algSpec = createChaCha20Poly1305Spec(aad, null, null);
		} else if (algId.getParameter() == null) {
			boolean isCCM = AuthEnvelopedDataStream.isCcm(algId);
			if (aad != null) {
				if (isCCM) {
					algSpec = new CCMCMSParameterSpec(inputLength, aad, null, null);
				} else if (AuthEnvelopedDataStream.isGcm(algId)) {
					algSpec = new GCMParameterSpec(aad, null);
				} else if (AuthEnvelopedDataStream.isCbcCmac(algId)) {
					algSpec = createCbcCmacSpec(aad);
				}
			} else if (isCCM && inputLength >= 0) {
				algSpec = new CCMCMSParameterSpec(inputLength, null, null, null);
			}
		}
		return algSpec;
	}

	/**
	 * Parse the AuthEnvelopedData object from the stream.
	 *
	 * @param inStream
	 *          the stream from which the object should be decoded
	 *
	 * @exception IOException
	 *              if decoding of the object fails
	 * @exception CMSParsingException
	 *              if some other parsing error occurs
	 */
	public void decode(InputStream inStream) throws IOException, CMSParsingException {
		if (!(inStream instanceof DerInputStream)) {
			inStream = new DerInputStream(inStream);
		}
		// The input may be either a full ContentInfo (content type OID followed by the [0]
		// explicit content) or the bare AuthEnvelopedData SEQUENCE. Tag 6 tells the two apart.
		DerInputStream dis = ((DerInputStream) inStream).readSequence();
		// tag 6 (OBJECT IDENTIFIER): the content type is included
		if (dis.nextTag() == 6) {
			ObjectID type = dis.readObjectID();
			if (!type.equals(ObjectID.cms_authEnvelopedData)) {
				throw new CMSParsingException("Content type not AuthEnvelopedData!");
			}
			derInput = dis.readContextSpecific().readSequence();
		} else {
			derInput = dis;
		}

		version = derInput.readInteger().intValue();

		if (derInput.nextIsContextSpecific()) {
			// implicitly tagged SEQUENCE (tag 16)
			int i = derInput.readContextSpecific(16);
			if (i != 0) {
				throw new CMSParsingException("Invalid OriginatorInfo tag: " + i);
			}
			originatorInfo = new OriginatorInfo(derInput);
		}
		RecipientInfo[] recInfos = RecipientInfo.parseRecipientInfos(derInput, this.securityProvider);
		this.recipientInfos = Util.getVector(recInfos);

		// For key agreement recipients (type 1), the originator public key is looked up in the
		// originator certificates when the originator is identified by certificate rather than by
		// key id type 4. A lookup failure is ignored, and that recipient keeps no originator key.
		if ((originatorInfo != null) && (!originatorInfo.isEmpty())) {
			for (int i = 0; i < recInfos.length; i++) {
				// key agreement recipient
				if (recInfos[i].getRecipientInfoType() == RecipientInfo.KEY_AGREEMENT) {
					KeyAgreeRecipientInfo recipient = (KeyAgreeRecipientInfo) recInfos[i];
					KeyIdentifier id = recipient.getOriginator();
					if ((id != null) && (id.getKeyIdType() != 4)) {
						try {
							X509Certificate originatorCert = originatorInfo.getCertificate((CertificateIdentifier) id);
							if (originatorCert != null) {
								recipient.setOriginatorKey(originatorCert.getPublicKey(), null);
							}
						} catch (Exception ex) {
							// nothing to do here
						}
					}
				}
			}
		}

		parseContent(derInput);
	}

	/**
	 * @see iaik.asn1.EncodeListener#encodeCalled(ASN1Object, int)
	 *
	 *      Add authenticated and unauthenticated attributes as well as the mac.
	 */
	@Override
	public void encodeCalled(ASN1Object asn1Seq, int fromIndex) throws CodingException {
		// encodeCalled appends the trailing fields after the encrypted content info, in the fixed
		// order [1] authenticated attributes, MAC, then [2] unauthenticated attributes. Empty
		// attribute sets are left out.
		if ((authenticatedAttributes != null) && (authenticatedAttributes.size() > 0)) {
			SET asnAuthenticatedAttrs = ((Attributes) authenticatedAttributes).toAsn1SET(true);
			asn1Seq.addComponent(new CON_SPEC(1, asnAuthenticatedAttrs, true));
		}

		// When no MAC was set explicitly, it is taken from the encrypted content info. This only
		// yields a value after the content has been processed, which is why this runs from the
		// encode listener. Without a MAC an empty OCTET STRING is written, so the field stays in
		// place.
		if (mac == null) {
			mac = encryptedContentInfo.getMac();
		}
		asn1Seq.addComponent((mac == null) ? new OCTET_STRING(new byte[0]) : new OCTET_STRING(mac));

		if ((unauthenticatedAttributes != null) && (unauthenticatedAttributes.size() > 0)) {
			SET asnUnauthenticatedAttrs = ((Attributes) unauthenticatedAttributes).toAsn1SET(true);
			asn1Seq.addComponent(new CON_SPEC(2, asnUnauthenticatedAttrs, true));
		}
	}

	/**
	 * Factory method to create the AlgorithmParameterSpec used for CBC-CMAC mode.
	 *
	 * @param aad
	 *          the optional additional authenticated data
	 *
	 * @return the AlgorithmParameterSpec for the authenticated encryption
	 *
	 * @exception Exception
	 *              if the AlgorithmParameterSpec couldn't be instantiated
	 */
	private final static AlgorithmParameterSpec createCbcCmacSpec(byte[] aad) throws Exception {
		// The spec class is loaded by name through reflection, so a missing class shows up as an
		// exception from this method instead of at class load time.
		Class cmacSpecClass = Class.forName("iaik.security.cipher.CBCCMacParameterSpec");
		AlgorithmParameterSpec cmacSpec = (AlgorithmParameterSpec) cmacSpecClass.newInstance();
		Class[] paramClasses = new Class[] { byte[].class };
		Method setAADMethod = cmacSpecClass.getDeclaredMethod("setAAD", paramClasses);
		setAADMethod.invoke(cmacSpec, new Object[] { aad });
		return cmacSpec;
	}

	/**
	 * Factory method to create the AlgorithmParameterSpec used for CBC-CMAC mode.
	 *
	 * @param aad
	 *          the optional additional authenticated data
	 * @param iv
	 *          the nonce
	 * @param icvLen
	 *          the length of the computed MAC
	 * @param icv
	 *          the received MAC (if already known)
	 *
	 * @return the AlgorithmParameterSpec for the authenticated encryption
	 *
	 * @exception Exception
	 *              if the AlgorithmParameterSpec couldn't be instantiated
	 */
	private final static AlgorithmParameterSpec createCbcCmacSpec(byte[] aad, byte[] iv, int icvLen, byte[] icv)
			throws Exception {
		Class cmacSpecClass = Class.forName("iaik.security.cipher.CBCCMacParameterSpec");
		AlgorithmParameterSpec cmacSpec = null;
		// With no received ICV the spec is created with the expected ICV length. Otherwise it is
		// created with the received ICV, so the length follows from that array.
		if (icv == null) {
			Class[] paramClasses = new Class[] { byte[].class, int.class };
			Constructor constructor = cmacSpecClass.getConstructor(paramClasses);
			cmacSpec = (AlgorithmParameterSpec) constructor.newInstance(new Object[] { iv, new Integer(icvLen) });
		} else {
			Class[] paramClasses = new Class[] { byte[].class, byte[].class };
			Constructor constructor = cmacSpecClass.getConstructor(paramClasses);
			cmacSpec = (AlgorithmParameterSpec) constructor.newInstance(new Object[] { iv, icv });
		}
		// AAD is set through the reflective setAAD method. A null value leaves the spec without
		// AAD.
		if (aad != null) {
			Class[] paramClasses = new Class[] { byte[].class };
			Method setAADMethod = cmacSpecClass.getDeclaredMethod("setAAD", paramClasses);
			setAADMethod.invoke(cmacSpec, new Object[] { aad });
		}
		return cmacSpec;
	}

	/**
	 * Factory method to create the ChaCha20Poly1305CMSParameterSpec used for ChaCha20-Poly1305 mode.
	 *
	 * @param aad
	 *          the optional additional authenticated data
	 * @param nonce
	 *          the nonce; if <code>null</code> a random 12 byte nonce is created
	 * @param mac
	 *          the received MAC (if already known)
	 *
	 * @return the AlgorithmParameterSpec for the authenticated encryption
	 *
	 * @exception Exception
	 *              if the AlgorithmParameterSpec couldn't be instantiated
	 */
	private final static AlgorithmParameterSpec createChaCha20Poly1305Spec(byte[] aad, byte[] nonce, byte[] mac)
			throws Exception {
		if (nonce == null) {
			SecureRandom secureRandom = SecurityProvider.getSecurityProvider().getSecureRandom();
			// A 12 byte nonce is drawn from the provider SecureRandom when none is given, as on
			// the encrypting side.
			nonce = new byte[12]; // default ChaCha20 nonce (12 bytes)
			secureRandom.nextBytes(nonce);
		}

		Class chaCha20Poly1305CMSParamSpecClass = Class.forName("iaik.security.cipher.ChaCha20Poly1305CMSParameterSpec");
		Class[] paramClasses = new Class[] { byte[].class, byte[].class };
		Constructor constructor = chaCha20Poly1305CMSParamSpecClass.getConstructor(paramClasses);
		AlgorithmParameterSpec chaCha20Poly1305CMSParamSpec = (AlgorithmParameterSpec) constructor
				.newInstance(new Object[] { aad, nonce });

		if (mac != null) {
			Class[] macParamClasses = new Class[] { byte[].class };
			Method setMacMethod = chaCha20Poly1305CMSParamSpecClass.getDeclaredMethod("setMac", macParamClasses);
			setMacMethod.invoke(chaCha20Poly1305CMSParamSpec, new Object[] { mac });
		}

		return chaCha20Poly1305CMSParamSpec;
	}

	/**
	 * Returns the authenticated attributes identified by the given id.
	 *
	 * @param attrOID
	 *          the ObjectID of the requested authenticated attributes.
	 * @return the authenticated attributes with given id or <code>null</code> if not present
	 */
	public Attribute getAuthenticatedAttribute(ObjectID attrOID) {
		Attribute result = null;
		if (authenticatedAttributes != null) {
			result = ((Attributes) authenticatedAttributes).getAttribute(attrOID);
		}
		return result;
	}

	/**
	 * Return the authenticated attributes.
	 *
	 * @return the authenticated attributes or an empty array if not authenticated attributes are present
	 */
	public Attribute[] getAuthenticatedAttributes() {
		Attribute[] result;
		if (authenticatedAttributes == null) {
			result = new Attribute[0];
		} else {
			result = ((Attributes) authenticatedAttributes).toArray();
		}
		return result;
	}

	/**
	 * Returns the block size used to encrypt the data.
	 *
	 * @return the block size used to encrypt the data
	 */
	public int getBlockSize() {
		return blockSize;
	}

	/**
	 * @see iaik.cms.ContentStream#getContentType().
	 *
	 * @return the OID of AuthEnvelopedData
	 */
	@Override
	public ObjectID getContentType() {
		return ObjectID.cms_authEnvelopedData;
	}

	/**
	 * Returns the EncryptedContentInfo of this AuthEnvelopedDataStream.
	 *
	 * @return the EncryptedContentInfo of this AuthEnvelopedDataStream
	 */
	public EncryptedContentInfoStream getEncryptedContentInfo() {
		return encryptedContentInfo;
	}

	/**
	 * Returns the input stream with the (clear) content.
	 *
	 * @return the input stream with the (clear) content
	 */
	public InputStream getInputStream() {
		return encryptedContentInfo.getInputStream();
	}

	/**
	 * Gets the last MAC read from the wire or the generated MAC if created for encrytion.
	 *
	 * @return the last MAC read from the wire or the generated MAC
	 */
	public byte[] getMac() {
		return mac;
	}

	/**
	 * Returns the optional OriginatorInfo from this AuthEnvelopedDataStream.
	 *
	 * @return The OriginatorInfo of this AuthEnvelopedDataStream, may be <code>null</code> if no origator info
	 *         is set
	 */
	public OriginatorInfo getOriginatorInfo() {
		return originatorInfo;
	}

	/**
	 * Search for KeyTransRecipientInfo, KEK recipient info or PasswordRecipientInfo for the given key
	 * identifier in this AuthEnvelopedData object
	 *
	 * @param id
	 *          the key identifier of the RecipientInfo
	 * @return the RecipientInfo with compatible key identifier
	 */
	public RecipientInfo getRecipientInfo(KeyIdentifier id) {
		Enumeration recs = recipientInfos.elements();
		while (recs.hasMoreElements()) {
			RecipientInfo rec = (RecipientInfo) recs.nextElement();
			if (rec.isRecipientInfoFor(id)) {
				return rec;
			}
		}
		return null;
	}

	/**
	 * Search for KeyTransRecipientInfo or KeyAgreeRecipientInfo for given certificate in this AuthEnvelopedData
	 * object
	 *
	 * @param rec
	 *          the Certificate of the KeyTransRecipientInfo
	 * @return the RecipientInfo with compatible key identifier
	 */
	public RecipientInfo getRecipientInfo(X509Certificate rec) {
		Enumeration recs = recipientInfos.elements();
		while (recs.hasMoreElements()) {
			RecipientInfo recipientInfo = (RecipientInfo) recs.nextElement();
			if (recipientInfo.isRecipientInfoFor(rec) != null) {
				return recipientInfo;
			}
		}
		return null;
	}

	/**
	 * @see iaik.cms.EnvelopedDataStream#getRecipientInfos()
	 *
	 * @return The RecipientInfos of this AuthEnvelopedDataStream
	 */
	public RecipientInfo[] getRecipientInfos() {
		return (RecipientInfo[]) Util.toArray(recipientInfos, RecipientInfo.class);
	}

	/**
	 * Get all RecipientInfos of the given type,
	 * <ul>
	 * <li>KEY_TRANSPORT</li>
	 * <li>KEY_AGREEMENT</li>
	 * <li>PASSWORD</li>
	 * <li>OTHER</li>
	 * </ul>
	 *
	 * @param type
	 *          one of RecipientInfo.KEY_TRANSPORT, RecipientInfo.KEY_AGREEMENT,
	 *          RecipientInfo.PASSWORD or RecipientInfo.OTHER
	 * @return the RecipientInfos of the given recipient type
	 */
	public RecipientInfo[] getRecipientInfos(int type) {
		Enumeration en = recipientInfos.elements();
		Vector output = new Vector();
		while (en.hasMoreElements()) {
			RecipientInfo r = (RecipientInfo) en.nextElement();
			if (r.getRecipientInfoType() == type) {
				output.addElement(r);
			}
		}

		// An unknown type yields an empty array, not null.
		RecipientInfo[] recipientInfos = new RecipientInfo[output.size()];
		output.copyInto(recipientInfos);
		return recipientInfos;
	}

	/**
	 * Returns the SecurityProvider, which is used by this AuthEnvelopedDataStream.
	 *
	 * @return the SecurityProvider, which is used by this AuthEnvelopedDataStream
	 */
	public SecurityProvider getSecurityProvider() {
		return securityProvider;
	}

	/**
	 * Returns the unauthenticated attribute identified by the given id.
	 *
	 * @param attrOID
	 *          the OID of the requested unauthenticated attribute
	 * @return the unauthenticated attribute with given id or <code>null</code> if not present
	 */
	public Attribute getUnauthenticatedAttribute(ObjectID attrOID) {
		Attribute result = null;
		if (unauthenticatedAttributes != null) {
			result = ((Attributes) unauthenticatedAttributes).getAttribute(attrOID);
		}
		return result;
	}

	/**
	 * Return the unauthenticated attributes.
	 *
	 * @return the unauthenticated attributes or an empty array if not unauthenticated attributes are present
	 */
	public Attribute[] getUnauthenticatedAttributes() {
		Attribute[] result;
		if (unauthenticatedAttributes == null) {
			result = new Attribute[0];
		} else {
			result = ((Attributes) unauthenticatedAttributes).toArray();
		}
		return result;
	}

	/**
	 * @see iaik.cms.EnvelopedDataStream#getVersion()
	 *
	 * @return the version of this AuthEnvelopedData
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * Check whether the given authenticated encryption algorithm refers to a CBC-MAC algorithm.
	 *
	 * @param algId
	 *          the authenticated encryption algorithm
	 * @return <code>true</code> if the given algorithm refers to a CBC-MAC algorithm
	 */
	final static boolean isCbcCmac(AlgorithmID algId) {
		String algOIDString = algId.getAlgorithm().getID();
		// This is a prefix match, so every OID under this arc counts as the CBC-MAC family.
		return algOIDString.startsWith("0.4.0.127.0.7.1.3.1.1");
	}

	/**
	 * Check whether the given authenticated encryption algorithm refers to a CCM algorithm.
	 *
	 * @param algId
	 *          the authenticated encryption algorithm
	 * @return <code>true</code> if the given algorithm refers to a CCM algorithm
	 */
	final static boolean isCcm(AlgorithmID algId) {
		return algId.equals(AlgorithmID.aes128_CCM) || algId.equals(AlgorithmID.aes192_CCM)
				|| algId.equals(AlgorithmID.aes256_CCM);
	}

	/**
	 * Check whether the given authenticated encryption algorithm refers to a GCM algorithm.
	 *
	 * @param algId
	 *          the authenticated encryption algorithm
	 * @return <code>true</code> if the given algorithm refers to a GCM algorithm
	 */
	final static boolean isGcm(AlgorithmID algId) {
		return algId.equals(AlgorithmID.aes128_GCM) || algId.equals(AlgorithmID.aes192_GCM) || algId.equals(AlgorithmID.aes256_GCM);
	}

	/**
	 * Check whether the given authenticated encryption algorithm refers to the ChaCha20Poly1305 algorithm.
	 *
	 * @param algId
	 *          the authenticated encryption algorithm
	 * @return <code>true</code> if the given algorithm refers to a ChaCha20Poly1305 algorithm
	 */
	final static boolean isChaCha20Poly1305(AlgorithmID algId) {
		// The algorithm is compared by its exact OID string.
		return "1.2.840.113549.1.9.16.3.18".equals(algId.getAlgorithm().getID());
	}

	@Override
	public void notifyEOF() throws IOException {

		// The fields must be read in encoding order: optional [1] authenticated attributes, the
		// MAC OCTET STRING, then optional [2] unauthenticated attributes. readContextSpecific(17)
		// reads the implicit tag as a SET and returns the context tag number, which must match the
		// expected field.
		if (derInput.nextIsContextSpecific()) {
			try {
				// implicitly tagged SET (tag 17)
				int i = derInput.readContextSpecific(17);
				if (i != 1) {
					throw new IOException("Error parsing authenticated attributes. Invalid tag: " + i);
				}
				authenticatedAttributes = new CMSAttributes(derInput);
				// setup AAD to compute MAC value
				if ((authenticatedAttributes != null) && (authenticatedAttributes.size() > 0)) {
					SET asnAuthenticatedAttrs = ((Attributes) authenticatedAttributes).toAsn1SET(true);
					encryptedContentInfo.setAdditionalAuthData(DerCoder.encode(asnAuthenticatedAttrs));
				}
			} catch (CodingException ce) {
				throw new IOException("Error parsing authenticated attributes: " + ce.getMessage());
			}
		}

		// read mac
		mac = derInput.readOctetStringByteArray();

		if (derInput.nextIsContextSpecific()) {
			try {
				int i = derInput.readContextSpecific(17);
				if (i != 2) {
					throw new IOException("Error parsing unauthenticated attributes. Invalid tag: " + i);
				}
				unauthenticatedAttributes = new CMSAttributes(derInput);
			} catch (CodingException ce) {
				throw new IOException("Error parsing unauthenticated attributes: " + ce.getMessage());
			}
		}

		// End-of-contents octets of the indefinite-length encoding are consumed only when the
		// provider version is at least 3.16.
		if (Utils.getIaikProviderVersion() >= 3.16) {
			// read end-of-contents octets
			derInput.readEOC();
		}
	}

	void parseContent(DerInputStream derInput) throws IOException, CMSParsingException {
		DerInputStream encryptedContentInfoIn = derInput.readSequence();
		ObjectID contentType = encryptedContentInfoIn.readObjectID();
		contentAlgorithm = new AlgorithmID(encryptedContentInfoIn);

		// read ContentInfo
		if (isCcm(contentAlgorithm) || isGcm(contentAlgorithm) || isCbcCmac(contentAlgorithm)
				|| isChaCha20Poly1305(contentAlgorithm)) {
			this.encryptedContentInfo = new EncryptedContentInfo(contentType, contentAlgorithm);
			this.encryptedContentInfo.setSecurityProvider(securityProvider);
			this.encryptedContentInfo.setAuthEnc(true);
			this.encryptedContentInfo.readEncryptedContent(encryptedContentInfoIn);

			// For the recognized authenticated-encryption algorithms the content is read
			// completely here, so the trailing fields (attributes, MAC) can be parsed right away
			// instead of waiting for end of stream.
			notifyEOF();
		} else {
			// For other algorithms the content stays streamed. The MAC and trailing attributes
			// follow the encrypted content in the encoding, so they can only be read after the
			// content stream reaches EOF. notifyEOF is registered as the listener for that point.
			this.encryptedContentInfo = new EncryptedContentInfoStream(contentType, contentAlgorithm);
			this.encryptedContentInfo.setSecurityProvider(this.securityProvider);
			this.encryptedContentInfo.setAuthEnc(true);
			this.encryptedContentInfo.readEncryptedContent(encryptedContentInfoIn);
			if (this.encryptedContentInfo.inputStream_ != null) {
				// The wrapping stream calls back notifyEOF once the encrypted content has been
				// consumed, and notifyEOF then reads the remaining fields from derInput. derInput
				// must therefore stay positioned just after the encrypted content info.
				this.encryptedContentInfo.inputStream_ = new NotifyEOFInputStream(this.encryptedContentInfo.inputStream_);
				((NotifyEOFInputStream) this.encryptedContentInfo.inputStream_).addEOFListener(this);
			}
		}
	}

	/**
	 * Set the authenticated attributes.
	 *
	 * @param authenticatedAttributes
	 *          the authenticated attributes to set
	 */
	public void setAuthenticatedAttributes(Attribute[] authenticatedAttributes) {
		this.authenticatedAttributes = (authenticatedAttributes == null) ? null
				: new CMSAttributes(authenticatedAttributes);
	}

	/**
	 * Sets the block size used to encrypt the data, default is 2048 bytes.
	 *
	 * @param blockSize
	 *          the block size to set
	 */
	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	/**
	 * Sets the optional input length.
	 *
	 * @param inputLength
	 *          the optional input length
	 *
	 * @exception IllegalArgumentException
	 *              if the given input length is negative
	 */
	public void setInputLength(long inputLength) throws IllegalArgumentException {
		// Only non-negative lengths are accepted. -1 stays reserved for "unknown", which matters
		// for CCM parameter creation.
		if (inputLength < 0) {
			throw new IllegalArgumentException("Data input Length must not be negative");
		}
		this.inputLength = inputLength;
	}

	/**
	 * Set the input stream containing the plaintext for encryption.
	 *
	 * @param inputStream
	 *          the plaintext data to protect
	 *
	 * @exception NullPointerException
	 *              if the internal EncryptedContentInfo has not yet been initialized
	 */
	public void setInputStream(InputStream inputStream) {
		// This requires that a constructor or decoding already created the encrypted content info.
		if (encryptedContentInfo == null) {
			throw new NullPointerException("Cannot set content input stream. Internal EncryptedContentInfo not initialized!");
		}
		encryptedContentInfo.setInputStream(inputStream);
	}

	/**
	 * Sets the MAC.
	 *
	 * @param mac
	 *          the MAC
	 */
	public void setMac(byte[] mac) {
		this.mac = mac;
	}

	/**
	 * Sets the optional OriginatorInfo.
	 *
	 * @param originatorInfo
	 *          the optional OriginatorInfo
	 */
	public void setOriginatorInfo(OriginatorInfo originatorInfo) {
		this.originatorInfo = originatorInfo;
	}

	/**
	 * Set the given array of RecipientInfos (replacing any pre-existing values).
	 *
	 * @param recipientInfos
	 *          an array of RecipientInfos
	 */
	public void setRecipientInfos(RecipientInfo[] recipientInfos) {
		// Existing recipients are dropped first. Each new one passes through addRecipientInfo so
		// the provider defaults are applied.
		this.recipientInfos.removeAllElements();
		for (int i = 0; i < recipientInfos.length; i++) {
			addRecipientInfo(recipientInfos[i]);
		}
	}

	/**
	 * Sets the SecurityProvider used for different operations. Could also be necessary to set the
	 * SecurityProvider here after parsing an InputStream. All added RecipientInfos and the
	 * EncryptedContentInfo that have no SecurityProvider of their own get the given SecurityProvider, too.
	 *
	 * @param securityProvider
	 *          the SecurityProvider used for different operations
	 */
	public void setSecurityProvider(SecurityProvider securityProvider) {
		this.securityProvider = securityProvider;
		// Only parts that have no provider of their own are updated, so explicitly set providers
		// are kept.
		if (recipientInfos != null) {
			Object[] rIs = Util.toArray(recipientInfos);
			RecipientInfo rI;
			for (int i = 0; i < rIs.length; i++) {
				rI = (RecipientInfo) rIs[i];
				if (rI.getSecurityProvider() == null) {
					rI.setSecurityProvider(this.securityProvider);
				}
			}
		}
		if (encryptedContentInfo != null) {
			if (encryptedContentInfo.getSecurityProvider() == null) {
				encryptedContentInfo.setSecurityProvider(securityProvider);
			}
		}
	}

	/**
	 * Sets the unauthenticated attributes.
	 *
	 * @param unauthenticatedAttributes
	 *          the unauthenticated attributes to set
	 */
	public void setUnauthenticatedAttributes(Attribute[] unauthenticatedAttributes) {
		this.unauthenticatedAttributes = (unauthenticatedAttributes == null) ? null
				: new CMSAttributes(unauthenticatedAttributes);
	}

	/**
	 * Sets up the cipher to decrypt the (authenticated) data with the given symmetric key.
	 *
	 * @param key
	 *          The symmetric (secret) key protecting the data.
	 *
	 * @exception CMSException
	 *              if setting up the cipher fails
	 * @exception NoSuchAlgorithmException
	 *              if the cipher algorithm isn't supported
	 * @exception InvalidKeyException
	 *              if key is inappropriate
	 */
	public void setupCipher(Key key) throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
		AlgorithmParameterSpec paramSpec = null;
		byte[] aad = null;

		// The DER encoding of the authenticated attributes is the additional authenticated data.
		// It must be built and handed over before the cipher spec is created, because the same
		// bytes go into every spec below. Empty attribute sets add no AAD.
		if (authenticatedAttributes != null && authenticatedAttributes.size() > 0) {
			try {
				SET authenticatedAttrs = ((Attributes) authenticatedAttributes).toAsn1SET(true);
				aad = DerCoder.encode(authenticatedAttrs);
				encryptedContentInfo.setAdditionalAuthData(aad);
			} catch (CodingException ce) {
				throw new CMSException("Error encoding authenticated attributes: " + ce.toString());
			}
		}

		ASN1Object algParams = contentAlgorithm.getParameter();
		boolean isCCM = isCcm(contentAlgorithm);
		boolean isGCM = isGcm(contentAlgorithm);
		boolean isCBCMAC = isCbcCmac(contentAlgorithm);
		boolean isChaCha = isChaCha20Poly1305(contentAlgorithm);
		// Algorithm parameters present means the nonce comes from the encoding. With no
		// parameters, only the CBC-CMAC family gets an explicit spec, and all other algorithms
		// fall back to key-only setup.
		if (algParams != null) {
			if (!isCCM && !isGCM && !isCBCMAC) {
				if (isChaCha) {
					try {
						if (!algParams.isA(ASN.OCTET_STRING)) {
							throw new CMSException("Invalid ChaCha20Poly1305 parameter encoding! Expected OCTET_STRING!");
						}

						byte[] nonce = (byte[]) algParams.getValue();
						// For ChaCha20-Poly1305 the parameter is the bare nonce OCTET STRING
						// rather than a SEQUENCE, so it is handled apart from CCM, GCM and
						// CBC-CMAC.
						paramSpec = createChaCha20Poly1305Spec(aad, nonce, mac);
					} catch (Exception ex) {
						throw new CMSException("Cannot parse ChaCha20Poly1305 parameters: " + ex.toString());
					}
				}
			} else {
				// CCM || GCM || CBC-CMAC
				String algName = contentAlgorithm.getName();

				try {
					if (!algParams.isA(ASN.SEQUENCE)) {
						throw new CMSException("Invalid " + algName + " parameter encoding! Expected SEQUENCE!");
					}

					int numParamComponents = algParams.countComponents();
					// The parameter SEQUENCE must hold a nonce and may hold an ICV length. Any
					// other count is rejected before components are accessed, so getComponentAt(0)
					// and getComponentAt(1) below stay in range.
					if (numParamComponents < 1 || numParamComponents > 2) {
						throw new CMSException("Invalid number of " + algName + " parameter compontents (" + numParamComponents + ")."
								+ " Expected 1 or 2!");
					}

					ASN1Object asnNonce = algParams.getComponentAt(0);
					if (!asnNonce.isA(ASN.OCTET_STRING)) {
						throw new CMSException("Invalid nonce component of " + algName + " parameter! Expected OCTET STRING!");
					}

					byte[] nonce = (byte[]) asnNonce.getValue();

					// This is the default ICV (MAC) length in bytes when the parameters carry only
					// a nonce: 16 for the CBC-CMAC family and 12 for CCM and GCM. A second INTEGER
					// component overrides it.
					int icvLenBytes = isCBCMAC ? 16 : 12;
					if (numParamComponents == 2) {
						ASN1Object asnIcvLen = algParams.getComponentAt(1);
						if (!asnIcvLen.isA(ASN.INTEGER)) {
							throw new CMSException("Invalid ICVlen component of " + algName + " parameter! Expected INTEGER!");
						}
						icvLenBytes = ((BigInteger) asnIcvLen.getValue()).intValue();
					}

					if (isCCM) {
						// CCM needs the total input length before processing starts. The value set
						// through setInputLength is used first, and -1 means it is unknown.
						long inputLen = inputLength;
						// When no explicit input length was set, the CCM spec still needs the
						// plaintext length, so it is taken from the buffered content when the
						// content info is non-streaming. Masking with 0xFFFFFFFFL widens the int
						// length to a non-negative long; for example, 300 bytes gives 300L.
						if (inputLen <= 0 && this.encryptedContentInfo instanceof EncryptedContentInfo) {
							byte[] content = ((EncryptedContentInfo) this.encryptedContentInfo).getContent();
							if (content != null) {
								inputLen = content.length & 0xFFFFFFFFL;
							}
						}
						try {
							// Without a received MAC the spec carries the expected ICV length, and
							// with one it carries the MAC itself, so decryption can check the tag.
							// The MAC is only known here if it was read or set before setupCipher
							// is called.
							paramSpec = (mac == null) ? new CCMCMSParameterSpec(inputLen, aad, nonce, icvLenBytes)
									: new CCMCMSParameterSpec(inputLen, aad, nonce, mac);
						} catch (Exception ex) {
							throw new CMSException("Cannot create CCM parameters: " + ex.toString());
						}
					} else if (isGCM) {
						try {
							paramSpec = (mac == null) ? new GCMParameterSpec(aad, nonce, icvLenBytes)
									: new GCMParameterSpec(aad, nonce, mac);
						} catch (Exception ex) {
							throw new CMSException("Cannot create GCM parameters: " + ex.toString());
						}
					} else // CBC-CMAC
					{
						try {
							paramSpec = (AlgorithmParameterSpec) createCbcCmacSpec(aad, nonce, icvLenBytes, mac);
						} catch (Exception ex) {
							throw new CMSException("Cannot create GCM parameters: " + ex.toString());
						}
					}
				}

				catch (CodingException ce) {
					throw new CMSException("Cannot parse " + algName + " parameters: " + ce.toString());
				}
			}
		} else if (isCBCMAC) {
			try {
				// CBC-CMAC without encoded parameters uses no nonce and a 16 byte ICV.
				paramSpec = (AlgorithmParameterSpec) createCbcCmacSpec(aad, null, 16, mac);
			} catch (Exception ex) {
				throw new CMSException("Error creating CBC-CMAC parameters!");
			}
		}
		// A null spec happens for algorithms not recognized above, and for them setup uses only
		// the key.
		if (paramSpec != null) {
			try {
				encryptedContentInfo.setupCipher(key, paramSpec);
			} catch (InvalidAlgorithmParameterException iape) {
				throw new CMSException("Error setting up cipher for decryption: " + iape.toString());
			}
		} else {
			encryptedContentInfo.setupCipher(key);
		}
	}

	/**
	 * Sets up the cipher to decrypt the (authenticated) data with the given (private) key.
	 *
	 * @param key
	 *          The (private) key to decrypt the given data key with.
	 * @param index
	 *          The index of the RecipientInfo in the internal vector, which contains the necessary data to
	 *          setup the cipher.
	 * @return The data encrytion key.
	 * @exception CMSException
	 *              if setting up the cipher fails
	 * @exception NoSuchAlgorithmException
	 *              If the cipher algorithm isn't supported
	 * @exception InvalidKeyException
	 *              If the given key is inappropriate
	 */
	public SecretKey setupCipher(Key key, int index) throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
		// The index refers to the order of the internal recipient vector, as returned by
		// getRecipientInfos().
		if (index < 0 || index >= recipientInfos.size()) {
			throw new ArrayIndexOutOfBoundsException("RecipientInfo index out of bounds!");
		}

		RecipientInfo recipient = (RecipientInfo) recipientInfos.elementAt(index);
		// The content key is unwrapped for the content encryption algorithm's raw implementation
		// name, so the key type fits the content cipher.
		SecretKey dataKey = recipient.decryptKey(key, null,
				encryptedContentInfo.getContentEncryptionAlgorithm().getRawImplementationName());
		setupCipher(dataKey);
		return dataKey;
	}

	/**
	 * Sets up the cipher to decrypt the data with the given (private) key.
	 *
	 * @param key
	 *          the (private) key to decrypt the given data key with
	 * @param id
	 *          The KeyIdentifier of the RecipientInfo, which contains the necessary data to setup the cipher.
	 * @return The used data encryption key.
	 * @exception CMSException
	 *              if setting up the cipher fails
	 * @exception NoSuchAlgorithmException
	 *              If the cipher algorithm isn't supported
	 * @exception InvalidKeyException
	 *              If the given key is inappropriate
	 */
	public SecretKey setupCipher(Key key, KeyIdentifier id)
			throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
		// find the RecipientInfo with the given id
		RecipientInfo recipientInfo = getRecipientInfo(id);

		if (recipientInfo == null) {
			throw new CMSException("No recipient for the given recipient identifier included!");
		}

		SecretKey dataKey = recipientInfo.decryptKey(key, id,
				encryptedContentInfo.getContentEncryptionAlgorithm().getRawImplementationName());

		setupCipher(dataKey);
		return dataKey;
	}

	/**
	 * Setup the cipher to decrypt the data with the given (private) key.
	 *
	 * @param key
	 *          the received decryption key
	 * @param rec
	 *          the recipients certificate
	 * @return The used data encryption key.
	 * @exception CMSException
	 *              if setting up the cipher fails
	 * @exception NoSuchAlgorithmException
	 *              If the cipher algorithm isn't supported
	 * @exception InvalidKeyException
	 *              If the given key is inappropriate
	 */
	public SecretKey setupCipher(Key key, X509Certificate rec)
			throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
		// find the RecipientInfo with a KeyIdentifier being issued by rec
		RecipientInfo recipientInfo = null;
		CertificateIdentifier certId = null;

		Enumeration enumer = recipientInfos.elements();

		// The first recipient info that yields a certificate identifier for the certificate is
		// used. If none matches, certId stays null, and the last element visited is then not used.
		while (enumer.hasMoreElements()) {
			recipientInfo = (RecipientInfo) enumer.nextElement();
			certId = recipientInfo.isRecipientInfoFor(rec);
			if (certId != null) {
				break;
			}
		}

		if (certId == null) {
			throw new CMSException("No recipient for the given recipient identifier included!");
		}

		SecretKey dataKey = recipientInfo.decryptKey(key, certId,
				encryptedContentInfo.getContentEncryptionAlgorithm().getRawImplementationName());
		setupCipher(dataKey);
		return dataKey;
	}

	/**
	 * Creates an AuthEnvelopedData ASN.1 object with toASN1Object at an ASN sequence.
	 *
	 * @return AuthEnvelopedData ASN.1 object
	 */
	public ASN1Object toASN1Object() throws CMSException {
		return toASN1Object(-1);
	}

	/**
	 * Creates an AuthEnvelopedData ASN.1 object.
	 *
	 * @param blockSize
	 *          the block size to use for encrypting the content; the default block size is used if not positive
	 *
	 * @return AuthEnvelopedData ASN.1 object
	 *
	 * @exception CMSException
	 *              if too few recipients are set or some set recipients are not supported
	 */
	protected ASN1Object toASN1Object(int blockSize) throws CMSException {
		// A non-positive value selects the configured block size, which defaults to 2048.
		if (blockSize <= 0) {
			blockSize = this.blockSize;
		}
		// At least one recipient is required. Otherwise no one could recover the content key.
		if ((this.recipientInfos == null) || (recipientInfos.size() == 0)) {
			throw new CMSException("No recipients specified.");
		}

		encryptedContentInfo.setBlockSize(blockSize);
		// The cipher and key are only set up once. If a cipher already exists, recipient infos are
		// not re-encrypted with a new content key.
		if (encryptedContentInfo.cipher_ == null) {
			try {
				SecretKey dataEncrKey = null;
				byte[] aad = null;
				boolean hasAuthAttrs = ((authenticatedAttributes != null) && (authenticatedAttributes.size() > 0));

				if (hasAuthAttrs) {
					SET authenticatedAttrs = ((Attributes) authenticatedAttributes).toAsn1SET(true);
					aad = DerCoder.encode(authenticatedAttrs);
				}

				// The spec is built from the same AAD bytes given to the content info, and from
				// inputLength, which CCM needs in advance. With no length set (-1) and no AAD, CCM
				// gets no spec here.
				AlgorithmParameterSpec paramSpec = createAlgorithmParameterSpec(contentAlgorithm, aad, inputLength);
				encryptedContentInfo.setAdditionalAuthData(aad);
				// setup cipher
				dataEncrKey = encryptedContentInfo.setupCipher(contentAlgorithm, keyLength, paramSpec);

				// now create the recipient infos using the
				// contained RecipientInfos

				Enumeration enumer;
				RecipientInfo recipientInfo;

				enumer = recipientInfos.elements();
				// Every recipient receives the same content encryption key, so the key must come
				// from setupCipher before this loop.
				while (enumer.hasMoreElements()) {
					recipientInfo = (RecipientInfo) enumer.nextElement();
					recipientInfo.encryptKey(dataEncrKey);
				}
			} catch (Exception ex) {
				throw new CMSException("Cannot setup cipher for encryption: " + ex.toString());
			}
		}

		// The outer SEQUENCE is always encoded with indefinite length here, which allows streaming
		// output.
		ConstructedType envelopedDataSeq = new SEQUENCE(useIndefiniteLength(blockSize));
		try {
			envelopedDataSeq.addComponent(new INTEGER(version));
			if (originatorInfo != null && !originatorInfo.isEmpty()) {
				envelopedDataSeq.addComponent(new CON_SPEC(0, originatorInfo.toASN1Object(), true));
			}
			envelopedDataSeq.addComponent(RecipientInfo.createRecipientInfos(recipientInfos));
			envelopedDataSeq.addComponent(encryptedContentInfo.toASN1Object());
			// For the non-streaming subclass the MAC is already available, so the trailing fields
			// are appended immediately. In the streaming case they are added by the listener once
			// the encoder has written the content and the MAC exists.
			if (this instanceof AuthEnvelopedData) {
				// we control the process
				encodeCalled(envelopedDataSeq, 1);
			} else {
				// somebody else will take care of it
				envelopedDataSeq.addEncodeListener(this, 1, envelopedDataSeq.countComponents() - 1);
			}
		} catch (CMSException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new CMSException(ex.toString());
		}
		return envelopedDataSeq;
	}

	/**
	 * @see Object#toString()
	 *
	 * @return a printable representation of this object
	 */
	public String toString() {
		return toString(false);
	}

	/**
	 * @see Object#toString()
	 * @see #toString()
	 *
	 * @param detailed
	 *          whether to print the RecipientInfos in detail
	 * @return a printable representation of this object
	 */
	public String toString(boolean detailed) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Version: ").append(version).append("\n");
		if (originatorInfo != null && !originatorInfo.isEmpty()) {
			buffer.append("originatorInfo: ").append(originatorInfo).append("\n");
		}
		if (detailed) {
			for (int i = 0; i < recipientInfos.size(); i++) {
				buffer.append("RecipientInfo " + (i + 1) + ": {\n");
				Utils.printIndented(((RecipientInfo) recipientInfos.elementAt(i)).toString(), true, buffer);
				buffer.append("\n}\n");
			}
		} else {
			buffer.append("RecipientInfos: ").append(recipientInfos.size()).append("\n");
		}
		buffer.append("EncryptedContentInfo: {\n");
		Utils.printIndented(encryptedContentInfo.toString(), true, buffer);
		buffer.append("\n}");
		if (authenticatedAttributes != null && authenticatedAttributes.size() > 0) {
			buffer.append("\nAuthenticated attributes: {\n");
			Utils.printIndented(((Attributes) authenticatedAttributes).toString(), false, buffer);
			buffer.append("\n}");
		}
		// At most the first bytes of the MAC are shown, followed by an ellipsis.
		buffer.append("Mac: ");
		if (mac != null) {
			buffer.append(mac.length).append(" bytes [").append(Util.toString(mac, 0, 5)).append("...]\n");
		}

		if (unauthenticatedAttributes != null && unauthenticatedAttributes.size() > 0) {
			buffer.append("\nUnauthenticated attributes: {\n");
			Utils.printIndented(((Attributes) unauthenticatedAttributes).toString(), false, buffer);
			buffer.append("\n}");
		}
		return buffer.toString();
	}

	/**
	 * Decides whether the outer SEQUENCE is encoded with indefinite length.
	 *
	 * @param blockSize
	 *          the block size used for encoding
	 * @return always <code>true</code>
	 */
	boolean useIndefiniteLength(int blockSize) {
		return true;
	}

	/**
	 * Writes the BER encoding of this object to the given output stream.
	 */
	public void writeTo(OutputStream outStream) throws IOException {
		try {
			// Encoding runs toASN1Object, so on first use this also sets up the cipher and
			// encrypts the content key for all recipients.
			DerCoder.encodeTo(toASN1Object(), outStream);
		} catch (CMSException ex) {
			throw new IOException(ex.toString());
		}
	}

	/**
	 * Writes the BER encoding of this object to the given output stream, using the given block size.
	 */
	public void writeTo(OutputStream outStream, int blockSize) throws IOException {
		try {
			DerCoder.encodeTo(toASN1Object(blockSize), outStream);
		} catch (CMSException ex) {
			throw new IOException(ex.toString());
		}
	}
}
