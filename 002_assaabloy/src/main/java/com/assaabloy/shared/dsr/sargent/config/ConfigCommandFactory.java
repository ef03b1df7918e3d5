/*
 * Builds device command objects from internal configuration models and from the server's time
 * zone. Every single-parameter setting, including each daylight-saving item, goes through
 * createSetConfigCommand. That method maps the item name to the generated enum, checks the value's
 * type against the type declared in ConfigConstants, and wraps it in a typed parameter value.
 * createDeviceSettingCommands gathers generic items, filters, alarms and system limits from one
 * DTO into a single list in that order. createDSTConfigItemSet derives a fixed 14-command
 * daylight-saving sequence from the zone's offset transitions on either side of now, and the class
 * holds no state besides its static logger.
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
     * Resolves the item's name with Enum.valueOf, so a name matching no generated ConfigItem
     * constant throws IllegalArgumentException before any type check runs.
     */
    public CommandSetConfig createSetConfigCommand(ConfigItem internalConfigItem) {
        com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem r3ConfigItem = com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem
                .valueOf(internalConfigItem.getName());
        ConfigValue internalValue = internalConfigItem.getValue();
        return new CommandSetConfig(createConfigParameterValue(r3ConfigItem, internalValue));
    }

    /**
     * Copies each item's name, declared value type and raw value into a fresh internal ConfigItem
     * so it follows the same path as a standalone setting; one command is produced per element, in
     * the set's iteration order.
     */
    private List<CommandSetConfig> createConfigItemCommands(Set<AccessPointConfigItem> configItems) {
        List<CommandSetConfig> commands = new ArrayList<>();
        for (AccessPointConfigItem configItem : configItems) {
            ConfigItem item = new ConfigItem(configItem.getConfigItem().getName(),
                    configItem.getConfigItem().getValueType(),
                    configItem.getValue());
            commands.add(createSetConfigCommand(item));
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(commands);
        }
        return commands;
    }

    /**
     * Concatenates the four setting groups in a fixed order (generic items, filters, alarms,
     * system limits) and the returned list keeps that order; a null or empty group contributes
     * nothing, so an all-empty DTO yields an empty list.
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
            // Target 1 selects the reporting filter and any other value falls back to recording; a
            // null target makes intValue() throw NullPointerException.
            FilterSelect target = filterConfig.getTarget().intValue() == 1 ? FilterSelect.FILTERSELECT_REPORTING
                    : FilterSelect.FILTERSELECT_RECORDING;
            StringBuilder result = new StringBuilder();
            // The encoded filter string is the "FF" prefix followed by one even-length hex token
            // per '1' position, so a bit string with no '1' yields "FF" alone.
            result.append("FF");
            String filtersBitString = filterConfig.getFiltersBitString();
            // Walks the index of each '1' character and skips every other character: for "0101"
            // the indexes are 1 and 3, giving "FF0103".
            for (int index = filtersBitString.indexOf("1"); index >= 0; index = filtersBitString.indexOf("1", index+1)) {
                String hexValue = Integer.toHexString(index);
                // Integer.toHexString gives lowercase digits with no padding, so odd-length
                // results get a leading zero: index 10 becomes "0a", 255 stays "ff", 256 becomes
                // "0100".
                if (hexValue.length() %2 != 0) {
                    hexValue="0"+hexValue;
                }
                result.append(hexValue);
            }

            if (!StringUtils.isEmpty(result.toString())) {
                commands.add(new CommandFilters(target, result.toString()));
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(commands);
        }
        return commands;
    }

    private List<CommandAlarmConfig> createSetAlarmConfigCommands(Set<AccessPointAlarm> alarmsConfig) {
        List<CommandAlarmConfig> commands = new ArrayList<>();
        for (AccessPointAlarm alarmConfig : alarmsConfig) {
            // Each alarm gets its own command wrapping a one-element list, rather than one command
            // carrying all alarms.
            List<Alarm> alarmList = new ArrayList<Alarm>(1);
            // The numeric alarm code is converted through AlarmID.intToEnum, while the alarm mode
            // is passed through unchanged.
            AlarmID alarmId = AlarmID.intToEnum(alarmConfig.getAlarm().getAlarmCode());
            Alarm alarm = new Alarm(alarmId, alarmConfig.getAlarmMode());
            alarmList.add(alarm);
            commands.add(new CommandAlarmConfig(alarmList));
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(commands);
        }
        return commands;
    }

    private List<CommandSetSystemConfig> createSetSystemConfigCommands(Set<AccessPointSystemConfig> systemConfig) {
        List<CommandSetSystemConfig> commands = new ArrayList<>();
        for (AccessPointSystemConfig setSystemConfig : systemConfig) {
            // Logged at info for every entry, unlike the debug-only summary of the finished list.
            LOGGER.info("setconfigvalue : {} ", setSystemConfig.getSystemConfigValue());
            // Every system setting is sent under the LIMITS item; only the sub-item, taken from
            // the config code, and the value differ between commands.
            CommandSetSystemConfig command = new CommandSetSystemConfig(SystemConfigItem.SYSTEMCONFIGITEM_LIMITS,
                    SystemConfigItemLimit.intToEnum(setSystemConfig.getSystemConfig().getConfigCode().intValue()),
                    setSystemConfig.getSystemConfigValue());
            commands.add(command);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(commands);
        }
        return commands;
    }

    private ConfigParameterValue createConfigParameterValue(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem r3ConfigItem,
            ConfigValue internalValue) {
        ConfigParameterValue configParameterValue = null;
        // Looks up the declared type by the generated constant's name, so the map's keys must be
        // those names; if the lookup yields null, switching on it throws NullPointerException.
        ConfigType configType = ConfigConstants.configItems.get(r3ConfigItem.name());
        switch (configType) {
        case BOOL:
            // Each typed case rejects a value whose own type differs from the declared one, for
            // example a U16 value for a U8 item, instead of converting it.
            if (internalValue.getValueType() != ConfigType.BOOL) {
                throw new UnrecoverableDsrRuntimeException("Wrong datatype for parameter: " + r3ConfigItem.name());
            }
            configParameterValue = new ConfigParameterValueBoolean(r3ConfigItem, internalValue.getBoolValue());
            break;
        case U8:
            if (internalValue.getValueType() != ConfigType.U8) {
                throw new UnrecoverableDsrRuntimeException("Wrong datatype for parameter: " + r3ConfigItem.name());
            }
            // U8, U16 and U32 all pass intValue(); the width is expressed only by which parameter
            // class is chosen.
            configParameterValue = new ConfigParameterValueByte(r3ConfigItem, internalValue.getIntValue().intValue());
            break;
        case U16:
            if (internalValue.getValueType() != ConfigType.U16) {
                throw new UnrecoverableDsrRuntimeException("Wrong datatype for parameter: " + r3ConfigItem.name());
            }
            configParameterValue = new ConfigParameterValueShort(r3ConfigItem, internalValue.getIntValue().intValue());
            break;
        case U32:
            if (internalValue.getValueType() != ConfigType.U32) {
                throw new UnrecoverableDsrRuntimeException("Wrong datatype for parameter: " + r3ConfigItem.name());
            }
            configParameterValue = new ConfigParameterValueInt(r3ConfigItem, internalValue.getIntValue().intValue());
            break;
        case STRING:
            if (internalValue.getValueType() != ConfigType.STRING) {
                throw new UnrecoverableDsrRuntimeException("Wrong datatype for parameter: " + r3ConfigItem.name());
            }
            // Only the scheduler item is encoded as a hex string; all other strings go out as
            // plain strings.
            if (usingHexString(r3ConfigItem)) {
                configParameterValue = new ConfigParameterValueHexString(r3ConfigItem,
                        internalValue.getStringValue());
            } else {
                configParameterValue = new ConfigParameterValueString(r3ConfigItem,
                        internalValue.getStringValue());
            }
            break;
        // EMPTY carries no payload, so the internal value and its type are not checked at all.
        case EMPTY:
            configParameterValue = new ConfigParameterValueEmpty(r3ConfigItem);
            break;
        // Any other type leaves the result null, and the caller wraps that null in
        // CommandSetConfig.
        default:
            break;
        }
        return configParameterValue;
    }
    
    /**
     * XMLParseUtil applies the same rule when it builds string values.
     */
    private boolean usingHexString(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem r3ConfigItem) {
        return r3ConfigItem.equals(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_SCHEDULER_HOD);
    }
    
	/**
	 * Produces commands only while the server's default zone is currently on daylight time;
	 * otherwise, or on any exception, returns an empty immutable list. Because the list building
	 * also runs inside the try, a null transition or a type mismatch raised by
	 * createSetConfigCommand ends as that empty list, with only the message logged.
	 */
	public List<Command> createDSTConfigItemSet() {
		try{
		ZonedDateTime now = ZonedDateTime.now(ZoneId.of(ZoneId.systemDefault().toString()));
		ZoneId z = now.getZone();
		ZoneRules zoneRules = z.getRules();
		Boolean isDstApplicable = zoneRules.isDaylightSavings(now.toInstant());
		if (isDstApplicable) {
			// The previous transition started the current daylight period and the next one ends
			// it, for example a +1h change followed later by a -1h change.
			ZoneOffsetTransition nextTransition = zoneRules.nextTransition(now.toInstant());
			return createDSTConfigItemListFromTimezoneInfo(zoneRules.previousTransition(now.toInstant()), nextTransition);
		}
		
		}catch (Exception e) {
		    	LOGGER.error("Exception while reading server timezone "+e.getMessage());
		}
		return Collections.emptyList();
	}
	
	private List<Command> createDSTConfigItemListFromTimezoneInfo(ZoneOffsetTransition forwardTransition, ZoneOffsetTransition nextTransition) {
		List<Command> commandList = new ArrayList<>();
		
		// Back values come from the transition that ends daylight time, and getDateTimeBefore is
		// the local time just before it. A one-hour fall-back at 02:00 daylight time gives hour 2,
		// minute 0 and duration -PT1H.
		Duration dur = nextTransition.getDuration();
		int hourOfDay = nextTransition.getDateTimeBefore().getHour();
		int minOfHour = nextTransition.getDateTimeBefore().getMinute();
		
		// abs() turns the change into a magnitude: -PT1H gives 60 and a half-hour shift gives 30.
		Long adjustDurationInMin = dur.abs().toMinutes();
		// The forward items come from the transition that started daylight time.
		int fwdHourOfDay = forwardTransition.getDateTimeBefore().getHour();
		int fwdMinOfHour = forwardTransition.getDateTimeBefore().getMinute();
		Long fwdAdjustDurationInMin = forwardTransition.getDuration().abs().toMinutes();
		
		CommandSetConfig commandCONFIGITEM_DST_SET;
				
		// DST_SET is 1 when the upcoming transition moves clocks back (negative duration), the
		// case reached from createDSTConfigItemSet during daylight time; a forward next transition
		// gives 0.
		if(dur.isNegative()){
			// Each value is passed as a decimal string with an explicit ConfigType, so
			// ConfigConstants must declare every DST item with that same type or
			// createSetConfigCommand throws.
			commandCONFIGITEM_DST_SET = createSetConfigCommand(new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_SET.name(), ConfigType.BOOL ,Integer.toString(1)));
		}else{
			commandCONFIGITEM_DST_SET = createSetConfigCommand(new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_SET.name(), ConfigType.BOOL ,Integer.toString(0)));
		}
		
		// Mode, months, day-of-week and occurrence values are fixed constants. Only hour, minute
		// and adjust come from the transitions: the forward items from the one that started
		// daylight time, the back items from the one that ends it.
		CommandSetConfig commandCONFIGITEM_DST_MODE			= createSetConfigCommand(new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_MODE.name(), ConfigType.U8 ,Integer.toString(2)));		
		
		CommandSetConfig commandCONFIGITEM_DST_FWD_MONTH	= createSetConfigCommand(new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_FORWARD_MONTH.name(),ConfigType.U8 ,"3"));
		CommandSetConfig commandCONFIGITEM_DST_FWD_DOW   	= createSetConfigCommand(new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_FORWARD_DOW.name(),ConfigType.U8 ,"1"));
		CommandSetConfig commandCONFIGITEM_DST_FWD_OO    	= createSetConfigCommand(new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_FORWARD_OOD.name(),ConfigType.U8 ,"2"));
		// A spring-forward at 02:00 standard time by one hour gives forward hour 2, minute 0 and
		// adjust 60.
		CommandSetConfig commandCONFIGITEM_DST_FWD_HOUR 	= createSetConfigCommand(new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_FORWARD_HOUR.name(),ConfigType.U8 ,Integer.toString(fwdHourOfDay)));  
		CommandSetConfig commandCONFIGITEM_DST_FWD_MINUTE 	= createSetConfigCommand(new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_FORWARD_MINUTE.name(),ConfigType.U8 , Integer.toString(fwdMinOfHour)));
		CommandSetConfig commandCONFIGITEM_DST_FWD_ADJUST 	= createSetConfigCommand(new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_FORWARD_ADJUST.name(),ConfigType.U8 ,Long.toString(fwdAdjustDurationInMin)));
	
		CommandSetConfig commandCONFIGITEM_DST_BK_MONTH		= createSetConfigCommand(new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_BACK_MONTH.name(),ConfigType.U8 ,"11"));
		CommandSetConfig commandCONFIGITEM_DST_BK_DOW		= createSetConfigCommand(new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_BACK_DOW.name(),ConfigType.U8 ,"1"));
		CommandSetConfig commandCONFIGITEM_DST_BK_OO		= createSetConfigCommand(new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_BACK_OOD.name(),ConfigType.U8 ,"1"));
		CommandSetConfig commandCONFIGITEM_DST_BK_HOUR		= createSetConfigCommand(new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_BACK_HOUR.name(),ConfigType.U8 ,Integer.toString(hourOfDay)));
		CommandSetConfig commandCONFIGITEM_DST_BK_MINUTE	= createSetConfigCommand(new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_BACK_MINUTE.name(),ConfigType.U8 ,Integer.toString(minOfHour)));
		CommandSetConfig commandCONFIGITEM_DST_BK_ADJUST	= createSetConfigCommand(new ConfigItem(com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem.CONFIGITEM_DST_BACK_ADJUST.name(),ConfigType.U8 ,Long.toString(adjustDurationInMin)));
	
		// The list always holds 14 commands in this order: the enable flag, the mode, six forward
		// items, then six back items.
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
