/*
 * Tracks which properties files feed Spring properties loaders and later detects when they change.
 * registerProperties reads the loader's private "locations" array by reflection and wraps each
 * resource as a monitored resource, keyed by its string form. The factory-bean variant then stores
 * that map under the bean name in the factory's data. checkAndReloadProperties polls every stored
 * resource and asks the configuration reloader to destroy each bean whose files changed. When
 * IGNORE_PROPERTIES is set, every entry point returns at once.
 */
package org.springframework.beans;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderSupport;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.spring.beans.XmlBeanDefinitionManager;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;

public class PropertiesFactoryBeanHelper {
  private static final Logger LOG = LoggerFactory.getLogger("Spring");

  public static void registerProperties(PropertiesFactoryBean propertiesFactoryBean,
      Map<String, MonitoredResource> monitoredProperties, BeanFactory beanFactory, String beanName)
  {
    if (SpringPluginConfiguration.IGNORE_PROPERTIES) {
      LOG.echo("Property files will not be monitored for modifications");
      return;
    }

    // Only JrDefaultListableBeanFactory carries the factory data that holds per-bean resource
    // maps, so other factories are logged and skipped before any resource is registered.
    if (!(beanFactory instanceof JrDefaultListableBeanFactory)) {
      LOG.echo("Cannot monitor properties resources");
      return;
    }

    // The caller's map is filled before it is handed to the factory data under beanName.
    registerProperties(propertiesFactoryBean, monitoredProperties);

    JrDefaultListableBeanFactory bf = (JrDefaultListableBeanFactory) beanFactory;
    bf.getBeanFactoryData().addPropertiesFactoryBeanInfo(beanName, monitoredProperties);
  }

  public static void registerProperties(PropertiesLoaderSupport propertiesLoaderSupport,
      Map<String, MonitoredResource> monitoredProperties)
  {
    if (SpringPluginConfiguration.IGNORE_PROPERTIES) {
      LOG.echo("Property files will not be monitored for modifications");
      return;
    }

    // Reflection or monitoring failures are logged and swallowed, so registration never throws;
    // resources added before a failure stay in the map.
    try {
      Resource[] resources = (Resource[]) ReflectionUtil.getFieldValue(PropertiesLoaderSupport.class,
          propertiesLoaderSupport, "locations");

      // A null locations array leaves the map untouched.
      if (resources != null) {
        for (Resource resource : resources) {
          monitorPropertiesLocation(resource, monitoredProperties);
        }
      }
    }
    catch (Exception e) {
      LOG.error(e);
    }
  }

  /**
   * Keys on the monitored resource's string form, so two resources with the same string form are
   * registered once and the first one stays. A resource that cannot be wrapped (null result) is
   * only logged.
   */
  private static void monitorPropertiesLocation(Resource resource,
      Map<String, MonitoredResource> monitoredPropertyLocations)
  {
    MonitoredResource monitoredResource = XmlBeanDefinitionManager.getMonitoredResource(resource);
    if (monitoredResource != null) {
      if (!monitoredPropertyLocations.containsKey(monitoredResource.toString())) {
        LOG.infoEcho("Monitoring properties in '" + monitoredResource + "'.");
        monitoredPropertyLocations.put(monitoredResource.toString(), monitoredResource);
      }
    }
    else {
      LOG.infoEcho("Cannot monitor properties in resource " + resource);
    }
  }

  /**
   * Returns true when at least one resource reported a change. Every resource of every bean is
   * polled, because the loops never break early.
   */
  public static boolean checkAndReloadProperties(JrDefaultListableBeanFactory beanFactory) {
    if (SpringPluginConfiguration.IGNORE_PROPERTIES) return false;

    // Property files were modified? Reload them.
    boolean reloadedAny = false;
    List<String> reloadedNames = new ArrayList<String>();

    Map<String, Map<String, MonitoredResource>> map = beanFactory.getBeanFactoryData().getPropertiesFactoryBeanInfo();
    // The map's lock is held only while names are collected; destroyBean runs after the lock is
    // released.
    synchronized (map) {
      for (Map.Entry<String, Map<String, MonitoredResource>> e : map.entrySet()) {
        String name = e.getKey();
        Map<String, MonitoredResource> monitoredResources = e.getValue();
        boolean reloaded = false;
        for (Object o : monitoredResources.values()) {
          MonitoredResource monitoredResource = (MonitoredResource) o;

          if (monitoredResource.modified()) {
            LOG.info("Properties location modified: {}", monitoredResource);
            reloaded = true;
            reloadedAny = true;
          }
        }

        if (reloaded) {
          // A leading "&" is removed before the bean is destroyed, so "&props" is destroyed as
          // "props".
          if (name.startsWith("&")) {
            name = name.substring(1);
          }
          reloadedNames.add(name);
        }
      }
    }

    for (String name : reloadedNames) {
      ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory, name);
    }

    return reloadedAny;
  }
}
