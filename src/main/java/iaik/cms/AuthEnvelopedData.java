package iaik.cms;

/**
 * The AuthEnvelopedData content type in memory; AuthEnvelopedDataStream appends the MAC and
 * the attributes of this type right away instead of after streaming the content.
 */
public class AuthEnvelopedData extends AuthEnvelopedDataStream {

  /**
   * Creates an empty AuthEnvelopedData.
   */
  protected AuthEnvelopedData() {
  }
}
