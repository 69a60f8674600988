package iaik.cms;

// Creates the content object of a ContentInfo by its content type (ObjectContentFactory).
interface ContentFactory {

  void register(Class clazz, Object oid, Class theImpl);

  Object create(Class clazz, Object object, boolean useCache) throws InstantiationException;
}
