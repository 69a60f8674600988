package iaik.cms;

/** 
 * This class prints out the welcome banner and 
 * contains still some debug related stuff.
 */
public class DebugCMS {

  /**
   * The library version as number.
   */
  public static final double LIBRARY_VERSION = 5.1;

  /**
   * The library version as string.
   */
  public static final String LIBRARY_VERSION_STRING = LIBRARY_VERSION + " MOA Version";

  /**
   * This must stay above the static block. Initializers run in text order, so an explicit false
   * placed later would reset the flag after the first print, and the banner would appear again.
   */
  private static boolean bannerShown = false;

  static {
    // Runs on first use of the class, so the banner appears once per class loader even if
    // getDebugMode is never called.
    printBanner();
  }

  /**
   * Prevents instantiation.
   */
  private DebugCMS() {
  }

  /**
   * Prints the banner if not yet shown.
   *
   * @return always false
   */
  public static boolean getDebugMode() {
    printBanner();
    // Debug mode is never enabled. Callers only get the banner side effect.
    return false;
  }

  /**
   * This call duplicates the field LIBRARY_VERSION.
   *
   * @return
   *   double value
   * @see #getVersionAsString()
   */
  public static double getVersion() { return LIBRARY_VERSION; }

  /**
   * This call returns the value of LIBRARY_VERSION_STRING.
   *
   * @return
   *   String value
   * @see #getVersion()
   * @see #LIBRARY_VERSION_STRING
   */
  public static String getVersionAsString() { return LIBRARY_VERSION_STRING; }

  /**
   * Method used to print out the welcome banner once.
   */
  static synchronized void printBanner() {
    if (bannerShown) {
      return;
    }
    // Set before printing and under the class lock, so concurrent or repeated callers never print
    // twice, even if printing throws.
    bannerShown = true;

    String[] banner = {
      "******************************************************************************",
      "***                                                                        ***",
      "***                    Welcome to the IAIK CMS Library                     ***",
      "***                                                                        ***",
      "*** This version of IAIK CMS is licensed for use within the MOA SP/SS      ***",
      "*** and MOA ID context only. Any other use of this software is prohibited. ***",
      "*** For details please see http://www.vendor.example/sales/licences/.      ***",
      "*** This message does not appear in the registered commercial version.     ***",
      "***                                                                        ***",
      "******************************************************************************",
      ""
    };


    // Now print out banner.
    System.err.println();
    for (int i = 0; i < banner.length; i++) {
      System.err.println(banner[i]);
    }
    System.err.println();
  }

}
