package org.springframework.beans;

/**
 * A bean factory that keeps reload state: the agent's patched DefaultListableBeanFactory implements
 * it.
 */
public interface JrDefaultListableBeanFactory {
  JrBeanFactoryData getBeanFactoryData();
}
