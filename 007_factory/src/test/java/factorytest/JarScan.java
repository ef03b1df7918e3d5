package factorytest;

import org.springframework.beans.factory.BeanFactory;

/**
 * Run from a jar by BeanFactoryTest: prints what a scan of example.factory.beans registered.
 */
public class JarScan {
	public static void main(String[] args) {
		BeanFactory factory = new BeanFactory();
		factory.instantinate("example.factory.beans");
		factory.populateProperties();
		factory.injectBeanNames();
		System.out.println(factory.getBean("userService") + " " + factory.getBean("sibling"));
	}
}
