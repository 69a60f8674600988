package iaik.cms;

/**
 * A CMS content type held in memory (SignedData, DigestedData), as a ContentInfo creates it.
 */
public interface Content extends ContentStream {
}
