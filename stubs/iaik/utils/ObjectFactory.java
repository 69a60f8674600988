/* Stand-in for the outside package iaik.utils: creates objects by a registry of keys to classes. */
package iaik.utils;

import java.util.Hashtable;

/**
 * Creates instances of the classes registered for keys.
 */
public class ObjectFactory {

  private final Hashtable registry = new Hashtable();

  /** Registers the implementation class for the given key. */
  public void register(Object key, Class impl) {
    registry.put(key, impl);
  }

  /** Creates a new instance of the class registered for the given key. */
  public Object create(Object key) throws InstantiationException {
    Class impl = (Class) registry.get(key);
    if (impl == null) {
      throw new InstantiationException("No implementation registered for " + key);
    }
    try {
      java.lang.reflect.Constructor c = impl.getDeclaredConstructor();
      c.setAccessible(true); // registered classes may have a protected no-arg constructor
      return c.newInstance();
    } catch (ReflectiveOperationException ex) {
      throw new InstantiationException("Cannot create " + impl.getName() + ": " + ex);
    }
  }
}
