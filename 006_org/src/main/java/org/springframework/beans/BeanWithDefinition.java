package org.springframework.beans;

import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * A live bean with the definition it was created from.
 */
public class BeanWithDefinition {
  private final RootBeanDefinition beanDefinition;
  private final Object bean;

  public BeanWithDefinition(RootBeanDefinition beanDefinition, Object bean) {
    this.beanDefinition = beanDefinition;
    this.bean = bean;
  }

  public Object getBean() {
    return bean;
  }
}
