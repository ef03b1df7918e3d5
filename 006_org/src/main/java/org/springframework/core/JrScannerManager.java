package org.springframework.core;

/**
 * Marks the current thread as inside a rescan of the component scanners. Calls nest; each
 * enterScanning is matched by one exitScanning.
 */
public class JrScannerManager {
  private static final ThreadLocal<Integer> depth = new ThreadLocal<Integer>();

  public static void enterScanning() {
    Integer d = depth.get();
    depth.set(d == null ? 1 : d + 1);
  }

  public static void exitScanning() {
    Integer d = depth.get();
    if (d == null || d <= 1) {
      depth.remove();
    } else {
      depth.set(d - 1);
    }
  }
}
