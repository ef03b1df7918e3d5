package org.springframework.beans;

import org.springframework.beans.factory.support.DefaultSingletonBeanRegistry;

/**
 * Holds the reloader of bean configuration.
 */
public class ConfigurationReloaderHolder {
  private static final ConfigurationReloaderHolder INSTANCE = new ConfigurationReloaderHolder();

  public static ConfigurationReloaderHolder getInstance() {
    return INSTANCE;
  }

  /**
   * Destroys the singleton (for a factory bean, with the object it made), so the next lookup creates
   * it anew.
   */
  public void destroyBean(JrDefaultListableBeanFactory beanFactory, String beanName) {
    ((DefaultSingletonBeanRegistry) beanFactory).destroySingleton(beanName);
  }
}
