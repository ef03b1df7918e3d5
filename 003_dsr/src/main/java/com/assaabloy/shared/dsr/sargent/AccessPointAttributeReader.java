/*
 * Reads a lock's attributes by sending commands through the shared SargentDoorAgent and collecting
 * its replies. readAccessPointAttributes sorts the requested attributes, always reads the internal
 * serial number and firmware version first, then handles each attribute: some are read at once
 * with a dedicated command, and the rest are queued as config items that are fetched after the
 * loop in GetConfig batches of at most five. Each read keeps the same order of steps: fresh
 * sequence number, start a response observer, send without handshake, wait with a timeout, then
 * read the observer's value. Scheduler values from all batches are collected in one map and turned
 * into an expected online time. Every handler returns an EnumMap of attribute to string, and the
 * caller merges these into one result.
 */
package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.exception.DoorCommunicationErrorReason;
import com.assaabloy.shared.dsr.exception.DoorTimeoutCommunicationException;
import com.assaabloy.shared.dsr.exception.FirmwareException;
import com.assaabloy.shared.dsr.exception.RecoverableDsrRuntimeException;
import com.assaabloy.shared.dsr.exception.UnrecoverableDoorCommunicationException;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.BatteryStatus;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.FirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.accesspointattribute.AccessPointDoorState;
import com.assaabloy.shared.dsr.sargent.hid.HidFileUtil;
import com.assaabloy.shared.dsr.sargent.r3.AccessPointLockStateTranslator;
import com.assaabloy.shared.dsr.sargent.r3.FIRMWARE;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandCredentialCtrlConfig;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandGetConfig;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandLegacyQueryDpacVersion;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandMfgCommand;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandQuerySerialNumber;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandQueryVersion;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem;
import com.assaabloy.shared.dsr.sargent.r3.generated.CredentialCtrlConfigItem;
import com.assaabloy.shared.dsr.sargent.r3.generated.DoorState;
import com.assaabloy.shared.dsr.sargent.r3.generated.SchedulerType;
import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamCommand;
import com.assaabloy.shared.dsr.sargent.r3.mfg.ManufacturingCommand;
import com.assaabloy.shared.dsr.sargent.r3.mfg.ManufacturingCommandGetRawADCData;
import com.assaabloy.shared.dsr.sargent.r3.mfg.ManufacturingCommandRetrieveLockState;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValue;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueBoolean;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueByte;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueHexString;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueInt;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueShort;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueString;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.CredentialContollerParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.CredentialCtrlConfigParameterValue;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.MfgLockStateDataField;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.MfgRawVoltageDataField;
import com.assaabloy.shared.dsr.sargent.util.HumanInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;

/**
 * This class provide first tier attribute read operation on access point.
 */

public class AccessPointAttributeReader {

    private static final Logger LOGGER = LogManager.getLogger(AccessPointAttributeReader.class);
    /**
     * Named logger used only for the radio certificate expiry update message in
     * handleRadioFirmwareVersion.
     */
    private static final Logger RADIOLOGGER = LogManager.getLogger("radioLogger");
    /**
     * Named logger for credential controller failures; readAccessPointAttributes writes to it
     * before rethrowing an error for a credential controller attribute.
     */
    private static final Logger CCLOGGER = LogManager.getLogger("ccLogger");
    private static final String EMPTY_STRING = "";

    /**
     * Marker looked up in the radio logs; the radio firmware version is read at a fixed offset
     * after its first occurrence.
     */
    private static final String RADIO_FW_VERSION_MESSAGE = "S2W APP VERSION";
    /**
     * Marker for the signal strength token; the value is whatever follows "=" in a
     * whitespace-separated token that contains it.
     */
    private static final String RADIO_NETWORK_RSSI_MESSAGE = "RSSI";
    /**
     * Marker for the network name; its last occurrence is used and the value is read up to the
     * next double quote.
     */
    private static final String RADIO_NETWORK_SSID_MESSAGE = "SSID";
    /**
     * Marker for the security type; the value runs from just after it to the end of that line.
     */
    private static final String RADIO_NETWORK_SECURITY_MESSAGE = "SECURITY";

    private final SargentDoorAgent sargentDoorAgent;
    /**
     * Prefixes of command keys in the parsed radio log whose responses lead to a certificate
     * expiry date update.
     */
    private static final String AT_CERT_CA = "at+certinfoget=TLS_CA";
    private static final String AT_CERT_CLIENT = "at+certinfoget=TLS_CLIENT";

    /**
     * Matched case-insensitively in a certificate command's response; either word counts as a
     * completed command.
     */
    private static final String OK = "OK";
    private static final String ERROR = "ERROR";

    /**
     * Filled from the agent's middleware door id in the constructor; stays empty if that lookup
     * throws.
     */
    String accessPointId = EMPTY_STRING;
    /**
     * Passed into the credential controller log lines of handlePnDetails; within this class it
     * keeps only its empty initial value.
     */
    String serialNumber = EMPTY_STRING;
    /**
     * Set from the agent in the constructor; null if the constructor's lookup throws before
     * reaching it.
     */
    Long sessionId;
    /**
     * Credential controller attributes; membership only decides whether a
     * RecoverableDsrRuntimeException is also logged to the credential controller logger before it
     * is rethrown.
     */
    private static List<AccessPointAttribute> ctrlAttrList = Arrays.asList(new AccessPointAttribute[] {
            AccessPointAttribute.CC_FIRMWARE_VERSION,
            AccessPointAttribute.CC_HARDWARE_VERSION,
            AccessPointAttribute.CC_SERIAL_NUMBER});


    /**
     * @param sargentDoorAgent The door agent that require AccessPointAttributeReader service.
     */
    public AccessPointAttributeReader(SargentDoorAgent sargentDoorAgent) {
        super();
        // Stored before the try block, so the reader stays usable for commands even when the id
        // lookups below fail.
        this.sargentDoorAgent = sargentDoorAgent;
        // Any exception from the agent getters is caught and only logged, leaving accessPointId
        // empty and sessionId possibly null instead of failing construction.
        try {
            accessPointId = sargentDoorAgent.getMiddlewareDoorId();
            sessionId = sargentDoorAgent.getSessionId();

        } catch (Exception e) {
            LOGGER.error("Not able to intitlze AccessPointAttributeReader");
        }
    }


    /**
     * Read list of first tier access point attributes from lock. Access point
     * attributes such as SERIAL_NUMBER, SERIAL_NUMBER_INTERNAL, FIRMWARE_VERSION,
     * DOOR_STATE, FIRMWARE_TAMPERED etc.
     *
     * @param attributes list of first tire access point attribute.
     * @return Return a map where key is {@link AccessPointAttribute} and
     *         its corresponding value in String format.
     * @throws DoorTimeoutCommunicationException in case the lock does not
     *             answer in time.
     */
    public Map<AccessPointAttribute, String> readAccessPointAttributes(List<AccessPointAttribute> attributes) {

        // Sorts the caller's list in place into the enum's natural order, so the list must be
        // modifiable. The order matters because later cases read entries that earlier cases put
        // into result, such as FIRMWARE_VERSION for BATTERY_LEVEL and SERIAL_NUMBER_INTERNAL for
        // RADIO_FIRMWARE_VERSION.
        this.reorderAttributes(attributes);

        EnumMap<AccessPointAttribute, String> result = new EnumMap<AccessPointAttribute, String>(
                AccessPointAttribute.class);

        // Two lock round trips happen on every call whatever was requested. A missing internal
        // serial number yields null here, because that handler never throws on timeout, while a
        // firmware timeout throws out of this method.
        String internalSerialNumberforValidation = this.handleInternalSerialNumber().get(AccessPointAttribute.SERIAL_NUMBER_INTERNAL) ;
        // Besides returning the version, this call stores it on the agent, which the
        // RADIO_FIRMWARE_VERSION case later reads back.
        String fwVersionforValidation = this.handleFirmwareVersion().get(AccessPointAttribute.FIRMWARE_VERSION);

        // Config items are only collected here and fetched in one pass after the loop; duplicates
        // are possible except for the guarded scheduler type.
        List<ConfigItem> configItemList = new LinkedList<ConfigItem>();

        for (AccessPointAttribute attribute : attributes) {
            try {
                switch (attribute) {
                    case BATTERY_LEVEL:

                        // Looks at result, not at the pre-read version, so FIRMWARE_VERSION must
                        // have been handled earlier in this loop; if it was not, the type is null,
                        // not CURRENT, and the manufacturing ADC read in the else branch is used.
                        if (SerialNumber.FirmwareVersionType.CURRENT == this
                                .findFirmwareVersionType(result.get(AccessPointAttribute.FIRMWARE_VERSION))) {
                            // Current firmware reports voltages as config items in hundredths of a
                            // volt, converted later by getCalculatedVoltage.
                            configItemList.add(ConfigItem.CONFIGITEM_VOLTAGE_AUXILIARY);
                            configItemList.add(ConfigItem.CONFIGITEM_VOLTAGE_BATTERIES);
                            // coin cell voltage is not read for Flextronics interfaces
                            if (!HumanInterface.isManufactureTypeInterfaceFlextronics(
                                    this.handleInternalSerialNumber().get(AccessPointAttribute.SERIAL_NUMBER_INTERNAL))) {
                                // Each evaluation of the condition above sends another internal
                                // serial number query to the lock.
                                configItemList.add(ConfigItem.CONFIGITEM_VOLTAGE_COINCELL);
                            }
                        } else {
                            // Older firmware path: one raw ADC command fills both BATTERY_LEVEL
                            // and DC_VOLTAGE.
                            result.putAll(this.handleBatteryLevel());
                        }
                        break;

                    case LOCK_STATE:
                        result.putAll(this.handleLockState());
                        break;
                    case FIRMWARE_VERSION:
                        // Queries the version again rather than reusing the pre-read one, and the
                        // fresh value is what the upgrade status check compares.
                        result.putAll(this.handleFirmwareVersion());
                        // compare the new firmware version with an upgrade in progress and update its status
                        this.updateFirmwareStatus(result.get(AccessPointAttribute.FIRMWARE_VERSION));
                        break;
                    case SERIAL_NUMBER:
                        result.putAll(this.handleSerialNumber());
                        break;
                    case CC_FIRMWARE_VERSION:
                        // Credential controller items are read only when both pre-read values are
                        // non-blank, the firmware contains "cx" (case-sensitive) and the human
                        // interface check passes.
                        if(this.isCredentialController(fwVersionforValidation,internalSerialNumberforValidation)){
                            result.putAll(handlePnDetails(CredentialCtrlConfigItem.CREDENTIALCTRLCONFIGITEM_GETFIRMWAREVERSION,AccessPointAttribute.CC_FIRMWARE_VERSION));
                        }else{
                            // EnumMap accepts null values, so the key is present with a null
                            // value, which callers can tell apart from an attribute that was never
                            // requested.
                            result.put(AccessPointAttribute.CC_FIRMWARE_VERSION,null);
                        }
                        break;
                    case CC_HARDWARE_VERSION:
                        if(this.isCredentialController(fwVersionforValidation,internalSerialNumberforValidation)){
                            result.putAll(handlePnDetails(CredentialCtrlConfigItem.CREDENTIALCTRLCONFIGITEM_GETHARDWAREVERSION,AccessPointAttribute.CC_HARDWARE_VERSION));
                        }else{
                            result.put(AccessPointAttribute.CC_HARDWARE_VERSION,null);
                        }
                        break;
                    case CC_SERIAL_NUMBER:
                        if(this.isCredentialController(fwVersionforValidation,internalSerialNumberforValidation)){
                            result.putAll(handlePnDetails(CredentialCtrlConfigItem.CREDENTIALCTRLCONFIGITEM_GETSERIALNUMBER, AccessPointAttribute.CC_SERIAL_NUMBER));
                        }else{
                            result.put(AccessPointAttribute.CC_SERIAL_NUMBER,null);
                        }
                        break;
                    case RADIO_FIRMWARE_VERSION:
                        // Reads the version stored on the agent, which handleFirmwareVersion
                        // refreshed at the start of this method.
                        String controllerfirmware = sargentDoorAgent.getFirmwareVersion();

                        if (SerialNumber.FirmwareVersionType.CURRENT == FIRMWARE
                                .findFirmwareVersionType(controllerfirmware)) {

                            // Present only if SERIAL_NUMBER_INTERNAL came earlier in the sorted
                            // list and its firmware check passed; otherwise null, and the
                            // applicability check then yields an empty map.
                            String internalSerialNumber = result
                                .get(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);
                            result.putAll(handleRadioFirmwareVersion(controllerfirmware, internalSerialNumber));
                        } else {
                            // Non-current firmware uses the legacy DPAC version query, which
                            // itself returns nothing for firmware not eligible for DPAC upgrades.
                            result.putAll(handleDpacRadioFirmwareVersion(controllerfirmware));
                        }
                        break;

                    case SCHEDULER_TYPE:
                        // The guard stops SCHEDULER_TYPE from being queued twice when both
                        // SCHEDULER_TYPE and EXPECTED_ONLINE_TIME are requested.
                        if (!configItemList.contains(ConfigItem.CONFIGITEM_SCHEDULER_TYPE)) {
                            configItemList.add(ConfigItem.CONFIGITEM_SCHEDULER_TYPE);
                        }
                        break;
                    case EXPECTED_ONLINE_TIME:
                        if (!configItemList.contains(ConfigItem.CONFIGITEM_SCHEDULER_TYPE)) {
                            configItemList.add(ConfigItem.CONFIGITEM_SCHEDULER_TYPE);
                        }
                        // Together with the scheduler type this queues nine items for
                        // EXPECTED_ONLINE_TIME alone, which handleAllConfigItems splits into two
                        // GetConfig commands of five and four.
                        configItemList.add(ConfigItem.CONFIGITEM_SCHEDULER_PERIOD);
                        configItemList.add(ConfigItem.CONFIGITEM_SCHEDULER_DOW);
                        configItemList.add(ConfigItem.CONFIGITEM_SCHEDULER_HOD);
                        configItemList.add(ConfigItem.CONFIGITEM_SCHEDULER_DOM);
                        configItemList.add(ConfigItem.CONFIGITEM_SCHEDULER_HM1);
                        configItemList.add(ConfigItem.CONFIGITEM_SCHEDULER_HM2);
                        configItemList.add(ConfigItem.CONFIGITEM_SCHEDULER_HM3);
                        configItemList.add(ConfigItem.CONFIGITEM_SCHEDULER_HM4);

                        break;
                    case SERIAL_NUMBER_INTERNAL:

                        String firmwareVersion;
                        // Reuses the version already read in this loop when available and only
                        // queries the lock again when it is not.
                        if(result.containsKey(AccessPointAttribute.FIRMWARE_VERSION)) {
                            firmwareVersion = result.get(AccessPointAttribute.FIRMWARE_VERSION);
                        } else {
                            firmwareVersion = handleFirmwareVersion().get(AccessPointAttribute.FIRMWARE_VERSION);
                        }

                        // Only current firmware stores an internal serial number here; otherwise
                        // the key stays absent and copyExternalSerialNumberToInternalIfNull may
                        // fill it at the end.
                        if( firmwareVersion != null && FIRMWARE.findFirmwareVersionType(firmwareVersion)
                                                          .equals( SerialNumber.FirmwareVersionType.CURRENT ) ) {
                            result.putAll(this.handleInternalSerialNumber());
                        }

                        break;

                    // Config Items Added here
                    case BATTERY_STATUS:
                        // Only battery-powered locks queue the low-battery flag; other locks get
                        // no BATTERY_STATUS entry at all.
                        if (this.sargentDoorAgent.getSerialNumber().getPower() == SerialNumber.Power.BATTERIES) {
                            configItemList.add(ConfigItem.CONFIGITEM_BATTERY_LOW);
                        }
                        break;
                    case DESCRIPTION:
                        configItemList.add(ConfigItem.CONFIGITEM_LOCKDESCRIPTION);
                        break;
                    case DOOR_STATE:
                        configItemList.add(ConfigItem.CONFIGITEM_DOORSTATE);
                        break;
                    case FIRMWARE_TAMPERED:
                        configItemList.add(ConfigItem.CONFIGITEM_NVRAMDIRTY);
                        break;
                    default:
                        break;
                }
            } catch (RecoverableDsrRuntimeException e) {
                // Every RecoverableDsrRuntimeException is rethrown, so one failing attribute
                // aborts the whole read and the partial result is discarded; only credential
                // controller attributes are logged first.
                if(ctrlAttrList.contains(attribute)){
                    CCLOGGER.error(HidFileUtil.log(this.sargentDoorAgent.getMiddlewareDoorId(), EMPTY_STRING, "Credential controller config error for : " + attribute.toString()));
                }
                throw e;
            }
        }

        // Runs after the loop, so config-derived entries overwrite any earlier entries with the
        // same key. Whenever any item is queued, EXPECTED_ONLINE_TIME and SCHEDULER_TYPE also
        // appear, as empty strings if no scheduler data came back.
        if (!configItemList.isEmpty()) {
            result.putAll(this.handleAllConfigItems(configItemList));
        }
        // Must run last so it sees the final internal and external serial number entries.
        copyExternalSerialNumberToInternalIfNull(attributes, result);
        return result;
    }

    private boolean isCredentialController(String fwVersionforValidation, String internalSerialNumberforValidation) {
        // Returns false for null or blank input before touching the string contents, so the human
        // interface check never sees a blank serial number.
        return StringUtils.isNotBlank(fwVersionforValidation) && StringUtils.isNotBlank(internalSerialNumberforValidation) && fwVersionforValidation.contains("cx") && HumanInterface.islockHumanInterfaceCredentialControllerType(internalSerialNumberforValidation);
    }

    private Map<? extends AccessPointAttribute, ? extends String> handleDpacRadioFirmwareVersion(String controllerfirmware) {
            // An empty map means no radio version for locks whose firmware is not eligible for
            // DPAC upgrades.
            EnumMap<AccessPointAttribute, String> result = new EnumMap<AccessPointAttribute, String>( AccessPointAttribute.class );

        if (!FIRMWARE.isFirmwareApplicableForDpacFwUpgrade(controllerfirmware)) {

            return result;
        }

        List<Command> commandList = new LinkedList<>();

        Command cmdLegacyDpacVersion = new CommandLegacyQueryDpacVersion();
        // Each command gets a fresh sequence number from the agent, which the observer uses to
        // match the reply.
        cmdLegacyDpacVersion.setSequenceNumber( sargentDoorAgent.generateSequenceNumber()) ;

        commandList.add( cmdLegacyDpacVersion );

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( "Downstream commands sent. Waiting for response...: "
                          + sargentDoorAgent.getMiddlewareDoorId() );
        }

        // The observer waits for a QUERYVERSION upstream reply to this legacy command and is
        // started before the send, the same order every request in this class keeps.
        ResponseDataObserver<String> queryVersionObserver = sargentDoorAgent.getResponseObserverFactory()
             .createResponseStringDataObserver(sargentDoorAgent,
                                               cmdLegacyDpacVersion,
                                               UpstreamCommand.UPSTREAMCOMMAND_QUERYVERSION);
        queryVersionObserver.startObserving();

        sargentDoorAgent.sendToDoorWithoutHandshake( commandList );

        // TODO introduce a separate timeout for this query
        if (!sargentDoorAgent.waitForCommand( queryVersionObserver,
                              sargentDoorAgent.getSargentDoorAgentProperties().getIpr3ResponseTimeoutNormal(),
                              commandList ) ) {
            LOGGER.warn( "DoorTimeoutCommunicationException for door "
                         + sargentDoorAgent.getMiddlewareDoorId() + " sending command  "
                         + cmdLegacyDpacVersion.getCommand() );

            // A missing reply is not retried; the exception leaves readAccessPointAttributes and
            // discards everything read so far.
            throw new DoorTimeoutCommunicationException( sargentDoorAgent.getMiddlewareDoorId() );
        }

        String firmwareVersion = queryVersionObserver.getValue();

        // Stored as returned, with no check for null or empty.
        result.put( AccessPointAttribute.RADIO_FIRMWARE_VERSION, firmwareVersion );

        return result;
    }

    /**
     * Compares the firmware version read from the lock with the version of the
     * upgrade in progress and sets the upgrade status to SUCCESS or FAILED.
     *
     * @param newfwVersion firmware version read from the lock
     */
    private void updateFirmwareStatus(String newfwVersion ) {

        // The stored door record, not the lock, holds the in-progress upgrade version and its
        // status.
        Door door = sargentDoorAgent.getDoorEventInterface()
                    .getAccessPoint(sargentDoorAgent.getMiddlewareDoorId());
        // With no stored door or no version read, the upgrade status is left unchanged.
        if(door != null && newfwVersion != null) {
            //1. get fw version from DB info
            String uploadedFw = door.getAttribute( AccessPointAttribute.FIRMWARE_VERSION_INPROGRESS );
            if(uploadedFw != null && !uploadedFw.isEmpty()) {
                // Substring match, so a read version such as "1.2.3 build 4" counts as success for
                // an uploaded "1.2.3".
                boolean isFwUpgradeSuccess = newfwVersion.contains(uploadedFw);


                // A match moves any status other than INITIATED to SUCCESS. A mismatch marks the
                // upgrade FAILED only while it is UPLOAD_SUCCESS or INPROGRESS; a match under
                // INITIATED, or a mismatch under any other status, changes nothing.
                if(!FirmwareUpgradeStatus.INITIATED.equals( door.getFirmwareUpgradeStatus() ) && isFwUpgradeSuccess){
                    //Firmware FW_SUCCESS
                    sargentDoorAgent.getDoorEventInterface()
                                .updateFirmwareUpgradeStatusForAccessPoint(door.getId(), FirmwareUpgradeStatus.SUCCESS);
                } else if( door.getFirmwareUpgradeStatus()
                               .equals( FirmwareUpgradeStatus.UPLOAD_SUCCESS )
                        || door.getFirmwareUpgradeStatus()
                               .equals(FirmwareUpgradeStatus.INPROGRESS)){
                    sargentDoorAgent.getDoorEventInterface()
                                .updateFirmwareUpgradeStatusForAccessPoint(door.getId(), FirmwareUpgradeStatus.FAILED);
                }
            }
        }
    }


    /**
     * Sorts the attributes into their natural order before they are read.
     *
     * @param attributes
     */
    private void reorderAttributes(List<AccessPointAttribute> attributes) {
        // Enum natural order is declaration order, so this sort defines the processing order of
        // the switch in readAccessPointAttributes. A list that cannot be modified makes this call
        // throw.
        Collections.sort( attributes );

    }

    // Uses the external serial number as internal one when the lock returned none.
    private void copyExternalSerialNumberToInternalIfNull(List<AccessPointAttribute> attributes,
                                                          Map<AccessPointAttribute, String> result) {
        // Applies only when both serial numbers were requested, the internal one is absent or null
        // and the external one was read; otherwise the result is left as is.
        if ( attributes.contains( AccessPointAttribute.SERIAL_NUMBER_INTERNAL )
             && attributes.contains( AccessPointAttribute.SERIAL_NUMBER )
             && result.get( AccessPointAttribute.SERIAL_NUMBER_INTERNAL ) == null
             && result.get(AccessPointAttribute.SERIAL_NUMBER) != null ) {
            result.put( AccessPointAttribute.SERIAL_NUMBER_INTERNAL,
                        result.get(AccessPointAttribute.SERIAL_NUMBER) );
        }
    }

    /**
     * This is helper method to find out firmware version type. Depending on
     * firmware version different operation can be performed on lock.
     *
     * @return Return firmware version type, or null if the firmware version is null.
     */
    public SerialNumber.FirmwareVersionType findFirmwareVersionType(String firmwareVersion) {
        // Null comes from the BATTERY_LEVEL case when FIRMWARE_VERSION was not read earlier, and
        // callers treat the null return as not CURRENT.
        if (firmwareVersion == null) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Could not read which type of firmware that are inside the lock: "
                             + sargentDoorAgent.getMiddlewareDoorId());
            return null;
        }
        return FIRMWARE.findFirmwareVersionType(firmwareVersion);
    }

    private Map<AccessPointAttribute, String> handleLockState() {
        EnumMap<AccessPointAttribute, String> result = new EnumMap<AccessPointAttribute, String>(
                AccessPointAttribute.class);

        List<Command> commandList = new LinkedList<Command>();

        ManufacturingCommand mfgCommand = new ManufacturingCommandRetrieveLockState();
        // The manufacturing request travels wrapped in a regular MFG command, which carries the
        // sequence number.
        Command retrieveAccessPointStateDataCommand = new CommandMfgCommand(mfgCommand);

        retrieveAccessPointStateDataCommand.setSequenceNumber(sargentDoorAgent.generateSequenceNumber());
        commandList.add(retrieveAccessPointStateDataCommand);

        // This observer is matched on the sequence number alone, not on a command and upstream
        // type like the string observers.
        ResponseDataObserver<MfgLockStateDataField> mfgLockStateDataObserver = sargentDoorAgent.getResponseObserverFactory()
                .createMfgLockStateObserver(sargentDoorAgent,
                        retrieveAccessPointStateDataCommand.getSequenceNumber());
        mfgLockStateDataObserver.startObserving();

        sargentDoorAgent.sendToDoorWithoutHandshake(commandList);

        if (!sargentDoorAgent.waitForCommand(mfgLockStateDataObserver,
                sargentDoorAgent.getSargentDoorAgentProperties().getIpr3ResponseTimeoutNormal(), commandList)) {
            LOGGER.warn("DoorTimeoutCommunicationException for door " + sargentDoorAgent.getMiddlewareDoorId()
                    + " sending command  " + mfgCommand.toString() );
            throw new DoorTimeoutCommunicationException(sargentDoorAgent.getMiddlewareDoorId());
        }

        MfgLockStateDataField mfgLockStateDataField = mfgLockStateDataObserver.getValue();

        // The translator's result is turned into a string with String.valueOf, so a null
        // translation is stored as "null".
        result.put(AccessPointAttribute.LOCK_STATE, getAccessPointLockState(mfgLockStateDataField));
        return result;
    }

    private Map<AccessPointAttribute, String> handleBatteryLevel() {
        EnumMap<AccessPointAttribute, String> result = new EnumMap<AccessPointAttribute, String>(
                AccessPointAttribute.class);

        List<Command> commandList = new LinkedList<Command>();

        ManufacturingCommand mfgCommand = new ManufacturingCommandGetRawADCData();
        // Same wrapping as the lock state read, with the raw ADC request as payload.
        Command getRawADCDataCommand = new CommandMfgCommand(mfgCommand);

        getRawADCDataCommand.setSequenceNumber(sargentDoorAgent.generateSequenceNumber());
        commandList.add(getRawADCDataCommand);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Downstream commands sent. Waiting for response...: "
                    + sargentDoorAgent.getMiddlewareDoorId());
        }

        ResponseDataObserver<MfgRawVoltageDataField> queryRawVoltageDataObserver = sargentDoorAgent
                .getResponseObserverFactory().createRawVoltageDataObserver(sargentDoorAgent,
                        getRawADCDataCommand.getSequenceNumber());
        queryRawVoltageDataObserver.startObserving();

        sargentDoorAgent.sendToDoorWithoutHandshake(commandList);

        if (!sargentDoorAgent.waitForCommand(queryRawVoltageDataObserver,
                sargentDoorAgent.getSargentDoorAgentProperties().getIpr3ResponseTimeoutNormal(), commandList)) {
            LOGGER.warn("DoorTimeoutCommunicationException for door " + sargentDoorAgent.getMiddlewareDoorId()
                    + " sending command  " + mfgCommand.toString() );

            throw new DoorTimeoutCommunicationException(sargentDoorAgent.getMiddlewareDoorId());
        }

        MfgRawVoltageDataField voltageDataField = queryRawVoltageDataObserver.getValue();
        // The values are stored as returned by the data field with no division by 100, unlike the
        // config-item voltages.
        result.put(AccessPointAttribute.BATTERY_LEVEL, String.valueOf(voltageDataField.getBatteryVoltage()));
        result.put(AccessPointAttribute.DC_VOLTAGE, String.valueOf(voltageDataField.getAuxiliaryPowerInput()));

        return result;
    }
    private Map<AccessPointAttribute, String> handleRadioFirmwareVersion(String controllerFirmware,String internalSerialNumber) {
        EnumMap<AccessPointAttribute, String> result = new EnumMap<AccessPointAttribute, String>(
            AccessPointAttribute.class);

        // False when either input is null or the firmware check throws, and the method then
        // returns an empty map without fetching logs.
        boolean isApplicable = this.isRadioFirmwareVersionApplicable(controllerFirmware,internalSerialNumber);
        if(isApplicable) {

            // One log fetch feeds the certificate updates and all four value extractions below.
            String radioLogs = this.sargentDoorAgent.fetchRadioLogs();
            boolean updateSuccess=false;
            String accessPointId = this.sargentDoorAgent.getMiddlewareDoorId();
            // The agent turns the log into a map from command text to its response; only
            // certificate info commands are of interest here.
            Map<String,String> commandExecutionMap = this.sargentDoorAgent.parseCommandLog(radioLogs);
            for(Map.Entry<String,String> ent : commandExecutionMap.entrySet()){
                String command = ent.getKey();
                String commandResponse = ent.getValue();
                if (command.startsWith(AT_CERT_CA) || command.startsWith(AT_CERT_CLIENT)) {
                    // A certificate command counts as completed when its response contains OK or
                    // ERROR in any case.
                    updateSuccess = (containsIgnoreCase(commandResponse,OK)) || (containsIgnoreCase(commandResponse,ERROR));
                }
                if(updateSuccess){
                    RADIOLOGGER.debug("radio certiifcate expiry date with Radio firmware version is going to update");
                    // The agent receives the raw command and response and derives the expiry date
                    // from them.
                    this.sargentDoorAgent.updateCertificateExpiryDate(command,commandResponse,accessPointId);
                }
            }
            String radioFirmwareVersion = this.findRadioFirmwareVersionFromLogs(radioLogs);
            // Each extracted value is stored only when non-empty, so keys for missing values are
            // absent rather than empty.
            if(radioFirmwareVersion != null && !radioFirmwareVersion.isEmpty()) {
                result.put( AccessPointAttribute.RADIO_FIRMWARE_VERSION, radioFirmwareVersion );
            }
            String newtworkRSSI = this.findNetworkRSSIFromLogs(radioLogs);
            if (!StringUtils.isEmpty(newtworkRSSI)) {
                        result.put(AccessPointAttribute.NETWORK_RSSI, newtworkRSSI);
                    }
            String newtworkSSID = this.findNetworkSSIDFromLogs(radioLogs);
            if (!StringUtils.isEmpty(newtworkSSID)) {

                result.put(AccessPointAttribute.NETWORK_SSID, newtworkSSID);
            }
            String newtworkSecurityType = this.findNetworkSecurityTypeFromLogs(radioLogs);
            if (!StringUtils.isEmpty(newtworkSecurityType)) {

                result.put(AccessPointAttribute.NETWORK_SECURITY_TYPE, newtworkSecurityType);
            }
        }


        return result;
    }

    private boolean isRadioFirmwareVersionApplicable(String controllerFirmware,String internalSerialNumber) {
        boolean isApplicable = false;
        // Both values are needed by the firmware check; missing either one means not applicable,
        // with no lock traffic.
        if ( controllerFirmware != null && internalSerialNumber != null) {
            try {
                LOGGER.debug("Determining if radio firmware version is applicable for internal serial number :"+internalSerialNumber + " and controller firmware version :"+controllerFirmware);
                isApplicable = FIRMWARE.isRadioFirmwareVersionApplicableForLock(internalSerialNumber,controllerFirmware);
            }catch (FirmwareException e){
                LOGGER.warn("Unable to determine if radio firmware version is applicable :{}",e);
            }
        }

        return isApplicable;

    }

    private String findRadioFirmwareVersionFromLogs(String logs) {
        String firmwareVersion = "";
        // Only the first occurrence is used. The marker is 15 characters, so pos + 16 skips the
        // marker and one separator, and five characters are kept: "S2W APP VERSION:2.5.1x" gives
        // "2.5.1".
        if (logs.contains(RADIO_FW_VERSION_MESSAGE)) {
            int pos = logs.indexOf(RADIO_FW_VERSION_MESSAGE);
            // StringUtils.substring clamps the end to the log length, so a log that ends early
            // gives a shorter value instead of throwing.
            firmwareVersion =  StringUtils.substring( logs, pos + 16, pos + 21 );
            LOGGER.debug("Radio firmware upgradeindex : " +pos);
            LOGGER.debug("Radio firmware upgrade firmwareVersion : " +firmwareVersion);

        }

        return firmwareVersion;
    }

    private String findNetworkRSSIFromLogs(String logs) {
        String networkRSSI = "";
        if (logs.contains(RADIO_NETWORK_RSSI_MESSAGE)) {
            // Every whitespace-separated token containing the marker is checked, so the last such
            // token wins.
            String[] splited = logs.split("\\s+");
            for (String ss : splited) {
                if (ss.contains(RADIO_NETWORK_RSSI_MESSAGE)) {
                    // The value is the text between the first and the second "=": "RSSI=-61" gives
                    // "-61". "RSSI=" splits into one part and is skipped.
                    String[] rssiArray = ss.split("=");
                    if (rssiArray.length > 1) {
                        networkRSSI = rssiArray[1];
                    }
                }
            }
            LOGGER.debug("Radio RSSI value : " + networkRSSI);
        }
        return networkRSSI;
    }

    private String findNetworkSSIDFromLogs(String logs) {
        String networkSSID = "";
        if (logs.contains(RADIO_NETWORK_SSID_MESSAGE)) {
            // Uses the last occurrence, so later log entries override earlier ones.
            int pos = logs.lastIndexOf(RADIO_NETWORK_SSID_MESSAGE);
            // The marker is 4 characters, so pos + 6 skips it plus two characters such as =" and
            // reads up to the next double quote: SSID="home" gives "home". A closing quote is
            // required, since without one indexOf returns -1 and substring throws.
            networkSSID = logs.substring(pos + 6, logs.indexOf("\"", pos + 6)).trim();
            LOGGER.debug("Radio SSID index : " + pos);
            LOGGER.debug("Radio SSID value : " + networkSSID);
        }
        return networkSSID;
    }

    private String findNetworkSecurityTypeFromLogs(String logs) {
        String networkSecurityType = "";
        if (logs.contains(RADIO_NETWORK_SECURITY_MESSAGE)) {
            int pos = logs.indexOf(RADIO_NETWORK_SECURITY_MESSAGE);
            // The marker is 8 characters; pos + 9 skips it and one separator, and the search for
            // the line end starts there.
            int end = logs.indexOf("\n", pos + 9);
            // Without a newline the value runs to the end of the log, and "SECURITY:WPA2" followed
            // by a newline gives "WPA2" after trimming.
            networkSecurityType = StringUtils.substring(logs, pos + 9, end < 0 ? logs.length() : end).trim();
            LOGGER.debug("Radio Security Type index : " + pos);
            LOGGER.debug("Radio Security Type value : " + networkSecurityType);
        }
        return networkSecurityType;
    }

    private Map<AccessPointAttribute, String> handleFirmwareVersion() {
        EnumMap<AccessPointAttribute, String> result = new EnumMap<AccessPointAttribute, String>( AccessPointAttribute.class );

        List<Command> commandList = new LinkedList<>();

        Command commandQueryVersion = new CommandQueryVersion();
        commandQueryVersion.setSequenceNumber( sargentDoorAgent.generateSequenceNumber()) ;

        commandList.add( commandQueryVersion );

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( "Downstream commands sent. Waiting for response...: "
                          + sargentDoorAgent.getMiddlewareDoorId() );
        }

        ResponseDataObserver<String> queryVersionObserver = sargentDoorAgent.getResponseObserverFactory()
             .createResponseStringDataObserver(sargentDoorAgent,
                                               commandQueryVersion,
                                               UpstreamCommand.UPSTREAMCOMMAND_QUERYVERSION);
        queryVersionObserver.startObserving();

        sargentDoorAgent.sendToDoorWithoutHandshake( commandList );

        // Uses the normal IPR3 timeout from the agent properties; no reply throws, aborting the
        // caller's whole read.
        if ( ! sargentDoorAgent.waitForCommand( queryVersionObserver,
                              sargentDoorAgent.getSargentDoorAgentProperties()
                                              .getIpr3ResponseTimeoutNormal(),
                              commandList ) ) {
            LOGGER.warn( "DoorTimeoutCommunicationException for door "
                         + sargentDoorAgent.getMiddlewareDoorId() + " sending command  "
                         + commandQueryVersion.getCommand());

            throw new DoorTimeoutCommunicationException( sargentDoorAgent.getMiddlewareDoorId() );
        }

        String firmwareVersion = queryVersionObserver.getValue();
        result.put( AccessPointAttribute.FIRMWARE_VERSION, firmwareVersion );
        // Keeps the agent's cached version current; the RADIO_FIRMWARE_VERSION case reads the
        // version back from the agent.
        sargentDoorAgent.setFirmwareVersion( firmwareVersion );
        return result;
    }

    private Map<AccessPointAttribute, String> handleSerialNumber() {
        EnumMap<AccessPointAttribute, String> result = new EnumMap<AccessPointAttribute, String>(
                AccessPointAttribute.class);

        List<Command> commandList = new LinkedList<Command>();

        Command commandQuerySerialNumber = new CommandQuerySerialNumber();
        commandQuerySerialNumber.setSequenceNumber(sargentDoorAgent.generateSequenceNumber());

        commandList.add(commandQuerySerialNumber);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Downstream commands sent. Waiting for response...: "
                    + sargentDoorAgent.getMiddlewareDoorId());
        }

        // The plain query returns the external serial number; the internal one uses a separate
        // constructor flag.
        ResponseDataObserver<String> observer = sargentDoorAgent.getResponseObserverFactory()
                .createResponseStringDataObserver(sargentDoorAgent,
                        commandQuerySerialNumber,
                        UpstreamCommand.UPSTREAMCOMMAND_QUERYSERIALNUMBER);
        observer.startObserving();

        sargentDoorAgent.sendToDoorWithoutHandshake(commandList);

        if (!sargentDoorAgent.waitForCommand(observer, sargentDoorAgent
                .getSargentDoorAgentProperties().getIpr3ResponseTimeoutNormal(), commandList)) {
            LOGGER.warn("DoorTimeoutCommunicationException for door " + sargentDoorAgent.getMiddlewareDoorId()
                    + " sending command  " + CmdCommand.CMD_QUERYSERIALNUMBER );

            throw new DoorTimeoutCommunicationException(sargentDoorAgent.getMiddlewareDoorId());
        }

        // Shadows the field of the same name; the field is not updated.
        String serialNumber = observer.getValue();
        result.put(AccessPointAttribute.SERIAL_NUMBER, serialNumber);
        return result;
    }

    private Map<AccessPointAttribute, String> handleInternalSerialNumber() {
        EnumMap<AccessPointAttribute, String> result = new EnumMap<AccessPointAttribute, String>(
                AccessPointAttribute.class);

        List<Command> commandList = new LinkedList<>();

        final boolean useInternalSerialNumber = true;
        // The flag asks the lock for its internal serial number instead of the external one.
        Command commandQuerySerialNumber = new CommandQuerySerialNumber(useInternalSerialNumber);
        commandQuerySerialNumber.setSequenceNumber( sargentDoorAgent.generateSequenceNumber()) ;

        commandList.add( commandQuerySerialNumber );

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Sending command query internal serial number:" + sargentDoorAgent.getMiddlewareDoorId());
            LOGGER.debug("Downstream commands sent. Waiting for response...: "
                    + sargentDoorAgent.getMiddlewareDoorId());
        }

        // This observer variant tolerates a bad-parameter-length reply, which the plain string
        // observer is not told to ignore.
        ResponseDataObserver<String> observer = sargentDoorAgent.getResponseObserverFactory()
             .createResponseStringDataObserverIgnoreBadparameterLen(sargentDoorAgent,
                                                                    commandQuerySerialNumber,
                                                                    UpstreamCommand.UPSTREAMCOMMAND_QUERYSERIALNUMBER);

        observer.startObserving();

        sargentDoorAgent.sendToDoorWithoutHandshake( commandList );

        // NOTE: we do not throw an exception if the internal serial number cannot be read,
        // since legacy locks do not support the extended command.
        if ( ! sargentDoorAgent.waitForCommand( observer,
                                                sargentDoorAgent.getSargentDoorAgentProperties()
                                                                .getIpr3ResponseTimeoutNormal(),
                                                commandList ) ) {
            // A timeout only logs and returns an empty map, so callers reading
            // SERIAL_NUMBER_INTERNAL from it get null.
            LOGGER.warn( "Unable to fetch internal serial number for door: "
                         + sargentDoorAgent.getMiddlewareDoorId()
                         + ".This is expected for legacy locks which do not support extended QuerySerialNumber Command." );
        } else {
            String serialNumber = observer.getValue();
            result.put( AccessPointAttribute.SERIAL_NUMBER_INTERNAL, serialNumber );
        }
        return result;
    }

    private String getAccessPointLockState(MfgLockStateDataField mfgLockStateDataField) {
        return String.valueOf(AccessPointLockStateTranslator.getAccessPointLockState(mfgLockStateDataField));
    }

    private AccessPointDoorState getAccessPointDoorState(ConfigParameterValue configParameterValue) {
        // The door state config item is expected to arrive as a byte value; another value type
        // fails this cast.
        ConfigParameterValueByte configParameterValueByte = (ConfigParameterValueByte) configParameterValue;
        DoorState state = DoorState.intToEnum(configParameterValueByte.getValue());

        // The lock's states map onto the access point states: secured becomes CLOSED, key override
        // becomes OPEN, ajar becomes DOOR_HELD, and any unlisted state becomes NONE.
        switch (state) {
        case DOORSTATE_NONE:
            return AccessPointDoorState.NONE;
        case DOORSTATE_SECURED:
            return AccessPointDoorState.CLOSED;
        case DOORSTATE_DOORFORCED:
            return AccessPointDoorState.FORCED_OPEN;
        case DOORSTATE_KEYOVERRIDE:
            return AccessPointDoorState.OPEN;
        case DOORSTATE_DOORAJAR:
            return AccessPointDoorState.DOOR_HELD;
        default:
            return AccessPointDoorState.NONE;
        }
    }


    private String getCalculatedVoltage(int configParameterVoltageValue) {
        // Divides the raw value by 100, so 612 becomes "6.12" and 0 becomes "0.0".
        return String.valueOf(Double.valueOf(configParameterVoltageValue).doubleValue() / 100);
    }

    private Map<AccessPointAttribute, String> handleAllConfigItems(List<ConfigItem> configItemList) {
        EnumMap<AccessPointAttribute, String> result = new EnumMap<AccessPointAttribute, String>(
                AccessPointAttribute.class);

        // Shared across all batches so scheduler values from different GetConfig replies end up in
        // one map for the online time calculation.
        EnumMap<ConfigItem, ConfigParameterValue> accessPointAttributeConfigurations = new EnumMap<ConfigItem, ConfigParameterValue>(
                ConfigItem.class);

        int size = configItemList.size();
        // At most five items go into one GetConfig command; nine items are sent as subList(0, 5)
        // and subList(5, 9), while exactly five items go out as a single command.
        if (size > 5) {
            for (int i = 0; i < size; i += 5) {
                int end = (i + 5);
                if (end > size) {
                    end = size;
                }
                // Each batch is a separate round trip, and a timeout in any batch throws and
                // discards the batches already read.
                result.putAll(this.handleConfigItems(configItemList.subList(i, end),accessPointAttributeConfigurations));
            }
        } else {
            result.putAll(this.handleConfigItems(configItemList,accessPointAttributeConfigurations));
        }
        // A null time, from no scheduler data or a type without a computed time, is stored as an
        // empty string.
        String nextOnlineTime = getNextOnlineTime(accessPointAttributeConfigurations);
        if (nextOnlineTime != null) {
            result.put(AccessPointAttribute.EXPECTED_ONLINE_TIME, nextOnlineTime);
        } else {
            result.put(AccessPointAttribute.EXPECTED_ONLINE_TIME, "");
        }
        ConfigParameterValue configParameterValue = accessPointAttributeConfigurations.get(ConfigItem.CONFIGITEM_SCHEDULER_TYPE);
        if (configParameterValue != null) {
            // Stored as the raw numeric scheduler type, not as the enum name.
            ConfigParameterValueByte configParameterValueByte = (ConfigParameterValueByte) configParameterValue;
            result.put(AccessPointAttribute.SCHEDULER_TYPE,
                    String.valueOf(configParameterValueByte.getValue()));
        } else {
            result.put(AccessPointAttribute.SCHEDULER_TYPE, "");
        }
        return result;
    }


    private Map<AccessPointAttribute, String> handleConfigItems(List<ConfigItem> configItemList,Map<ConfigItem, ConfigParameterValue> nextOnlineTimeResult) {
        EnumMap<AccessPointAttribute, String> result = new EnumMap<AccessPointAttribute, String>( AccessPointAttribute.class );

        List<Command> commandList = new LinkedList<>();

        // One command carries the whole batch, and the observer returns one parsed value per item
        // in the lock's reply.
        Command commandGetConfig = new CommandGetConfig( configItemList );
        commandGetConfig.setSequenceNumber( sargentDoorAgent.generateSequenceNumber()) ;

        commandList.add( commandGetConfig );

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( "Downstream commands sent. Waiting for response...: "
                          + sargentDoorAgent.getMiddlewareDoorId() );
        }

        ResponseDataObserver<List<ConfigParameterValue>> configItemResponeObserver = sargentDoorAgent.getResponseObserverFactory()
             .createResponseConfigItemDataObserver(sargentDoorAgent,
                                                   commandGetConfig,
                                                   UpstreamCommand.UPSTREAMCOMMAND_QUERYCONFIG);
        configItemResponeObserver.startObserving();

        sargentDoorAgent.sendToDoorWithoutHandshake( commandList );

        if ( ! sargentDoorAgent.waitForCommand( configItemResponeObserver,
                                                sargentDoorAgent.getSargentDoorAgentProperties().getIpr3ResponseTimeoutNormal(),
                                                commandList ) ) {
            LOGGER.warn( "DoorTimeoutCommunicationException for door "
                         + sargentDoorAgent.getMiddlewareDoorId()
                         + " sending command  " +  commandGetConfig.getCommand()
                    );

            throw new DoorTimeoutCommunicationException( sargentDoorAgent.getMiddlewareDoorId() );
        }
        List<ConfigParameterValue> configParameterValues = configItemResponeObserver.getValue();
        for (ConfigParameterValue configParameterValue : configParameterValues) {
            // Dispatches on the item each returned value reports; requested items missing from the
            // reply simply produce no entry.
            switch (configParameterValue.getConfigItem()) {
            case CONFIGITEM_NVRAMDIRTY:
                ConfigParameterValueBoolean configParameterValueBoolean = (ConfigParameterValueBoolean) configParameterValue;
                LOGGER.warn(
                   "CONFIGITEM_NVRAMDIRTY for serial number : " +
                               sargentDoorAgent.getSerialNumber()
                              .getSerialNumber() +
                               " config values : " +
                               configParameterValue.toString() +
                               " for Door : " +
                               sargentDoorAgent.getMiddlewareDoorId());
                // Besides the result entry, the tamper flag is pushed to the agent and logged as a
                // warning on every read.
                result.put( AccessPointAttribute.FIRMWARE_TAMPERED,
                            Boolean.toString( configParameterValueBoolean.getValue() ) );
                sargentDoorAgent.setDoorTamperedStatus(configParameterValueBoolean.getValue());
                break;
            case CONFIGITEM_DOORSTATE:
                result.put(AccessPointAttribute.DOOR_STATE, String.valueOf(getAccessPointDoorState(configParameterValue)));
                break;
            case CONFIGITEM_LOCKDESCRIPTION:
                ConfigParameterValueString configParameterValueString = (ConfigParameterValueString) configParameterValue;
                // for OTA the lock description only fills an empty description
                Door door = sargentDoorAgent.getDoorEventInterface()
                                            .getAccessPoint(sargentDoorAgent.getMiddlewareDoorId());
                // With the dsr.type property set to OTA, the lock's description is used only when
                // the stored door is missing or has an empty description; any other type always
                // takes the lock's value.
                if( "OTA".equalsIgnoreCase(sargentDoorAgent.getDsrProperties().getProperty("dsr.type"))){
                    if(door == null || StringUtils.isEmpty(door.getAttribute(AccessPointAttribute.DESCRIPTION))){
                        result.put(AccessPointAttribute.DESCRIPTION, configParameterValueString.getValue());
                    }
                } else{
                    result.put(AccessPointAttribute.DESCRIPTION, configParameterValueString.getValue());
                }
                break;
            case CONFIGITEM_VOLTAGE_AUXILIARY:
                LOGGER.debug("CONFIGITEM_VOLTAGE_AUXILIARY for serial number : "
                        + sargentDoorAgent.getSerialNumber().getSerialNumber()
                        + "config values :"+ configParameterValue.toString());
                ConfigParameterValueShort configParameterAuxVoltageShort = (ConfigParameterValueShort) configParameterValue;
                // The auxiliary input becomes DC_VOLTAGE in volts, the same key the ADC path uses
                // for older firmware.
                result.put(AccessPointAttribute.DC_VOLTAGE,
                              getCalculatedVoltage( configParameterAuxVoltageShort.getValue() ) );
                break;
            case CONFIGITEM_BATTERY_LOW:
                ConfigParameterValueBoolean configParameterValueBoolean2 = (ConfigParameterValueBoolean) configParameterValue;
                // The boolean flag becomes the BatteryStatus name, LOW when set and HIGH
                // otherwise.
                result.put(AccessPointAttribute.BATTERY_STATUS,
                        configParameterValueBoolean2.getValue() ? BatteryStatus.LOW.name() : BatteryStatus.HIGH.name());
                break;
            case CONFIGITEM_VOLTAGE_BATTERIES:
                LOGGER.debug("CONFIGITEM_VOLTAGE_BATTERIES for serial number : "
                        + sargentDoorAgent.getSerialNumber().getSerialNumber()
                        + "config values :"+ configParameterValue.toString());
                ConfigParameterValueShort configParameterBatteryVoltageValueShort = (ConfigParameterValueShort) configParameterValue;
                result.put(AccessPointAttribute.BATTERY_LEVEL,
                              getCalculatedVoltage( configParameterBatteryVoltageValueShort.getValue() ) );
                break;
            case CONFIGITEM_VOLTAGE_COINCELL:
                LOGGER.debug("CONFIGITEM_VOLTAGE_COINCELL for serial number : "
                        + sargentDoorAgent.getSerialNumber().getSerialNumber()
                        +"config values :"+ configParameterValue.toString() );
                ConfigParameterValueShort configParameterCoinCellVoltageValueShort = (ConfigParameterValueShort) configParameterValue;
                result.put(AccessPointAttribute.COIN_CELL_VOLTAGE,
                              getCalculatedVoltage( configParameterCoinCellVoltageValueShort.getValue() ) );
                break;
            case CONFIGITEM_SCHEDULER_DOW:
                // Scheduler values are only collected in the shared map here; getNextOnlineTime
                // turns them into a result after all batches.
                nextOnlineTimeResult.put(ConfigItem.CONFIGITEM_SCHEDULER_DOW, configParameterValue);
                break;
            case CONFIGITEM_SCHEDULER_DOM:
                nextOnlineTimeResult.put(ConfigItem.CONFIGITEM_SCHEDULER_DOM, configParameterValue);
                break;
            case CONFIGITEM_SCHEDULER_HM1:
                nextOnlineTimeResult.put(ConfigItem.CONFIGITEM_SCHEDULER_HM1, configParameterValue);
                break;
            case CONFIGITEM_SCHEDULER_HM2:
                nextOnlineTimeResult.put(ConfigItem.CONFIGITEM_SCHEDULER_HM2, configParameterValue);
                break;
            case CONFIGITEM_SCHEDULER_HM3:
                nextOnlineTimeResult.put(ConfigItem.CONFIGITEM_SCHEDULER_HM3, configParameterValue);
                break;
            case CONFIGITEM_SCHEDULER_HM4:
                nextOnlineTimeResult.put(ConfigItem.CONFIGITEM_SCHEDULER_HM4, configParameterValue);
                break;
            case CONFIGITEM_SCHEDULER_HOD:
                nextOnlineTimeResult.put(ConfigItem.CONFIGITEM_SCHEDULER_HOD, configParameterValue);
                break;
            case CONFIGITEM_SCHEDULER_PERIOD:
                nextOnlineTimeResult.put(ConfigItem.CONFIGITEM_SCHEDULER_PERIOD, configParameterValue);
                break;
            case CONFIGITEM_SCHEDULER_TYPE:
                nextOnlineTimeResult.put(ConfigItem.CONFIGITEM_SCHEDULER_TYPE, configParameterValue);
                break;
             default:
                break;
            }
        }
        return result;
    }

    private String getNextOnlineTime(Map<ConfigItem, ConfigParameterValue> nextOnlineTimeResult) {

        // An empty map means no scheduler item came back in any batch, so no time can be computed.
        if (CollectionUtils.isEmpty(nextOnlineTimeResult)) {
            return null;
        }
        String nextOnlineTimeStr = null;

        // Formats with the JVM default locale and time zone, so month names follow the default
        // locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");

        // The scheduler type selects which of the branches below runs.
        int schedulerTypeValue = (((ConfigParameterValueByte) nextOnlineTimeResult
                .get(ConfigItem.CONFIGITEM_SCHEDULER_TYPE)).getValue());
        SchedulerType schedulerType = SchedulerType.intToEnum(schedulerTypeValue);

        ConfigParameterValueShort hoursMinutes1 = (ConfigParameterValueShort) nextOnlineTimeResult
                .get(ConfigItem.CONFIGITEM_SCHEDULER_HM1);
        ConfigParameterValueShort hoursMinutes2 = (ConfigParameterValueShort) nextOnlineTimeResult
                .get(ConfigItem.CONFIGITEM_SCHEDULER_HM2);
        ConfigParameterValueShort hoursMinutes3 = (ConfigParameterValueShort) nextOnlineTimeResult
                .get(ConfigItem.CONFIGITEM_SCHEDULER_HM3);
        ConfigParameterValueShort hoursMinutes4 = (ConfigParameterValueShort) nextOnlineTimeResult
                .get(ConfigItem.CONFIGITEM_SCHEDULER_HM4);

        // HARDON, COMMUSER and OFF have empty branches and yield null, which handleAllConfigItems
        // stores as an empty string.
        if (SchedulerType.SCHEDULERTYPE_HARDON.equals(schedulerType)) {
        } else if (SchedulerType.SCHEDULERTYPE_SIMPLE.equals(schedulerType)) {
            if (validateRequired(nextOnlineTimeResult, ConfigItem.CONFIGITEM_SCHEDULER_PERIOD)) {
                int schedulerPeriod = ((ConfigParameterValueShort) nextOnlineTimeResult
                        .get(ConfigItem.CONFIGITEM_SCHEDULER_PERIOD)).getValue();
                // A period of zero means no time; otherwise the time is now plus the period in
                // minutes, so 30 at 10:00 gives 10:30 today.
                if (schedulerPeriod != 0) {
                    Calendar nextOnlineTime = Calendar.getInstance();
                    nextOnlineTime.add(Calendar.MINUTE, schedulerPeriod);
                    return dateFormat.format(nextOnlineTime.getTime());
                }
            }
        } else if (SchedulerType.SCHEDULERTYPE_DOM.equals(schedulerType)) {
            if (validateRequired(nextOnlineTimeResult, ConfigItem.CONFIGITEM_SCHEDULER_DOM)) {
                // The day-of-month value is a bit mask with bit 0 for the 1st; zero means no days
                // selected.
                int dayOfMonth = (int) ((ConfigParameterValueInt) nextOnlineTimeResult
                        .get(ConfigItem.CONFIGITEM_SCHEDULER_DOM)).getValue();
                if (dayOfMonth != 0) {
                    Calendar nextOnlineTime = getOnlineTimeDayOfMonth(dayOfMonth,
                            sortHoursMinutes(hoursMinutes1, hoursMinutes2, hoursMinutes3, hoursMinutes4));
                    if (nextOnlineTime != null) {
                        return dateFormat.format(nextOnlineTime.getTime());
                    }
                }
            }
        } else if (SchedulerType.SCHEDULERTYPE_DOW.equals(schedulerType)) {
            if (validateRequired(nextOnlineTimeResult, ConfigItem.CONFIGITEM_SCHEDULER_DOW)) {
                // The day-of-week value is a bit mask with bit 0 for Sunday, following Calendar's
                // Sunday = 1 numbering minus one.
                int dayOfWeek = ((ConfigParameterValueByte) nextOnlineTimeResult.get(ConfigItem.CONFIGITEM_SCHEDULER_DOW))
                        .getValue();
                if (dayOfWeek != 0) {
                    Calendar nextOnlineTime = getOnlineTimeDayOfWeek(dayOfWeek,
                            sortHoursMinutes(hoursMinutes1, hoursMinutes2, hoursMinutes3, hoursMinutes4));
                    if (nextOnlineTime != null) {
                        return dateFormat.format(nextOnlineTime.getTime());
                    }
                }
            }
        } else if (SchedulerType.SCHEDULERTYPE_COMMUSER.equals(schedulerType)) {
        } else if (SchedulerType.SCHEDULERTYPE_HOD.equals(schedulerType)) {
            // This type needs both the day mask and the hex hour string; either one missing means
            // no time.
            if (validateRequired(nextOnlineTimeResult, ConfigItem.CONFIGITEM_SCHEDULER_DOW, ConfigItem.CONFIGITEM_SCHEDULER_HOD)) {
                int daysOfWeek = ((ConfigParameterValueByte) nextOnlineTimeResult.get(ConfigItem.CONFIGITEM_SCHEDULER_DOW))
                        .getValue();
                String hoursOfDay = ((ConfigParameterValueHexString) nextOnlineTimeResult
                        .get(ConfigItem.CONFIGITEM_SCHEDULER_HOD)).getValue();
                // A zero mask or an empty hour string means nothing is scheduled.
                if (daysOfWeek != 0 && !hoursOfDay.isEmpty()) {
                    Calendar nextOnlineTime = onlineTimeFromDayOfWeekAndHourOfDay(daysOfWeek, hoursOfDay);
                    if (null != nextOnlineTime) {
                        return dateFormat.format(nextOnlineTime.getTime());
                    }
                }
            }

        } else if (SchedulerType.SCHEDULERTYPE_OFF.equals(schedulerType)) {
        }

        return nextOnlineTimeStr;
    }


    private Calendar onlineTimeFromDayOfWeekAndHourOfDay(int daysOfWeek, String hoursOfDay) {

        Calendar nextOnlineTime = Calendar.getInstance();

        Calendar currentTime = Calendar.getInstance();

        // Scans today plus the next seven days. Each pass resets the time to midnight and, after
        // the first pass, steps one day forward; milliseconds are not reset.
        for (int i = 0; i < 8; i++) {
            nextOnlineTime.set(Calendar.HOUR_OF_DAY, 0);
            nextOnlineTime.set(Calendar.SECOND, 0);
            nextOnlineTime.set(Calendar.MINUTE, 0);
            nextOnlineTime.add(Calendar.DATE, i != 0 ? 1 : 0);

            // Calendar numbers Sunday as 1, so Sunday checks bit 0 and Monday bit 1: a mask of
            // 0x02 selects only Mondays.
            int x = (nextOnlineTime.get(Calendar.DAY_OF_WEEK) - 1);
            int bitValue = (1 << x);
            if ((daysOfWeek & bitValue) == bitValue) {
                // Each two hex characters form one byte of eight 5-minute slots, so byte n bit k
                // is minute (n * 8 + k) * 5 after midnight: "01" marks 00:00 and "02" marks 00:05.
                // A trailing odd character is ignored.
                for (int j = 0; j <= hoursOfDay.length() - 2; j = j + 2) {
                    String substring = hoursOfDay.substring(j, j + 2);
                    // A pair that is not valid hex makes Integer.parseInt throw a
                    // NumberFormatException.
                    int value = Integer.parseInt(substring, 16);
                    for (int k = 0; k < 8; k++) {
                        bitValue = (1 << k);
                        // The clock moves 5 minutes before every slot except the very first of the
                        // day, keeping the calendar aligned with the slot being tested.
                        nextOnlineTime.add(Calendar.MINUTE, (j == 0 && k == 0) ? 0 : 5);
                        // Slots at or before now are skipped, so today's earlier slots never match
                        // and the first later set bit wins.
                        if (nextOnlineTime.after(currentTime) && (value & bitValue) == bitValue) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Next online time is found at : " + nextOnlineTime.get(Calendar.DAY_OF_MONTH) + " "
                                        + nextOnlineTime.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) + " "
                                        + nextOnlineTime.get(Calendar.HOUR_OF_DAY) + " " + nextOnlineTime.get(Calendar.MINUTE));
                            }
                            return nextOnlineTime;
                        }
                    }
                }
            }
        }
        // Null when no set slot falls within the eight days scanned.
        return null;
    }

    private Calendar getOnlineTimeDayOfWeek(int dayOfWeek, ConfigParameterValueShort... hoursMinutes) {
        Calendar currentTime = Calendar.getInstance();
        Calendar nextOnlineTime = Calendar.getInstance();

        // Starts from the current time, not midnight, and checks today plus the next seven days,
        // so the same weekday next week is still reached.
        for (int i = 0; i < 8; i++) {

            nextOnlineTime.add(Calendar.DATE, i != 0 ? 1 : 0);
            int weekDayOfGivenDate = nextOnlineTime.get(Calendar.DAY_OF_WEEK);
            // Same weekday bit numbering as the hour-of-day search: Sunday is bit 0.
            int value = (1 << weekDayOfGivenDate - 1);
            if ((dayOfWeek & value) == value) {
                for (int j = 0; j < hoursMinutes.length; j++) {
                    if (hoursMinutes[j] != null) {
                        // Byte 3 of the entry is used as the hour and byte 2 as the minute; an
                        // entry with both zero is treated as unset and skipped.
                        byte[] hmArrray = hoursMinutes[j].toByteArray();
                        if (hmArrray[3] != 0 || hmArrray[2] != 0) {
                            // Setting hour and minute keeps the current seconds, and the set
                            // values carry into the next day until another entry overwrites them.
                            nextOnlineTime.set(Calendar.HOUR_OF_DAY, hmArrray[3]);
                            nextOnlineTime.set(Calendar.MINUTE, hmArrray[2]);
                            // The sorted entries are tried in order and the first one after now is
                            // returned, so later entries on the same day are never checked.
                            if (currentTime.before(nextOnlineTime)) {
                                return nextOnlineTime;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private Calendar getOnlineTimeDayOfMonth(int dayOfMonth, ConfigParameterValueShort... hoursMinutes) {
        Calendar nextOnlineTime = Calendar.getInstance();
        Calendar currentTime = Calendar.getInstance();
        // Scans up to 62 days starting today, enough to pass the next occurrence of a day number
        // that is missing from the current month.
        for (int i = 0; i < 62; i++) {
            nextOnlineTime.add(Calendar.DATE, i != 0 ? 1 : 0);
            int dayOfGivenDate = nextOnlineTime.get(Calendar.DAY_OF_MONTH);
            // The 1st checks bit 0 and the 31st checks bit 30, so a mask of 0x1 selects only the
            // first of each month.
            int value = (1 << dayOfGivenDate - 1);
            if ((dayOfMonth & value) == value) {
                for (int j = 0; j < hoursMinutes.length; j++) {
                    if (hoursMinutes[j] != null) {
                        byte[] hmArrray = hoursMinutes[j].toByteArray();
                        if (hmArrray[3] != 0 || hmArrray[2] != 0) {
                            nextOnlineTime.set(Calendar.HOUR_OF_DAY, hmArrray[3]);
                            nextOnlineTime.set(Calendar.MINUTE, hmArrray[2]);
                            if (currentTime.before(nextOnlineTime)) {
                                return nextOnlineTime;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private ConfigParameterValueShort[] sortHoursMinutes(ConfigParameterValueShort... hoursMinutes) {
        // missing entries are kept and sorted to the end
        Arrays.sort(hoursMinutes, Comparator.<ConfigParameterValueShort>nullsLast((b1, b2) -> b1.getValue() - b2.getValue()));

        return hoursMinutes;
    }

    private boolean validateRequired(Map<ConfigItem, ConfigParameterValue> nextOnlineTimeResult,
            ConfigItem... configItems) {
        // Returns false at the first item that is absent or mapped to null; with no items given it
        // returns true.
        for (int i = 0; i < configItems.length; i++) {
            if (nextOnlineTimeResult.get(configItems[i]) == null) {
                return false;
            }
        }
        return true;
    }

    private boolean containsIgnoreCase(String str, String searchStr) {
        // StringUtils.containsIgnoreCase returns false when either argument is null, so a missing
        // response never counts as completed.
        return StringUtils.containsIgnoreCase(str,searchStr);
    }

    /**
     * Reads one credential controller value inside a config session: handshake, BEGINCONFIG
     * acknowledged, the requested item, then ENDCONFIG acknowledged. The result holds the value
     * under the given attribute, or nothing if the read failed softly.
     */
    private Map<AccessPointAttribute, String> handlePnDetails(CredentialCtrlConfigItem credentialctrlconfigitem, AccessPointAttribute accessPointAttribute) {
        LOGGER.info(HidFileUtil.log(sargentDoorAgent.getMiddlewareDoorId(), serialNumber,
                sargentDoorAgent.getSessionId(), " CommandCredentialCtrlConfig Start handlePnDetails for : "
                        + credentialctrlconfigitem.toString()));

        EnumMap<AccessPointAttribute, String> result = new EnumMap<AccessPointAttribute, String>(
                AccessPointAttribute.class);

        List<Command> commandList = new ArrayList<>();
        //sending hand shake first
        sargentDoorAgent.sendHandshake();

        // begin config
        CommandCredentialCtrlConfig commandCredentialCtrlConfig = new CommandCredentialCtrlConfig();
        // Opens the config session, and the agent waits for the lock's OK before the item itself
        // is sent.
        commandCredentialCtrlConfig.addCredentialCtrlConfigParameterValue(new CredentialCtrlConfigParameterValue(CredentialCtrlConfigItem.CREDENTIALCTRLCONFIGITEM_BEGINCONFIG));
        commandCredentialCtrlConfig.setSequenceNumber(sargentDoorAgent.generateSequenceNumber());
        sargentDoorAgent.sendCommandToLockWaitforOkWithHandshake(commandCredentialCtrlConfig);

        // requested config item
        commandCredentialCtrlConfig = new CommandCredentialCtrlConfig();
        commandCredentialCtrlConfig.addCredentialCtrlConfigParameterValue(new CredentialCtrlConfigParameterValue(credentialctrlconfigitem));
        commandCredentialCtrlConfig.setSequenceNumber(sargentDoorAgent.generateSequenceNumber());

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Downstream commands sent. Waiting for response...: "
                    + sargentDoorAgent.getMiddlewareDoorId());
        }
        // Built directly rather than through the factory, with the credential controller parser to
        // decode the reply to this item.
        ResponseHasdataObserver<String> observer =
                new ResponseHasdataObserver<String>(sargentDoorAgent, commandCredentialCtrlConfig,
                        UpstreamCommand.UPSTREAMCOMMAND_CREDENTIALCTRLCONFIG, new CredentialContollerParser());

        commandList.add(commandCredentialCtrlConfig);

        observer.startObserving();

        sargentDoorAgent.sendToDoorWithoutHandshake(commandList);

        try {
            // Uses a fixed wait of 10000 rather than the configured normal response timeout used
            // by every other read here.
            boolean waitResult = sargentDoorAgent.waitForCommand(observer, 10000,
                    commandList);
            if (!waitResult) {
                LOGGER.warn("DoorTimeoutCommunicationException for door " + sargentDoorAgent.getMiddlewareDoorId()
                        + " sending command  " + CmdCommand.CMD_CREDENTIALCTRLCONFIG);
                // Thrown inside the try, but only UnrecoverableDoorCommunicationException is
                // caught below.
                throw new DoorTimeoutCommunicationException(sargentDoorAgent.getMiddlewareDoorId());
            }

            String value = observer.getValue();
            if (value != null) {
                // A null reply adds no key, unlike the non-controller path in
                // readAccessPointAttributes, which stores an explicit null.
                result.put(accessPointAttribute, value);
            }

        } catch (UnrecoverableDoorCommunicationException e) {
            // Every UnrecoverableDoorCommunicationException is absorbed here, and only the
            // intermediate upgrade reason is logged, so the session still reaches ENDCONFIG and
            // the result is returned without a value.
            if (DoorCommunicationErrorReason.INTERMEDIATE_FW_UPGRADE.equals(e.getErrorReason())) {
                LOGGER.warn("No harware response for CC enable unit. Ingore the error and continue");
            }
        }

        commandCredentialCtrlConfig = new CommandCredentialCtrlConfig();
        // Closes the session opened by BEGINCONFIG, so it must run after both the success and the
        // absorbed-failure paths.
        commandCredentialCtrlConfig.addCredentialCtrlConfigParameterValue(new CredentialCtrlConfigParameterValue(CredentialCtrlConfigItem.CREDENTIALCTRLCONFIGITEM_ENDCONFIG));

        commandCredentialCtrlConfig.setSequenceNumber(this.sargentDoorAgent.generateSequenceNumber());
        sargentDoorAgent.sendCommandToLockWaitforOkWithHandshake(commandCredentialCtrlConfig);
        LOGGER.info(HidFileUtil.log(sargentDoorAgent.getMiddlewareDoorId(), serialNumber,
                sargentDoorAgent.getSessionId(), " CommandCredentialCtrlConfig End handlePnDetails for : "
                        + credentialctrlconfigitem.toString()));

        return result;
    }

}
