/*
 * Runs a set of config items, or a device-specific command, through a queue of filters for one
 * item type. It also collects the names of items and nodes that filters report as filtered out, so
 * they can be logged per door. Each doFilter call removes the head filter and hands it this chain.
 * Filters are used up as the pass goes on, and once the queue is empty doFilter returns false. A
 * chain instance therefore serves one pass, and each factory call builds a fresh chain with a
 * single filter.
 */
package com.assaabloy.shared.dsr.sargent.config;

import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.ImportedDoor;
import com.assaabloy.shared.dsr.model.internal.PersistenceBase;
import com.assaabloy.shared.dsr.model.internal.command.DeviceSpecificCommand;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointSystemConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public class DoorConfigFilterChainImpl<T extends PersistenceBase> implements DoorConfigFilterChain<T> {
	/**
	 * A list of config item names that has been filtered out during processing of a collection of PersistenceBase items.
	 */
	private List<String> filteredConfigItems = new ArrayList<>();

	/**
	 * A list of nodes defining config values that has been filtered out during processing of a collection of PersistenceBase items.
	 */
	private List<String> filteredNodes = new ArrayList<>();

	/**
	 * A linked list of filters.
	 */
	private LinkedList<ConfigFilter<T>> filters = new LinkedList<>();

	/**
	 * Filters are queued in argument order, which is the order doFilter takes them out.
	 */
	private DoorConfigFilterChainImpl(ConfigFilter<T>... filters) {
		for (ConfigFilter<T> filter : filters) {
			addFilter(filter);
		}
	}

	public static DoorConfigFilterChainImpl<AccessPointConfigItem> getConfigItemFilters() {
		return new DoorConfigFilterChainImpl<>(new PrivacyConfigFilter());
	}

	public static DoorConfigFilterChainImpl<AccessPointSystemConfig> getSystemConfigItemFilters() {
		return new DoorConfigFilterChainImpl<>(new AccessPointSystemConfigFilter());
	}

	private void addFilter(ConfigFilter filter) {
		this.filters.add(filter);
	}

	@Override
	public boolean doFilter(Set<T> configItems, Map<FilterParamters, Object> map) {
		boolean result = false;

		if (!this.filters.isEmpty()) {
			// remove() takes the head filter out for good, so a second doFilter call on the same
			// chain reaches the next filter, and an exhausted chain returns false without
			// filtering.
			result = this.filters.remove().doFilter(configItems, map, this);
		}

		return result;
	}

	@Override
	public boolean doFilter(DeviceSpecificCommand deviceSpecificCommand, Map<FilterParamters, Object> map) {
		boolean result = false;

		if (!this.filters.isEmpty()) {
			result = this.filters.remove().doFilter(deviceSpecificCommand, map, this);
		}

		return result;
	}

	@Override
	public List<String> getFilteredConfigItems() {
		// Callers get a read-only view of the live list, so names added later by filters still
		// show up in it.
		return Collections.unmodifiableList(filteredConfigItems);
	}

	@Override
	public void addFilteredConfigItems(List<String> filteredConfigItems) {
		// Names are appended, so duplicates reported by more than one filter are kept.
		this.filteredConfigItems.addAll(filteredConfigItems);
	}

	@Override
	public List<String> getFilteredNodes() {
		return Collections.unmodifiableList(filteredNodes);
	}

	@Override
	public void addFilteredNodes(List<String> filteredNodes) {
		this.filteredNodes.addAll(filteredNodes);
	}

	@Override
	public void logFilteredItems(Logger logger, Door door) {
		// Only config item names are logged, never filtered nodes, and nothing is logged when the
		// list is empty.
		for (String config : getFilteredConfigItems()) {
			logger.debug(String.format("SKIPPED: %1s for access point %2s", config, door.getId()));
		}
	}

	@Override
	public void logFilteredItemsForImportedDoor(Logger logger, ImportedDoor door) {
		for (String config : getFilteredConfigItems()) {
			logger.debug(String.format("SKIPPED: %1s for access point %2s", config, door.getId()));
		}
	}

}
