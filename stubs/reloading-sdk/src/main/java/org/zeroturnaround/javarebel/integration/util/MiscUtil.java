// Stand-in for the class-reloading agent SDK's MiscUtil (the agent can't be had here).
package org.zeroturnaround.javarebel.integration.util;

public class MiscUtil {

  /** "class name@identity hash in hex", as Object.toString would give without an override. */
  public static String identityToString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }
}
