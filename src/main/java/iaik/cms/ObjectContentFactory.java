/*
 * Adapts the object factory to the content factory contract: the one-argument create calls a
 * no-argument constructor, and the lookups are keyed only by OID.
 */
package iaik.cms;

import iaik.utils.InternalErrorException;
import iaik.utils.ObjectFactory;

final class ObjectContentFactory extends ObjectFactory implements ContentFactory {
  protected ObjectContentFactory() {

  }

  public Object create(Class clazz) {
    try {
      return clazz.newInstance();
    }
    catch (InstantiationException e) {
      throw new InternalErrorException("Error creating local implementation!", e);
    }
    catch (IllegalAccessException e) {
      throw new InternalErrorException("Error creating local implementation!", e);
    }
  }

  /**
   * The clazz argument is dropped, so registrations differ only by OID.
   */
  public void register(Class clazz, Object oid, Class implClass) {
    super.register(oid, implClass);
  }

  /**
   * Both clazz and useCache are ignored, and creation depends on the OID alone.
   */
  public Object create(Class clazz, Object oid, boolean useCache) throws InstantiationException {
    return super.create(oid);
  }

}
