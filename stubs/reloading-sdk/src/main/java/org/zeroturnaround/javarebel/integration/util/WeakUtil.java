// Stand-in for the class-reloading agent SDK's WeakUtil (the agent can't be had here).
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.ClassEventListener;

public class WeakUtil {

  /**
   * Wraps a listener so that registering it does not keep it alive: once it is collected, the
   * wrapper ignores events.
   */
  public static ClassEventListener weakCEL(ClassEventListener listener) {
    return new WeakClassEventListener(listener);
  }

  private static class WeakClassEventListener implements ClassEventListener {
    private final WeakReference<ClassEventListener> listener;
    private final int priority;

    WeakClassEventListener(ClassEventListener listener) {
      this.listener = new WeakReference<ClassEventListener>(listener);
      this.priority = listener.priority();
    }

    public void onClassEvent(int eventType, Class<?> klass) {
      ClassEventListener target = listener.get();
      if (target != null) {
        target.onClassEvent(eventType, klass);
      }
    }

    public int priority() {
      return priority;
    }

    @Override
    public String toString() {
      return "weak " + listener.get();
    }
  }
}
