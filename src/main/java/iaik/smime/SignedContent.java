package iaik.smime;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.Utils;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.SecurityLabelException;
import iaik.smime.ess.utils.ESSUtil;
import iaik.smime.ess.utils.SecurityLabelHandler;
import iaik.utils.EOFListener;
import iaik.utils.InternalErrorException;
import iaik.utils.LineInputStream;
import iaik.utils.NotifyEOFInputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimePartDataSource;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * Bodypart container for SignedData. Provides methods for reading, signing and
 * verifying a CMS SignedData message according to S/MIME v3. Programmers should
 * only use methods of this class in order to avoid conflicts with the
 * encapsulated mime structure accessed by the Part or BodyPart interfaces.
 * <p>
 * Unauthenticated and authenticated attributes, CRLs and X.509 certificates
 * can be added before writing out the whole S/MIME multipart message.
 */
public class SignedContent extends MimeMultipart implements CryptoContent,
		EOFListener {

	/**
	 * Debugging flag.
	 */
	private static boolean debugMode = false;

	/**
	 * Debugging is only active if CMS debugging is enabled as well.
	 */
	static {
		debugMode = DebugCMS.getDebugMode() && debugMode;
	}

	/**
	 * A string representing the <code>smime-type</code>
	 * "<code>signed-data</code>" for signed messages.
	 */
	public static final String SIGNED_DATA = "signed-data";

	/**
	 * A string representing the <code>smime-type</code>
	 * "<code>certs-only</code>" for signed messages which contain only
	 * certificates.
	 */
	public static final String CERTS_ONLY = "certs-only";

	/**
	 * Size of the line buffer for reading the transparently signed multipart
	 * content.
	 */
	private static int lineBufferSize = 8192;

	/**
	 * Keeps all mime information, signed data and further CMS specific
	 * information.
	 */
	private SMimeSigned smimeSigned;

	/**
	 * The readable content of the signed data.
	 */
	private DataHandler dataHandler;

	/**
	 * Flag keeping track whether this signed content is encapsulated, i.e. does
	 * not contain cleartext content that is directly readable (for MUAs without
	 * support for cryptographically enhanced messages).
	 */
	private boolean encapsulated = true;

	/**
	 * The smime-type parameter of the signed mime message.
	 */
	private String smimeType;

	/**
	 * Security label handler for checking signed message content.
	 */
	private SecurityLabelHandler securityLabelHandler;

	/**
	 * Signed content as MimeMessage.
	 */
	private MimeMessage contentMessage;

	/**
	 * The crypto content set as content, if any.
	 */
	private CryptoContent cryptoContent;

	/**
	 * Flag to determine whether SMimeMultipart should be used instead of
	 * MimeMultipart
	 */
	private boolean checkForSMimeParts;

	/**
	 * Flag whether the content has changed and must be written anew.
	 */
	private boolean dirty;

	/**
	 * Input-stream that will be used to read cleartext and signature of
	 * transparently signed messages.
	 */
	private LineInputStream lineInput;

	/**
	 * Canonicalizer for normalizing text content of transparently signed mime
	 * messages when verifying.
	 */
	private Canonicalizer canonicalizer;

	/**
	 * Content headers. Will be set to the mime body relevant headers of the
	 * content.
	 */
	private ContentHeaders contentHeaders;

	/**
	 * The block size in bytes of the content being read and written.
	 */
	private int blockSize = 2048;

	/**
	 * Constructs a new SignedContent from existing content and boolean flag
	 * indicating whether the SignedContent should be encapsulated.
	 * 
	 * @param cc
	 *            The existing CryptoContent.
	 * @param encapsulate
	 *            Flag to control the encapsulation of the new SignedContent.
	 * @throws MessagingException
	 *             If no proper content type is set.
	 */
	public SignedContent(CryptoContent cc,
			boolean encapsulate) throws MessagingException {
		// Encapsulation always gets the signed-data smime-type. Transparent signing leaves it
		// null, so no smime-type parameter is set.
		this(encapsulate, encapsulate ? SIGNED_DATA : null);
		setContent(cc, cc.getContentType());
	}

	/**
	 * Constructs a SignedContent object by parsing the input stream:
	 * <p>
	 * <ul>
	 * <li>If it contains an application/pkcs7-mime message, the SMimeSigned
	 * object is filled with the encapsulated SignedData.
	 * <li>If instead a transparently signed MIME message (multipart/signed) is
	 * detected, the SMimeSigned object reads the content and keeps the
	 * necessary information of the signature.
	 * </ul>
	 * 
	 * @param in
	 *            The InputStream to parse.
	 * @throws IOException
	 *             If the input stream cannot be parsed.
	 */
	public SignedContent(InputStream in) throws IOException {
		this(in, null);
	}

	/**
	 * Constructs a SignedContent object by parsing the input stream:
	 * <p>
	 * <ul>
	 * <li>If it contains an application/pkcs7-mime message, the SMimeSigned
	 * object is filled with the encapsulated SignedData.
	 * <li>If instead a transparently signed MIME message (multipart/signed) is
	 * detected, the SMimeSigned object reads the content and keeps the
	 * necessary information of the signature.
	 * </ul>
	 * Note: The canonicalized result might not be exactly equivalent to the
	 * original content transfer encoding.
	 * 
	 * @param in
	 *            The InputStream to parse.
	 * @param canonicalizer
	 *            A Canonicalizer that will be used for transparently signed
	 *            messages.
	 * @throws IOException
	 *             If the input stream cannot be parsed.
	 */
	public SignedContent(InputStream in,
			Canonicalizer canonicalizer) throws IOException {
		this(new MimePartDataSource(SMimeUtil.parseMessage(in)), canonicalizer);
	}

	/**
	 * Constructs a SignedContent object by parsing the data source:
	 * <p>
	 * <ul>
	 * <li>If it contains an application/pkcs7-mime message, the SMimeSigned
	 * object is filled with the encapsulated SignedData.
	 * <li>If instead a transparently signed MIME message (multipart/signed) is
	 * detected, the SMimeSigned object reads the content and keeps the
	 * necessary information of the signature.
	 * </ul>
	 * 
	 * @param input
	 *            The data source to parse.
	 * @throws IOException
	 *             If the input stream cannot be parsed.
	 */
	public SignedContent(DataSource input) throws IOException {
		this(input, null);
	}

	/**
	 * Constructs a SignedContent object by parsing the data source:
	 * <p>
	 * <ul>
	 * <li>If it contains an application/pkcs7-mime message, the SMimeSigned
	 * object is filled with the encapsulated SignedData.
	 * <li>If instead a transparently signed MIME message (multipart/signed) is
	 * detected, the SMimeSigned object reads the content and keeps the
	 * necessary information of the signature.
	 * </ul>
	 * 
	 * @param input
	 *            The data source to parse.
	 * @param canonicalizer
	 *            A Canonicalizer that will be used for transparently signed
	 *            messages.
	 * @throws IOException
	 *             If the input stream cannot be parsed.
	 */
	public SignedContent(DataSource input, Canonicalizer canonicalizer)
			throws IOException {

		this.canonicalizer = canonicalizer;
		checkForSMimeParts = SMimeParameters.getCheckForSMimeParts();
		try {
			// Keeping the source lets writeTo copy the original bytes unchanged while nothing has
			// been modified (dirty is false only for parsed messages).
			ds = input;
			ContentType ct = new ContentType(input.getContentType());
			contentType = ct.toString();
			// Assume MIME type
			if (ct.match("multipart/signed")) {
				// this is a transparently signed MIME message
				encapsulated = false;
				String bound = ct.getParameter("boundary");
				String micalgStr = ct.getParameter("micalg");
				AlgorithmID[] micAlgs = SecurityProvider.getSecurityProvider()
						.getMicAlgs(micalgStr);
				// Rejected up front: without a known digest algorithm the content cannot be hashed
				// while it streams.
				if (micAlgs == null || micAlgs.length == 0) {
					throw new IOException("Unknown MIC algorithm: "
							+ micalgStr);
				}
				// Reads line by line, so lines longer than lineBufferSize need a larger
				// setLineBufferSize.
				lineInput = new BufferedLineInputStream(input.getInputStream(),
						lineBufferSize);
				// Moves the stream past the preamble and the first boundary, so the canonicalizer
				// starts at the first body part.
				SMimeUtil.skipToBoundary(lineInput, bound);
				// set canonicalizer which was optionally supplied
				if (this.canonicalizer == null) {
					this.canonicalizer = SMimeParameters.getCanonicalizer();
				}
				// Wrapping in NotifyEOFInputStream makes notifyEOF run when the content has been
				// fully read. Only then does the signature part after the content get decoded.
				NotifyEOFInputStream contentInput = new NotifyEOFInputStream(
						this.canonicalizer.canonicalizeInputStream(lineInput, bound));
				contentInput.addEOFListener(this);
				smimeSigned = new SMimeSigned(contentInput, micAlgs);
			} else if (ct.match("application/x-pkcs7-mime")
					|| ct.match("application/pkcs7-mime")) {
				smimeType = ct.getParameter("smime-type");
				// A pkcs7-mime message without the smime-type parameter is treated as signed-data.
				if (smimeType == null) {
					smimeType = SIGNED_DATA; // default is signed-data
				}
				smimeSigned = new SMimeSigned(input.getInputStream());
			} else {
				throw new IOException("Unknown mime type: "
						+ contentType);
			}
		} catch (MessagingException mex) {
			throw new IOException("Error reading message content: "
					+ mex.toString());
		}
	}

	/**
	 * Constructs a new S/MIME-SignedData container. The content is supplied by
	 * other methods such as setText() or setContent().
	 * 
	 * @param encapsulate
	 *            Flag whether to create an encapsulated S/MIME message
	 *            (application/pkcs7-mime, named "smime.p7m", base64 encoded
	 *            attachment containing content, signatures, certificates and
	 *            crls) or a transparently signed message (multipart/signed
	 *            containing [body1: Content] and [body2: Signaturebody]).
	 */
	public SignedContent(boolean encapsulate) {
		this(encapsulate, (String) null);
	}

	/**
	 * Constructs a new S/MIME-SignedData container. The content is supplied by
	 * other methods such as setText() or setContent().
	 * 
	 * @param encapsulate
	 *            Flag whether to create an encapsulated S/MIME message
	 *            (application/pkcs7-mime, named "smime.p7m", base64 encoded
	 *            attachment containing content, signatures, certificates and
	 *            crls) or a transparently signed message (multipart/signed
	 *            containing [body1: Content] and [body2: Signaturebody]).
	 * @param canonicalizer
	 *            A Canonicalizer that will be used for transparently signed
	 *            messages.
	 */
	public SignedContent(boolean encapsulate, Canonicalizer canonicalizer) {
		this(encapsulate, (String) null);
		this.canonicalizer = canonicalizer;
	}

	/**
	 * Constructs a new S/MIME-SignedData container. The content is supplied by
	 * other methods such as setText() or setContent().
	 * 
	 * @param encapsulate
	 *            Flag whether to create an encapsulated S/MIME message
	 *            (application/pkcs7-mime, named "smime.p7m", base64 encoded
	 *            attachment containing content, signatures, certificates and
	 *            crls) or a transparently signed message (multipart/signed
	 *            containing [body1: Content] and [body2: Signaturebody]).
	 * @param smimeType
	 *            The <code>smime-type</code> of the S/MIME structure.
	 */
	public SignedContent(boolean encapsulate, String smimeType) {
		// "signed" gives the multipart/signed subtype. An encapsulated container replaces
		// contentType below, so the subtype only matters for transparent signing.
		super("signed");

		this.encapsulated = encapsulate;
		dirty = true;
		checkForSMimeParts = SMimeParameters.getCheckForSMimeParts();

		if (smimeType != null) {
			this.smimeType = smimeType.trim();
			if (this.smimeType.length() > 0) {
				// Reference comparison, not equals(): only a value that is the CERTS_ONLY constant
				// itself forces encapsulation. An equal string built elsewhere, or one changed by
				// trim(), does not match, so a transparent certs-only message stays transparent.
				if (this.smimeType == CERTS_ONLY) {
					this.encapsulated = true;
				}
			}
		}

		if (encapsulate) {
			// encapsulated
			smimeSigned = new SMimeSigned(null, SignedDataStream.IMPLICIT);
			ContentType ct = new ContentType("application",
					SMimeParameters.PKCS7_MIME, null);
			ct.setParameter("name", "smime.p7m");
			if (this.smimeType != null) {
				if (this.smimeType.length() > 0) {
					// set smime-type
					ct.setParameter("smime-type", this.smimeType);
					if (this.smimeType == CERTS_ONLY) {
						// only certs or crls
						ct.setParameter("name", "smime.p7c");
					}
				}
			}
			contentType = ct.toString();
		} else {
			// transparent
			smimeSigned = new JMailSMimeSigned(null, SignedDataStream.EXPLICIT);
			try {
				ContentType ct = new ContentType(contentType);
				ct.setParameter("protocol",
						SMimeParameters.PKCS7_SIGNATURE);
				// sha1 is only the starting micalg; updateMicAlgorithm replaces it as soon as
				// signers with other digests are added.
				ct.setParameter("micalg", "sha1");
				contentType = ct.toString();
			} catch (ParseException ex) {
				throw new InternalErrorException(ex);
			}
		}
	}

	// see javax.mail.Multipart.addBodyPart(BodyPart part)
	public void addBodyPart(BodyPart part) throws MessagingException {
		// nothing, since we are not a real multipart
	}

	// see javax.mail.internet.MimeMultipart.addBodyPart(BodyPart part, int index)
	public void addBodyPart(BodyPart part,
			int index) throws MessagingException {
		// nothing, since we are not a real multipart
	}

	/**
	 * Adds a further signerInfo to the SignedData.
	 * 
	 * @param signer
	 *            The SignerInfo to add.
	 * @throws NoSuchAlgorithmException
	 *             If the used algorithms are not supported.
	 */
	public void addSigner(SignerInfo signer)
			throws NoSuchAlgorithmException {
		smimeSigned.addSignerInfo(signer);
		// Every add-signer path updates micalg and marks the content dirty, so the next writeTo
		// regenerates instead of copying the source.
		updateMicAlgorithm();
		dirty = true;
	}

	/**
	 * Adds a SignerInfo object created using the given private key and
	 * certificate to this SignedData object. The certificate must contain the
	 * corresponding public key.
	 * 
	 * @param privateKey
	 *            The signers private key
	 * @param signerCert
	 *            The signers certificate containing the corresponding public
	 *            key.
	 * @param certificateIssuer
	 *            The certificate of the issuer of the signer certificate.
	 * @param includeCertificate
	 *            If true (and an issuer certificate is given) the certificate
	 *            is included in the message.
	 * @throws NoSuchAlgorithmException
	 *             If the used algorithms are not supported, or the public key
	 *             algorithm does not match the digest algorithm, or the public
	 *             key algorithm does not match the signing algorithm.
	 */
	public void addSigner(PrivateKey privateKey, X509Certificate signerCert,
			X509Certificate certificateIssuer, boolean includeCertificate)
			throws NoSuchAlgorithmException {
		// The issuer certificate is included only when one was actually given.
		smimeSigned.addSigner(privateKey, signerCert, certificateIssuer,
				certificateIssuer != null && includeCertificate);
		updateMicAlgorithm();
		dirty = true;
	}

	/**
	 * Adds a SignerInfo object created using the given private key and
	 * certificate to this SignedData object. Using the given
	 * digest/signing-algorithm. The certificate must contain the corresponding
	 * public key.
	 * 
	 * @param privateKey
	 *            The signers private key.
	 * @param signerCert
	 *            The signers certificate containing the corresponding public
	 *            key.
	 * @param digestAlgorithm
	 *            The digest (hash) algorithm to use.
	 * @param signingAlgorithm
	 *            The signing (encryption) algorithm to use.
	 * @throws NoSuchAlgorithmException
	 *             If the used algorithms are not supported, or the public key
	 *             algorithm does not match the digest algorithm, or the public
	 *             key algorithm does not match the signing algorithm.
	 */
	public void addSigner(PrivateKey privateKey, X509Certificate signerCert,
			AlgorithmID digestAlgorithm, AlgorithmID signingAlgorithm)
			throws NoSuchAlgorithmException {
		smimeSigned.addSigner(privateKey, signerCert, digestAlgorithm,
				signingAlgorithm, (X509Certificate) null, false);
		updateMicAlgorithm();
		dirty = true;
	}

	/**
	 * Adds a SignerInfo object created using the given private key and
	 * certificate to this SignedData object. Using the given
	 * digest/signing-algorithm. The certificate must contain the corresponding
	 * public key.
	 * 
	 * @param privateKey
	 *            The signers private key.
	 * @param signerCert
	 *            The signers certificate containing the corresponding public
	 *            key.
	 * @param digestAlgorithm
	 *            The digest (hash) algorithm to use.
	 * @param signingAlgorithm
	 *            The signing (encryption) algorithm to use.
	 * @param certificateIdentifier
	 *            The identifier which will be used for identifying the
	 *            corresponding certificate of the signer.
	 * @param includeCertificate
	 *            If true the certificate of the signer is included in the
	 *            message.
	 * @throws NoSuchAlgorithmException
	 *             If the used algorithms are not supported, or the public key
	 *             algorithm does not match the digest algorithm, or the public
	 *             key algorithm does not match the signing algorithm.
	 */
	public void addSigner(PrivateKey privateKey, X509Certificate signerCert,
			AlgorithmID digestAlgorithm, AlgorithmID signingAlgorithm,
			CertificateIdentifier certificateIdentifier,
			boolean includeCertificate) throws NoSuchAlgorithmException {
		smimeSigned.addSigner(privateKey, signerCert, digestAlgorithm,
				signingAlgorithm, certificateIdentifier, includeCertificate);
		updateMicAlgorithm();
		dirty = true;
	}

	/**
	 * Adds a SignerInfo object created using the given private key and
	 * certificate to this SignedData object. Using the given
	 * digest/signing-algorithm. The certificate must contain the corresponding
	 * public key.
	 * 
	 * @param privateKey
	 *            The signers private key.
	 * @param signerCert
	 *            The signers certificate containing the corresponding public
	 *            key.
	 * @param digestAlgorithm
	 *            The digest (hash) algorithm to use.
	 * @param signingAlgorithm
	 *            The signing (encryption) algorithm to use.
	 * @param certificateIssuer
	 *            The certificate of the issuer of the signer certificate.
	 * @param includeCertificate
	 *            If true the certificate of the signer is included in the
	 *            message.
	 * @throws NoSuchAlgorithmException
	 *             If the used algorithms are not supported, or the public key
	 *             algorithm does not match the digest algorithm, or the public
	 *             key algorithm does not match the signing algorithm.
	 */
	public void addSigner(PrivateKey privateKey, X509Certificate signerCert,
			AlgorithmID digestAlgorithm, AlgorithmID signingAlgorithm,
			X509Certificate certificateIssuer, boolean includeCertificate)
			throws NoSuchAlgorithmException {
		smimeSigned.addSigner(privateKey, signerCert, digestAlgorithm,
				signingAlgorithm, certificateIssuer, includeCertificate);
		updateMicAlgorithm();
		dirty = true;
	}

	/**
	 * Adds a SignerInfo object created using the given private key and
	 * certificate to this SignedData object. Using the given
	 * digest/signing-algorithm and the given authenticated attributes. The
	 * certificate must contain the corresponding public key.
	 * 
	 * @param privateKey
	 *            The signers private key.
	 * @param signerCert
	 *            The signers certificate containing the corresponding public
	 *            key.
	 * @param digestAlgorithm
	 *            The digest (hash) algorithm to use.
	 * @param signingAlgorithm
	 *            The signing (encryption) algorithm to use.
	 * @param authenticatedAttributes
	 *            Attributes, like e.g. ContentType or Signing-Time, which are
	 *            authenticated in the SignerInfo structure.
	 * @throws NoSuchAlgorithmException
	 *             If the used algorithms are not supported, or the public key
	 *             algorithm does not match the digest algorithm, or the public
	 *             key algorithm does not match the signing algorithm.
	 */
	public void addSigner(PrivateKey privateKey, X509Certificate signerCert,
			AlgorithmID digestAlgorithm, AlgorithmID signingAlgorithm,
			Attribute[] authenticatedAttributes)
			throws NoSuchAlgorithmException {
		smimeSigned.addSigner(privateKey, signerCert, digestAlgorithm,
				signingAlgorithm, authenticatedAttributes);
		updateMicAlgorithm();
		dirty = true;
	}

	/**
	 * Adds a SignerInfo object created using the given private key and
	 * certificate to this SignedData object. The certificate must contain the
	 * corresponding public key.
	 * 
	 * @param privateKey
	 *            The signers private key.
	 * @param signerCert
	 *            The signers certificate containing the corresponding public
	 *            key.
	 * @throws NoSuchAlgorithmException
	 *             If the used algorithms are not supported, or the public key
	 *             algorithm does not match the digest algorithm, or the public
	 *             key algorithm does not match the signing algorithm.
	 */
	public void addSigner(PrivateKey privateKey,
			X509Certificate signerCert) throws NoSuchAlgorithmException {
		smimeSigned.addSigner(privateKey, signerCert, null, false);
		updateMicAlgorithm();
		dirty = true;
	}

	/**
	 * Checks the security label of the signer infos, if a SecurityLabelHandler
	 * is set.
	 * 
	 * @exception SecurityLabelException
	 *                If the SecurityLabel does not approve.
	 */
	private void checkSecurityLabel() throws SecurityLabelException {
		if (securityLabelHandler != null) {
			SignerInfo[] sis = getSignerInfos();
			// With no signers there is no label to check and the handler is not called.
			if (sis.length > 0) {
				ESSSecurityLabel secLab = null;
				// all signers must carry the same security label attribute
				try {
					// Throws ESSException when the signers' labels differ; a single label then
					// covers all signers.
					secLab = ESSUtil.getESSSecurityLabel(sis);
				} catch (CodingException ex) {
					// could not parse security label, throw exception
					throw new SecurityLabelException(
							"Error parsing ESSSecurityLabel attribute: "
									+ ex.toString());
				} catch (ESSException ex) {
					throw new SecurityLabelException(
							"Not all SignerInfos contain the same ESSSecurityLabel attribute as required.");
				}
				securityLabelHandler.processESSSecurityLabel(secLab, sis);
			}
		}
	}

	/**
	 * Sets whether multipart content must be an SMimeMultipart instead of a
	 * plain MimeMultipart.
	 *  
	 * @param set true or false
	 * @see SMimeParameters
	 */
	public void checkForSMimeParts(boolean set) {
		checkForSMimeParts = set;
	}

	/**
	 * Removes all signer infos from the signed data.
	 */
	public void clearAllSigners() {
		try {
			smimeSigned.setSignerInfos(new SignerInfo[0]);
			dirty = true;
		} catch (Exception ex) {
			// ignored
		}
	}

	/**
	 * Returns the CRLs of the signed data.
	 * 
	 * @return The CRLs of the signed message; an empty array if no CRLs are
	 *         included.
	 */
	public X509CRL[] getCRLs() {
		X509CRL[] crls = null;
		if (smimeSigned != null) {
			crls = smimeSigned.getCRLs();
			// An empty CRL list from a not yet read message may only mean the content was not
			// streamed yet. Loading the content reaches EOF, which decodes the signature part.
			// Load errors are swallowed and the list is read again.
			if ((crls.length == 0) && (dataHandler == null)) {
				try {
					loadContent(false);
				} catch (Exception ex) {
					if (debugMode) {
						ex.printStackTrace();
					}
				}
				crls = smimeSigned.getCRLs();
			}
		}
		if (crls == null) {
			crls = new X509CRL[0]; // return empty array
		}
		return crls;
	}

	/**
	 * Returns the certificate that has the given signer certificate identifier.
	 * 
	 * @param certificateIdentifier
	 *            The certificate identifier.
	 * @return The certificate in this SignedData object for the given
	 *         certificate identifier, or null if there is no SignedData.
	 * @throws CMSException
	 *             If no matching certificate can be found.
	 */
	public X509Certificate getCertificate(CertificateIdentifier certificateIdentifier)
			throws CMSException {
		
		X509Certificate cert = null;
		if (smimeSigned != null) {
			// As in getCRLs: with no certificates and no loaded content, the content is read first
			// so that transparently signed messages expose their certificates.
			if ((dataHandler == null)
					&& (smimeSigned.getCertificates().length == 0)) {
				try {
					loadContent(false);
				} catch (Exception ex) {
					if (debugMode) {
						ex.printStackTrace();
					}
				}
			}
			cert = smimeSigned.getCertificate(certificateIdentifier);
		}
		return cert;
	}

	/**
	 * Retrieves the certificates of the enclosed SignedData.
	 * 
	 * @return The certificates of the enclosed SignedData; an empty array if
	 *         no certificates are included.
	 */
	public Certificate[] getCertificates() {
		Certificate[] certs = null;
		if (smimeSigned != null) {
			certs = smimeSigned.getCertificates();
			// Same lazy load as getCRLs, since certificates of a multipart/signed message become
			// known only after the content is read.
			if ((certs.length == 0) && (dataHandler == null)) {
				try {
					loadContent(false);
				} catch (Exception ex) {
					if (debugMode) {
						ex.printStackTrace();
					}
				}
				certs = smimeSigned.getCertificates();
			}
		}
		if (certs == null) {
			certs = new Certificate[0]; // return empty array
		}
		return certs;
	}

	// see javax.mail.Part.getContent();
	public Object getContent() throws IOException, MessagingException,
			SecurityLabelException {
		Object obj = null;
		DataHandler dh = loadContent(true);
		if (dh != null) {
			obj = dh.getContent();
		}
		return obj;
	}

	/**
	 * Returns an input stream for reading the signed content.
	 * 
	 * @return The input stream with raw contents
	 * @throws IOException
	 *             If the content cannot be read.
	 * @throws SecurityLabelException
	 *             If the security label check fails.
	 */
	public InputStream getContentInputStream() throws IOException,
			SecurityLabelException {
		InputStream inStream = null;
		// The security label is checked before any content is handed out, even when it is read
		// raw.
		checkSecurityLabel();
		MessageWriterThread mpThread = null;
		try {
			// Before loadContent the raw stream of the SignedData is returned directly; reading it
			// to the end also decodes a transparent signature.
			if (dataHandler == null) {
				inStream = smimeSigned.getInputStream();
			} else if (contentMessage != null) {
				// write the content message through a pipe
				PipedOutputStream pout = new PipedOutputStream();
				inStream = new PipedInputStream(pout);
				// The content message is written into the pipe on its own thread, so the caller
				// can read it while it is being written without a deadlock on the pipe buffer.
				mpThread = new MessageWriterThread(contentMessage, pout);
				mpThread.start();
			} else {
				throw new NullPointerException("No content to read!");
			}
		}

		finally {
			// Only an error the writer thread has recorded by this moment is reported; a later
			// failure is not seen here.
			if (mpThread != null) {
				Throwable t = mpThread.getError();
				if (t != null) {
					throw new IOException("Error reading content: " + t.toString());
				}
			}
		}
		return inStream;
	}

	public DataHandler getDataHandler() throws MessagingException, SecurityLabelException {
		return loadContent(true);
	}

	private DataHandler loadContent(boolean checkSecurityLabel)
			throws MessagingException, SecurityLabelException {
		// getContent and getDataHandler check the label. The internal lazy loads for certificates,
		// CRLs, signers and verify pass false, so they never fail on a label.
		if (checkSecurityLabel) {
			checkSecurityLabel();
		}
		if ((dataHandler == null) && (smimeSigned != null)) {
			// no data set, create handler
			InputStream in = new BufferedInputStream(
					smimeSigned.getInputStream());
			// When enabled in SMimeParameters, the content stream is filtered before MimeMessage
			// parses it.
			if (SMimeParameters.checkForHeaders()) {
				try {
					// filter the stream before parsing the message
					in = SMimeUtil.addEmptyHeaderLine(in);
				} catch (IOException ioex) {
					// wrap within MessagingException
					throw new MessagingException(ioex.toString());
				}
			}
			// Parsing the whole content reads the SignedData stream to its end, which also
			// triggers notifyEOF for multipart/signed input.
			contentMessage = new MimeMessage(null, in);
			dataHandler = contentMessage.getDataHandler();
			SMimeParameters.setDataHandlerCommandMap(dataHandler);
		}
		return dataHandler;
	}

	public InputStream getInputStream() throws IOException, MessagingException,
			SecurityLabelException {
		InputStream in = null;
		DataHandler dh = getDataHandler();
		if (dh != null) {
			in = dh.getInputStream();
		}
		return in;
	}

	public String getSMimeType() {
		// Lazily defaults to signed-data and stores it, so later calls return the same value.
		if (smimeType == null) {
			// default is signed data
			smimeType = SIGNED_DATA;
		}
		return smimeType;
	}

	/**
	 * @return The security label handler, or null if none is set.
	 */
	public SecurityLabelHandler getSecurityLabelHandler() {
		return securityLabelHandler;
	}

	/**
	 * Returns all SignerInfo's of the SignedData.
	 * 
	 * @return An array of SignerInfo's.
	 */
	public SignerInfo[] getSignerInfos() {
		SignerInfo[] sis = null;
		if (smimeSigned != null) {
			sis = smimeSigned.getSignerInfos();
			// Same lazy load; with transparent signing, signer infos come from the signature part,
			// which is decoded only after the content.
			if ((sis.length == 0) && (dataHandler == null)) {
				try {
					loadContent(false);
				} catch (Exception ex) {
					if (debugMode) {
						ex.printStackTrace();
					}
				}
				sis = smimeSigned.getSignerInfos();
			}
		}
		if (sis == null) {
			sis = new SignerInfo[0]; // return empty array
		}
		return sis;
	}

	// see iaik.utils.EOFListener
	public void notifyEOF() throws IOException {
		// Called once the canonicalized content stream hits its end, when lineInput sits just
		// after the boundary of the signature part. Without a Content-Transfer-Encoding header the
		// signature body is taken as 7bit.
		String transEnc = "7bit";
		String line;
		// Reads header lines up to the first empty line, which ends the signature part's headers.
		// A null from readLine (stream ended early) would fail at toLowerCase with a
		// NullPointerException.
		do {
			// skip the header lines of the signature part
			line = lineInput.readLine();
			String lowerLine = line.toLowerCase();
			// The match is by substring on the whole lowercased line, so the first token found in
			// the order binary, base64, 8bit, quoted-printable wins.
			if (lowerLine.indexOf("content-transfer-encoding") != -1) {
				// get transfer encoding
				if (lowerLine.indexOf("binary") != -1) {
					// binary
					transEnc = "binary";
				} else if (lowerLine.indexOf("base64") != -1) {
					// base64
					transEnc = "base64";
				} else if (lowerLine.indexOf("8bit") != -1) {
					// 8 bit stuff
					transEnc = "8bit";
				} else if (lowerLine.indexOf("quoted-printable") != -1) {
					// quoted printable
					transEnc = "quoted-printable";
				}
			}
			if (debugMode) {
				System.out.println(line);
			}
		} while (line.length() > 0);
		// Everything after the blank line is the signature body. It is transfer-decoded and handed
		// to the SignedData, so signer infos only exist once the content has been read to its end.
		try {
			smimeSigned.decode(MimeUtility.decode(lineInput,
					transEnc));
		} catch (CMSException cmsEx) {
			throw new IOException("SignedData decoding error: " + cmsEx.toString());
		} catch (MessagingException mex) {
			throw new IOException("Error in content transfer encoding: "
					+ mex.toString());
		}
	}

	/**
	 * Sets the block size for block-wise reading the content. The default block
	 * size is 2 kByte.
	 * 
	 * @param size
	 *            The new block size.
	 */
	public void setBlockSize(int size) {
		blockSize = size;
		// Passed on at once, and again before a transparent write.
		if (smimeSigned != null) {
			smimeSigned.setBlockSize(blockSize);
		}
	}

	/**
	 * Sets the CRLs for the SignedData.
	 * 
	 * @param crls
	 *            An array of CRLs to include in the SignedData.
	 */
	public void setCRLs(X509CRL[] crls) {
		smimeSigned.setCRLs(crls);
		dirty = true;
	}

	/**
	 * Sets the certificates for the SignedData.
	 * 
	 * @param certs
	 *            An array of certificates to include in the SignedData.
	 */
	public void setCertificates(Certificate[] certs) {
		smimeSigned.setCertificates(certs);
		dirty = true;
	}

	// see javax.mail.Part.setContent(Object obj, String type);
	public void setContent(Object obj, String type) throws MessagingException {
		boolean headersSet = false;
		if (obj instanceof Part) {
			// try to set as bodypart
			try {
				Part part = (Part) obj;
				DataHandler dh = part.getDataHandler();
				if (dh != null) {
					// The caller's type is only used when the part has no Content-Type of its own.
					if (part.getContentType() == null) {
						// no content type set, set type
						part.setHeader("Content-Type", type);
					}
					// set content with headers from the part!
					setDataHandlerInternal(dh, true, true, true, part.getAllHeaders());
					headersSet = true;
				}
			} catch (Exception ex) {
				if (debugMode) {
					System.out.println("Error setting content data handler: ");
					ex.printStackTrace();
				}
				// no success, use ordinary handling
			}
		}
		if (!headersSet) {
			// use ordinary handling
			if (obj instanceof CryptoContent) {
				cryptoContent = (CryptoContent) obj;
			} else {
				cryptoContent = null;
			}
			// Used when obj is no Part or its headers could not be taken. A CryptoContent is
			// remembered so it can set its own headers on the content part.
			setDataHandlerInternal(new DataHandler(obj, type), false, true, true, null);
		}
	}

	// see javax.mail.Part.setContent(Multipart mp);
	public void setContent(Multipart mp) throws MessagingException {
		if (mp instanceof SignedContent) {
			cryptoContent = (SignedContent) mp;
		} else {
			cryptoContent = null;
		}
		setDataHandlerInternal(new DataHandler(mp, mp.getContentType()), false, true, true,
				null);
	}

	/**
	 * If set decoding operations depend on the headers of the MimeBodyPart
	 * instead of the values of the parsed dataHandler.
	 * 
	 * @param headers
	 *            The headers to use in this mime body part.
	 */
	public void setContentContentHeaders(Header[] headers) {
		if (contentHeaders == null) {
			contentHeaders = new ContentHeaders();
		}
		// Headers are applied only when the stored set actually changed. Then they go to the
		// content part at once, and setDataHandlerInternal reapplies them later.
		if (contentHeaders.setHeaders(headers)) {
			dirty = true;
			InternetHeaders ih = contentHeaders.getInternetHeaders();
			if (ih != null) {
				// set in content part
				MimePart bp = contentMessage;
				if (!encapsulated) {
					try {
						// For transparent signing the content is body part 0 of the two parts;
						// until both parts exist the content message is used.
						if (super.getCount() == 2) {
							bp = (MimePart) super.getBodyPart(0);
						}
					} catch (Exception ex) {
						if (debugMode) {
							System.out.println("Cannot set content content headers: ");
							ex.printStackTrace();
						}
					}
				}
				try {
					SMimeUtil.setHeaders(bp, ih, true);
				} catch (MessagingException mex) {
					throw new SMimeRuntimeException("Error setting header: "
							+ mex.toString(), mex);
				}
			}
		}
	}

	/**
	 * If set decoding operations depend on the newly set value of the
	 * Content-Transfer-Encoding instead the value of parsed dataHandler.
	 * 
	 * @param encoding
	 *            The new value of the Content-Transfer-Encoding header.
	 */
	public void setContentContentTransferEncoding(String encoding) {
		if (contentHeaders == null) {
			contentHeaders = new ContentHeaders();
		}
		// Changes are applied only if the stored encoding differs; the header goes into the
		// content part directly.
		if (contentHeaders.setEncoding(encoding)) {
			dirty = true;
			// set in content part
			Part bp = contentMessage;
			if (!encapsulated) {
				try {
					if (super.getCount() == 2) {
						bp = (MimePart) super.getBodyPart(0);
					}
				} catch (Exception ex) {
					if (debugMode) {
						System.out.println("Cannot set content content transfer encoding: ");
						ex.printStackTrace();
					}
				}
			}
			if (bp != null) {
				try {
					bp.setHeader("Content-Transfer-Encoding", encoding);
					if (bp instanceof MimeMessage) {
						// Needed only when the target is the content message itself, so its
						// derived headers match the new encoding.
						contentMessage.saveChanges();
					}
				} catch (MessagingException mex) {
					throw new SMimeRuntimeException("Error setting header: "
							+ mex.toString(), mex);
				}
			}
		}
	}

	/**
	 * Sets the content data handler.
	 * 
	 * @param dh
	 *            The content data to set.
	 */
	public void setDataHandler(DataHandler dh) throws MessagingException {
		setDataHandlerInternal(dh, true, true, true, null);
	}

	/**
	 * Sets the content data handler.
	 * 
	 * @param dh
	 *            The content data to set.
	 * @param updateCryptoContent
	 *            If true the dh is checked whether it represents a CryptoContent, else
	 *            the CryptoContent set by setContent() is used.
	 * @param updateHeaders
	 *            If true new created headers are used to update the MimeMessage
	 *            headers.
	 * @param updateContentHeaders
	 *            If true the stored content headers are set to the content part.
	 * @param headers
	 *            Headers which will be explicitly set to the Part.
	 */
	private void setDataHandlerInternal(DataHandler dh, boolean updateCryptoContent,
			boolean updateHeaders, boolean updateContentHeaders, Enumeration headers)
			throws MessagingException {

		if (dh == null) {
			// invalid parameter
			throw new NullPointerException("Cannot set null content!");
		}

		// Everything below works on the handler returned by SMimeContent.copyDataHandler, not on the
		// caller's dh.
		DataHandler handlerCopy = SMimeContent.copyDataHandler(dh);

		SMimeParameters.setDataHandlerCommandMap(handlerCopy);

		if (checkForSMimeParts) {
			String mimeType = handlerCopy.getContentType();
			// With the check on, nested multiparts other than multipart/signed must be
			// SMimeMultipart, or a runtime exception is thrown.
			if (mimeType.startsWith("multipart")
					&& !mimeType.startsWith("multipart/signed")) {
				// data is multipart
				Object content = null;
				try {
					content = handlerCopy.getContent();
					// check for multipart
					if (!(content instanceof SMimeMultipart)) {
						throw new SMimeRuntimeException(
								"Please use SMimeMultipart instead of MimeMultipart!");
					}
				} catch (IOException ioex) {
					throw new SMimeRuntimeException("Error accessing content: "
							+ ioex.toString());
				}
				finally {
					// getContent may return a stream; it is closed so the probe does not leak it.
					if (content != null) {
						if (content instanceof InputStream) {
							try {
								((InputStream) content).close();
							}
							catch (IOException ex) {
								// ignored...
							}
						}
					}
				}
			}
		}

		// set data handler
		dataHandler = handlerCopy;

		if (updateCryptoContent) {
			cryptoContent = SMimeParameters.getCryptoContent(handlerCopy);
		}

		dirty = true;

		if (encapsulated) {
			// encapsulated
			if (smimeType == null) {
				// An encapsulated container created with no smime-type gets signed-data on first
				// content, added to its Content-Type.
				smimeType = SIGNED_DATA;
				ContentType ct = new ContentType(contentType);
				ct.setParameter("smime-type", smimeType);
				contentType = ct.toString();
			}
			boolean internalPart = false;
			// use the content itself if it is already a message
			if (dataHandler.getContentType().startsWith("message")) {
				Object content = null;
				try {
					content = dataHandler.getContent();
					if ((content instanceof MimeMessage)) {
						contentMessage = (MimeMessage) content;
						internalPart = true;
					}
				} catch (IOException ioex) {
					throw new MessagingException(ioex.getMessage());
				}
				finally {
					if (content != null) {
						if (content instanceof InputStream) {
							try {
								((InputStream) content).close();
							}
							catch (IOException ex) {
								// ignored...
							}
						}
					}
				}
			}
			if (!internalPart) {
				contentMessage = new MimeMessage((Session) null);
				contentMessage.setDataHandler(dataHandler);
			}
			// Explicit headers are applied before stored content headers and CryptoContent
			// headers, so the later ones win on conflicts.
			if (headers != null) {
				while (headers.hasMoreElements()) {
					Header h = (Header) headers.nextElement();
					contentMessage.setHeader(h.getName(), h.getValue());
				}
			}
			if ((contentHeaders != null) && updateContentHeaders) {
				// set content headers
				SMimeUtil.setHeaders(contentMessage, contentHeaders.getInternetHeaders(), false);
			}
			// update crypto content headers
			if (cryptoContent != null) {
				cryptoContent.setHeaders(contentMessage);
			}
			// saveChanges runs after all headers are set; JavaMail adds Message-ID and
			// MIME-Version then, which are removed below for a wrapper message.
			if (updateHeaders) {
				// update headers in MimeMessage
				contentMessage.saveChanges();
			}
			if (!internalPart) {
				// remove headers from JavaMail MimeMessage
				contentMessage.removeHeader("Message-ID");
				contentMessage.removeHeader("Mime-Version");
			}
		} else {
			// transparent
			MimeBodyPart bp = new MimeBodyPart();
			ContentType ct = new ContentType(SMimeParameters.PKCS7_SIGNATURE);
			ct.setParameter("name", "smime.p7s");
			DataHandler sdh = new DataHandler(smimeSigned, ct.toString());
			SMimeParameters.setDataHandlerCommandMap(sdh);
			bp.setDataHandler(sdh);
			bp.setDisposition("attachment");
			bp.setFileName("smime.p7s");
			// The signature part is always base64, whatever encoding the content uses.
			bp.setHeader("Content-Transfer-Encoding", "base64");
			SMimeBodyPart cBp = new SMimeBodyPart(dataHandler,
					(JMailSMimeSigned) smimeSigned);
			cBp.setCanonicalizer(canonicalizer);
			if (headers != null) {
				while (headers.hasMoreElements()) {
					Header h = (Header) headers.nextElement();
					cBp.setHeader(h.getName(), h.getValue());
				}
			}
			if ((contentHeaders != null) && updateContentHeaders) {
				// set content headers
				SMimeUtil.setHeaders(cBp, contentHeaders.getInternetHeaders(), false);
			}
			// update crypto content headers
			if (cryptoContent != null) {
				cryptoContent.setHeaders(cBp);
			}
			// set body to signed part, then replace content and signature parts
			((JMailSMimeSigned) smimeSigned).setBodyPart(cBp);
			parts.removeAllElements();
			super.addBodyPart(cBp, 0);
			super.addBodyPart(bp, 1);
			super.updateHeaders();
		}
	}

	// see CryptoContent#setHeaders(Part)
	public void setHeaders(Part mp) {
		try {
			if (encapsulated) {
				// make this a real attachment
				mp.setDisposition("attachment");
				// certs-only gives the file name smime.p7c; every other smime-type gets smime.p7m.
				if (CERTS_ONLY.equals(smimeType)) {
					// certs only
					mp.setFileName("smime.p7c");
				} else {
					mp.setFileName("smime.p7m");
				}
				mp.setHeader("Content-Transfer-Encoding", "base64");
			}
		} catch (MessagingException mex) {
			throw new InternalErrorException(mex);
		}
	}

	/**
	 * Sets the lineBufferSize for reading clear signed messages. Needs to be
	 * set if expected mail lines are somehow longer than the current
	 * lineBufferSize.
	 * 
	 * @param size
	 *            The new size; zero or negative values will be set to the
	 *            default buffer size which is 8192.
	 */
	public static void setLineBufferSize(int size) {
		lineBufferSize = size;
		// Zero or negative sizes fall back to 8192. The value is static and used by every later
		// parse of multipart/signed input.
		if (lineBufferSize <= 0) {
			lineBufferSize = 8192;
		}
	}

	/**
	 * Sets the implementation of the SecurityLabelHandler interface.
	 * 
	 * @param esh
	 *            The security label handler.
	 */
	public void setSecurityLabelHandler(SecurityLabelHandler esh) {
		securityLabelHandler = esh;
	}

	// see javax.mail.Part#setText(String text)
	public void setText(String text) throws MessagingException {
		setDataHandler(new DataHandler(text, "text/plain"));
	}

	/**
	 * Updates the micalg out from the digestAlgorithms of the contained
	 * SignerInfos.
	 */
	private void updateMicAlgorithm() {
		// micalg is a multipart/signed parameter only, so encapsulated messages skip it.
		if (!encapsulated) {
			try {
				AlgorithmID[] digestAlgorithms = smimeSigned.getDigestAlgorithms();
				if (digestAlgorithms != null) {
					// The default sha1 micalg is rewritten only when it is wrong. With two
					// digests, e.g. sha1 and sha256, the parameter becomes the lowercase list
					// "sha1,sha256" in signer order.
					if ((digestAlgorithms.length != 1)
							|| (!digestAlgorithms[0].equals(AlgorithmID.sha1))) {
						// distinguish between different algorithms
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < digestAlgorithms.length; i++) {
							if (i > 0) {
								// separator
								sb.append(",");
							}
							String impl = null;
							try {
								impl = digestAlgorithms[i].getImplementationName();
							} catch (NoSuchAlgorithmException nsaex) {
								// Falls back to the algorithm's name when no implementation name
								// exists, so micalg never lacks an entry for a listed digest.
								impl = digestAlgorithms[i].getAlgorithm().getName();
							}
							if (impl != null) {
								sb.append(impl.toLowerCase());
							}
						}
						ContentType ct = new ContentType(contentType);
						ct.setParameter("micalg", sb.toString());
						contentType = ct.toString();
					}
				}
			} catch (ParseException ex) {
				throw new InternalErrorException(ex);
			}
		}
	}

	// see MimeMultipart.updateHeaders();
	protected void updateHeaders() throws MessagingException {
	}

	/**
	 * Verifies the signature of the SignerInfo with number <tt>0</tt>.
	 * 
	 * @return the corresponding signer's X509Certificate
	 * @throws CMSSignatureException
	 *             If the message contains only certificates or the
	 *             verification process failed.
	 */
	public X509Certificate verify() throws CMSSignatureException {
		return verify(0);
	}

	/**
	 * Verifies the signature contained in the SignerInfo structure specified by
	 * the signerInfoNumber.
	 * 
	 * @param signerInfoNumber
	 *            The SignerInfo to verify.
	 * @return the corresponding signer's X509Certificate
	 * @throws CMSSignatureException
	 *             If the message contains only certificates or the
	 *             verification process failed.
	 */
	public X509Certificate verify(int signerInfoNumber) throws CMSSignatureException {
		// first check whether it is in certs-only mode
		if ((smimeType != null) && smimeType.equals(CERTS_ONLY)) {
			throw new CMSSignatureException("S/MIME message contains only certificates!");
		}
		if (smimeSigned == null) {
			throw new NullPointerException("Cannot verify signature; no SignedData set!");
		}
		if ((dataHandler == null)) {
			try {
				loadContent(false);
			} catch (Exception ex) {
				if (debugMode) {
					ex.printStackTrace();
				}
				// A load failure is fatal only when no signer infos exist; otherwise it verifies
				// with what was decoded.
				if (smimeSigned.getSignerInfos().length == 0) {
					throw new CMSSignatureException(ex);
				}
			}
		}
		return smimeSigned.verify(signerInfoNumber);
	}

	/**
	 * Verifies the signature of the signer with the given certificate.
	 * 
	 * @param signCert
	 *            The certificate used for verifying the SignedData.
	 * @return The SignerInfo corresponding to the given signCert.
	 * @throws CMSSignatureException
	 *             If the verification process failed.
	 */
	public SignerInfo verify(X509Certificate signCert) throws CMSSignatureException {
		// first check whether it is in certs-only mode
		if ((smimeType != null) && smimeType.equals(CERTS_ONLY)) {
			throw new CMSSignatureException("S/MIME message contains only certificates!");
		}
		if (smimeSigned == null) {
			throw new NullPointerException("Cannot verify signature; no SignedData parsed!");
		}
		if (dataHandler == null) {
			try {
				loadContent(false);
			} catch (Exception ex) {
				if (debugMode) {
					ex.printStackTrace();
				}
			}
		}
		return smimeSigned.verify(signCert);
	}

	/**
	 * Verifies the signature of the SignerInfo with number <tt>0</tt> using the
	 * given public key.
	 * 
	 * @param publicKey the signer's public key
	 * @throws CMSSignatureException
	 *             If the verification process failed.
	 */
	public void verify(PublicKey publicKey) throws CMSSignatureException {
		verify(publicKey, 0);
	}

	/**
	 * Verifies the signature contained in the SignerInfo structure specified by
	 * the signerInfoNumber using the given public key.
	 * 
	 * @param publicKey the signer's public key
	 * @param signerInfoNumber The signer info number (starts from 0).
	 * @throws CMSSignatureException If the verification process failed.
	 */
	public void verify(PublicKey publicKey, int signerInfoNumber) throws CMSSignatureException {
		// first check whether it is in certs-only mode
		if ((smimeType != null) && smimeType.equals(CERTS_ONLY)) {
			throw new CMSSignatureException("S/MIME message contains only certificates!");
		}
		if (smimeSigned == null) {
			throw new NullPointerException("Cannot verify signature; no SignedData set!");
		}
		if ((dataHandler == null)) {
			try {
				loadContent(false);
			} catch (Exception ex) {
				if (debugMode) {
					ex.printStackTrace();
				}
				if (smimeSigned.getSignerInfos().length == 0) {
					throw new CMSSignatureException(ex);
				}
			}
		}
		smimeSigned.verify(publicKey, signerInfoNumber);
	}

	// see javax.mail.internet.MimeMultipart#writeTo(OutputStream out)
	public void writeTo(OutputStream out) throws IOException, MessagingException {
		// Any change drops the parsed source, so the output is rebuilt instead of the original
		// bytes being copied.
		if (dirty) {
			ds = null;
		}
		if (ds != null) {
			// just copy
			InputStream sInput = ds.getInputStream();
			if (sInput != null) {
				try {
					byte[] buffer = new byte[8192];
					Utils.copyStream(sInput, out, buffer);
				}
				finally {
					try {
						sInput.close();
					}
					catch (IOException ex) {
						// ignored...
					}
				}
				return;
			}

			// otherwise create the written data
		}
		if (encapsulated) {
			InputStream dataStream = null;
			MessageWriterThread mpThread = null;
			if (CERTS_ONLY.equals(smimeType)) {
				// directly set certificates and crls
				if ((smimeSigned.getCertificates() == null || smimeSigned.getCertificates().length == 0)
						&& (smimeSigned.getCRLs() == null || smimeSigned.getCRLs().length == 0)) {
					throw new IOException(
							"Cannot create certs-only message. No certificates or crls are set!");
				}
			} else {
				if ((dataHandler == null) || (contentMessage == null)) {
					throw new NullPointerException(
							"Cannot send message! No content data available!");
				}
				if (smimeSigned == null) {
					throw new NullPointerException(
							"Cannot sign message! Missing signer information!");
				}
				PipedOutputStream pout = new PipedOutputStream();
				dataStream = new PipedInputStream(pout);
				mpThread = new MessageWriterThread(contentMessage, pout);
				mpThread.start();
				// remove signatures to avoid appearing of old sigs
				smimeSigned.clearSignatures(false, true);
				smimeSigned.setInputStream(dataStream);
			}
			// Cleared before writing, so a failed write is not retried from the source either,
			// since ds is already null.
			dirty = false;
			try {
				smimeSigned.writeTo(out, blockSize);
			} catch (Exception ex) {
				// wrap within MessagingException
				throw new MessagingException(ex.toString());
			}
			finally {
				// Closing the read end lets a writer thread still blocked on the pipe finish,
				// before its error is checked.
				if (dataStream != null) {
					dataStream.close();
				}
				if (mpThread != null) {
					Throwable t = mpThread.getError();
					if (t != null) {
						throw new MessagingException(t.toString());
					}
				}
			}
		} else {
			if (smimeSigned != null) {
				smimeSigned.setBlockSize(blockSize);
			}
			dirty = false;
			super.writeTo(out);
		}
	}

}
