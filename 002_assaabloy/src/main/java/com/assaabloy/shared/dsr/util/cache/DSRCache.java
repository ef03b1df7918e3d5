package com.assaabloy.shared.dsr.util.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept in memory under keys made of their door's id and further parts; all entries of a
 * door can be dropped at once.
 */
public class DSRCache {

	private static final String SEPARATOR = "|";

	private final Map<String, Object> entries = new ConcurrentHashMap<>();

	/**
	 * The key of the parts, the door's id first.
	 */
	public String createKey(String... parts) {
		return String.join(SEPARATOR, parts);
	}

	public Object get(String key) {
		return entries.get(key);
	}

	public void put(String key, Object value) {
		entries.put(key, value);
	}

	public void remove(String key) {
		entries.remove(key);
	}

	/**
	 * Drops every entry whose key begins with the door's id.
	 */
	public void removeAll(String doorId) {
		entries.keySet().removeIf(key -> key.equals(doorId) || key.startsWith(doorId + SEPARATOR));
	}
}
