/*
 * Checks how EnvEntryPropertyPlaceholderConfigurer merges its own properties with JNDI env
 * entries. Each test installs a fake naming context through the initial-context-factory system
 * property. It then builds a Spring context whose String bean holds "${db.user}/${only.jndi}" and
 * compares the resolved text. db.user exists in both sources, while only.jndi exists only under
 * java:comp/env, so only the override flag decides which db.user wins.
 */
package com.assaabloy.shared.dsr.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericApplicationContext;

class EnvEntryPropertyPlaceholderConfigurerTest {

	private static final Map<String, Object> ENTRIES = Map.of("java:comp/env/db.user", "jndi-user", "java:comp/env/only.jndi", "jndi-only");

	/**
	 * A naming context holding the env entries above, as an application server would.
	 */
	public static class EnvEntries implements InitialContextFactory {
		@Override
		public Context getInitialContext(Hashtable<?, ?> environment) {
			// Every Context method other than lookup returns null. lookup answers from ENTRIES by
			// the full name, e.g. "java:comp/env/only.jndi", and throws NameNotFoundException for
			// a name that is not there.
			return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class }, (proxy, method, args) -> {
				if (!method.getName().equals("lookup")) {
					return null;
				}
				Object value = ENTRIES.get(String.valueOf(args[0]));
				if (value == null) {
					throw new NameNotFoundException(String.valueOf(args[0]));
				}
				return value;
			});
		}
	}

	@BeforeEach
	void bindEnvEntries() {
		// JNDI creates the factory from this class name, which is why EnvEntries is a public
		// static class. Clearing the property after each test keeps other tests off the fake
		// context.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, EnvEntries.class.getName());
	}

	@AfterEach
	void unbind() {
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
	}

	private static String resolve(boolean envEntryOverride) {
		Properties properties = new Properties();
		properties.setProperty("db.user", "file-user");
		try (GenericApplicationContext context = new GenericApplicationContext()) {
			context.registerBeanDefinition("configurer", BeanDefinitionBuilder.genericBeanDefinition(EnvEntryPropertyPlaceholderConfigurer.class)
					.addPropertyValue("properties", properties).addPropertyValue("envEntryOverride", envEntryOverride).getBeanDefinition());
			context.registerBeanDefinition("value", BeanDefinitionBuilder.genericBeanDefinition(String.class)
					.addConstructorArgValue("${db.user}/${only.jndi}").getBeanDefinition());
			// refresh runs the configurer, a bean factory post-processor, before the String bean
			// is built, so the constructor argument is already resolved when getBean returns it.
			context.refresh();
			return context.getBean("value", String.class);
		}
	}

	@Test
	void propertiesComeFirstAndEnvEntriesFillTheGaps() {
		assertEquals("file-user/jndi-only", resolve(false));
	}

	@Test
	void envEntriesWinWhenTheyOverride() {
		assertEquals("jndi-user/jndi-only", resolve(true));
	}
}
