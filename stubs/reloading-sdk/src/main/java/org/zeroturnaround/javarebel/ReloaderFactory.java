// Stand-in for the class-reloading agent SDK's ReloaderFactory (the agent can't be had here): the entry
// point to the one Reloader of this JVM.
package org.zeroturnaround.javarebel;

public class ReloaderFactory {
  private static final Reloader INSTANCE = new Reloader();

  public static Reloader getInstance() {
    return INSTANCE;
  }
}
