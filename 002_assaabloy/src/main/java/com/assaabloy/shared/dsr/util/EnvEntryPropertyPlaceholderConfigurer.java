package com.assaabloy.shared.dsr.util;

import java.util.Properties;

import javax.naming.NamingException;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.jndi.JndiTemplate;

public class EnvEntryPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer implements InitializingBean {

	private static final String CONTAINER_PREFIX = "java:comp/env/";

	private boolean resourceRef = true;

	/**
	 * Set whether to use the "java:comp/env/" prefix if not already present.
	 * <p>
	 * Default is "true", adding "java:comp/env/" to any given name, if the JNDI name does not already contain the
	 * container prefix.
	 */
	public void setResourceRef(boolean resourceRef) {
		this.resourceRef = resourceRef;
	}

	/**
	 * Return whether to use the "java:comp/env/" prefix if not already present.
	 */
	public boolean isResourceRef() {
		return this.resourceRef;
	}

	private boolean envEntryOverride = false;

	private JndiTemplate jndiTemplate;

	public void setEnvEntryOverride(boolean contextOverride) {
		envEntryOverride = contextOverride;
	}

	@Override
	public void afterPropertiesSet() {
		jndiTemplate = new JndiTemplate();
	}

	@Override
	protected String resolvePlaceholder(String placeholder, Properties props) {
		String value = null;
		if (envEntryOverride) {
			value = resolveEnvEntryPlaceholder(placeholder);
		}
		if (value == null) {
			value = super.resolvePlaceholder(placeholder, props);
		}
		if (value == null) {
			value = resolveEnvEntryPlaceholder(placeholder);
		}
		return value;
	}

	/**
	 * Attempt to resolve the given {@code placeholder} 
	 * by considering the configured property as a JNDI Environment Entry
	 * If can't lookup the property, will return null as super implementation
	 * @param placeholder
	 * @return the resolved value or {@code null} if not resolvable
	 */
	protected String resolveEnvEntryPlaceholder(String placeholder) {
		String value = null;
		Object envEntry = null;
		try {
			String jndiNameToUse = convertJndiName(placeholder);
			envEntry = jndiTemplate.lookup(jndiNameToUse);
		} catch (NamingException e) {
			logger.trace("Could not resolve Environment Entry Conf parameter: " + placeholder, e);
		}
		if (envEntry != null) {
			value = envEntry.toString();
		}
		return value;
	}

	/**
	 * Convert the given JNDI name into the actual JNDI name to use. Default implementation applies the "java:comp/env/"
	 * prefix if "resourceRef" is set to true.
	 * 
	 * @param jndiName
	 *            the JNDI name as given in the configuration file
	 * @return the JNDI name to perform an actual lookup with
	 * @see #setResourceRef
	 */
	protected String convertJndiName(String jndiName) {
		// The prefix only applies if no other prefix (containing a colon) is given.
		String newJndiName = jndiName;
		if (isResourceRef() && !jndiName.startsWith(CONTAINER_PREFIX) && jndiName.indexOf(':') == -1) {
			newJndiName = new StringBuffer(CONTAINER_PREFIX).append(jndiName).toString();
		}
		return newJndiName;
	}

}
