/*
 * Turns raw protocol frames from the lock into Command objects. In a frame, byte 1 is the command
 * code, and byte 0 gives the frame length that the payload builders use. unmarshall sends the two
 * response codes to buildResponseCommand and most other codes to buildCmdCommand. buildCmdCommand
 * then picks one private builder per code, and each builder reads its fields from fixed offsets or
 * from a payload sliced from index 2. Manufacturing frames are decoded on their own by
 * unmarshallMfgCommand. The class keeps no mutable state; only the logger and the empty
 * manufacturing command are shared between calls.
 */
package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.model.internal.config.ConfigConstants;
import com.assaabloy.shared.dsr.model.internal.config.ConfigType;
import com.assaabloy.shared.dsr.sargent.exception.UnparsableDataException;
import com.assaabloy.shared.dsr.sargent.r3.command.downloadfirmware.CmdDownloadFirmware;
import com.assaabloy.shared.dsr.sargent.r3.command.downloadfirmware.DownloadFirmwareCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdMfgCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem;
import com.assaabloy.shared.dsr.sargent.r3.generated.FilterSelect;
import com.assaabloy.shared.dsr.sargent.r3.generated.NvramClearOptions;
import com.assaabloy.shared.dsr.sargent.r3.generated.ResponseType;
import com.assaabloy.shared.dsr.sargent.r3.generated.SystemConfigItem;
import com.assaabloy.shared.dsr.sargent.r3.generated.SystemConfigItemLimit;
import com.assaabloy.shared.dsr.sargent.r3.generated.SystemInfo;
import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamField;
import com.assaabloy.shared.dsr.sargent.r3.mfg.ManufacturingCommand;
import com.assaabloy.shared.dsr.sargent.r3.mfg.ManufacturingCommandGetRawADCData;
import com.assaabloy.shared.dsr.sargent.r3.mfg.ManufacturingCommandRetrieveLockState;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.AddTimeZoneFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.AlarmConfigFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.CalendarFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigItemFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValue;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueBoolean;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueByte;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueInt;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueShort;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueString;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.DateTimeFieldNoSecondParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.DateTimeFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.IntegerFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.NvramClearOptionsFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.UserParamsFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeEarlyAck;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeError;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeHasdata;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeOk;
import com.assaabloy.shared.dsr.sargent.r3.response.UpstreamDataField;
import com.assaabloy.shared.dsr.sargent.r3.response.UpstreamDataFieldNoLengthAndFieldType;
import com.assaabloy.shared.dsr.sargent.r3.response.UpstreamDataFieldNormal;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All methods are static and read the caller's array by position, so the expected byte layout of
 * each command lives entirely in the offsets used below.
 */
public final class CommandFactory
{
    private static final int CONFIG_PAYLOAD_WITH_TYPE_TYPE_POS = 3;

    /**
     * Private constructor: the class holds only static members and is never instantiated.
     */
    private CommandFactory()
    {
    }

    /**
     * One shared, stateless instance whose command code is null, byte form is empty and length is
     * zero. unmarshall hands it out for log-write and manufacturing frames, so every such result
     * wraps the same object.
     */
    private static final ManufacturingCommand MANUFACTURING_COMMAND_EMPTY = new ManufacturingCommand()
    {
        @Override
        public CmdMfgCommand getCmdMfgCommand()
        {
            return null;
        }

        @Override
        public byte[] toByteArray()
        {
            return new byte[0];
        }

        @Override
        public int getLength()
        {
            return 0;
        }
    };

    private static final Logger LOGGER = LogManager.getLogger(CommandFactory.class);

    /**
     * Decodes a general frame by matching byte 1 against each CmdCommand ordinal in turn. Java
     * bytes are signed, so a code byte of 0x80 or above is negative, matches nothing and ends in
     * UnparsableDataException. A frame shorter than two bytes throws
     * ArrayIndexOutOfBoundsException before any matching.
     */
    public static Command unmarshall(byte[] command)
    {
        // The guard means the hex string is built only when debug logging is on.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Command: " + HexStringUtils.toHex(command, " "));
        }

        CmdCommand cmdCommand = null;
        for (CmdCommand c : CmdCommand.values())
        {
            if (c.ordinal() == command[1])
            {
                cmdCommand = c;
                break;
            }
        }
        if (cmdCommand == null)
        {
            throw new UnparsableDataException("Could not unmarshall response from command");
        }

        // Both response codes share one builder, and the boolean tells it whether a packet-number
        // byte comes before the response type.
        switch (cmdCommand)
        {
            case CMD_EXTENDEDRESPONSE:
                return buildResponseCommand(command,true);
            case CMD_RESPONSE:
                return buildResponseCommand(command,false);
            case CMD_LOGWRITE:
            case CMD_MFGCOMMAND:
                // The frame's manufacturing bytes are not decoded on this path. The result wraps
                // the shared empty manufacturing command; decoding a manufacturing sub-command is
                // done by unmarshallMfgCommand, which reads byte 3.
                return new CommandMfgCommand(MANUFACTURING_COMMAND_EMPTY);
            case CMD_HANDSHAKE:
            case CMD_KILLSESSION:
            case CMD_QUERYDATETIME:
            case CMD_QUERYSERIALNUMBER:
            case CMD_QUERYVERSION:
            case CMD_RESET:
            case CMD_MANAGEUSER:
            case CMD_CLEARNVRAM:
            case CMD_ALARMLOGDUMP:
            case CMD_EVENTLOGDUMP:
            case CMD_DECLINEDLOGDUMP:
            case CMD_GETCONFIG:
            case CMD_RMTAUTHRETRY:
            case CMD_SELFTEST:
            case CMD_SETCONFIG:
            case CMD_SETDATETIME:
            case CMD_NVRAMBACKUP:
            case CMD_POWERTABLESELECTION:
            case CMD_ALARMCONFIGURE:
            case CMD_DEFINECALENDAR:
            case CMD_DEFINEEXCEPTION:
            case CMD_DEFINEEXCEPTIONGROUP:
            case CMD_DEFINETIMEZONE:
            case CMD_FILTERS:
            case CMD_SYSTEMCONFIG:
            case CMD_SYSTEMINFO:
            case CMD_PROXREADERCONFIG:
            case CMD_DOWNLOADFIRMWARE:
            case CMD_DOWNLOADFIRMWARETIMEOUT:
                // Not every code grouped here has a case in buildCmdCommand. CMD_SELFTEST,
                // CMD_NVRAMBACKUP and CMD_DOWNLOADFIRMWARETIMEOUT, for example, reach its default
                // branch and throw UnsupportedOperationException from there.
                return buildCmdCommand(command);
            default:
                // Any matched code not listed above, such as a code added to the enum later, fails
                // here.
                throw new UnsupportedOperationException("Unmarshalling of command type not supported yet: " + cmdCommand.toString());
        }
    }

    /**
     * Package-private, so callers in this package can skip the ordinal scan in unmarshall. It
     * resolves byte 1 through CmdCommand.intToEnum and treats a null result as unparsable. Codes
     * for commands without parameters build their objects without reading any payload, and the
     * rest go to a builder that knows that command's layout.
     */
    static Command buildCmdCommand(byte[] command)
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Cmd command: " + HexStringUtils.toHex(command, " "));
        }

        CmdCommand cmdCommand = CmdCommand.intToEnum(command[1]);
        if (cmdCommand == null)
        {
            throw new UnparsableDataException("Could not build command from byte array");
        }

        switch (cmdCommand)
        {
            case CMD_HANDSHAKE:
                return new CommandHandshake();
            case CMD_KILLSESSION:
                return new CommandKillSession();
            case CMD_QUERYDATETIME:
                return new CommandQueryDateTime();
            case CMD_QUERYSERIALNUMBER:
                return new CommandQuerySerialNumber();
            case CMD_QUERYVERSION:
                return new CommandQueryVersion();
            case CMD_RESET:
                return new CommandReset();
            case CMD_MANAGEUSER:
                return buildCommandUser(command);
            case CMD_CLEARNVRAM:
                return buildCommandClearNvram(command);
            case CMD_ALARMLOGDUMP:
                return buildCommandAlarmlogDump(command);
            case CMD_EVENTLOGDUMP:
                return buildCommandEventlogDump(command);
            case CMD_DECLINEDLOGDUMP:
                return buildCommandDeclinedlogDump(command);
            case CMD_GETCONFIG:
                return buildCommandGetConfig(command);
            case CMD_SETCONFIG:
                return buildCommandSetConfig(command);
            case CMD_SETDATETIME:
                return buildCommandSetDateTime(command);
            case CMD_ALARMCONFIGURE:
                return buildCommandAlarmConfig(command);
            case CMD_DEFINECALENDAR:
                return buildCommandDefineCalendar(command);
            case CMD_DEFINETIMEZONE:
                return buildCommandDefineTimeZone(command);
            case CMD_FILTERS:
                return buildCommandFilters(command);
            case CMD_SYSTEMCONFIG:
                return buildCommandSystemConfig(command);
            case CMD_SYSTEMINFO:
                return buildCommandSystemInfo(command);
            case CMD_PROXREADERCONFIG:
                return buildCommandProxConfig(command);
            case CMD_DOWNLOADFIRMWARE:
                return buildCommandDownloadFw(command);
            default:
                throw new UnsupportedOperationException("Building of command type not supported: " + cmdCommand.toString());

        }
    }

    /**
     * Byte 2, when present, is used directly as an index into SystemInfo.values(). A two-byte
     * frame falls back to SYSTEMINFO_FIRMLIMITS. A byte outside the enum's index range, including
     * a negative byte from values of 0x80 and up, throws ArrayIndexOutOfBoundsException.
     */
    private static Command buildCommandSystemInfo(byte[] command)
    {
        if (command.length > 2)
        {
            return new CommandSystemInfo(SystemInfo.values()[command[2]]);
        }
        else
        {
            return new CommandSystemInfo(SystemInfo.SYSTEMINFO_FIRMLIMITS);
        }
    }

    private static Command buildCommandProxConfig(byte[] command)
    {
        // Unlike the payload-slicing builders, this passes the whole frame, including the length
        // and code bytes, to the constructor.
        return new CommandProxReaderConfig(command);
    }

    private static Command buildCommandDownloadFw(byte[] command)
    {
        // Builds a download command with constructor argument 0. Its overridden getCommand always
        // reports the DOWNLOADFIRMWARE_DATA subcommand, and false is passed on to
        // CommandDownloadFirmware.
        DownloadFirmwareCommand downFw = new DownloadFirmwareCommand(0) {
            @Override
            protected CmdDownloadFirmware getCommand() {
                return CmdDownloadFirmware.DOWNLOADFIRMWARE_DATA;
            }
        };

        return new CommandDownloadFirmware(downFw,false);
    }

    private static Command buildCommandFilters(byte[] command)
    {
        // The filters command is always built with FILTERSELECT_RECORDING and the value "15",
        // whatever the frame holds.
        CommandFilters commandFilters = new CommandFilters(FilterSelect.FILTERSELECT_RECORDING, "15");

        return commandFilters;
    }

    private static Command buildCommandGetConfig(byte[] command)
    {
        // The payload is byte 0 minus the two header bytes, copied from index 2. For example, byte
        // 0 = 6 gives four bytes from indexes 2 to 5. A byte 0 below 2, or above 0x7F (read as
        // negative), throws NegativeArraySizeException. A byte 0 larger than the real frame makes
        // arraycopy throw IndexOutOfBoundsException.
        byte[] payLoad = new byte[command[0] - 2];
        System.arraycopy(command, 2, payLoad, 0, payLoad.length);
        ConfigItemFieldParser parser = ConfigItemFieldParser.parseGetConfigItemsQuery(payLoad);
        List<ConfigItem> configItems = new LinkedList<ConfigItem>();
        // The list keeps the order in which the parser returned the queried items, so the command
        // asks for them in that same order.
        for (ConfigParameterValue configParameterValue : parser.getValue())
        {
            configItems.add(configParameterValue.getConfigItem());
        }
        return new CommandGetConfig(configItems);
    }

    private static Command buildCommandAlarmConfig(byte[] command)
    {
        byte[] payLoad = new byte[command[0] - 2];
        // Uses the same byte 0 minus two slicing as buildCommandGetConfig. The parser is filled
        // from the payload and then handed to the command as a whole.
        System.arraycopy(command, 2, payLoad, 0, payLoad.length);
        AlarmConfigFieldParser fieldParser = new AlarmConfigFieldParser();
        fieldParser.loadFromByteArray(payLoad);

        return new CommandAlarmConfig(fieldParser);
    }

    private static Command buildCommandSetConfig(byte[] command)
    {
        byte[] payLoad = new byte[command[0]-2];
        System.arraycopy(command, 2, payLoad, 0, payLoad.length);

        // The second payload byte (frame index 3) is read unsigned as the config item code. The
        // item's enum name then keys ConfigConstants.configItems to find the value type that
        // decides which parser to use.
        ConfigItem r3ConfigItem = ConfigItem.intToEnum(ByteUtils.unsignedByteToInt(payLoad[1]));
        ConfigType configType = ConfigConstants.configItems.get(r3ConfigItem.name());
        // insert the config type byte after the first two payload bytes
        byte[] payLoadWithConfigType = new byte[payLoad.length+1];
        // Example: payload [a, b, c, d] with type ordinal T becomes [a, b, T, c, d]. The first two
        // bytes are kept, the type goes in at index 2, and the remaining bytes shift right by one.
        System.arraycopy(payLoad, 0, payLoadWithConfigType,0,2);
        // If the item has no entry in the map, configType is null and the ordinal call throws
        // NullPointerException before the switch is reached.
        payLoadWithConfigType[2] = ByteUtils.intToByte(configType.ordinal());
        System.arraycopy(payLoad, 2, payLoadWithConfigType, 3, payLoad.length-2);

        ConfigParameterValue configParameterValue;
        // Each parser receives the widened array with the type byte, not the original payload.
        // BOOL, STRING, U8, U16 and U32 are handled, and any other type throws
        // UnsupportedOperationException.
        switch (configType)
        {
            case BOOL:
                configParameterValue = ConfigParameterValueBoolean.parseConfigParameter(payLoadWithConfigType);
                break;
            case STRING:
                configParameterValue = ConfigParameterValueString.parseConfigParameter(payLoadWithConfigType);
                break;
            case U8:
                configParameterValue = ConfigParameterValueByte.parseConfigParameter(payLoadWithConfigType);
                break;
            case U16:
                configParameterValue = ConfigParameterValueShort.parseConfigParameter(payLoadWithConfigType);
                break;
            case U32:
                configParameterValue = ConfigParameterValueInt.parseConfigParameter(payLoadWithConfigType);
                break;
            default:
                throw new UnsupportedOperationException("Unmarshalling of config command with config type: " +
                        configType + "  not supported");
        }

        return new CommandSetConfig(configParameterValue);
    }

    private static Command buildCommandSystemConfig(byte[] command)
    {
        // This builder reads fixed offsets rather than a length-sliced payload. Byte 5 is the
        // limit type, read unsigned; bytes 6 and 7 hold the value; bytes 2 to 4 are not read. A
        // frame shorter than eight bytes throws from the array read or from arraycopy.
        byte limitType = command[5];
        byte[] value =  new byte[2];
        System.arraycopy(command, 6, value, 0,  2);
        // The item is always SYSTEMCONFIGITEM_LIMITS. The two value bytes are combined by
        // unsignedShortToIntInverseByteOrder and passed on as a decimal string.
        return new CommandSetSystemConfig(SystemConfigItem.SYSTEMCONFIGITEM_LIMITS, SystemConfigItemLimit.intToEnum(ByteUtils.unsignedByteToInt(limitType)), Integer.toString(ByteUtils.unsignedShortToIntInverseByteOrder(value)));
    }

    private static Command buildCommandSetDateTime(byte[] command)
    {
        // The length-sliced payload goes to DateTimeFieldParser, and only the parsed value is kept
        // for the command.
        byte[] payLoad = new byte[command[0] - 2];
        System.arraycopy(command, 2, payLoad, 0, payLoad.length);
        DateTimeFieldParser fieldParser = new DateTimeFieldParser();
        fieldParser.loadFromByteArray(payLoad);

        return new CommandSetDateTime(fieldParser.getValue());
    }

    private static Command buildCommandAlarmlogDump(byte[] command)
    {
        // The frame holds two five-byte date-times without seconds, at indexes 2 to 6 and 7 to 11.
        // copyOfRange pads with zeros when the frame ends early. For example, a 9-byte frame gives
        // a full start value but an end value of bytes 7 and 8 plus three zeros. A frame shorter
        // than the start index throws ArrayIndexOutOfBoundsException.
        byte[] start = Arrays.copyOfRange(command, 2, 7);
        byte[] end = Arrays.copyOfRange(command, 7, 12);
        DateTimeFieldNoSecondParser startDate = DateTimeFieldNoSecondParser.parseDateTimeData(start);
        DateTimeFieldNoSecondParser endDate = DateTimeFieldNoSecondParser.parseDateTimeData(end);

        return new CommandAlarmLogDump(startDate.getValue(),endDate.getValue(),false);
    }

    private static Command buildCommandEventlogDump(byte[] command)
    {
        byte[] start = Arrays.copyOfRange(command, 2, 7);
        byte[] end = Arrays.copyOfRange(command, 7, 12);
        // Event dumps add a two-byte user field at indexes 12 and 13, parsed as an integer and
        // passed with the two date bounds. Zero padding applies here too if the frame is shorter
        // than 14 bytes.
        byte[] user = Arrays.copyOfRange(command, 12, 14);
        DateTimeFieldNoSecondParser startDate = DateTimeFieldNoSecondParser.parseDateTimeData(start);
        DateTimeFieldNoSecondParser endDate = DateTimeFieldNoSecondParser.parseDateTimeData(end);
        IntegerFieldParser intUser = IntegerFieldParser.parseIntData(user);

        return new CommandEventLogDump(startDate.getValue(),endDate.getValue(),intUser.getValue(),false);
    }

    private static Command buildCommandDeclinedlogDump(byte[] command)
    {
        // Same layout as the alarm log dump: start at indexes 2 to 6 and end at 7 to 11, with no
        // user field.
        byte[] start = Arrays.copyOfRange(command, 2, 7);
        byte[] end = Arrays.copyOfRange(command, 7, 12);
        DateTimeFieldNoSecondParser startDate = DateTimeFieldNoSecondParser.parseDateTimeData(start);
        DateTimeFieldNoSecondParser endDate = DateTimeFieldNoSecondParser.parseDateTimeData(end);

        return new CommandDeclinedLogDump(startDate.getValue(),endDate.getValue(),false);
    }

    private static Command buildCommandClearNvram(byte[] command)
    {
        LOGGER.debug("BuildCommandClearNvram: " + HexStringUtils.toHex(command," "));
        // Exactly two option bytes at indexes 2 and 3 are taken, whatever byte 0 says. The parser
        // expands them into the array of clear options passed to the command.
        byte[] payload = new byte[2];
        System.arraycopy(command,2, payload, 0, 2);

        NvramClearOptionsFieldParser nvramClearOptionsFieldParser = new NvramClearOptionsFieldParser();
        nvramClearOptionsFieldParser.loadFromByteArray(payload);

        NvramClearOptions[] nvramClearOptions = nvramClearOptionsFieldParser.getValue();

        return new CommandClearNvram(nvramClearOptions);
    }

    private static Command buildCommandUser(byte[] command)
    {
        // The parser is built with a null argument and then filled from the length-sliced payload,
        // using the same byte 0 minus two rule as the other builders.
        UserParamsFieldParser fieldparser = new UserParamsFieldParser(null);
        // get user parameters from the command payload
        byte[] userParams = new byte[command[0]-2];
        System.arraycopy(command, 2, userParams, 0, userParams.length);
        fieldparser.loadFromByteArray(userParams);
        return new CommandManageUser(fieldparser);
    }

    private static Command buildCommandDefineTimeZone(byte[] command)
    {
        // Same slicing rule, and the whole loaded time-zone parser goes to the command.
        byte[] payLoad = new byte[command[0] - 2];
        System.arraycopy(command, 2, payLoad, 0, payLoad.length);
        AddTimeZoneFieldParser fieldParser = new AddTimeZoneFieldParser();
        fieldParser.loadFromByteArray(payLoad);

        return new CommandDefineTimeZone(fieldParser);
    }

    private static Command buildCommandDefineCalendar(byte[] command)
    {
        // Same slicing rule, and the whole loaded calendar parser goes to the command.
        byte[] payLoad = new byte[command[0] - 2];
        System.arraycopy(command, 2, payLoad, 0, payLoad.length);
        CalendarFieldParser fieldParser = new CalendarFieldParser();
        fieldParser.loadFromByteArray(payLoad);

        return new CommandDefineCalendar(fieldParser);
    }

    /**
     * Layout of a plain response: byte 2 is the response type, byte 3 the command or upstream
     * code, and data starts at byte 4. An extended response adds a packet-number byte at index 2,
     * and extendedShift moves every later offset by one. The packet number stays -1 for plain
     * responses and is passed to every result built here.
     */
    static Command buildResponseCommand(byte[] command, boolean extendedResponse)
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Response command: " + HexStringUtils.toHex(command, " "));
        }

        ResponseType responseType = null;
        int extendedShift = 0;
        int extendedPacketNumber = -1;
        if (extendedResponse)
        {
            // Read unsigned, so a packet byte of 0xFF gives 255 rather than -1, and -1 keeps
            // meaning that the response is not extended.
            extendedPacketNumber = ByteUtils.unsignedByteToInt(command[2]);
            LOGGER.debug("in response to packet no: " + extendedPacketNumber);
            extendedShift = 1;
        }

        // The response type is found by ordinal at index 2 plus the shift. With the same
        // signed-byte rule as unmarshall, bytes of 0x80 and up never match and end in
        // UnparsableDataException.
        for (ResponseType r : ResponseType.values())
        {
            if (r.ordinal() == command[2 + extendedShift])
            {
                responseType = r;
                break;
            }
        }

        if (responseType == null)
        {
            throw new UnparsableDataException("Could not build response from byte array");
        }

        switch (responseType)
        {
            case RESPONSETYPE_OK:
                // If the command byte matches no ordinal, responseCommand stays null and is passed
                // into the result unchanged.
                CmdCommand responseCommand = null;
                for (CmdCommand c : CmdCommand.values())
                {
                    if (c.ordinal() == command[3 + extendedShift])
                    {
                        responseCommand = c;
                        break;
                    }
                }
                return new ResponseCommandTypeOk(responseCommand, extendedPacketNumber);
            case RESPONSETYPE_EARLYACK:
                // Same lookup as for OK, but the result marks an early acknowledgement rather than
                // completion.
                CmdCommand responseCommandEarlyAck = null;
                for (CmdCommand c : CmdCommand.values())
                {
                    if (c.ordinal() == command[3 + extendedShift])
                    {
                        responseCommandEarlyAck = c;
                        break;
                    }
                }
                return new ResponseCommandTypeEarlyAck(responseCommandEarlyAck, extendedPacketNumber);
            case RESPONSETYPE_HASDATA:
                // A data response needs more than four bytes in all. Shorter frames throw
                // UnparsableDataException with the size in the message.
                if (command.length>4) {
                    // The upstream code sits at index 3 plus the shift. The data region starts
                    // right after it and runs to the end of the frame.
                    UpstreamCommand upstreamCommand = UpstreamCommand.intToEnum(command[3 + extendedShift]);
                    List<UpstreamDataField> dataFields = new ArrayList<UpstreamDataField>();

                    int position = 4 + extendedShift;
                    // The log dumps, raw dumps, system-info and network-log kinds each take
                    // everything from position to the end as one field. The Normal fields are
                    // tagged with a field kind, while the system-info fields use the type without
                    // length and field-type bytes.
                    switch (upstreamCommand) {

                        case UPSTREAMCOMMAND_DUMPALARMLOG:
                            byte[] upstreamStandaloneData = Arrays.copyOfRange(command, position, command.length);
                            dataFields.add(new UpstreamDataFieldNormal(UpstreamField.UPSTREAMFIELD_ALARMRECORD, upstreamStandaloneData));
                            break;
                        case UPSTREAMCOMMAND_DUMPEVENTLOG:
                            byte[] eventupData = Arrays.copyOfRange(command, position, command.length);
                            dataFields.add(new UpstreamDataFieldNormal(UpstreamField.UPSTREAMFIELD_EVENTLOGRECORD, eventupData));
                            break;
                        case UPSTREAMCOMMAND_DUMPDECLINEDLOG:
                            byte[] declinedData = Arrays.copyOfRange(command, position, command.length);
                            dataFields.add(new UpstreamDataFieldNormal(UpstreamField.UPSTREAMFIELD_DECLINEDRECORD, declinedData));
                            break;
                        case UPSTREAMCOMMAND_QUERYCONFIG:
                        case UPSTREAMCOMMAND_DUMPNVRAM:
                        case UPSTREAMCOMMAND_DUMPNVRAMRLE:
                        case UPSTREAMCOMMAND_DEBUGMSG:
                            byte[] upstreamUnformattedData = Arrays.copyOfRange(command, position, command.length);
                            // Config query, NVRAM dump, compressed NVRAM dump and debug output
                            // carry data that is not split into fields here, so they are tagged
                            // UPSTREAMFIELD_NOTUSED.
                            dataFields.add(new UpstreamDataFieldNormal(UpstreamField.UPSTREAMFIELD_NOTUSED, upstreamUnformattedData));
                            break;
                        case UPSTREAMCOMMAND_DPAC:
                        case UPSTREAMCOMMAND_MFG:
                            byte[] dpacMfgData = Arrays.copyOfRange(command, position, command.length);
                            // DPAC and manufacturing data are likewise kept as one untagged block.
                            dataFields.add(new UpstreamDataFieldNormal(UpstreamField.UPSTREAMFIELD_NOTUSED, dpacMfgData));
                            break;
                        case UPSTREAMCOMMAND_SYSTEMINFOACTIVEITEMS:
                            byte[] activeItemsData = Arrays.copyOfRange(command, position, command.length);
                            // The system-info answers use UpstreamDataFieldNoLengthAndFieldType,
                            // because their bytes start directly with content and have no length
                            // byte.
                            dataFields.add(new UpstreamDataFieldNoLengthAndFieldType(activeItemsData));
                            break;
                        case UPSTREAMCOMMAND_SYSTEMINFOFIRMLIMITS:
                            byte[] firmLimitData = Arrays.copyOfRange(command, position, command.length);
                            dataFields.add(new UpstreamDataFieldNoLengthAndFieldType(firmLimitData));
                            break;
                        case UPSTREAMCOMMAND_SYSTEMINFOUSERLIMITS:
                            byte[] userLimitData= Arrays.copyOfRange(command, position, command.length);
                            dataFields.add(new UpstreamDataFieldNoLengthAndFieldType(userLimitData));
                            break;
                        case UPSTREAMCOMMAND_DUMPSENDEXPECTLOGV2:
                            byte[] networkLogData = Arrays.copyOfRange(command, position, command.length);
                            dataFields.add(new UpstreamDataFieldNormal(UpstreamField.UPSTREAMFIELD_NETWORKLOG_RECORD, networkLogData));
                            break;
                        default:
                            // each field starts with its own length byte
                            while (position < command.length)
                            {
                                // Each field's length byte counts itself. For example, data 03 AA
                                // BB 02 CC splits into [03 AA BB] and [02 CC], and position moves
                                // by 3 and then by 2 until it reaches the end of the frame.
                                int length = ByteUtils.unsignedByteToInt(command[position]);
                                // A zero length would never move position forward and would loop
                                // forever. A length past the end of the frame would make the copy
                                // fail. Both cases throw with the offending length and position.
                                if (length == 0 || length > command.length - position)
                                {
                                    throw new UnparsableDataException("Invalid HASDATA field length " + length + " at position " + position);
                                }
                                byte[] upstreamData = new byte[length];
                                // The copy starts at the length byte itself, so each field object
                                // gets its own length prefix.
                                System.arraycopy(command, position, upstreamData, 0, length);

                                UpstreamDataField upstreamDataField = new UpstreamDataFieldNormal(upstreamData);
                                dataFields.add(upstreamDataField);
                                position+=length;
                            }
                    }
                    // The result always holds at least one field for the single-block kinds. For
                    // length-prefixed kinds it holds one field per prefix, or none if no data
                    // bytes follow the upstream code.
                    return new ResponseCommandTypeHasdata(upstreamCommand, dataFields, extendedPacketNumber);
                }
                else
                {
                    throw new UnparsableDataException("Invalid HASDATA command size " + command.length);
                }
            default:
                // All remaining response types are errors, and the failing command is read from
                // index 3 plus the shift, as for OK.
                CmdCommand errorCommand = null;
                for (CmdCommand c : CmdCommand.values())
                {
                    if (c.ordinal() == command[3 + extendedShift])
                    {
                        errorCommand = c;
                        break;
                    }
                }
                // Two specific refusals are turned into success after an error log. They are a bad
                // parameter on an alarm configuration and a non-existent parameter on a
                // set-config, so callers see OK instead of an error for these.
                if(CmdCommand.CMD_ALARMCONFIGURE.equals(errorCommand) && ResponseType.RESPONSETYPE_BADPARAMETER.equals(responseType))
                {
                    //Non existent or Unsupported Alarmconfig commands going to lock
                    LOGGER.error("Non-existent or Unsupported Alarm configuration was sent to lock");
                    return new ResponseCommandTypeOk(CmdCommand.CMD_ALARMCONFIGURE, extendedPacketNumber);
                }
                else if(CmdCommand.CMD_SETCONFIG.equals(errorCommand) && ResponseType.RESPONSETYPE_NECONFIGPARM.equals(responseType)){
                    LOGGER.error("Non-existent configuration parameter was sent to lock");
                    return new ResponseCommandTypeOk(CmdCommand.CMD_SETCONFIG, extendedPacketNumber);

                }
                // Every other error combination keeps its response type, so callers can tell one
                // failure reason from another.
                return new ResponseCommandTypeError(errorCommand, responseType, extendedPacketNumber);
        }
    }

    /**
     * Manufacturing frames carry their sub-command code at byte 3, which is looked up with
     * CmdMfgCommand.intToEnum. Only the raw ADC and lock-state requests are built, both from
     * no-argument constructors without reading further bytes. A null lookup throws
     * UnparsableDataException, and other known codes throw UnsupportedOperationException.
     */
    public static Command unmarshallMfgCommand(byte[] commandBytes)
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Mfg command: " + HexStringUtils.toHex(commandBytes, " "));
        }

        CmdMfgCommand cmdMfgCommand = CmdMfgCommand.intToEnum(commandBytes[3]);
        if (cmdMfgCommand == null)
        {
            throw new UnparsableDataException("Could not unmarshall command from byte array");
        }

        CommandMfgCommand commandMfgCommand = null;
        switch (cmdMfgCommand)
        {
            case CMDMFG_ADCS:
                ManufacturingCommand mfgCommand = new ManufacturingCommandGetRawADCData();
                commandMfgCommand = new CommandMfgCommand(mfgCommand);
                break;
            case CMDMFG_LOCKSTATE:
                ManufacturingCommand lockStatMfgCommand = new ManufacturingCommandRetrieveLockState();
                commandMfgCommand = new CommandMfgCommand(lockStatMfgCommand);
                break;
            default:
                throw new UnsupportedOperationException("Unmarshalling of mfg command type not supported yet: " + cmdMfgCommand.toString());
        }
        return commandMfgCommand;
    }
}
