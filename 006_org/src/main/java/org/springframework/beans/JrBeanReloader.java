package org.springframework.beans;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.spring.beans.BeansRescanner;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * The reload engine of one bean factory. The factory hands it each bean it initialises. On a class
 * event it rescans the components when a scanned class changed, then injects the live singletons and
 * the tracked non-singletons of the changed class again. Its priority is below the one the plug-in
 * gives AutowiredAnnotationBeanPostProcessor, so that post-processor has dropped its cached metadata
 * by then.
 */
public class JrBeanReloader implements ClassEventListener {
  private static final Logger log = LoggerFactory.getLogger("Spring");

  /** Reload rounds running now, in any factory. */
  private static final AtomicInteger reloadingRounds = new AtomicInteger();

  private final DefaultListableBeanFactory beanFactory;
  private final JrDefaultListableBeanFactory jrBeanFactory;
  private final JrNonSingletonBeanSupport nonSingletons = new JrNonSingletonBeanSupport(this);
  private final List<Class<?>> queuedClasses = new ArrayList<Class<?>>();

  public <F extends DefaultListableBeanFactory & JrDefaultListableBeanFactory> JrBeanReloader(F beanFactory) {
    this.beanFactory = beanFactory;
    this.jrBeanFactory = beanFactory;
    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));
  }

  /** True while a reload round runs: beans created meanwhile are tracked when it ends. */
  public static boolean isReloadingBeanDefinitions() {
    return reloadingRounds.get() > 0;
  }

  /** The factory initialised a bean. */
  public void beanCreated(Object bean, String beanName, RootBeanDefinition beanDefinition) {
    jrBeanFactory.getBeanFactoryData().registeClass(bean.getClass());
    nonSingletons.registerBean(bean, beanName, beanDefinition);
  }

  public int priority() {
    return PRIORITY_CORE;
  }

  public void onClassEvent(int eventType, Class<?> klass) {
    reloadingRounds.incrementAndGet();
    try {
      jrBeanFactory.getBeanFactoryData().getScannedClassManager().classChanged(klass);
      if (BeansRescanner.checkRescan(jrBeanFactory)) {
        BeansRescanner.rescan(jrBeanFactory);
      }

      Map<String, BeanWithDefinition> singletons = singletonsOf(klass);
      nonSingletons.queueChangedClass(klass);
      nonSingletons.prepareNonSingletonBeans(singletons);

      for (Map.Entry<String, BeanWithDefinition> e : singletons.entrySet()) {
        try {
          reprocessBean(e.getValue(), e.getKey());
        } catch (RuntimeException ex) {
          log.error("Failed reprocessing bean " + e.getKey(), ex);
        }
      }
      List<Class<?>> classes;
      synchronized (queuedClasses) {
        classes = new ArrayList<Class<?>>(queuedClasses);
        queuedClasses.clear();
      }
      for (Class<?> c : classes) {
        nonSingletons.reprocessBeans(c);
      }
    } finally {
      reloadingRounds.decrementAndGet();
      nonSingletons.doneReloading();
    }
  }

  /** The classes have live non-singletons; they are reprocessed after the singletons. */
  void queueClassChanged(Map<String, BeanWithDefinition> allSingletons, List<Class<?>> classes) {
    synchronized (queuedClasses) {
      queuedClasses.addAll(classes);
    }
  }

  /** Injects the bean again, with the post-processors' current view of its class. */
  void reprocessBean(BeanWithDefinition bean, String beanName) {
    beanFactory.autowireBean(bean.getBean());
  }

  private Map<String, BeanWithDefinition> singletonsOf(Class<?> klass) {
    Map<String, BeanWithDefinition> singletons = new LinkedHashMap<String, BeanWithDefinition>();
    for (String name : beanFactory.getSingletonNames()) {
      Object bean = beanFactory.getSingleton(name);
      if (klass.isInstance(bean) && beanFactory.containsBeanDefinition(name)) {
        singletons.put(name,
            new BeanWithDefinition((RootBeanDefinition) beanFactory.getMergedBeanDefinition(name), bean));
      }
    }
    return singletons;
  }
}
