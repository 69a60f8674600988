/* Stand-in for the outside package iaik.security.provider: the provider whose version the library reads. */
package iaik.security.provider;

import java.security.Provider;

/**
 * A plain provider named "IAIK"; it registers no algorithms, the JDK's providers do the work.
 */
public class IAIK extends Provider {

  public IAIK() {
    // The real IAIK provider registers its own algorithms.
    super("IAIK", "5.3", "Stand-in provider (no algorithms)");
  }
}
