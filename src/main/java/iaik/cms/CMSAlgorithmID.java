package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Algorithm identifier that can keep the encoding it was parsed from.
 */
public class CMSAlgorithmID extends AlgorithmID
{
  // Raw implementation name of AES with 128 bit keys, used for the AES128 based identifiers.
  
    private static String aesName;
    
    static {
        // Fallback used when the 128 bit AES identifier has no raw implementation name; the three
        // AES128 constants below are built from whatever this holds when this block ends.
        aesName = "AES128";
        try {
            // Must run before the static fields below, because static initializers run in text
            // order and aes128_CBC, aes128_CCM and aes128_GCM read aesName.
            aesName = AlgorithmID.aes128_CBC.getRawImplementationName();
        } catch (NoSuchAlgorithmException e) {
            // Keep the default name.
        }
    }  

    /**
     * password derived KEK encryption scheme.
     */
    public static CMSAlgorithmID pwri_kek = new CMSAlgorithmID("1.2.840.113549.1.9.16.3.9",
    		"PWRI-KEK", "PWRI-KEK");

    /**
     * AES with 128 bit keys in CBC mode.
     */
    public static CMSAlgorithmID aes128_CBC = new CMSAlgorithmID("2.16.840.1.101.3.4.1.2",
            "AES128-CBC", aesName + "/CBC/PKCS5Padding");

    /**
     * AES with 192 bit keys in CBC mode.
     */
    public static CMSAlgorithmID aes192_CBC = new CMSAlgorithmID("2.16.840.1.101.3.4.1.22",
            "AES192-CBC", "AES192/CBC/PKCS5Padding");

    /**
     * AES with 256 bit keys in CBC mode.
     */
    public static CMSAlgorithmID aes256_CBC = new CMSAlgorithmID("2.16.840.1.101.3.4.1.42",
            "AES256-CBC", "AES256/CBC/PKCS5Padding");

    /**
     * AES key wrap algorithm with 128 bit keys.
     */
    public static CMSAlgorithmID cms_aes128_wrap = new CMSAlgorithmID("2.16.840.1.101.3.4.1.5",
            "CMS-AES128-Wrap", "AESWrapAES");

    /**
     * AES key wrap algorithm with 192 bit keys.
     */
    public static CMSAlgorithmID cms_aes192_wrap = new CMSAlgorithmID("2.16.840.1.101.3.4.1.25",
            "CMS-AES192-Wrap", "AES192WrapAES192");

    /**
     * AES key wrap algorithm with 256 bit keys.
     */
    public static CMSAlgorithmID cms_aes256_wrap = new CMSAlgorithmID("2.16.840.1.101.3.4.1.45",
            "CMS-AES256-Wrap", "AES256WrapAES256");

    /**
     * Camellia key wrap algorithm with 128 bit keys.
     */
    public static CMSAlgorithmID cms_camellia128_wrap = new CMSAlgorithmID(
            "1.2.392.200011.61.1.1.3.2", "CMS-Camellia128-Wrap", "CamelliaWrapCamellia", false);

    /**
     * Camellia key wrap algorithm with 192 bit keys.
     */
    public static CMSAlgorithmID cms_camellia192_wrap = new CMSAlgorithmID(
            "1.2.392.200011.61.1.1.3.3", "CMS-Camellia192-Wrap", "Camellia192WrapCamellia192",
            false);

    /**
     * Camellia key wrap algorithm with 256 bit keys.
     */
    public static CMSAlgorithmID cms_camellia256_wrap = new CMSAlgorithmID(
            "1.2.392.200011.61.1.1.3.4", "CMS-Camellia256-Wrap", "Camellia256WrapCamellia256",
            false);

    /**
     * ZLIB compression algorithm.
     */
    public static CMSAlgorithmID zlib_compress = new CMSAlgorithmID(
            "1.2.840.113549.1.9.16.3.8", "ZLIB-COMPRESS", "ZLIB-COMPRESS");

    /**
     * HMAC step in Triple-DES key wrap algorithm.
     */
    public static CMSAlgorithmID cms_HMACwith3DES_wrap = new CMSAlgorithmID(
            "1.2.840.113549.1.9.16.3.11", "CMS-HMACwith3DES-Wrap", "3DESWrapHMAC", true);

    /**
     * HMAC step in AES key wrap algorithm.
     */
    public static CMSAlgorithmID cms_HMACwithAES_wrap = new CMSAlgorithmID(
            "1.2.840.113549.1.9.16.3.12", "CMS-HMACwithAES-Wrap", "AESWrapHMAC", true);

    /**
     * RSA Signature Scheme with Appendix - Probabilistic Signature Scheme (RSASSA-PSS).
     */
    public static CMSAlgorithmID rsassaPss = new CMSAlgorithmID("1.2.840.113549.1.1.10",
            "RSASSA-PSS", "RSASSA-PSS");

    /**
     * DH SinglePass stdDH SHA-1 KDF scheme.
     */
    public static CMSAlgorithmID dhSinglePass_stdDH_sha1kdf_scheme = new CMSAlgorithmID(
            "1.3.133.16.840.63.0.2", "STD-ECDH", "ECDH");

    /**
     * DH SinglePass cofactorDH SHA-1 KDF scheme.
     */
    public static CMSAlgorithmID dhSinglePass_cofactorDH_sha1kdf_scheme = new CMSAlgorithmID(
            "1.3.133.16.840.63.0.3", "COFACTOR-ECDH", "ECDHwithCofactor");

    /**
     * Shares the names "STD-ECDH" and "ECDH" with the SHA-1 scheme, so only the object identifier
     * tells the two key derivation variants apart.
     */
    public static CMSAlgorithmID dhSinglePass_stdDH_sha256kdf_scheme = new CMSAlgorithmID(
            "1.3.132.1.11.1", "STD-ECDH", "ECDH");

    /**
     * Same names as the SHA-256 variant; only the object identifier differs.
     */
    public static CMSAlgorithmID dhSinglePass_stdDH_sha384kdf_scheme = new CMSAlgorithmID(
            "1.3.132.1.11.2", "STD-ECDH", "ECDH");

    public static CMSAlgorithmID sha224 = new CMSAlgorithmID("2.16.840.1.101.3.4.2.4",
            "SHA224", "SHA224");

    /**
     * Package private plain AlgorithmID, not a CMSAlgorithmID, so it never keeps a parsed
     * encoding.
     */
    static final AlgorithmID ripeMd256 = new AlgorithmID("1.3.36.3.2.3", "RipeMd256",
            "RIPEMD256");

    static final AlgorithmID whirlpool = new AlgorithmID("1.0.10118.3.0.55", "Whirlpool",
            "Whirlpool");

    /**
     * The final false is passed as parameterIsNull, the same as for the Camellia wrap identifiers.
     */
    public static CMSAlgorithmID ecdsa_With_SHA1 = new CMSAlgorithmID("1.2.840.10045.4.1",
            "ecdsaWithSHA1", "SHA1withECDSA", false);

    public static CMSAlgorithmID ecdsa_With_SHA224 = new CMSAlgorithmID("1.2.840.10045.4.3.1",
            "ecdsaWithSHA224", "SHA224withECDSA", false);

    public static CMSAlgorithmID ecdsa_With_SHA256 = new CMSAlgorithmID("1.2.840.10045.4.3.2",
            "ecdsaWithSHA256", "SHA256withECDSA", false);

    public static CMSAlgorithmID ecdsa_With_SHA384 = new CMSAlgorithmID("1.2.840.10045.4.3.3",
            "ecdsaWithSHA384", "SHA384withECDSA", false);

    public static CMSAlgorithmID ecdsa_With_SHA512 = new CMSAlgorithmID("1.2.840.10045.4.3.4",
            "ecdsaWithSHA512", "SHA512withECDSA", false);
    
    /**
     * Plain-format ECDSA variants; raw names end in "Plain" to keep them apart from the
     * ecdsa_With_* identifiers.
     */
    public static CMSAlgorithmID ecdsa_plain_With_SHA1 = new CMSAlgorithmID(
            "0.4.0.127.0.7.1.1.4.1.1", "ecdsaPlainWithSHA1", "SHA1withECDSAPlain", false);

    public static CMSAlgorithmID ecdsa_plain_With_SHA224 = new CMSAlgorithmID(
            "0.4.0.127.0.7.1.1.4.1.2", "ecdsaPlainWithSHA224", "SHA224withECDSAPlain", false);

    public static CMSAlgorithmID ecdsa_plain_With_SHA256 = new CMSAlgorithmID(
            "0.4.0.127.0.7.1.1.4.1.3", "ecdsaPlainWithSHA256", "SHA256withECDSAPlain", false);

    public static CMSAlgorithmID ecdsa_plain_With_SHA384 = new CMSAlgorithmID(
            "0.4.0.127.0.7.1.1.4.1.4", "ecdsaPlainWithSHA384", "SHA384withECDSAPlain", false);

    public static CMSAlgorithmID ecdsa_plain_With_SHA512 = new CMSAlgorithmID(
            "0.4.0.127.0.7.1.1.4.1.5", "ecdsaPlainWithSHA512", "SHA512withECDSAPlain", false);

    public static CMSAlgorithmID ecdsa_plain_With_RIPEMD160 = new CMSAlgorithmID(
            "0.4.0.127.0.7.1.1.4.1.6", "ecdsaPlainWithRIPEMD160", "RIPEMD160withECDSAPlain", false);

    /**
     * Authenticated Encryption with Additional Data (CCM) mode using 128-bit
     * AES keys.
     */
    public static CMSAlgorithmID aes128_CCM = new CMSAlgorithmID("2.16.840.1.101.3.4.1.7",
            "AES128-CCM", aesName + "/CCM/NoPadding");

    /**
     * Authenticated Encryption with Additional Data (CCM) mode using 192-bit
     * AES keys.
     */
    public static CMSAlgorithmID aes192_CCM = new CMSAlgorithmID("2.16.840.1.101.3.4.1.27",
            "AES192-CCM", "AES192/CCM/NoPadding");

    /**
     * Authenticated Encryption with Additional Data (CCM) mode using 256-bit
     * AES keys.
     */
    public static CMSAlgorithmID aes256_CCM = new CMSAlgorithmID("2.16.840.1.101.3.4.1.47",
            "AES256-CCM", "AES256/CCM/NoPadding");

    /**
     * Galois/Counter Mode (GCM) mode using 128-bit AES keys.
     */
    public static CMSAlgorithmID aes128_GCM = new CMSAlgorithmID("2.16.840.1.101.3.4.1.6",
            "AES128-GCM", aesName + "/GCM/NoPadding");

    /**
     * Galois/Counter Mode (GCM) mode using 192-bit AES keys.
     */
    public static CMSAlgorithmID aes192_GCM = new CMSAlgorithmID("2.16.840.1.101.3.4.1.26",
            "AES192-GCM", "AES192/GCM/NoPadding");

    /**
     * Galois/Counter Mode (GCM) mode using 256-bit AES keys.
     */
    public static CMSAlgorithmID aes256_GCM = new CMSAlgorithmID("2.16.840.1.101.3.4.1.46",
            "AES256-GCM", "AES256/GCM/NoPadding");

    /**
     * The encoding of this algorithm identifier. May be null.
     */
    private byte[] encoded;

    /**
     * Default constructor.
     */
    public CMSAlgorithmID() {
    }

    /**
     * Constructor.
     *
     * @param der an ASN.1 object representing a DER encoded ASN.1 algorithm identifier structure.
     * @throws CodingException if decoding the ASN.1 failed.
     */
    public CMSAlgorithmID(ASN1Object der) throws CodingException {
        // Whether the encoding is kept depends on the superclass; this constructor sets no
        // encoding here.
        super(der);
    }

    /**
     * Constructor .
     *
     * @param in an DerInputStream from which instance may be decoded.
     * @throws IOException if decoding the ASN.1 failed.
     */
    CMSAlgorithmID(DerInputStream in) throws IOException {
        super(in);
    }

    /**
     * Construct a CMS algorithm identifier object using the given algorithm ID value.
     * The algorithm identifier may be one of this class's predefined constants.
     *
     * @param algorithmID The algoroithm ID.
     */
    public CMSAlgorithmID(ObjectID algorithmID) {
        super(algorithmID);
    }

    /**
     * Construct a CMS algorithm identifier object using the given algorithm ID value
     * and the given parameter.
     * The algorithm identifier may be one of this class's predefined constants.
     *
     * @param algorithmID The algorithm ID.
     * @param parameter   The algorithm parameter.
     */
    public CMSAlgorithmID(ObjectID algorithmID, ASN1Object parameter) {
        super(algorithmID, parameter);
    }

    /**
     * Auxiliary constructor which fills the algorithm table with initial values.
     *
     * @param id   The algorithm identifier.
     * @param name The human readable name of the algorithm.
     */
    public CMSAlgorithmID(String id, String name) {
        super(id, name);
    }

    /**
     * Auxiliary constructor which fills the algorithm table with initial values.
     *
     * @param id    The algorithm identifier.
     * @param name  The human readable name of the algorithm.
     * @param rawIn The algorithm name used as default.
     */
    public CMSAlgorithmID(String id, String name, String rawIn) {
        super(id, name, rawIn);
    }

    /**
     * Auxiliary constructor which fills the algorithm table with initial values.
     *
     * @param id               The algorithm identifier.
     * @param name             The human readable name of the algorithm.
     * @param rawIn            The algorithm name used as default.
     * @param parameterIsNull  Use Null for algorithm identifier?
     */
    public CMSAlgorithmID(String id, String name, String rawIn, boolean parameterIsNull) {
        // parameterIsNull is passed on as is; the constants above use false for Camellia wrap and
        // ECDSA and true for the HMAC wrap steps.
        super(id, name, rawIn, parameterIsNull);
    }

    /**
     * Clear the kept encoding, so that the algorithm identifier is encoded
     * again from algorithm ID and parameter.
     */
    public void clearEncoded() {
        // Needed after every parameter change, otherwise getEncoded and toASN1Object would keep
        // returning bytes that no longer match the parameter.
        encoded = null;
    }

    /**
     * Decode this implementation's internal representation from the given ASN.1 structure.
     *
     * @param der the ASN.1 structure
     * @throws CodingException on ASN.1 parsing errors.
     */
    public void decode(ASN1Object der) throws CodingException {
        super.decode(der);
        // Input with no parameter field is re-encoded without one instead of with an explicit
        // NULL, so the encoding stays the same as the input.
        if (getParameter() == null) {
            encodeAbsentParametersAsNull(false);
        }
    }

    /**
     * This method returns the DER encoded ASN.1 structure representing the algorithm identifier.
     *
     * @return The encoded algorithm identifier.
     */
    public byte[] getEncoded() {
        // A kept encoding wins over the fields; it is dropped only by clearEncoded or by the
        // parameter setters.
        return (encoded == null) ? DerCoder.encode(toASN1Object()) : encoded;
    }

    /**
     * Read an algorithm identifier from the specified InputStream.
     *
     * @param in InputStream from which this class is read.
     * @return a new instance of class <code>CMSAlgorithmID</code>.
     * @throws IOException if a syntax error occurs while reading this class.
     */
    static final CMSAlgorithmID read(DerInputStream in) throws IOException {
        // The identifier must be a SEQUENCE whose first element is an OBJECT IDENTIFIER; anything
        // else fails here with an IOException.
        DerInputStream content = in.readSequence();
        ObjectID algorithmID = content.readObjectID();

        CMSAlgorithmID ai = new CMSAlgorithmID(algorithmID);
        try {
            // A value of -1 means the sequence holds nothing after the object identifier.
            int nextTag = content.nextTag();
            if (nextTag != -1) {
                // setParameter is overridden to call clearEncoded, so the new instance starts with
                // no kept encoding.
                ai.setParameter(DerCoder.decode(content));
            } else {
                // No parameter in input: keep it absent when encoding.
                ai.encodeAbsentParametersAsNull(false);
            }
        } catch (CodingException e) {
            // The CodingException cause is not attached; only this message reaches the caller.
            throw new IOException("Error decoding algorithm parameter.");
        }

        // Fails if the sequence holds more than the identifier and one parameter.
        content.readEOC();
        return ai;
    }

    /**
     * Set the algorithm parameter used by this algorithm ID via the algorithm parameter
     * specification.
     *
     * @param algorithmParamSpec The algorithm parameter specification.
     * @param provider The name of the provider to be used to obtain an algorithm parameters are initialized with.
     *
     * @exception InvalidAlgorithmParameterException Thrown when the specified algorithm parameter
     * specification is invalid
     */
    public void setAlgorithmParameterSpec(AlgorithmParameterSpec algorithmParamSpec, String provider)
    throws InvalidAlgorithmParameterException {
        // Clearing happens after the superclass call, so if that call throws, the old encoding is
        // kept.
        super.setAlgorithmParameterSpec(algorithmParamSpec, provider);
        clearEncoded();
    }

    /**
     * Set the given parameters for this algorithm ID.
     *
     * @param algorithmParameters The algorithm parameters.
     */
    public void setAlgorithmParameters(AlgorithmParameters algorithmParameters) {
        super.setAlgorithmParameters(algorithmParameters);
        clearEncoded();
    }

    /**
     * Manually set the encoded algorithm identifier. Used to retain the original
     * encoded value after parsing.
     *
     * @param encoded The manually set encoded algorithm identifier.
     */
    void setEncoded(byte[] encoded) {
        // No copy is made; the caller's array is kept and returned by getEncoded.
        this.encoded = encoded;
    }

    /**
     * Set the algorithm specific parameter  to be used by this algorithm ID.
     *
     * @param parameter The parameter value.
     */
    public void setParameter(ASN1Object parameter) {
        super.setParameter(parameter);
        clearEncoded();
    }

    /**
     * Return this object as an ASN.1 object, i.e. return an ASN.1 object which represents this object.
     *
     * @param der Use the canonical or DER representation of the represented values?
     * @return This object as an ASN.1 object.
     */
    public ASN1Object toASN1Object(boolean der) {
        ASN1Object keptAsn1 = null;
        if (encoded != null) {
            // If the kept bytes cannot be turned back into an ASN.1 object, this yields null and
            // the encoding is built again from the fields.
            keptAsn1 = Utils.selectEncoded(encoded, null);
        }
        return (keptAsn1 == null) ? super.toASN1Object(der) : keptAsn1;
    }
}
