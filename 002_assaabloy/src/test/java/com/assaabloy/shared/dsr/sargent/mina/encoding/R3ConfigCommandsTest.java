/*
 * Turns device configuration into R3 commands: an XML command document passed through the
 * system-config filter chain, a settings DTO passed to ConfigCommandFactory, the JVM's default
 * time zone and a calendar. It then encodes each command on the CodecLink server session and
 * compares the packet body with fixed hex. Several tests also feed the encoded packet to the lock
 * session's decoder and check what comes back. The filter-chain tests call doFilter before reading
 * the XML, because the chain edits the command's XML in place.
 */
package com.assaabloy.shared.dsr.sargent.mina.encoding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.assaabloy.shared.dsr.exception.UnrecoverableDsrRuntimeException;
import com.assaabloy.shared.dsr.model.dto.AccessPointDeviceSpecificCommandsDto;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.command.DeviceSpecificCommand;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointAlarm;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointFilters;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointSystemConfig;
import com.assaabloy.shared.dsr.model.internal.config.AlarmDefinition;
import com.assaabloy.shared.dsr.model.internal.config.ConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.ConfigType;
import com.assaabloy.shared.dsr.model.internal.config.SystemConfig;
import com.assaabloy.shared.dsr.sargent.config.ConfigCommandFactory;
import com.assaabloy.shared.dsr.sargent.config.DoorConfigFilterChain;
import com.assaabloy.shared.dsr.sargent.config.DoorConfigFilterChain.FilterParamters;
import com.assaabloy.shared.dsr.sargent.config.DoorConfigFilterChainImpl;
import com.assaabloy.shared.dsr.sargent.config.XMLParseUtil;
import com.assaabloy.shared.dsr.sargent.model.Calendar;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandDefineCalendar;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandSetConfig;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandSetSystemConfig;
import com.assaabloy.shared.dsr.sargent.r3.generated.SystemConfigItem;
import com.assaabloy.shared.dsr.sargent.r3.generated.SystemConfigItemLimit;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueBoolean;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueByte;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;
import com.assaabloy.stg.commons.collections.Pair;

import java.io.StringReader;
import java.time.Instant;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class R3ConfigCommandsTest {
    /**
     * Two SETCONFIG items (a U8 and a hex STRING) and one SYSTEMCONFIG item whose value, 5000, is
     * above the 2400 user limit that doorWithUserLimit gives the door.
     */
    private static final String XML = "<commands>\n"
            + "    <SETCONFIG>\n"
            + "        <config>\n"
            + "            <paramname>0</paramname>\n"
            + "            <paramvalue paramtype=\"U8\">5</paramvalue>\n"
            + "        </config>\n"
            + "        <config>\n"
            + "            <paramname>12</paramname>\n"
            + "            <paramvalue paramtype=\"STRING\">00FF10</paramvalue>\n"
            + "        </config>\n"
            + "    </SETCONFIG>\n"
            + "    <SYSTEMCONFIG>\n"
            + "        <config>\n"
            + "            <systemconfigid>0</systemconfigid>\n"
            + "            <systemConfigValue>5000</systemConfigValue>\n"
            + "        </config>\n"
            + "    </SYSTEMCONFIG>\n"
            + "</commands>\n";
    /**
     * JUnit creates a new test instance for each test method, so each test gets fresh server and
     * lock sessions and no session attributes carry over.
     */
    private final CodecLink link;

    R3ConfigCommandsTest() throws Exception {
        link = new CodecLink();
    }

    /** The body of the cleartext packet the server sends for the command. */
    private String sent(Command command) throws Exception {
        // Strips the 6-byte header and the trailing checksum byte, the layout
        // R3ProtocolCodecTest.packet builds. The first body byte is the body length: "0514030005"
        // is 5 bytes long.
        byte[] packet = link.encode(link.server, command);
        return HexStringUtils.toHex(Arrays.copyOfRange(packet, 6, packet.length - 1));
    }

    private Command readByLock(Command command) throws Exception {
        // Only the first decoded message is returned; each call feeds exactly one encoded packet.
        return (Command) link.send(link.server, link.lock, command).get(0);
    }

    /**
     * The door carries one system-config limit, USERS, with its code taken from the enum ordinal
     * and a maximum of 2400. The chain reads the door and the firmware version from this map.
     */
    private static Map<FilterParamters, Object> doorWithUserLimit(String firmwareVersion) {
        SystemConfig users = new SystemConfig();
        users.setConfigCode(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_USERS.ordinal());
        users.setConfigName("USERS");
        AccessPointSystemConfig limit = new AccessPointSystemConfig();
        limit.setSystemConfig(users);
        limit.setSysConfigMaxValue("2400");
        Door door = new Door();
        door.setId("door-1");
        door.getDoorSystemConfig().add(limit);
        Map<FilterParamters, Object> map = new EnumMap<>(FilterParamters.class);
        map.put(FilterParamters.DOOR, door);
        map.put(FilterParamters.DEVICE_FIRMWARE_VERSION, firmwareVersion);
        return map;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        // getElementsByTagName searches all descendants, not only direct children; the XML here
        // nests config elements only one level under their section, so each section yields just
        // its own items.
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    @Test
    void configItemsFromXmlBecomeSetConfigAndSystemConfigCommands() throws Exception {
        DeviceSpecificCommand command = new DeviceSpecificCommand(XML);
        DoorConfigFilterChain<AccessPointSystemConfig> chain = DoorConfigFilterChainImpl.getSystemConfigItemFilters();
        // With firmware "3_0p09_cx_v3530" the chain keeps every node and reports none as filtered.
        assertTrue(chain.doFilter(command, doorWithUserLimit("3_0p09_cx_v3530")));
        assertTrue(chain.getFilteredNodes().isEmpty());

        // The XML is parsed again after filtering, so any change the chain made is what gets
        // encoded.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(command.getCommandXml()))).getDocumentElement();
        List<String> sent = new ArrayList<>();
        for (Element setConfig : children(root, "SETCONFIG")) {
            for (Element config : children(setConfig, "config")) {
                sent.add(sent(XMLParseUtil.parseConfigCommand(config)));
            }
        }
        for (Element systemConfig : children(root, "SYSTEMCONFIG")) {
            for (Node config : children(systemConfig, "config")) {
                // The pair holds the system config id on the left and the value on the right; the
                // id is mapped back to its limit enum through intToEnum.
                Pair<String, String> limit = XMLParseUtil.parseSystemConfigCommand(config);
                sent.add(sent(new CommandSetSystemConfig(SystemConfigItem.SYSTEMCONFIGITEM_LIMITS,
                        SystemConfigItemLimit.intToEnum(Integer.parseInt(limit.getLeft())), limit.getRight())));
            }
        }
        // The users limit above the door's maximum is sent as the maximum, 2400.
        assertEquals(Arrays.asList("0514030005", "0714050C00FF10", "0818000103006009"), sent);
    }

    /**
     * On firmware "3_0p05n18" the chain strips the SYSTEMCONFIG part and names each dropped item,
     * here USERS, while the SETCONFIG part stays.
     */
    @Test
    void systemConfigIsLeftOutForFirmwareWithoutIt() {
        DeviceSpecificCommand command = new DeviceSpecificCommand(XML);
        DoorConfigFilterChain<AccessPointSystemConfig> chain = DoorConfigFilterChainImpl.getSystemConfigItemFilters();
        // The return value of doFilter is not checked here; only the filtered names and the
        // rewritten XML are.
        chain.doFilter(command, doorWithUserLimit("3_0p05n18"));
        assertEquals(Collections.singletonList("USERS"), chain.getFilteredNodes());
        assertTrue(command.getCommandXml().contains("<SETCONFIG>"));
        assertTrue(!command.getCommandXml().contains("systemconfigid"));
    }

    @Test
    void deviceSettingsBecomeCommandsTheLockReads() throws Exception {
        AccessPointConfigItem description = new AccessPointConfigItem();
        description.setConfigItem(new ConfigItem("CONFIGITEM_LOCKDESCRIPTION", ConfigType.STRING, null));
        description.setValue("Lobby");
        AccessPointFilters filters = new AccessPointFilters();
        filters.setTarget(1);
        // The factory must turn this bit string with target 1 into the same body that
        // R3ProtocolCodecTest expects for CommandFilters with FILTERSELECT_REPORTING and "FF010a".
        filters.setFiltersBitString("0100000000100");
        AlarmDefinition doorAjar = new AlarmDefinition();
        doorAjar.setAlarmCode(1);
        AccessPointAlarm alarm = new AccessPointAlarm();
        alarm.setAlarm(doorAjar);
        alarm.setAlarmMode(2);
        // Reuses the USERS limit from doorWithUserLimit, which has a maximum of 2400. The value
        // 300 is below that maximum, so it is sent unchanged.
        AccessPointSystemConfig users = ((Door) doorWithUserLimit("").get(FilterParamters.DOOR))
                .getDoorSystemConfig().iterator().next();
        users.setSystemConfigValue("300");
        AccessPointDeviceSpecificCommandsDto settings = new AccessPointDeviceSpecificCommandsDto();
        settings.setAccessPointConfigItems(new HashSet<>(Collections.singletonList(description)));
        settings.setAccessPointFilterConfig(new HashSet<>(Collections.singletonList(filters)));
        settings.setAccessPointAlarmConfig(new HashSet<>(Collections.singletonList(alarm)));
        settings.setAccessPointSystemConfig(new HashSet<>(Collections.singletonList(users)));

        List<String> sent = new ArrayList<>();
        // The factory returns one command for each setting, in this order: config items, filters,
        // alarms, then system config. The expected list below depends on that order.
        for (Command command : new ConfigCommandFactory().createDeviceSettingCommands(settings)) {
            sent.add(sent(command));
            // The lock's decoder must recognise each packet as the same command code that was
            // sent.
            assertEquals(command.getCommand(), readByLock(command).getCommand());
        }
        // Worked bytes: the description body starts with its length, 9, and ends with the ASCII
        // bytes of "Lobby". The USERS value 300 (0x012C) is written low byte first, as 2C 01.
        assertEquals(Arrays.asList("091407034C6F626279", "061701FF010A", "04160102", "0818000103002C01"), sent);

        // CALLBACKLATER is declared here as U16, while R3ProtocolCodecTest sends it as a byte
        // value; the factory refuses to build the command and throws.
        ConfigItem wrongType = new ConfigItem("CONFIGITEM_CALLBACKLATER", ConfigType.U16, "5");
        assertThrows(UnrecoverableDsrRuntimeException.class, () -> new ConfigCommandFactory().createSetConfigCommand(wrongType));
    }

    @Test
    void daylightSavingItemsFollowTheServersZone() throws Exception {
        // The default zone is changed for the whole JVM, so it is saved here and restored in the
        // finally block.
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            // UTC has no daylight saving, so no DST items are produced.
            assertTrue(new ConfigCommandFactory().createDSTConfigItemSet().isEmpty());

            ZoneId zone = ZoneId.of("America/New_York");
            // The checks need a zone that is in daylight time now; if New York is not, Sydney is
            // used.
            if (!zone.getRules().isDaylightSavings(Instant.now())) {
                zone = ZoneId.of("Australia/Sydney");
            }
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
            // The zone is in daylight time now, so its next transition is the one that leaves it;
            // its local hour before the change must appear among the values.
            ZoneOffsetTransition end = zone.getRules().nextTransition(Instant.now());
            List<Command> commands = new ConfigCommandFactory().createDSTConfigItemSet();
            List<String> items = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (Command command : commands) {
                CommandSetConfig read = (CommandSetConfig) readByLock(command);
                // Only the suffix after CONFIGITEM_DST_ is kept, so the list below names SET, MODE
                // and the FORWARD and BACK groups.
                items.add(read.getConfigParameterValue().getConfigItem().name().replace("CONFIGITEM_DST_", ""));
                // SET is read back as a boolean and every other DST item as a byte value.
                values.add(read.getConfigParameterValue() instanceof ConfigParameterValueBoolean
                        ? ((ConfigParameterValueBoolean) read.getConfigParameterValue()).getValue()
                        : ((ConfigParameterValueByte) read.getConfigParameterValue()).getValue());
            }
            assertEquals(Arrays.asList("SET", "MODE", "FORWARD_MONTH", "FORWARD_DOW", "FORWARD_OOD", "FORWARD_HOUR",
                    "FORWARD_MINUTE", "FORWARD_ADJUST", "BACK_MONTH", "BACK_DOW", "BACK_OOD", "BACK_HOUR", "BACK_MINUTE",
                    "BACK_ADJUST"), items);
            // Set (the zone leaves daylight time next), mode, and the fixed months, weekdays and
            // occurrences; the hours follow the zone's transitions.
            assertEquals(Arrays.asList(true, 2, 3, 1, 2), values.subList(0, 5));
            // Indexes 8 to 10 are BACK_MONTH, BACK_DOW and BACK_OOD. The hours, minutes and
            // adjusts in between and after depend on the zone, so they are not compared exactly.
            assertEquals(Arrays.asList(11, 1, 1), values.subList(8, 11));
            assertTrue(values.contains(end.getDateTimeBefore().getHour()));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    void calendarDefinitionCarriesItsDaysAndTheLockReadsThemBack() throws Exception {
        Calendar calendar = new Calendar();
        calendar.setCalendarNumber(3);
        calendar.setDay(0, 1, true);
        calendar.setDay(1, 9, true);
        calendar.setDay(11, 31, true);
        // Each month takes 4 bytes, 48 for the year, and day d sets bit (d-1)%8 of byte (d-1)/8.
        // Day 1 gives 01, day 9 gives the second byte's bit 0, and day 31 gives bit 6 of the
        // fourth byte, 0x40. The leading 0x33 is the body length: 3 + 48 = 51.
        assertEquals("330C03" + "01000000" + "00010000" + "00000000".repeat(9) + "00000040",
                sent(new CommandDefineCalendar(calendar)));

        // The lock decodes the packet back into a calendar with the same number and the same month
        // bytes.
        Calendar read = ((CommandDefineCalendar) readByLock(new CommandDefineCalendar(calendar))).getFieldParser().getValue();
        assertEquals(3, read.getCalendarNumber());
        assertEquals(HexStringUtils.toHex(calendar.getMonthsAsByteArray()), HexStringUtils.toHex(read.getMonthsAsByteArray()));
        // A calendar built from only a number has no days set, so all 48 month bytes are zero.
        assertEquals("330C05" + "00".repeat(48), sent(new CommandDefineCalendar(5)));
    }
}
