// Stand-in for the class-reloading agent's Spring plug-in switches (the agent can't be had here), read
// once from system properties: reloading.spring.nonsingletons (true by default) and
// reloading.spring.ignoreProperties (false by default).
package org.zeroturnaround.javarebel.spring;

public class SpringPluginConfiguration {
  /** Track and reprocess live prototype and scoped beans. */
  public static boolean NONSINGLETON_RELOAD =
      Boolean.parseBoolean(System.getProperty("reloading.spring.nonsingletons", "true"));

  /** Leave property files unwatched. */
  public static boolean IGNORE_PROPERTIES = Boolean.getBoolean("reloading.spring.ignoreProperties");
}
