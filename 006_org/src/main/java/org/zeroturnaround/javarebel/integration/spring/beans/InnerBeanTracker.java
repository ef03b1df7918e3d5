package org.zeroturnaround.javarebel.integration.spring.beans;

/**
 * Inner-bean bookkeeping.
 */
public class InnerBeanTracker {

  /** Holds one inner bean. */
  public static class BeanHolder {
  }
}
