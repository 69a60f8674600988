package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

public class ContentType extends ObjectID {
  private byte[] encoded;

	/**
	 * The given bytes are kept as they are and returned by getEncoded until clearEncoded is
	 * called.
	 */
	ContentType(ObjectID oid, byte[] encoded) {
		super(oid.getID());
		this.encoded = encoded;
	}

  /**
   * Clears the stored encoded representation.
   * The next call to <code>getEncoded</code> will force a new encoding to be
   * done.
   */
  public void clearEncoded()
  {
    this.encoded = null;
  }

  
  public byte[] getEncoded() {
    // Returns the stored bytes if present; otherwise encodes this OID anew on every call, because
    // the result is not stored.
    return encoded == null ? DerCoder.encode(this) : encoded;
  }
    
}
