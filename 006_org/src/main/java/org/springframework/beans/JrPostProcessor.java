package org.springframework.beans;

import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * A bean post-processor that the factory calls before it populates each bean.
 */
public interface JrPostProcessor {
  void beforePopulateBean(RootBeanDefinition beanDefinition, Object bean, String beanName);
}
