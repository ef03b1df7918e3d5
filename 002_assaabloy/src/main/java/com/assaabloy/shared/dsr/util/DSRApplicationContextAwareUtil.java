package com.assaabloy.shared.dsr.util;

import com.assaabloy.shared.dsr.util.cache.DSRCache;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Reaches the service's shared beans from objects Spring does not create: the instance the
 * context made is kept statically. Without a context one with its own cache serves.
 */
public class DSRApplicationContextAwareUtil implements ApplicationContextAware {

	private static volatile DSRApplicationContextAwareUtil instance = new DSRApplicationContextAwareUtil();

	private final DSRCache cache = new DSRCache();

	public static DSRApplicationContextAwareUtil applicationContextAwareUtil() {
		return instance;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		instance = this;
	}

	public DSRCache getCache() {
		return cache;
	}
}
