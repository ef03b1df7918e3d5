/*
 * Turns internal door configuration into R3 device commands. createDeviceSettingCommands splits a
 * settings DTO into config items, filter selections, alarm modes and system limits, and converts
 * each group with its own private builder. createSetConfigCommand is the shared path: it maps one
 * named item to a typed parameter value and checks the item's type against ConfigConstants.
 * createDSTConfigItemSet reads the server's time zone and, only while daylight saving is in
 * effect, builds a fixed sequence of DST set-config commands from the next offset transition. The
 * factory holds no state besides its logger.
 */
package com.assaabloy.shared.dsr.sargent.config;

import com.assaabloy.shared.dsr.exception.UnrecoverableDsrRuntimeException;
import com.assaabloy.shared.dsr.model.dto.AccessPointDeviceSpecificCommandsDto;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointAlarm;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointFilters;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointSystemConfig;
import com.assaabloy.shared.dsr.model.internal.config.ConfigConstants;
import com.assaabloy.shared.dsr.model.internal.config.ConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.ConfigType;
import com.assaabloy.shared.dsr.model.internal.config.ConfigValue;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandAlarmConfig;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandFilters;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandSetConfig;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandSetSystemConfig;
import com.assaabloy.shared.dsr.sargent.r3.generated.AlarmID;
import com.assaabloy.shared.dsr.sargent.r3.generated.FilterSelect;
import com.assaabloy.shared.dsr.sargent.r3.generated.SystemConfigItem;
import com.assaabloy.shared.dsr.sargent.r3.generated.SystemConfigItemLimit;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValue;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueBoolean;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueByte;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueEmpty;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueHexString;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueInt;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueShort;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueString;
import com.assaabloy.shared.dsr.sargent.xml.Alarm;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigCommandFactory {

	private static final Logger LOGGER = LogManager.getLogger(ConfigCommandFactory.class);

	/**
	 * The internal name must match an R3 ConfigItem constant exactly, since Enum.valueOf throws
	 * IllegalArgumentException for any other name; a type mismatch found during conversion
	 * surfaces here as UnrecoverableDsrRuntimeException.
	 */
	public CommandSetConfig createSetConfigCommand(ConfigItem internalConfigItem) {
		// Create the internal command
		com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem r3ConfigItem = com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.valueOf(internalConfigItem.getName());
		ConfigValue internalValue = internalConfigItem.getValue();
		return new CommandSetConfig(createConfigParameterValue(r3ConfigItem, internalValue));
	}

	private List<CommandSetConfig> createConfigItemCommands(Set<AccessPointConfigItem> configItems) {
		List<CommandSetConfig> commands = new ArrayList<>();

		for (AccessPointConfigItem configItem : configItems) {
			// A plain ConfigItem is rebuilt from the definition's name and value type plus the
			// entry's own value, so these items go through the same conversion as a single
			// set-config command.
			ConfigItem item = new ConfigItem(configItem.getConfigItem().getName(), configItem.getConfigItem().getValueType(),
					configItem.getValue());
			commands.add(createSetConfigCommand(item));
		}

		if (LOGGER.isDebugEnabled()) LOGGER.debug(commands);
		return commands;
	}

	/**
	 * Groups are appended in a fixed order: config items, filter selections, alarms, then system
	 * limits; within a group the order is the set's iteration order. CollectionUtils.isNotEmpty
	 * treats null like empty, so a missing group is skipped and a DTO with no groups yields an
	 * empty list.
	 */
	public List<Command> createDeviceSettingCommands(AccessPointDeviceSpecificCommandsDto deviceSpecificSettings) {
		List<Command> commandList = new ArrayList<>();

		Set<AccessPointConfigItem> configItems = deviceSpecificSettings.getAccessPointConfigItems();

		if (CollectionUtils.isNotEmpty(configItems)) {
			commandList.addAll(createConfigItemCommands(configItems));
		}

		Set<AccessPointFilters> filtersConfig = deviceSpecificSettings.getAccessPointFilterConfig();

		if (CollectionUtils.isNotEmpty(filtersConfig)) {
			commandList.addAll(createSetFilterConfigCommands(filtersConfig));
		}

		Set<AccessPointAlarm> alarmsConfig = deviceSpecificSettings.getAccessPointAlarmConfig();
		if (CollectionUtils.isNotEmpty(alarmsConfig)) {
			commandList.addAll(createSetAlarmConfigCommands(alarmsConfig));
		}

		Set<AccessPointSystemConfig> systemConfig = deviceSpecificSettings.getAccessPointSystemConfig();
		if (CollectionUtils.isNotEmpty(systemConfig)) {
			commandList.addAll(createSetSystemConfigCommands(systemConfig));
		}

		return commandList;
	}

	private List<CommandFilters> createSetFilterConfigCommands(Set<AccessPointFilters> filtersConfig) {
		List<CommandFilters> commands = new ArrayList<>();

		for (AccessPointFilters filterConfig : filtersConfig) {

			// A target of exactly 1 selects reporting; any other value, including 0, selects
			// recording.
			FilterSelect target = filterConfig.getTarget().intValue() == 1 ? FilterSelect.FILTERSELECT_REPORTING : FilterSelect.FILTERSELECT_RECORDING;

			StringBuilder result = new StringBuilder();
			// The payload is FF followed by one hex byte per set bit, giving that bit's position
			// in the string. For example, "01001" has ones at indices 1 and 4, giving FF0104;
			// index 10 becomes 0a and index 300 becomes 012c, because odd-length hex is
			// left-padded with a zero. Since FF is always present, each entry yields a command,
			// and an entry with no set bits sends FF alone.
			result.append("FF");

			String filtersBitString = filterConfig.getFiltersBitString();
			int index = filtersBitString.indexOf("1");
			while (index >= 0) {
				String hexValue = Integer.toHexString(index);
				if ((hexValue.length() % 2) != 0) {
					hexValue = "0" + hexValue;
				}
				result.append(hexValue);
				index = filtersBitString.indexOf("1", index + 1);
			}

			if (!StringUtils.isEmpty(result.toString())) {
				final CommandFilters commandFilters = new CommandFilters(target, result.toString());
				commands.add(commandFilters);
			}

		}

		if (LOGGER.isDebugEnabled()) LOGGER.debug(commands);
		return commands;
	}

	private List<CommandAlarmConfig> createSetAlarmConfigCommands(Set<AccessPointAlarm> alarmsConfig) {
		List<CommandAlarmConfig> commands = new ArrayList<>();

		for (AccessPointAlarm alarmConfig : alarmsConfig) {
			// Each alarm gets its own command holding a one-element list, so n alarm entries
			// produce n commands.
			List<Alarm> alarmList = new ArrayList<Alarm>(1);

			AlarmID alarmId = AlarmID.intToEnum(alarmConfig.getAlarm().getAlarmCode());
			Alarm alarm = new Alarm(alarmId, alarmConfig.getAlarmMode());
			alarmList.add(alarm);

			commands.add(new CommandAlarmConfig(alarmList));
		}

		if (LOGGER.isDebugEnabled()) LOGGER.debug(commands);
		return commands;
	}

	private List<CommandSetSystemConfig> createSetSystemConfigCommands(Set<AccessPointSystemConfig> systemConfig) {
		List<CommandSetSystemConfig> commands = new ArrayList<>();

		for (AccessPointSystemConfig setSystemConfig : systemConfig) {
			// Every entry is sent under the limits system item; only the limit, picked by the
			// entry's config code, and its value vary.
			CommandSetSystemConfig command = new CommandSetSystemConfig(SystemConfigItem.SYSTEMCONFIGITEM_LIMITS,
					SystemConfigItemLimit.intToEnum(setSystemConfig.getSystemConfig().getConfigCode()), setSystemConfig.getSystemConfigValue());
			commands.add(command);
		}

		if (LOGGER.isDebugEnabled()) LOGGER.debug(commands);
		return commands;
	}

	private ConfigParameterValue createConfigParameterValue(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem r3ConfigItem, ConfigValue internalValue) {
		// Handle different types of config data and return null if we get something we don't know about
		ConfigParameterValue configParameterValue = null;
		// The expected type comes from ConfigConstants.configItems, keyed by the R3 constant name,
		// and the value's own type must agree with it. A name missing from that map gives null,
		// and switching on a null enum throws NullPointerException.
		ConfigType configType = ConfigConstants.configItems.get(r3ConfigItem.name());
		switch (configType) {
			case BOOL:
				// Each typed case rejects a value of any other type with
				// UnrecoverableDsrRuntimeException, so a U8 value for a U16 item fails; U8, U16
				// and U32 all read getIntValue and differ only in the wrapper class.
				if (internalValue.getValueType() != ConfigType.BOOL) {
					throw new UnrecoverableDsrRuntimeException("Wrong datatype for parameter: " + r3ConfigItem.name());
				}
				configParameterValue = new ConfigParameterValueBoolean(r3ConfigItem, internalValue.getBoolValue());
				break;

			case U8:
				if (internalValue.getValueType() != ConfigType.U8) {
					throw new UnrecoverableDsrRuntimeException("Wrong datatype for parameter: " + r3ConfigItem.name());
				}
				configParameterValue = new ConfigParameterValueByte(r3ConfigItem, internalValue.getIntValue());
				break;

			case U16:
				if (internalValue.getValueType() != ConfigType.U16) {
					throw new UnrecoverableDsrRuntimeException("Wrong datatype for parameter: " + r3ConfigItem.name());
				}
				configParameterValue = new ConfigParameterValueShort(r3ConfigItem, internalValue.getIntValue());
				break;

			case U32:
				if (internalValue.getValueType() != ConfigType.U32) {
					throw new UnrecoverableDsrRuntimeException("Wrong datatype for parameter: " + r3ConfigItem.name());
				}
				configParameterValue = new ConfigParameterValueInt(r3ConfigItem, internalValue.getIntValue());
				break;

			case STRING:
				if (internalValue.getValueType() != ConfigType.STRING) {
					throw new UnrecoverableDsrRuntimeException("Wrong datatype for parameter: " + r3ConfigItem.name());
				}
				if (usingHexString(r3ConfigItem)) {
					configParameterValue = new ConfigParameterValueHexString(r3ConfigItem, internalValue.getStringValue());
				} else {
					configParameterValue = new ConfigParameterValueString(r3ConfigItem, internalValue.getStringValue());
				}
				break;

			// EMPTY items skip the type check and ignore the value.
			case EMPTY:
				configParameterValue = new ConfigParameterValueEmpty(r3ConfigItem);
				break;
			// Any other ConfigType leaves the result null, and that null is what goes into the
			// CommandSetConfig.
			default:
				break;
		}

		return configParameterValue;
	}

	private boolean usingHexString(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem r3ConfigItem) {
		// Only the scheduler HoD item is sent as a hex string
		return r3ConfigItem.equals(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_SCHEDULER_HOD);
	}

	/**
	 * Returns commands only while the server zone is in daylight saving time; outside DST, or if
	 * anything throws, it returns an empty immutable list.
	 */
	public List<Command> createDSTConfigItemSet() {
		try {
			// The zone is the JVM default, rebuilt from its id. now is taken once, so the DST
			// check and the next-transition lookup use the same instant.
			ZonedDateTime now = ZonedDateTime.now(ZoneId.of((ZoneId.systemDefault()).toString()));
			ZoneId z = now.getZone();
			ZoneRules zoneRules = z.getRules();
			Boolean isDstApplicable = zoneRules.isDaylightSavings(now.toInstant());
			if (isDstApplicable) {
				// During DST the next transition is normally the one that ends it. If the zone has
				// no further transitions this is null, and the resulting NullPointerException is
				// caught below, giving an empty list.
				ZoneOffsetTransition nextTransition = zoneRules.nextTransition(now.toInstant());
				return createDSTConfigItemListFromTimezoneInfo(nextTransition);
			}
		} catch (Exception e) {
			// Only the message is logged, and the caller gets the same empty list as for a zone
			// outside DST.
			LOGGER.error("Exception while reading server timezone " + e.getMessage());
		}
		return Collections.emptyList();
	}

	/**
	 * Builds fourteen commands in the order shown at the end. Only DST_SET and the hour, minute
	 * and adjust values come from the transition; mode, months, DOW and OOD are fixed constants.
	 * Forward and back share the same hour, minute and adjust. Each command goes through
	 * createSetConfigCommand, so if ConfigConstants declares a type different from the one given
	 * here, it throws, and createDSTConfigItemSet turns that into an empty list.
	 */
	private List<Command> createDSTConfigItemListFromTimezoneInfo(final ZoneOffsetTransition nextTransition) {
		List<Command> commandList = new ArrayList<Command>();
		// The duration is the offset after minus the offset before, so going from UTC-4 to UTC-5
		// gives -60 minutes, and abs().toMinutes() turns it into 60 for both adjust items.
		Duration dur = nextTransition.getDuration();
		// Hour and minute are the local wall-clock time just before the change, so a change at
		// 02:00 gives hour 2 and minute 0.
		int hourOfDay = nextTransition.getDateTimeBefore().getHour();
		int minOfHour = nextTransition.getDateTimeBefore().getMinute();
		Long adjustDurationInMin = dur.abs().toMinutes();

		CommandSetConfig commandCONFIGITEM_DST_SET;
		// A negative duration (clocks going back) sends DST_SET as the string "1" under type BOOL;
		// zero or positive sends "0".
		if (dur.isNegative()) {
			commandCONFIGITEM_DST_SET = createSetConfigCommand(new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_SET.name(), ConfigType.BOOL, Integer.toString(1)));
		} else {
			commandCONFIGITEM_DST_SET = createSetConfigCommand(new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_SET.name(), ConfigType.BOOL, Integer.toString(0)));
		}

		CommandSetConfig commandCONFIGITEM_DST_MODE = createSetConfigCommand(new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_MODE.name(), ConfigType.U8, Integer.toString(2)));

		CommandSetConfig commandCONFIGITEM_DST_FWD_MONTH = createSetConfigCommand(
				new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_FORWARD_MONTH.name(), ConfigType.U8, String.valueOf(3)));

		CommandSetConfig commandCONFIGITEM_DST_FWD_DOW = createSetConfigCommand(
				new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_FORWARD_DOW.name(), ConfigType.U8, String.valueOf(1)));

		CommandSetConfig commandCONFIGITEM_DST_FWD_OO = createSetConfigCommand(
				new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_FORWARD_OOD.name(), ConfigType.U8, String.valueOf(2)));

		CommandSetConfig commandCONFIGITEM_DST_FWD_HOUR = createSetConfigCommand(
				new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_FORWARD_HOUR.name(), ConfigType.U8, Integer.toString(hourOfDay)));

		CommandSetConfig commandCONFIGITEM_DST_FWD_MINUTE = createSetConfigCommand(
				new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_FORWARD_MINUTE.name(), ConfigType.U8, Integer.toString(minOfHour)));

		CommandSetConfig commandCONFIGITEM_DST_FWD_ADJUST = createSetConfigCommand(
				new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_FORWARD_ADJUST.name(), ConfigType.U8, Long.toString(adjustDurationInMin)));

		CommandSetConfig commandCONFIGITEM_DST_BK_MONTH = createSetConfigCommand(
				new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_BACK_MONTH.name(), ConfigType.U8, String.valueOf(11)));

		CommandSetConfig commandCONFIGITEM_DST_BK_DOW = createSetConfigCommand(
				new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_BACK_DOW.name(), ConfigType.U8, String.valueOf(1)));

		CommandSetConfig commandCONFIGITEM_DST_BK_OO = createSetConfigCommand(
				new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_BACK_OOD.name(), ConfigType.U8, String.valueOf(1)));

		CommandSetConfig commandCONFIGITEM_DST_BK_HOUR = createSetConfigCommand(
				new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_BACK_HOUR.name(), ConfigType.U8, Integer.toString(hourOfDay)));

		CommandSetConfig commandCONFIGITEM_DST_BK_MINUTE = createSetConfigCommand(
				new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_BACK_MINUTE.name(), ConfigType.U8, Integer.toString(minOfHour)));

		CommandSetConfig commandCONFIGITEM_DST_BK_ADJUST = createSetConfigCommand(
				new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_BACK_ADJUST.name(), ConfigType.U8, Long.toString(adjustDurationInMin)));

		// Commands are listed as set, mode, the six forward items, then the six back items.
		commandList.add(commandCONFIGITEM_DST_SET);
		commandList.add(commandCONFIGITEM_DST_MODE);
		commandList.add(commandCONFIGITEM_DST_FWD_MONTH);
		commandList.add(commandCONFIGITEM_DST_FWD_DOW);
		commandList.add(commandCONFIGITEM_DST_FWD_OO);
		commandList.add(commandCONFIGITEM_DST_FWD_HOUR);
		commandList.add(commandCONFIGITEM_DST_FWD_MINUTE);
		commandList.add(commandCONFIGITEM_DST_FWD_ADJUST);
		commandList.add(commandCONFIGITEM_DST_BK_MONTH);
		commandList.add(commandCONFIGITEM_DST_BK_DOW);
		commandList.add(commandCONFIGITEM_DST_BK_OO);
		commandList.add(commandCONFIGITEM_DST_BK_HOUR);
		commandList.add(commandCONFIGITEM_DST_BK_MINUTE);
		commandList.add(commandCONFIGITEM_DST_BK_ADJUST);

		return commandList;
	}

}
