package org.springframework.beans;

/**
 * A component scan that can be run again. Scanners are registered per spec, which must implement
 * equals and hashCode.
 */
public interface JrComponentScanner {
  Object getSpec();

  void scan(JrDefaultListableBeanFactory beanFactory);
}
