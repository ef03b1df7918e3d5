// Stand-in for the class-reloading agent SDK's ReloaderUtil (the agent can't be had here).
package org.zeroturnaround.javarebel.integration.util;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class ReloaderUtil {

  /** The class and its superclasses, those of them that are reloadable, the class first. */
  public static List<Class<?>> getReloadableClassHierarchy(Class<?> klass) {
    Reloader reloader = ReloaderFactory.getInstance();
    List<Class<?>> hierarchy = new ArrayList<Class<?>>();
    for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
      if (reloader.isReloadableClass(c)) {
        hierarchy.add(c);
      }
    }
    return hierarchy;
  }
}
