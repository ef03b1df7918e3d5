// Stand-in for the class-reloading agent SDK's ClassEventListener (the agent can't be had here): told
// by the Reloader about each class event; listeners with a higher priority are told first.
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
  int PRIORITY_CORE = 100000;

  /** Event type: the class was reloaded with new bytecode. */
  int EVENT_RELOADED = 1;

  void onClassEvent(int eventType, Class<?> klass);

  int priority();
}
