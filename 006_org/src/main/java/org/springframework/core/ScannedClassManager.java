package org.springframework.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Knows the packages the component scanners cover and the classes in them that changed since they
 * were last scanned. It is dirty while such a change waits for a scan.
 */
public class ScannedClassManager {
  private final Set<String> packages = new LinkedHashSet<String>();
  private final Set<String> changedClasses = new LinkedHashSet<String>();

  /** A class changed; it counts when it lies in a scanned package. */
  public synchronized void classChanged(Class<?> klass) {
    for (String p : packages) {
      if (klass.getName().startsWith(p + ".")) {
        changedClasses.add(klass.getName());
        return;
      }
    }
  }

  /** The packages were scanned: they are covered from now on and their changes are caught up. */
  public synchronized void scanned(String... basePackages) {
    for (String p : basePackages) {
      packages.add(p);
      changedClasses.removeIf(c -> c.startsWith(p + "."));
    }
  }

  public synchronized boolean isDirty() {
    return !changedClasses.isEmpty();
  }

  @Override
  public synchronized String toString() {
    return "ScannedClassManager{packages=" + packages + ", changed=" + changedClasses + "}";
  }
}
