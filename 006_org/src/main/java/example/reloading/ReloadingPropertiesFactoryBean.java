// Stand-in for the class-reloading agent's patched PropertiesFactoryBean (the agent can't be had here):
// before it loads its properties it hands its locations to the plug-in, which watches the files.
package example.reloading;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Properties;

import org.springframework.beans.PropertiesFactoryBeanHelper;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;

public class ReloadingPropertiesFactoryBean extends PropertiesFactoryBean implements BeanFactoryAware, BeanNameAware {
  private BeanFactory beanFactory;
  private String beanName;

  public void setBeanFactory(BeanFactory beanFactory) {
    this.beanFactory = beanFactory;
  }

  public void setBeanName(String beanName) {
    this.beanName = beanName;
  }

  @Override
  protected Properties createProperties() throws IOException {
    PropertiesFactoryBeanHelper.registerProperties(this, new LinkedHashMap<String, MonitoredResource>(),
        beanFactory, beanName);
    return super.createProperties();
  }
}
