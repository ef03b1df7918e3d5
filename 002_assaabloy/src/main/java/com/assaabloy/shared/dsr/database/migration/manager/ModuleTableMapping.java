package com.assaabloy.shared.dsr.database.migration.manager;

import com.assaabloy.shared.dsr.database.migration.manager.api.Module;
import com.assaabloy.shared.dsr.database.migration.manager.api.NamingStratergy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Enum <ModuleTableMapping>.
 */
public enum ModuleTableMapping {

	/** The instance of ModuleTableMapping */
	INSTANCE;

	/** The mapping. */
	private final Map<Module, List<String>> mapping = new HashMap<Module, List<String>>(
			2);

	/** The storage module tables. */
	private final String[] storageModuleTables = { "doortype", "accesspoint",
			"accesspoint_doorattributes", "accesspointendpoints",
			"communicationendpoint", "accesspointendpoints", "schedule",
			"alarmlogentry", "alarmlogdata", "logentry", "logdata",
			"accesspointmode", "accesspointmodedoors", "authorization",
			"authorization_authorizationTypes", "authorizationdoors",
			"authorizationusers", "dayexception", "dayexception_timeperiod",
			"dayexceptiongroup", "dayexceptiongroup_dayexceptions", "dayperiod",
			"dayperiod_timeperiod", "dayperiod_weekday",
			"schedule_dayexcptgroups", "schedule_dayperiods", "configitem",
			"defaultconfig", "defaultconfigconfigitems", "user",
			"usercredential", "userflag" };

	/** The sargent module tables. */
	private final String[] sargentModuleTables = { "s2door", "accesspointmode",
			"authorization", "authorization_userids", "exception",
			"exceptiongroup", "exceptiongroup_exceptions",
			"scheduleexceptiongroupmapper", "sargentuser", "usecount",
			"calendar", "month", "timezone", "timezoneweekday" };

	/**
	 * Instantiates a new module table mapping.
	 */
	private ModuleTableMapping() {
		// Initialize map with module specific tables.
		mapping.put(Module.STORAGE,
				Collections.unmodifiableList(asList(storageModuleTables,
						Module.STORAGE)));
		// Lists are built once with the enum instance, keep array order and hold names already
		// passed through each module's naming strategy. They are unmodifiable, and
		// truncateModuleTables deletes in reverse of this order.
		mapping.put(Module.SARGENT,
				Collections.unmodifiableList(asList(sargentModuleTables,
						Module.SARGENT)));
	}

	/**
	 * <as list.
	 * 
	 * @param array
	 *            the array
	 * @param module
	 *            the module
	 * @return the list>
	 */
	private List<String> asList(final String[] array, final Module module) {
		// The strategy comes from the module being mapped, so each array is named by its own
		// module's rules.
		NamingStratergy stratergy = module.getNamingStratergy();
		List<String> list = new ArrayList<String>(array.length);
		for (String element : array) {
			list.add(stratergy.getTableName(element));
		}
		return list;
	}

	/**
	 * Gets the tables.
	 * 
	 * @param module
	 *            the module
	 * @return the tables
	 */
	public List<String> getTables(Module module) {
		// Returns null for a module with no entry; only STORAGE and SARGENT are mapped.
		return mapping.get(module);
	}
}
