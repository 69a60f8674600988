package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

/**
 * Object identifier that can keep the encoding it was parsed from.
 */
public class CMSObjectID extends ObjectID
{
  /**
   * Object identifier for ArchiveTimestamp v3 Attribute.
   */
  public static final ObjectID archiveTimestampV3 = new ObjectID("0.4.0.1733.2.4", "archiveTimestampV3");

  /**
   * Object identifier for ats hash index Attribute (v2).
   */
  static final ObjectID atsHashIndex = new ObjectID("0.4.0.1733.2.5", "ats-hash-index");

  /**
   * Object identifier for ats hash index Attribute (v3).
   */
  static final ObjectID atsHashIndexV3 = new ObjectID("0.4.0.19122.1.5", "ats-hash-index-v3");

  /**
   * The encoded ObjectID object. May be null.
   */
  private byte[] encoded;

  /**
   * Constructor.
   *
   * @param objectID The ObjectID.
   * @param encoded  The encoded ObjectID.
   */
  CMSObjectID(ObjectID objectID, byte[] encoded)
  {
    // Only the identifier string is copied; the name of the given ObjectID is not kept.
    super(objectID.getID());
    // The array is kept as given, and getEncoded returns these bytes until clearEncoded is called.
    this.encoded = encoded;
  }

  /**
   * Clear the encoded ObjectID.
   */
  public void clearEncoded()
  {
    encoded = null;
  }

  /**
   * Gets the DER encoded ObjectID or creates it.
   *
   * @return The DER encoded ObjectID.
   */
  public byte[] getEncoded()
  {
    // Without kept bytes the DER encoding is built again on every call.
    return (encoded == null) ? DerCoder.encode(this) : encoded;
  }
}
