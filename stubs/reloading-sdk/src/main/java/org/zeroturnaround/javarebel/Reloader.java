// Stand-in for the class-reloading agent's reloader (the agent can't be had here). A class is reloadable
// when its name starts with one of the package prefixes the host gave (the java agent's argument). The
// host plays the agent by calling fireClassEvent after a class changed; the listeners are told in order
// of priority, highest first, and one that fails is logged without stopping the others.
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Reloader {
  private static final Logger log = LoggerFactory.getInstance();

  private final List<String> reloadablePrefixes = new CopyOnWriteArrayList<String>();
  private final List<ClassEventListener> listeners = new CopyOnWriteArrayList<ClassEventListener>();

  Reloader() {
  }

  /** Adds comma-separated package prefixes whose classes are reloadable. */
  public void addReloadablePackages(String packages) {
    if (packages == null) {
      return;
    }
    for (String prefix : packages.split(",")) {
      if (!prefix.trim().isEmpty()) {
        reloadablePrefixes.add(prefix.trim());
      }
    }
  }

  public boolean isReloadableClass(Class<?> klass) {
    if (klass == null) {
      return false;
    }
    for (String prefix : reloadablePrefixes) {
      if (klass.getName().startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

  public void addClassReloadListener(ClassEventListener listener) {
    listeners.add(listener);
  }

  public void fireClassEvent(int eventType, Class<?> klass) {
    List<ClassEventListener> ordered = new ArrayList<ClassEventListener>(listeners);
    ordered.sort(Comparator.comparingInt(ClassEventListener::priority).reversed());
    for (ClassEventListener listener : ordered) {
      try {
        listener.onClassEvent(eventType, klass);
      } catch (RuntimeException e) {
        log.error("Class event listener " + listener + " failed for " + klass.getName(), e);
      }
    }
  }
}
