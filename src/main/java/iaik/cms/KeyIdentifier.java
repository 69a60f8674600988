package iaik.cms;

/**
 * Identifies a recipient's or originator's key (by certificate or by public key).
 */
public interface KeyIdentifier {

  /**
   * Returns the type of this identifier (0: issuer and serial number, 1: subject key
   * identifier, 4: originator public key).
   *
   * @return the key identifier type
   */
  public int getKeyIdType();
}
