/*
 * Holds the reload state kept per bean factory: generated bean names to leave untracked, component
 * scanners keyed by spec, monitored XML and properties resources, configuration-bean
 * relationships, known reloadable classes, a generic key/value store and a stack of resource
 * contexts. Most collections are synchronized wrappers that the getters hand out directly, so
 * callers work on the shared instances. Compound steps lock the collection itself. The resource
 * stack is pushed and popped around processing of a resource. While a resource is on top, removed
 * bean definitions are recorded into its context and looked up from it, and they are dropped when
 * it is popped.
 */
package org.springframework.beans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.core.ScannedClassManager;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.spring.beans.InnerBeanTracker;
import org.zeroturnaround.javarebel.integration.spring.beans.XmlBeanDefinitionResource;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;

public class JrBeanFactoryData {
  private static final Logger log = LoggerFactory.getLogger("Spring");

  /**
   * Names added here make isUntrackedGeneratedBeanName true; nothing in this class removes them.
   */
  private final Set<String> generatedNamesNoTrack = Collections.synchronizedSet(new HashSet<String>());

  /**
   * Scanners keyed by their spec.
   */
  private final Map<Object, JrComponentScanner> componentScanners = Collections
      .synchronizedMap(new HashMap<Object, JrComponentScanner>());

  /**
   * The getter returns this instance, not its value, so every caller shares one flag and can test
   * and set it atomically.
   */
  private final AtomicBoolean scanInProgress = new AtomicBoolean(false);

  /**
   * Returned as is; iterating a synchronized list still needs a lock on the list itself.
   */
  private final List<XmlBeanDefinitionResource> monitoredXmls = Collections
      .synchronizedList(new ArrayList<XmlBeanDefinitionResource>());

  private final Map<String, MonitoredResource> monitoredPropertyResources = Collections
      .synchronizedMap(new HashMap<String, MonitoredResource>());

  // beanName -> monitored properties resources
  private final Map<String, Map<String, MonitoredResource>> propertiesFactoryBeanInfo =
      Collections.synchronizedMap(new HashMap<String, Map<String, MonitoredResource>>());

  private final ScannedClassManager scannedClassManager = new ScannedClassManager();

  /**
   * A plain list; every access below locks on it, and its front is the top of the stack.
   */
  private final LinkedList<ResourceContext> resourceContextStack = new LinkedList<ResourceContext>();

  private final Map<String, Object> packagesToMonitoredClassesMap = Collections
      .synchronizedMap(new HashMap<String, Object>());

  /**
   * Starts at construction time; volatile so a value written through setLastXmlCheck is seen by
   * other threads.
   */
  private volatile long lastXmlCheck = System.currentTimeMillis();

  private final Map<String, Set<String>> configBeanFactories =
      Collections.synchronizedMap(new HashMap<String, Set<String>>());

  private final Map<String, String> configBeanToFactory = Collections
      .synchronizedMap(new HashMap<String, String>());

  private final Map<String, Set<String>> configBeanDependencies =
      Collections.synchronizedMap(new HashMap<String, Set<String>>());

  private final Set<Class<?>> knownClasses = Collections.synchronizedSet(new HashSet<Class<?>>());

  private final Map<String, Boolean> processedConfigurationClasses = Collections
      .synchronizedMap(new HashMap<String, Boolean>());

  // type to scanned bean name mapping
  private final Map<String, String> scannedBeanNames = new HashMap<String, String>();

  private final Map<String, InnerBeanTracker.BeanHolder> innerBeanHolders = new HashMap<String, InnerBeanTracker.BeanHolder>();

  /**
   * Replaced through setCurrentConfigBean, which hands back the previous value so a nested caller
   * can put it back.
   */
  private String currentConfigBean;

  private final Map<String, Object> data = Collections.synchronizedMap(new HashMap<String, Object>());

  public boolean isUntrackedGeneratedBeanName(String generatedName) {
    return generatedNamesNoTrack.contains(generatedName);
  }

  public void addUntrackedGeneratedBeanName(String generatedName) {
    generatedNamesNoTrack.add(generatedName);
  }

  public AtomicBoolean getScanInProgress() {
    return scanInProgress;
  }

  public List<XmlBeanDefinitionResource> getMonitoredXmls() {
    return monitoredXmls;
  }

  public Map<String, MonitoredResource> getMonitoredPropertyResources() {
    return monitoredPropertyResources;
  }

  public long getLastXmlCheck() {
    return lastXmlCheck;
  }

  public void setLastXmlCheck(long lastXmlCheck) {
    this.lastXmlCheck = lastXmlCheck;
  }

  public void addComponentScanner(JrComponentScanner scanner) {
    Object spec = scanner.getSpec();
    // Check and put run under one lock, so for equal specs the first scanner registered stays and
    // later ones are dropped.
    synchronized (componentScanners) {
      if (!componentScanners.containsKey(spec)) {
        componentScanners.put(spec, scanner);
      }
    }
  }

  public Collection<JrComponentScanner> getComponentScanners() {
    // A live view of the map; iterating it needs a lock on componentScanners.
    return componentScanners.values();
  }

  public ScannedClassManager getScannedClassManager() {
    return scannedClassManager;
  }

  public void pushResource(XmlBeanDefinitionResource resource) {
    synchronized (resourceContextStack) {
      // addFirst makes the new context the top, which getCurrentResourceContext finds first.
      resourceContextStack.addFirst(new ResourceContext(resource));
    }
  }

  public XmlBeanDefinitionResource popResource() {
    synchronized (resourceContextStack) {
      try {
        // On an empty stack removeFirst throws; that is logged and null is returned instead of the
        // exception.
        return resourceContextStack.removeFirst().resource;
      } catch (NoSuchElementException e) {
        log.info("Empty stack, pop failed");
        return null;
      }
    }
  }

  public XmlBeanDefinitionResource getCurrentResource() {
    ResourceContext rc = getCurrentResourceContext();
    if (rc != null) {
      return rc.resource;
    }
    return null;
  }

  /**
   * Joins each non-null context from top to bottom, with "null" for a context without a resource;
   * for A pushed after B the result is "A, B".
   */
  public String getResourceContextFootprint() {
    StringBuilder strb = new StringBuilder();
    synchronized (resourceContextStack) {
      for (ResourceContext resource : resourceContextStack) {
        if (resource != null) {
          if (resource.resource != null) {
            strb.append(resource.resource.toString());
          } else {
            strb.append("null");
          }
          strb.append(", ");
        }
      }
    }
    // Drops the trailing ", "; an empty stack leaves length 0, so "" is returned.
    if (strb.length() > 2) {
      strb.delete(strb.length() - 2, strb.length());
    }
    return strb.toString();
  }

  /**
   * Returns the first non-null context from the front, i.e. the most recently pushed one, or null
   * when the stack is empty.
   */
  private ResourceContext getCurrentResourceContext() {
    synchronized (resourceContextStack) {
      for (ResourceContext resource : resourceContextStack) {
        if (resource != null) {
          return resource;
        }
      }
    }
    return null;
  }

  /**
   * Goes into the top context only; with no context the definition is not kept, and a repeated
   * beanName overwrites the earlier one.
   */
  public void recordRemovedBeanDefinition(String beanName, BeanDefinition def) {
    final ResourceContext rc = getCurrentResourceContext();
    if (rc != null) {
      rc.removedBeanDefinitions.put(beanName, def);
    }
  }

  /**
   * Only the top context is searched, so definitions recorded under a resource that was already
   * popped are not found.
   */
  public BeanDefinition getRemovedBeanDefinition(String beanName) {
    final ResourceContext rc = getCurrentResourceContext();
    if (rc != null) {
      return rc.removedBeanDefinitions.get(beanName);
    }
    return null;
  }

  /**
   * Pairs a resource with the bean definitions removed while it was on top of the stack.
   */
  private static class ResourceContext {
    final XmlBeanDefinitionResource resource;
    final Map<String, BeanDefinition> removedBeanDefinitions = new HashMap<String, BeanDefinition>();

    ResourceContext(XmlBeanDefinitionResource resource) {
      this.resource = resource;
    }
  }

  public Map<String, Set<String>> getConfigBeanFactories() {
    return configBeanFactories;
  }

  public Map<String, String> getConfigBeanToFactory() {
    return configBeanToFactory;
  }

  public Map<String, Set<String>> getConfigBeanDependencies() {
    return configBeanDependencies;
  }

  public String getCurrentConfigBean() {
    return currentConfigBean;
  }

  public String setCurrentConfigBean(String currentConfigBean) {
    String parentConfigBean = this.currentConfigBean;
    this.currentConfigBean = currentConfigBean;

    return parentConfigBean;
  }

  public Map<String, Object> getPackagesToMonitoredClassesMap() {
    return packagesToMonitoredClassesMap;
  }

  public void setData(String key, Object value) {
    data.put(key, value);
  }

  public Object getData(String key) {
    return data.get(key);
  }

  /**
   * Runs only for a reloadable class not yet known, and then adds the class's whole reloadable
   * hierarchy. The check and add are separate steps, but two threads adding the same classes leave
   * one copy each in the set.
   */
  public void registeClass(Class<?> klass) {
    if (ReloaderFactory.getInstance().isReloadableClass(klass) && !knownClasses.contains(klass)) {
      StopWatch sw = log.createStopWatch("JrBeanFactoryData.registeClass");
      try {
        knownClasses.addAll(ReloaderUtil.getReloadableClassHierarchy(klass));
      } finally {
        sw.stop();
      }
    }
  }

  public Set<Class<?>> getKnownClasses() {
    return knownClasses;
  }

  public Map<String, Boolean> getProcessedConfigurationClasses() {
    return processedConfigurationClasses;
  }

  public Map<String, InnerBeanTracker.BeanHolder> getInnerBeanHolders() {
    return innerBeanHolders;
  }

  /**
   * The first call for a bean class records generatedName and returns it, and later calls return
   * that first name. Example: ("Foo", "foo#0") gives "foo#0"; then ("Foo", "foo#1") logs and gives
   * "foo#0".
   */
  public String getReuseBeanName(String beanClass, String generatedName) {
    synchronized (scannedBeanNames) {
      String oldName = scannedBeanNames.get(beanClass);
      if (oldName != null) {
        log.info("reusing bean name: {} -> {} instead of {}", new Object[] { beanClass, oldName, generatedName });
        return oldName;
      }
      scannedBeanNames.put(beanClass, generatedName);

      return generatedName;
    }
  }

  public void addPropertiesFactoryBeanInfo(String beanName,
      Map<String, MonitoredResource> monitoredProperties) {
    // A later call with the same bean name replaces the earlier map.
    propertiesFactoryBeanInfo.put(beanName, monitoredProperties);
  }

  public Map<String, Map<String, MonitoredResource>> getPropertiesFactoryBeanInfo() {
    return propertiesFactoryBeanInfo;
  }
}
