package org.springframework.beans.factory;

/**
 * A bean that wants to know the name it is registered under. BeanFactory.injectBeanNames calls
 * setBeanName with that name.
 */
public interface BeanNameAware {
	void setBeanName(String name);
}
