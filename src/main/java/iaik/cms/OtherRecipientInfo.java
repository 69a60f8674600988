package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.security.InvalidKeyException;
import java.security.Key;
import java.util.HashMap;

import javax.crypto.SecretKey;

/**
 * A container class for other types of RecipientInfos.
 * The value of an OtherRecipientInfo can be any implementation of an OtherRecipientInfoValue.
 * Implementations can be registered with the method register(ObjectID,Class).
 * Furthermore it is possible to create an OtherRecipientInfoValue implementation dynamical
 * by calling create(ObjectID).
 */
public class OtherRecipientInfo extends RecipientInfo
{

    /**
     * Maps type OIDs to registered OtherRecipientInfoValue classes. Access goes through the
     * synchronized static methods register and create.
     */
    private static HashMap implementations = new HashMap(5);

    ObjectID type;
    OtherRecipientInfoValue value;

    /**
     * Creates a new OtherRecipientInfo.
     */
    public OtherRecipientInfo()
    {
        // The version of this recipient type is set to -1 here, not to a real value.
        super.version_ = -1;
    }

    /**
     * Creates a new OtherRecipientInfo from an ASN.1 structure.
     *
     * @param   asn an ASN.1 structure holding info about a recipient.
     *
     * @exception   CodingException   An error occured during parsing the provided ASN structure.
     */
    public OtherRecipientInfo(final ASN1Object asn)
        throws CodingException
    {
        // Decoding sets type and value. An instance built this way therefore never takes its key
        // encryption algorithm or provider from the value, as the value-based constructor does.
        this();
        decode(asn);
    }

    /**
     * Creates a new OtherRecipientInfo from an OtherRecipientInfoValue object.
     *
     * @param value The value of this OtherRecipientInfo. Can be any implementation
     * of an OtherRecipientInfoValue.
     */
    public OtherRecipientInfo(final OtherRecipientInfoValue value)
    {
        // The type is taken from the value. A value whose getType returns null is rejected before
        // the algorithm or provider is copied.
        this();
        if (value == null) {
            throw new NullPointerException("Cannot create OtherRecipientInfo from null value!");
        }
        this.value = value;
        this.type = this.value.getType();
        if (type == null) {
            throw new NullPointerException("Cannot create OtherRecipientInfo. Missing type ID!");
        }
        // The algorithm and provider are mirrored into the RecipientInfo fields so generic
        // RecipientInfo code sees them without reaching into the value.
        super.keyEncryptionAlgorithm_ = this.value.getKeyEncryptionAlgorithm();
        super.securityProvider_ = this.value.getSecurityProvider();
    } // OtherRecipientInfo


    /**
     * This method creates an OtherRecipientInfoValue instance for a given OID.
     * A recipient info implementation must be known. Otherwise an InstantiationException
     * is thrown.
     *
     * @param   id  The object identifier of the OtherRecipientInfo.
     * @return value an implementation for the provided OID.
     *
     * @exception InstantiationException This OtherRecipientInfoValue cannot be created.
     */
    public static synchronized OtherRecipientInfoValue create(ObjectID id)
        throws InstantiationException
    {
        // HashMap lookup uses ObjectID.equals, so a decoded OID finds a registration made with an
        // equal but distinct instance.
        Class implClass = (Class) implementations.get(id);

        // An unregistered OID is reported as InstantiationException. decode catches this and falls
        // back to UnknownOtherRecipientInfoValue.
        if (implClass == null) {
            throw new InstantiationException("No known implementation for "
                    + id.getName());
        } // if
        try {
            // Class.newInstance needs an accessible no-arg constructor. An InstantiationException
            // it throws passes through unchanged.
            return (OtherRecipientInfoValue) implClass.newInstance();
        } catch (IllegalAccessException ex) {
            throw new InstantiationException("Error when trying to create a "+implClass
                    +"instance for "+id+": "+ex.getMessage());
        }
    } // create


    /**
     * Decodes the provided ASN.1 object.
     *
     * @param   asn an ASN.1 object holding info about the <tt>OtherRecipientInfo</tt>.
     *
     * @exception   CodingException if the provided ASN.1 object is not a valid OtherRecipientInfo.
     */
    public void decode(ASN1Object asn)
        throws CodingException
    {
        // Expected shape: SEQUENCE { oriType OBJECT IDENTIFIER, oriValue }. Exactly two components
        // are accepted.
        if (!asn.isA(ASN.SEQUENCE)) {
            throw new CodingException("Cannot parse OtherRecipientInfo. " +
                     "Invalid ASN.1 type (" + asn.getAsnType() + "). Expected SEQUENCE!");
        }
        if (asn.countComponents() != 2) {
            throw new CodingException("Cannot parse OtherRecipientInfo. " +
                    "Invalid number of components (" + asn.countComponents() + "). Expected 2!");
        }
        // The cast fails with ClassCastException, not CodingException, if the first component is
        // not an OID.
        this.type = (ObjectID) asn.getComponentAt(0);
        if (type == null) {
            throw new CodingException("Cannot create OtherRecipientInfo. Missing type ID!");
        }
        try {
            // A registered implementation decodes the value. Otherwise the raw value is kept in
            // UnknownOtherRecipientInfoValue, so unknown types still parse and re-encode.
            value = create(type);
            value.decode(asn.getComponentAt(1));
        } catch (InstantiationException ex) {
            value = new UnknownOtherRecipientInfoValue(type);
            // Decode errors from a registered implementation are not caught here. Only a missing
            // registration triggers the fallback.
            value.decode(asn.getComponentAt(1));
        }
    } // decode


    /**
     * All key operations delegate to value. Calling them before a value has been set through a
     * constructor or decode throws NullPointerException.
     */
    public SecretKey decryptKey(Key privateKey, KeyIdentifier ki, String alg)
        throws CMSException, InvalidKeyException
    {
        return value.decryptKey(privateKey, ki, alg);
    } // decryptKey


    public void encryptKey(SecretKey key)
        throws CMSException
    {
        value.encryptKey(key);
    } // encryptKey


    public byte[] getEncryptedKey(KeyIdentifier ki)
        throws CMSException
    {
        return value.getEncryptedKey(ki);
    } // getEncryptedKey


    /**
     * Returns all recipient identifiers for this OtherRecipientInfo.
     *
     * @return recipient identifiers assigned to this OtherRecipientInfo.
     */
    public KeyIdentifier[] getRecipientIdentifiers()
    {
        return value.getRecipientIdentifiers();
    } // getRecipientIdentifiers

    public boolean isRecipientInfoFor(KeyIdentifier ki)
    {
        return value.isRecipientInfoFor(ki);
    } // isRecipientInfoFor


    public CertificateIdentifier isRecipientInfoFor(X509Certificate cert)
    {
        return value.isRecipientInfoFor(cert);
    } // isRecipientInfoFor


    /**
     * Adds a new implementation for an OtherRecipientInfo.
     *
     * @param   typeId The object identifier of the OtherRecipientInfo.
     * @param   implementation The implementing class.
     *
     * @exception   IllegalArgumentException if class is not derived from
     * OtherRecipientInfoValue.
     */
    public static synchronized void register(ObjectID typeId, Class implementation)
        throws IllegalArgumentException
    {
        // Any class that is not a subclass is rejected with IllegalArgumentException.
        if (OtherRecipientInfoValue.class.isAssignableFrom(implementation)) {
            // Registering an OID that is already present replaces the earlier class.
            implementations.put(typeId, implementation);
        } else {
            throw new IllegalArgumentException("Only classes extended from " +
                    "OtherRecipientInfoValue can be registered!");
        }
    } // register


    public void setSecurityProvider(SecurityProvider securityProvider)
    {
        this.securityProvider_ = securityProvider;
        // The provider is kept on both this wrapper and the value, so both report the same
        // provider.
        value.setSecurityProvider(securityProvider);
    } // setSecurityProvider


    public ASN1Object toASN1Object()
        throws CodingException
    {
        SEQUENCE thisSeq = new SEQUENCE();

        thisSeq.addComponent(type);
        // Encoding mirrors decode: the type OID first, then the value's own encoding.
        thisSeq.addComponent(value.toASN1Object());

        return thisSeq;
    } // toASN1Object


    public String toString()
    {
        StringBuffer asString = new StringBuffer();

        asString.append("oriType: " + type.getName() + "\n");
        asString.append(value);

        return asString.toString();
    } // toString

} // OtherRecipientInfo
