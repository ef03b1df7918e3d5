/*
 * Loads dsr.properties from the classpath once, in the constructor, and answers lookups from it. A
 * JVM system property with the same key takes precedence on every call. The typed getters fall
 * back to their default only when the key is absent in both places.
 */
package com.assaabloy.shared.dsr.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The service's settings: the classpath file dsr.properties, where a system property of the same
 * name wins.
 */
public class DsrProperties {

	private static final Logger LOGGER = LogManager.getLogger(DsrProperties.class);

	private static final String RESOURCE = "dsr.properties";

	private final Properties properties = new Properties();

	public DsrProperties() {
		// A missing file leaves the properties empty rather than failing; only a read error is
		// logged, and the object stays usable.
		try (InputStream in = DsrProperties.class.getClassLoader().getResourceAsStream(RESOURCE)) {
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			LOGGER.error("Unable to read " + RESOURCE, e);
		}
	}

	public String getProperty(String key) {
		// System properties are read at each call, so one set after construction still wins over
		// the file.
		return System.getProperty(key, properties.getProperty(key));
	}

	public String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : value;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = getProperty(key);
		// Any text other than true, in any case, gives false rather than the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public int getInteger(String key, int defaultValue) {
		String value = getProperty(key);
		// Surrounding spaces are trimmed first; a present but non-numeric value throws
		// NumberFormatException instead of returning the default.
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}
}
