/*
 * Static checks in a class that cannot be instantiated; verify throws NullPointerException with a
 * fixed message on null.
 */
package util;

public final class Checks {
  private Checks() {}

  // Refuses a null value.
  public static void verify(final Object value) {
    if (value == null) {
      throw new NullPointerException("value must not be null");
    }
  }
}
