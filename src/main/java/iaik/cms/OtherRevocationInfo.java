package iaik.cms;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.Certificate;

/**
 * This class is a container class for all types of OtherRevocationInfo objects, which are not implemented on their own.
 */
public class OtherRevocationInfo extends CRL implements ASN1Type
{

    /**
     * Format of this OtherRevInfo.
     */
    ObjectID format;

    /**
     * Holds the ASN.1 structure.
     */
    ASN1 asn1;

    /**
     * format must not be null, because its short name is passed to the CRL type before any check
     * runs.
     */
    public OtherRevocationInfo(ObjectID format, ASN1Object otherRevInfo) throws CodingException
    {
        super(format.getShortName());
        this.format = format;
        if (otherRevInfo == null) {
            throw new NullPointerException("OtherRevInfo must not be null!");
        }
        // The structure is wrapped in an ASN1 holder, so getEncoded and toASN1Object return that
        // holder's form.
        this.asn1 = new ASN1(otherRevInfo);
    } // OtherRevocationInfo

    public OtherRevocationInfo(ObjectID format, byte encoding[]) throws CodingException
    {
        super(format.getShortName());
        this.format = format;
        if (encoding == null) {
            throw new NullPointerException("OtherRevInfo encoding must not be null!");
        }
        this.asn1 = new ASN1(encoding);
    } // OtherRevocationInfo

    public OtherRevocationInfo(ObjectID format, InputStream in) throws CodingException
    {
        super(format.getShortName());
        this.format = format;
        if (in == null) {
            throw new NullPointerException("OtherRevInfo encoding must not be null!");
        }
        try {
            this.asn1 = new ASN1(in);
        } catch (IOException ioe) {
            // Read failures are rethrown as CodingException so that all three constructors fail
            // with the same exception type.
            throw new CodingException(ioe.getMessage());
        }
    } // OtherRevocationInfo

    /**
     * Only the payload is replaced. The format OID, and so the CRL type, stays unchanged.
     */
    public void decode(ASN1Object asn1) throws CodingException
    {
        this.asn1 = new ASN1(asn1);
    } // decode

    public byte[] getEncoded() throws CodingException
    {
        return asn1.toByteArray();
    } // getEncoded

    /**
     * Returns the object identifier that identifies the format of the carried revocation information.
     *
     * @return the object identifier that identifies the format of the carried revocation information.
     */
    public ObjectID getOtherRevInfoFormat()
    {
        return format;
    } // getOtherRevInfoFormat

    public boolean isRevoked(Certificate cert)
    {
        // Revocation checking is not possible for an opaque format, so every call throws.
        throw new RuntimeException("Method not supported!");
    } // isRevoked

    public ASN1Object toASN1Object()
    {
        return asn1.toASN1Object();
    } // toASN1Object

    public String toString()
    {
        return asn1.toString();
    } // toString

} // OtherRevocationInfo
