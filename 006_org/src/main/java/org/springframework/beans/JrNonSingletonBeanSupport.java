/*
 * Tracks live non-singleton beans of reloadable classes so they can be reprocessed when their
 * classes change. registerBean records each such bean with its definition, name and the request
 * attributes current at that time. While bean definitions are being reloaded the records wait in
 * beanInfoQueue until doneReloading; otherwise they go straight into beanMap, grouped by the
 * bean's concrete class. Beans and classes are held weakly, so tracking does not keep them alive.
 * Changed classes gathered by queueChangedClass are handed on by prepareNonSingletonBeans when
 * live beans exist for them. reprocessBeans(Class) reprocesses every tracked bean whose class is
 * assignable to the given one. Most entry points do nothing when NONSINGLETON_RELOAD is off.
 */
package org.springframework.beans;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;

class JrNonSingletonBeanSupport {
  private static final Logger log = LoggerFactory.getLogger("Spring");

  private final JrBeanReloader reloader;

  /**
   * One tracked bean: a weak reference to it, plus its definition, bean name and the request
   * attributes captured when it was recorded.
   */
  private static class BeanInfo {
    private final WeakReference<Object> bean;
    final RootBeanDefinition beanDefinition;
    final String name;
    final Object requestAttributes;

    BeanInfo(Object bean, RootBeanDefinition beanDefinition, String name, Object requestAttributes) {
      this.bean = new WeakReference<Object>(bean);
      this.beanDefinition = beanDefinition;
      this.name = name;
      this.requestAttributes = requestAttributes;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;
      BeanInfo otherInfo = (BeanInfo) o;
      Object bean1 = bean.get();
      Object bean2 = otherInfo.bean.get();

      return bean2 != null && bean1 == bean2;
    }

    @Override
    public int hashCode() {
      int result = 0;
      Object bean = this.bean.get();
      if (bean != null) {
        result = System.identityHashCode(bean);
      }
      return result;
    }
  }

  private final Set<Class<?>> changedClasses = new LinkedHashSet<Class<?>>();
  /**
   * Keyed by concrete bean class and held weakly, so a class that is otherwise unreachable can be
   * unloaded; every access locks on the map.
   */
  private final Map<Class<?>, WeakBeanInfoSet> beanMap = new WeakHashMap<Class<?>, WeakBeanInfoSet>();

  /**
   * Each tracked class together with its reloadable hierarchy, held weakly; hasBean answers from
   * it.
   */
  private final Set<Class<?>> reloadableBeanClasses = Collections.synchronizedSet(Collections
      .newSetFromMap(new WeakHashMap<Class<?>, Boolean>()));
  /**
   * Records made while bean definitions are reloading; doneReloading drains it.
   */
  private final List<BeanInfo> beanInfoQueue = new ArrayList<BeanInfo>();
  /**
   * Bean name to the class of the last bean recorded under that name.
   */
  private final Map<String, Class<?>> beanClassMapping = Collections
      .synchronizedMap(new HashMap<String, Class<?>>());

  JrNonSingletonBeanSupport(JrBeanReloader reloader) {
    this.reloader = reloader;
  }

  void queueChangedClass(Class<?> klass) {
    if (!SpringPluginConfiguration.NONSINGLETON_RELOAD) {
      return;
    }
    changedClasses.add(klass);
  }

  void prepareNonSingletonBeans(Map<String, BeanWithDefinition> allSingletons) {
    if (!SpringPluginConfiguration.NONSINGLETON_RELOAD) {
      return;
    }
    StopWatch sw = log.createStopWatch("JrNonSingletonBeanSupport.prepareNonSingletonBeans");

    try {
      // A snapshot is iterated, so changedClasses is not read while the loop runs.
      List<Class<?>> nonSingletonClasses = new ArrayList<Class<?>>(changedClasses);
      if (nonSingletonClasses.isEmpty() || beanMap.isEmpty()) {
        return;
      }

      log.info("process {} non-singletons", nonSingletonClasses.size());

      List<Class<?>> queueClassChanged = new ArrayList<Class<?>>();

      synchronized (beanMap) {
        // A class with live beans is passed on. A class whose set is empty, because all its beans
        // were collected, loses its entry. A class with no entry is skipped.
        for (Class<?> beanClass : nonSingletonClasses) {
          WeakBeanInfoSet beanInfos = beanMap.get(beanClass);
          if (beanInfos != null) {
            if (beanInfos.size() > 0) {
              queueClassChanged.add(beanClass);
            } else {
              beanMap.remove(beanClass);
            }
          }
        }
      }

      reloader.queueClassChanged(allSingletons, queueClassChanged);
    } finally {
      sw.stop();
    }
  }

  void doneReloading() {
    if (!SpringPluginConfiguration.NONSINGLETON_RELOAD) {
      return;
    }
    StopWatch sw = log.createStopWatch("JrNonSingletonBeanSupport.doneReloading");

    try {
      List<BeanInfo> infos;

      // Copy and clear under one lock; records added later land in the emptied queue and are not
      // lost, and processing runs outside the lock.
      synchronized (beanInfoQueue) {
        infos = new ArrayList<BeanInfo>(beanInfoQueue);
        beanInfoQueue.clear();
      }

      // Clearing here ends the cycle, so the next prepareNonSingletonBeans sees only classes
      // queued afterwards.
      changedClasses.clear();

      for (BeanInfo info : infos) {
        processBeanInfo(info);
      }
    } finally {
      sw.stop();
    }
  }

  /**
   * True only for a non-null bean whose definition is not singleton and whose runtime class is
   * reloadable.
   */
  private boolean isNonSingletonReloadableBean(Object bean, BeanDefinition bd) {
    return !bd.isSingleton() && bean != null
        && ReloaderFactory.getInstance().isReloadableClass(bean.getClass());
  }

  private void processBeanInfo(BeanInfo beanInfo) {
    StopWatch sw = log.createStopWatch("JrNonSingletonBeanSupport.processBeanInfo");
    try {
      final Object bean = beanInfo.bean.get();
      // A bean already collected is not tracked.
      if (bean == null) {
        return;
      }
      Class<?> beanClass = bean.getClass();

      WeakBeanInfoSet beanInfos;

      synchronized (beanMap) {
        beanInfos = beanMap.get(beanClass);
        // The first bean of a class creates its set and registers the class hierarchy; later beans
        // of that class only join the set.
        if (beanInfos == null) {
          beanInfos = new WeakBeanInfoSet();
          beanMap.put(beanClass, beanInfos);

          reloadableBeanClasses.addAll(ReloaderUtil.getReloadableClassHierarchy(beanClass));
        }
      }

      // Done outside the beanMap lock; the set's own map is synchronized.
      beanInfos.add(beanInfo);
      beanClassMapping.put(beanInfo.name, beanClass);
    } finally {
      sw.stop();
    }
  }

  boolean hasBean(Class<?> klass) {
    if (!SpringPluginConfiguration.NONSINGLETON_RELOAD) {
      return false;
    }
    return reloadableBeanClasses.contains(klass);
  }

  Set<Class<?>> getKnownReloadableClasses() {
    if (!SpringPluginConfiguration.NONSINGLETON_RELOAD) {
      return Collections.emptySet();
    }
    return reloadableBeanClasses;
  }

  /**
   * True for a reloadable non-singleton bean not yet tracked under its class as the same object;
   * the captured attributes play no part in the check.
   */
  boolean shouldReprocessBean(Object bean, String name, RootBeanDefinition bdf) {
    if (!SpringPluginConfiguration.NONSINGLETON_RELOAD) {
      return false;
    }
    if (!isNonSingletonReloadableBean(bean, bdf)) {
      return false;
    }
    BeanInfo beanInfo = new BeanInfo(bean, bdf, name, JrSpringRequestContext.currentRequestAttributes());
    boolean reprocess;
    synchronized (beanMap) {
      WeakBeanInfoSet beanInfos = beanMap.get(bean.getClass());

      reprocess = beanInfos == null || !beanInfos.contains(beanInfo);
    }
    return reprocess;
  }

  Class<?> resolveBeanNameToClass(String name) {
    return beanClassMapping.get(name);
  }

  /**
   * Collects beans from every tracked class assignable to klass, so for an interface Service the
   * beans of each tracked implementation are included. Reprocessing then runs while beanMap is
   * still locked.
   */
  void reprocessBeans(Class<?> klass) {
    if (!SpringPluginConfiguration.NONSINGLETON_RELOAD) {
      return;
    }
    // BeanInfo equality is by referent, so a bean collected from two entries is reprocessed once.
    Set<BeanInfo> beans = new HashSet<BeanInfo>();

    synchronized (beanMap) {
      for (Map.Entry<Class<?>, JrNonSingletonBeanSupport.WeakBeanInfoSet> entry : beanMap.entrySet()) {
        if (klass.isAssignableFrom(entry.getKey())) {
          beans.addAll(entry.getValue().values());
        }
      }

      reprocessBeans(beans);
    }
  }

  private void reprocessBeans(Set<BeanInfo> beans) {
    if (beans.isEmpty()) {
      return;
    }

    // The thread's current attributes are saved and restored in finally. Each bean is reprocessed
    // under the attributes captured when it was recorded.
    final Object storedRequestAttributes = JrSpringRequestContext.getRequestAttributes();
    try {
      for (BeanInfo beanInfo : beans) {
        final Object bean = beanInfo.bean.get();
        if (bean == null) {
          continue;
        }
        String beanName = beanInfo.name;
        BeanWithDefinition bwd = new BeanWithDefinition(beanInfo.beanDefinition, bean);
        Object beanRequestAttributes = beanInfo.requestAttributes;
        JrSpringRequestContext.setRequestAttributes(beanRequestAttributes);
        try {
          reloader.reprocessBean(bwd, beanName);
        } catch (Exception e) {
          log.info("Failed reprocessing bean " + beanName, e);
        }
      }
    } finally {
      JrSpringRequestContext.setRequestAttributes(storedRequestAttributes);
    }
  }

  void registerBean(Object bean, String name, RootBeanDefinition bdf) {
    if (!SpringPluginConfiguration.NONSINGLETON_RELOAD) {
      return;
    }
    StopWatch sw = log.createStopWatch("JrNonSingletonBeanSupport.registerBean");

    try {
      if (isNonSingletonReloadableBean(bean, bdf)) {
        // While definitions are reloading the record is only queued; doneReloading processes it
        // later.
        if (JrBeanReloader.isReloadingBeanDefinitions()) {
          synchronized (beanInfoQueue) {
            beanInfoQueue
                .add(new BeanInfo(bean, bdf, name, JrSpringRequestContext.currentRequestAttributes()));
          }
        } else {
          processBeanInfo(new BeanInfo(bean, bdf, name, JrSpringRequestContext.currentRequestAttributes()));
        }
      }
    } finally {
      sw.stop();
    }
  }

  /**
   * Bean-to-info map with weak identity keys, so an entry disappears once its bean is collected
   * and size can fall to 0.
   */
  private static class WeakBeanInfoSet {
    private final Map<Object, BeanInfo> beanToBeanInfo = Collections
        .synchronizedMap(new WeakIdentityHashMap());

    public int size() {
      return beanToBeanInfo.size();
    }

    public void add(BeanInfo beanInfo) {
      Object bean = beanInfo.bean.get();
      if (bean != null) {
        // Adding the same bean again replaces its stored info; a collected bean is not added.
        beanToBeanInfo.put(bean, beanInfo);
      }
    }

    public boolean contains(BeanInfo beanInfo) {
      if (beanInfo == null) {
        return false;
      }
      Object bean = beanInfo.bean.get();
      if (bean != null) {
        return beanInfo.equals(beanToBeanInfo.get(bean));
      }
      return false;
    }

    public Collection<? extends BeanInfo> values() {
      // The copy is made under the map's lock, which iterating a synchronized map's view requires.
      synchronized (beanToBeanInfo) {
        return new ArrayList<BeanInfo>(beanToBeanInfo.values());
      }
    }
  }
}
