package iaik.cms;

// Creates the content object of a ContentInfo by its content type (ObjectContentFactory).
interface ContentFactory {

  void register(Class clazz, Object oid, Class implClass);

  /**
   * InstantiationException here is reported by ContentInfo as an unknown content type.
   */
  Object create(Class clazz, Object oid, boolean useCache) throws InstantiationException;
}
