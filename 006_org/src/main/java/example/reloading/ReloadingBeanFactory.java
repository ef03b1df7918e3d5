// Stand-in for the class-reloading agent's patched DefaultListableBeanFactory (the agent can't be had
// here). As the patched factory does, it keeps the plug-in's per-factory data and reload engine, calls
// each JrPostProcessor before it populates a bean, hands each bean it initialises to the reload engine,
// reloads changed property files before it looks a bean up by name, and after a class event merges its
// bean definitions anew: the autowiring post-processor then drops all its metadata, and new metadata
// must not meet property values that the old metadata marked as processed.
package example.reloading;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeansException;
import org.springframework.beans.JrBeanFactoryData;
import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.JrPostProcessor;
import org.springframework.beans.PropertiesFactoryBeanHelper;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class ReloadingBeanFactory extends DefaultListableBeanFactory
    implements JrDefaultListableBeanFactory, ClassEventListener {
  private final JrBeanFactoryData beanFactoryData = new JrBeanFactoryData();
  private final JrBeanReloader beanReloader = new JrBeanReloader(this);

  public ReloadingBeanFactory() {
    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));
  }

  /** Between the autowiring post-processor, which drops its metadata, and the reload engine. */
  public int priority() {
    return PRIORITY_CORE + 1;
  }

  public void onClassEvent(int eventType, Class<?> klass) {
    for (String name : getBeanDefinitionNames()) {
      clearMergedBeanDefinition(name);
    }
  }

  public JrBeanFactoryData getBeanFactoryData() {
    return beanFactoryData;
  }

  @Override
  public Object getBean(String name) throws BeansException {
    PropertiesFactoryBeanHelper.checkAndReloadProperties(this);
    return super.getBean(name);
  }

  @Override
  protected void populateBean(String beanName, RootBeanDefinition mbd, BeanWrapper bw) {
    if (bw != null) {
      for (BeanPostProcessor bp : getBeanPostProcessors()) {
        if (bp instanceof JrPostProcessor) {
          ((JrPostProcessor) bp).beforePopulateBean(mbd, bw.getWrappedInstance(), beanName);
        }
      }
    }
    super.populateBean(beanName, mbd, bw);
  }

  @Override
  protected Object initializeBean(String beanName, Object bean, RootBeanDefinition mbd) {
    Object initialized = super.initializeBean(beanName, bean, mbd);
    if (mbd != null) {
      beanReloader.beanCreated(initialized, beanName, mbd);
    }
    return initialized;
  }
}
