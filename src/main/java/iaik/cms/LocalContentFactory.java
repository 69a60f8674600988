/*
 * Adapts the utility Factory to the content factory contract. The one-argument create calls the
 * class's no-argument constructor, and the other methods pass straight to the superclass.
 */
package iaik.cms;

import iaik.utils.Factory;
import iaik.utils.InternalErrorException;

final class LocalContentFactory extends Factory implements ContentFactory {
  protected LocalContentFactory() {

  }

  /**
   * Instantiation and access failures become an unchecked InternalErrorException, so callers
   * handle no checked exception.
   */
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

  public void register(Class clazz, Object oid, Class theImpl) {
    super.register(clazz, oid, theImpl);
  }

  public Object create(Class clazz, Object object, boolean useCache) throws InstantiationException {
    return super.create(clazz, object, useCache);
  }

}
