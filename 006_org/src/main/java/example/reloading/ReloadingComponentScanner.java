// Stand-in for the class-reloading agent's patched component scan (the agent can't be had here): a
// ClassPathBeanDefinitionScanner over some base packages that registers itself with the factory's
// reload data, so BeansRescanner can run it again, keeps each scanned class's first bean name, and
// tells the ScannedClassManager its packages are scanned.
package example.reloading;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.JrBeanFactoryData;
import org.springframework.beans.JrComponentScanner;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;

public class ReloadingComponentScanner implements JrComponentScanner {
  private final List<String> basePackages;

  public ReloadingComponentScanner(String... basePackages) {
    this.basePackages = Arrays.asList(basePackages);
  }

  public Object getSpec() {
    return basePackages;
  }

  public void scan(JrDefaultListableBeanFactory beanFactory) {
    JrBeanFactoryData data = beanFactory.getBeanFactoryData();
    ClassPathBeanDefinitionScanner scanner =
        new ClassPathBeanDefinitionScanner((BeanDefinitionRegistry) beanFactory);
    scanner.setBeanNameGenerator((definition, registry) -> data.getReuseBeanName(
        definition.getBeanClassName(), AnnotationBeanNameGenerator.INSTANCE.generateBeanName(definition, registry)));
    String[] packages = basePackages.toArray(new String[0]);
    scanner.scan(packages);
    data.addComponentScanner(this);
    data.getScannedClassManager().scanned(packages);
  }
}
