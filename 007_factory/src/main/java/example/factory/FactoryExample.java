package example.factory;

import org.springframework.beans.factory.BeanFactory;

/**
 * The bean container's example: scans example.factory.beans, injects, names, and prints the beans.
 */
public class FactoryExample {
	public static void main(String[] args) {
		BeanFactory factory = new BeanFactory();
		factory.instantinate("example.factory.beans");
		factory.populateProperties();
		factory.injectBeanNames();
		System.out.println("userDao -> " + factory.getBean("userDao"));
		System.out.println("userService -> " + factory.getBean("userService"));
	}
}
