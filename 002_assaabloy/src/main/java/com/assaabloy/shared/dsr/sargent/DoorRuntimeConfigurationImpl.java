/*
 * Turns door-level requests into R3 command objects and sends them to one lock through the
 * SargentDoorAgent it is built with: rest state, date and time, daylight-saving and device
 * settings, crypto keys, integrity checks, and resetting or ending the session. Commands go out
 * either through the agent's handshake path or raw through sendToDoorWithoutHandshake. Where this
 * class waits for a reply itself, it numbers the command from the agent's sequence generator and
 * starts a response observer for it before sending. It then waits with a timeout and throws
 * DoorTimeoutCommunicationException when waitForCommand returns false. Send and receive
 * cryptographers are attributes of the agent's current IoSession, found through the moderator by
 * session id, and key changes are made by replacing those two attributes. Integrity checks and
 * user clean-up compare what the lock reports with the agent's data model repository.
 */
package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.exception.AccessPointIsBusyException;
import com.assaabloy.shared.dsr.exception.BadParameterException;
import com.assaabloy.shared.dsr.exception.DoorCommunicationException;
import com.assaabloy.shared.dsr.exception.DoorMaxLimitMisMatchException;
import com.assaabloy.shared.dsr.exception.DoorTimeoutCommunicationException;
import com.assaabloy.shared.dsr.exception.DoorUnrecoverableErrorCommunicationException;
import com.assaabloy.shared.dsr.exception.IntegrityCheckFailureException;
import com.assaabloy.shared.dsr.exception.KeyChangeFailureException;
import com.assaabloy.shared.dsr.model.dto.AccessPointDeviceSpecificCommandsDto;
import com.assaabloy.shared.dsr.model.dto.ResetFirmwareTemperedDto;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointSystemConfig;
import com.assaabloy.shared.dsr.model.internal.config.ConfigConstants;
import com.assaabloy.shared.dsr.model.internal.config.ConfigType;
import com.assaabloy.shared.dsr.model.internal.endpoint.CryptoAlgorithm;
import com.assaabloy.shared.dsr.model.internal.endpoint.EndpointParam;
import com.assaabloy.shared.dsr.modules.DoorRestState;
import com.assaabloy.shared.dsr.modules.DoorRuntimeConfiguration;
import com.assaabloy.shared.dsr.sargent.admin.R3Moderator;
import com.assaabloy.shared.dsr.sargent.config.ConfigCommandFactory;
import com.assaabloy.shared.dsr.sargent.crypto.CryptographerR3;
import com.assaabloy.shared.dsr.sargent.crypto.CryptographerR3Factory;
import com.assaabloy.shared.dsr.sargent.model.SargentUser;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandKillSession;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandManageUser;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandMfgCommand;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandQueryDateTime;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandReset;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandSetConfig;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandSetDateTime;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandSetSystemConfig;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandSystemInfo;
import com.assaabloy.shared.dsr.sargent.r3.command.SimpleCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdMfgCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem;
import com.assaabloy.shared.dsr.sargent.r3.generated.Disposition;
import com.assaabloy.shared.dsr.sargent.r3.generated.SystemConfigItemLimit;
import com.assaabloy.shared.dsr.sargent.r3.generated.SystemInfo;
import com.assaabloy.shared.dsr.sargent.r3.generated.UnlockMode;
import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamCommand;
import com.assaabloy.shared.dsr.sargent.r3.mfg.ManufacturingCommand;
import com.assaabloy.shared.dsr.sargent.r3.mfg.ManufacturingCommandRemoteUnlock;
import com.assaabloy.shared.dsr.sargent.r3.mfg.ManufacturingCommandSetCryptKey;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueBoolean;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.DateTimeFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.SystemInfoActiveItemsParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.SystemInfoActiveItemsRecord;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.SystemInfoFirmLimitsParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.SystemInfoFirmLimitsRecord;
import com.assaabloy.shared.dsr.sargent.repository.SargentDataModelRepository;
import com.assaabloy.stg.commons.collections.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.mina.core.session.IoSession;

/**
 * Everything this class uses is reached through the agent reference: session, sequence numbers,
 * timeouts, observers, repository and cryptographer factory. No other state is kept here.
 */
public class DoorRuntimeConfigurationImpl implements DoorRuntimeConfiguration {
    private static final Logger LOGGER = LogManager.getLogger(DoorRuntimeConfigurationImpl.class);

    private final SargentDoorAgent sargentDoorAgent;

    /**
     * Package-private constructor; the agent passed in supplies every collaborator used by the
     * methods below.
     */
    DoorRuntimeConfigurationImpl(SargentDoorAgent sargentDoorAgent) {
        this.sargentDoorAgent = sargentDoorAgent;
    }

    @Override
    public void setDoorRestState(DoorRestState doorState)
            throws UnsupportedOperationException, DoorCommunicationException, AccessPointIsBusyException {
        // Two rest states map onto each remote-unlock mode: open and closed-unlocked both send an
        // unlock, and closed-locked and closed-secured both send a lock. Any other state is
        // rejected before anything is sent. Neither path waits for a reply from the lock.
        switch (doorState) {
            case DOORSTATE_OPEN:
            case DOORSTATE_CLOSED_UNLOCKED:
                commandUnlockDoor();
                break;
            case DOORSTATE_CLOSED_LOCKED:
            case DOORSTATE_CLOSED_SECURED:
                commandLockDoor();
                break;
            default:
                throw new UnsupportedOperationException("Unsupported Door State: " + doorState);
        }
    }

    @Override
    public void setDayLightSavingConfiguration() throws UnsupportedOperationException, DoorCommunicationException, AccessPointIsBusyException {
        // The factory builds the whole daylight-saving item set. Each item gets a fresh sequence
        // number and is sent on its own through the agent's handshake path, so an exception
        // part-way stops the loop with the earlier items already sent.
        ConfigCommandFactory factory = new ConfigCommandFactory();
        List<Command> commandList = factory.createDSTConfigItemSet();
        for (Command command : commandList) {
            command.setSequenceNumber(generateSequenceNumber());
            sendCommandToLockWaitforOkWithHandshake(command);
        }
    }

    @Override
    public void setDateTime(Date date) throws UnsupportedOperationException, DoorCommunicationException, AccessPointIsBusyException {
        Command command = new CommandSetDateTime(date);
        List<Command> commandList = new ArrayList<>();
        command.setSequenceNumber(generateSequenceNumber());
        commandList.add(command);
        // Creating and starting the observer before the send lets a reply that arrives right after
        // the send still be matched. The wait uses the configured normal response timeout.
        ResponseObserver observer = responseObserverFactory().createResponseOkObserver(sargentDoorAgent, command);
        observer.startObserving();
        sendToDoorWithOutHandshake(commandList);
        if (!waitForCommand(observer, sargentDoorAgentProperties().getIpr3ResponseTimeoutNormal(), commandList)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.warn("DoorTimeoutCommunicationException for door " + getMiddlewareDoorId()
                        + " sending command  " + command.getCommand() + ": " + getMiddlewareDoorId());
            }
            throw new DoorTimeoutCommunicationException(getMiddlewareDoorId());
        }
    }

    @Override
    public Date getDateTime() throws UnsupportedOperationException, DoorCommunicationException, AccessPointIsBusyException {
        List<Command> commandList = new ArrayList<>();
        Command queryDateTimeCommand = new CommandQueryDateTime();
        queryDateTimeCommand.setSequenceNumber(generateSequenceNumber());
        commandList.add(queryDateTimeCommand);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Downstream commands sent. Waiting for response...: " + getMiddlewareDoorId());
        }
        // The observer waits for a QUERYDATETIME upstream reply to this command and parses its
        // payload with DateTimeFieldParser. After a successful wait, getValue returns the parsed
        // Date.
        ResponseDataObserver<Date> observer = new ResponseHasdataObserver<>(sargentDoorAgent, queryDateTimeCommand,
                UpstreamCommand.UPSTREAMCOMMAND_QUERYDATETIME, new DateTimeFieldParser());
        observer.startObserving();
        sendToDoorWithOutHandshake(commandList);
        if (!waitForCommand(observer, sargentDoorAgentProperties().getIpr3ResponseTimeoutNormal(), commandList)) {
            throw new DoorTimeoutCommunicationException(getMiddlewareDoorId());
        }
        return observer.getValue();
    }

    @Override
    public Map<AccessPointAttribute, String> readAccessPointAttributes(List<AccessPointAttribute> attributes)
            throws UnsupportedOperationException, DoorCommunicationException, AccessPointIsBusyException {
        // Reading is delegated to the agent's attribute reader. The firmware version is handled
        // further only when it was requested: a missing value aborts with
        // DoorUnrecoverableErrorCommunicationException, and a present one also sets the agent's
        // firmware manufacturer as a side effect.
        Map<AccessPointAttribute, String> accessPointAttributeStringMap = accessPointAttributeReader().readAccessPointAttributes(attributes);
        if(attributes.contains(AccessPointAttribute.FIRMWARE_VERSION)) {
            if (accessPointAttributeStringMap.get(AccessPointAttribute.FIRMWARE_VERSION) == null) {
                throw new DoorUnrecoverableErrorCommunicationException(getMiddlewareDoorId(), "Unable to read firmware version from lock for accessPoint " + getMiddlewareDoorId());
            }
            fetchManufacturerFromAccessPoint(accessPointAttributeStringMap);
        }
        return accessPointAttributeStringMap;
    }

    /**
     * Sends the CONFIGITEM_RADIO_AES_ONLY boolean through the agent's retry-on-timeout path with
     * the normal timeout type. No sequence number is set on the command here.
     */
    private void setRadioAESConfigItem(boolean flag) {
        ConfigParameterValueBoolean enableRadioVal = new ConfigParameterValueBoolean(
                ConfigItem.CONFIGITEM_RADIO_AES_ONLY, flag);
        Command enableRadioCmd = new CommandSetConfig(enableRadioVal);
        sargentDoorAgent.sendCommandToLockWaitforResponseAndRetryIfTimeOut(enableRadioCmd, TimeOutType.NORMAL, false);
    }

    @Override
    public void applyAESOnRadio(EndpointParam newParam, boolean isAesEnabled, EndpointParam prvsParam)
            throws AccessPointIsBusyException, UnsupportedOperationException, KeyChangeFailureException {

        // Enabling only sets the radio AES flag on the lock. Disabling clears the flag and then
        // installs cryptographers built from newParam for both directions through
        // resetEndpointParams, with no further exchange with the lock.
        if(isAesEnabled == true){
            LOGGER.info("Enabling RADIO_AES for lock " +sargentDoorAgent.getMiddlewareDoorId());
            setRadioAESConfigItem(true);
        }
        else{
            LOGGER.info("Disabling RADIO_AES for lock " +sargentDoorAgent.getMiddlewareDoorId());
            setRadioAESConfigItem(false);
            resetEndpointParams(newParam);

        }
    }

    @Override
    public void updateEndpointParams(EndpointParam newParam) throws UnsupportedOperationException,
            DoorCommunicationException, KeyChangeFailureException, AccessPointIsBusyException {
        // Rejecting CLEARTEXT before any state changes keeps the new shared secret from being sent
        // unencrypted.
        if (newParam.getCryptoAlgorithm() == CryptoAlgorithm.CLEARTEXT) {
            throw new KeyChangeFailureException("Not allowed to send new crypto keys in cleartext");
        }
        // The current send cryptographer is read from the session attribute that
        // setSendCryptographer writes. The new one is built from newParam but keeps the old IV.
        CryptographerR3 oldCrypto = (CryptographerR3) moderator().bySessionId(sessionId())
                .getAttribute("r3.cryptographer.send");
        CryptographerR3 newCrypto = factory().createCryptographerR3WithIv(newParam, oldCrypto.getIv());
        // The SETCRYPTKEY manufacturing command carries newParam's shared secret key. The sequence
        // number set here is overwritten by sendMfgCommandToLockWaitForOk on each attempt.
        Command mfgCommand = new CommandMfgCommand(new ManufacturingCommandSetCryptKey(newParam.getSharedSecretKey()));
        mfgCommand.setSequenceNumber(generateSequenceNumber());

        // First this probes which key the lock holds, using a handshake with the old cryptographer
        // in both directions. If that fails, a handshake with the new one is tried. Success there
        // means the lock already uses the new key, so the method returns with the new
        // cryptographers installed and sends no key-change command. If both handshakes fail, the
        // old cryptographers are restored before KeyChangeFailureException is thrown.
        try {
            setSendCryptographer(oldCrypto);
            setReceiveCryptographer(oldCrypto);
            sendHandshake();
            setLastSentCommand();
        } catch (DoorCommunicationException e) {
            LOGGER.error("DoorCommunicationException :{}", e);
            setSendCryptographer(newCrypto);
            setReceiveCryptographer(newCrypto);
            try {
                sendHandshake();
                setLastSentCommand();
            } catch (DoorCommunicationException e1) {
                setSendCryptographer(oldCrypto);
                setReceiveCryptographer(oldCrypto);
                throw new KeyChangeFailureException("Handshake failed. Unknown key in lock.", e1);
            }
            return;
        }
        // we can talk with old aes key.
        setSendCryptographer(oldCrypto);
        // On the first attempt the command is encrypted with the old key while the reply is
        // decrypted with the new one, so send and receive briefly use different cryptographers.
        setReceiveCryptographer(newCrypto);
        // Each attempt gets its own sequence number inside sendMfgCommandToLockWaitForOk. A failed
        // second attempt with the new key both ways restores the old cryptographers and throws.
        if (!sendKeyChangeAndListenForGoodAnswer(mfgCommand)) {
            // the ok message was supposed to be encrypted with newKey, retry
            setSendCryptographer(newCrypto);
            setReceiveCryptographer(newCrypto);
            if (!sendKeyChangeAndListenForGoodAnswer(mfgCommand)) {
                // now it's really bad. We used new key although we were on old key,
                // maybe it was a random failure and now we have only saved new key.
                setSendCryptographer(oldCrypto);
                setReceiveCryptographer(oldCrypto);
                throw new KeyChangeFailureException("Crypto key update failed. Unknown key in lock.");
            }
        }
        // Reached after either attempt succeeds; from here both directions use the new key.
        setSendCryptographer(newCrypto);
        setReceiveCryptographer(newCrypto);
    }

    @Override
    public void resetEndpointParams(EndpointParam endpointParam) throws UnsupportedOperationException,
    KeyChangeFailureException, AccessPointIsBusyException {
        // Builds one cryptographer from endpointParam and installs the same instance for both send
        // and receive, without any exchange with the lock.
        CryptographerR3 cryptographerR3 = factory().createCryptographerR3(endpointParam);
            setSendCryptographer(cryptographerR3);
            setReceiveCryptographer(cryptographerR3);
    }

    @Override
    public void reset() throws UnsupportedOperationException, AccessPointIsBusyException {
        // The reset command is sent with no sequence number and no observer.
        Command command = new CommandReset();
        List<Command> commandList = new ArrayList<>();
        commandList.add(command);

        sendToDoorWithOutHandshake(commandList);
        try {
            // Instead of waiting for a reply, the thread sleeps for the normal response timeout,
            // taken here as milliseconds, before the session is closed.
            Thread.sleep(sargentDoorAgentProperties().getIpr3ResponseTimeoutNormal());
        } catch (InterruptedException e) {
            // if the thread can't sleep, abort, don't try to reset the connection
            LOGGER.warn("DoorTimeoutCommunicationException for door " + getMiddlewareDoorId()
                    + " sending command  " + command.getCommand());
            throw new DoorTimeoutCommunicationException(getMiddlewareDoorId());
        }

        // close(true) asks MINA to close at once rather than after queued writes are flushed.
        IoSession session = moderator().bySessionId(sessionId());
        session.close(true);
    }

    @Override
    public void killSession() {
        Command command = new CommandKillSession();
        List<Command> commandList = new ArrayList<>();
        command.setSequenceNumber(generateSequenceNumber());
        commandList.add(command);

        ResponseObserver observer = new ResponseOKObserver(sargentDoorAgent, command);
        observer.startObserving();

        try {
            // A timeout during the send is only logged, so the wait and the close below still run.
            sendToDoorWithOutHandshake(commandList);
        } catch (DoorTimeoutCommunicationException dtce) {
            LOGGER.debug("Caught exception when telling door to disconnect: " + getMiddlewareDoorId(), dtce);
        }

        // Uses the short response timeout. Whether or not the OK arrives, the session is closed
        // immediately if the moderator still has it, and the agent's last-sent command is reset.
        if (!waitForCommand(observer, sargentDoorAgentProperties().getIpr3ResponseTimeoutShort(), commandList)) {
            IoSession session = moderator().bySessionId(sessionId());
            if (session != null) {
                session.close(true);
            }
            resetLastSentCommand();
        } else {
            IoSession session = moderator().bySessionId(sessionId());
            if (session != null) {
                session.close(true);
            }
            resetLastSentCommand();
        }
    }

    @Override
    public void setLockConfiguration(AccessPointDeviceSpecificCommandsDto deviceSpecificSettings)
            throws UnsupportedOperationException, AccessPointIsBusyException
    {
        // Every command is size-checked before any is sent. A single command longer than 120
        // therefore aborts the whole set with nothing sent to the lock.
        ConfigCommandFactory factory = new ConfigCommandFactory();
        List<Command> commandList = factory.createDeviceSettingCommands(deviceSpecificSettings);
        for (Command command : commandList) {
            if (command.getLength() > 120) {
                throw new BadParameterException("Command would not fit in an R3 command buffer, packet too large");
            }
        }

        for (Command command : commandList) {
            sendCommandToLockWaitforOkWithHandshake(command);
            LOGGER.info("Commands which we send on lock : {}", command);
            // After a command has gone out, a system-config command for the users limit also
            // updates the agent's max-users value by parsing its value as a decimal int; for
            // example, "2000" gives 2000. A non-numeric value throws NumberFormatException after
            // that command was already sent.
            if (command instanceof CommandSetSystemConfig) {
                if (((CommandSetSystemConfig) command).getSystemConfigItemLimit()
                        .equals(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_USERS)) {
                    sargentDoorAgent.setMaxUsersSupportedByDoor(
                            Integer.parseInt(((CommandSetSystemConfig) command).getValue()));
                }
            }
        }
    }

    @Override
    public void resetFirmwareTampered(ResetFirmwareTemperedDto resetFirmwareTemperedDto) throws UnsupportedOperationException, AccessPointIsBusyException {
        ConfigCommandFactory factory = new ConfigCommandFactory();
        // Written fully qualified because the generated ConfigItem imported above has the same
        // simple name. The BOOL item NVRAM_DIRTY takes the dto's flag as its value.
        com.assaabloy.shared.dsr.model.internal.config.ConfigItem configItem = new com.assaabloy.shared.dsr.model.internal.config.ConfigItem(SargentDoorAgentProperties.NVRAM_DIRTY, ConfigType.BOOL, resetFirmwareTemperedDto.getIsFirmwareTempered());
        CommandSetConfig commandSetConfig = factory.createSetConfigCommand(configItem);
        // The same 120 size limit as the device-setting commands is checked before sending.
        if (commandSetConfig.getLength() > 120) {
            throw new BadParameterException("Command would not fit in an R3 command buffer, packet too large");
        }
        sendCommandToLockWaitforOkWithHandshake(commandSetConfig);

        LOGGER.warn("RESET_FIRMWARE_TAMPPERED command executed and NVRAM dirty set to " + resetFirmwareTemperedDto.getIsFirmwareTempered() + " for Door : " + sargentDoorAgent.getMiddlewareDoorId());
    }

    @Override
    public void performIntegrityCheck(Map<Integer, AccessPointSystemConfig> systemLimitsMap)
            throws IntegrityCheckFailureException, DoorMaxLimitMisMatchException {
        List<Command> commandList = new ArrayList<>();
        Command command = new CommandSystemInfo(SystemInfo.SYSTEMINFO_ACTIVEITEMS);
        command.setSequenceNumber(generateSequenceNumber());

        // On firmware whose version contains "p11", incompatible comm users are cleaned up first,
        // so any deletion happens before the lock reports its active counts.
        if (!sargentDoorAgent.getFirmwareVersion().isEmpty() && sargentDoorAgent.getFirmwareVersion().contains("p11")) {
            checkAndDeleteIncompatibleCommUserOnP11Fw();
        }

        ResponseHasdataObserver<SystemInfoActiveItemsRecord> observer = new ResponseHasdataObserver<>(sargentDoorAgent,
                command, UpstreamCommand.UPSTREAMCOMMAND_SYSTEMINFOACTIVEITEMS, new SystemInfoActiveItemsParser());

        commandList.add(command);

        observer.startObserving();
        sendToDoorWithOutHandshake(commandList);
        // A fixed 180000 is passed here instead of the configured normal timeout.
        if (!sargentDoorAgent.waitForCommand(observer, 180000, commandList)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.warn("Timed out while waiting for cylinder response: " + getMiddlewareDoorId());
                LOGGER.warn(
                        "DoorTimeoutCommunicationException for door " + getMiddlewareDoorId()
                                + " sending command  " + command.getCommand() + ": " + getMiddlewareDoorId());
            }
            throw new DoorTimeoutCommunicationException(getMiddlewareDoorId());
        }

        SystemInfoActiveItemsRecord activeItemsRecord = observer.getValue();

        // Per the log message below, a total of exactly 10011 users marks a simulator reply, and
        // every check is skipped.
        if (activeItemsRecord.getTotalUsers() != 10011) {

            LOGGER.warn("Users count received from lock is " + activeItemsRecord.getTotalUsers());
            // Expected values come from the repository for this door. They are read before any
            // comparison, even when the limits check then fails first.
            Integer userCount = sargentDataModelRepository().getUsersCount(getMiddlewareDoorId());
            Long timezonesCount = sargentDataModelRepository().countNonEmptyTimezones(getMiddlewareDoorId());
            Integer calendarsCount = sargentDataModelRepository().getCalendarsCount(getMiddlewareDoorId());
            Integer userCountWithUseCountZero = sargentDataModelRepository()
                    .getUsersCountAccordingToUseCountValue(getMiddlewareDoorId(), 0);
            SystemInfoActiveItemsRecord maxLimits = getMaxLimits(systemLimitsMap);

            // The limits check runs first, so a door whose totals differ from the configured
            // limits reports DoorMaxLimitMisMatchException even when its counts also differ.
            if (!maxLimits.equalsMaxLimits(activeItemsRecord)) {
                throw new DoorMaxLimitMisMatchException(
                        "Door " + getMiddlewareDoorId() + " is not having maximum limits. Reloading the lock");
            }
            // The lock counts one more active user than the repository's users with a non-zero use
            // count. For example, lock 51 and repository 60 users with 10 at use count 0 gives
            // 51-1 = 60-10 = 50, which passes.
            if (activeItemsRecord.getActiveUsers() - 1 != userCount - userCountWithUseCountZero) {
                throw new IntegrityCheckFailureException(
                        "Door " + getMiddlewareDoorId() + " has INTEGRITY_CHECK_FAILED, mismatch in users count");
            }

            // Only non-empty timezones are counted on the repository side.
            if (activeItemsRecord.getActiveTimezones() != timezonesCount) {
                throw new IntegrityCheckFailureException("Door " + getMiddlewareDoorId()
                        + " has INTEGRITY_CHECK_FAILED, mismatch in timezones count. In DSR: " + timezonesCount
                        + " whereas in lock: " + activeItemsRecord.getActiveTimezones());
            }

            if (activeItemsRecord.getActiveCalendars() != calendarsCount) {
                throw new IntegrityCheckFailureException(
                        "Door " + getMiddlewareDoorId() + " has INTEGRITY_CHECK_FAILED, mismatch in calendars count");
            }
        } else {
            LOGGER.warn(
                    "Users received from Simulator so skip perform integrity command " + activeItemsRecord.getTotalUsers());
        }
    }

    /**
     * Builds a record holding the four configured totals to compare with the lock's reply. Each
     * entry uses its configured value, or its max value when none is set, parsed as a decimal int;
     * for example, a users entry with a null value and max "5000" sets totalUsers to 5000. Codes
     * other than users, timezones, exceptions and exception groups are ignored. A later entry for
     * the same limit overwrites an earlier one.
     */
    private SystemInfoActiveItemsRecord getMaxLimits(Map<Integer, AccessPointSystemConfig> doorSystemConfigAsMap) {

        SystemInfoActiveItemsRecord currentRecord = new SystemInfoActiveItemsRecord();

        for (Map.Entry<Integer, AccessPointSystemConfig> entry : doorSystemConfigAsMap.entrySet()) {
            AccessPointSystemConfig systemConfig = entry.getValue();

            // Integer.parseInt throws NumberFormatException for a non-numeric string, or when both
            // the value and the max value are null.
            int value = Integer.parseInt(systemConfig.getSystemConfigValue() != null ? systemConfig.getSystemConfigValue() :
                systemConfig.getSysConfigMaxValue());
                switch(SystemConfigItemLimit.intToEnum(systemConfig.getSystemConfig().getConfigCode())) {
                case SYSTEMCONFIGITEMLIMIT_USERS:
                    currentRecord.setTotalUsers(value);
                    break;
                case SYSTEMCONFIGITEMLIMIT_TIMEZONES:
                    currentRecord.setTotalTimezones(value);
                    break;
                case SYSTEMCONFIGITEMLIMIT_EXCEPTIONS:
                    currentRecord.setTotalExceptions(value);
                    break;
                case SYSTEMCONFIGITEMLIMIT_EXCEPTIONGROUPS:
                    currentRecord.setTotalExceptionGroups(value);
                    break;
                default:
                    break;
                }
        }
        return currentRecord;
    }

    private SargentDataModelRepository sargentDataModelRepository() {
        return sargentDoorAgent.getSargentDataModelRepository();
    }

    private void sendCommandToLockWaitforOkWithHandshake(Command command) {
        sargentDoorAgent.sendCommandToLockWaitforOkWithHandshake(command);
    }

    /**
     * The receive cryptographer is stored on the current session under "r3.cryptographer.receive",
     * whatever the parameter is called.
     */
    private void setReceiveCryptographer(CryptographerR3 newCrypto) {
        moderator().bySessionId(sessionId()).setAttribute("r3.cryptographer.receive", newCrypto);
    }

    /**
     * The send cryptographer is stored under "r3.cryptographer.send", the key updateEndpointParams
     * reads to find the current one.
     */
    private void setSendCryptographer(CryptographerR3 oldCrypto) {
        moderator().bySessionId(sessionId()).setAttribute("r3.cryptographer.send", oldCrypto);
    }

    /**
     * Both lock and unlock use the manufacturing remote-unlock command, differing only in
     * UnlockMode. They are sent raw, and nothing waits for a reply.
     */
    private void commandUnlockDoor() throws DoorCommunicationException {
        List<Command> commandList = new ArrayList<>();
        ManufacturingCommand mfgCommand = new ManufacturingCommandRemoteUnlock(UnlockMode.UNLOCKMODE_UNLOCK);
        Command unlockCommand = new CommandMfgCommand(mfgCommand);
        unlockCommand.setSequenceNumber(generateSequenceNumber());
        commandList.add(unlockCommand);
        sendToDoorWithOutHandshake(commandList);
    }

    private void commandLockDoor() throws DoorCommunicationException {
        List<Command> commandList = new ArrayList<>();
        ManufacturingCommand mfgCommand = new ManufacturingCommandRemoteUnlock(UnlockMode.UNLOCKMODE_LOCK);
        CommandMfgCommand command = new CommandMfgCommand(mfgCommand);
        command.setSequenceNumber(generateSequenceNumber());
        commandList.add(command);
        sendToDoorWithOutHandshake(commandList);
    }

    private void fetchManufacturerFromAccessPoint(Map<AccessPointAttribute, String> accessPointAttributeStringMap) {
        // The agent derives the TargetCompany from the firmware version string read from the lock.
        SerialNumber.TargetCompany firmwareManufacturer = sargentDoorAgent
                .findFirmwareManufacturerFromFirmwareVersion(accessPointAttributeStringMap.get(
                        AccessPointAttribute.FIRMWARE_VERSION)
                );
        sargentDoorAgent.setFirmwareManufacturer(firmwareManufacturer);
    }
    /**
     * Any DoorCommunicationException is logged and turned into false, so updateEndpointParams can
     * retry with other cryptographers instead of failing at once.
     */
    private boolean sendKeyChangeAndListenForGoodAnswer(Command command) {
        try {
            sendMfgCommandToLockWaitForOk(command, CmdMfgCommand.CMDMFG_SETCRYPTKEY);
            return true;
        } catch (DoorCommunicationException e) {
            // timeout means it was not the expected response, or no response
            LOGGER.error("DoorCommunicationException :{}", e);

            return false;
        }
    }
    private void sendMfgCommandToLockWaitForOk(Command command, CmdMfgCommand mfgCommand)
            throws DoorCommunicationException {
        // The observer is matched against this template command, whose getCommand reports
        // CMD_MFGCOMMAND, rather than against the sent command.
        Command responseCommand = new SimpleCommand() {

            @Override
            public CmdCommand getCommand() {
                // The lock acknowledges a manufacturing command with an OK naming CMD_MFGCOMMAND.
                return CmdCommand.CMD_MFGCOMMAND;
            }
        };
        // A fresh sequence number is set on every call, overwriting the caller's, and copied to
        // the template so that only the OK for this exact send matches. A retried SETCRYPTKEY
        // therefore goes out with a new number.
        command.setSequenceNumber(generateSequenceNumber());
        responseCommand.setSequenceNumber(command.getSequenceNumber());
        List<Command> commandList = new LinkedList<>();
        commandList.add(command);

        // Register observer BEFORE sending commands!
        ResponseObserver observer = responseObserverFactory().createResponseOkObserver(sargentDoorAgent,
                responseCommand, commandList.size());
        // Starting the observer before the send keeps a fast OK from arriving unobserved.
        observer.startObserving();
        sendToDoorWithOutHandshake(commandList);
        // This method has no result, so failure reaches the caller only as an exception from the
        // agent's wait.
        waitForOkResponse(commandList, observer);
    }

    private void resetLastSentCommand() {
        sargentDoorAgent.resetLastSentCommand();
    }

    private void waitForOkResponse(List<Command> commandList, ResponseObserver observer) {
        sargentDoorAgent.waitForOkResponse(commandList, observer);
    }
    private void sendHandshake() {
        sargentDoorAgent.sendHandshake();
    }

    private void setLastSentCommand() {
        sargentDoorAgent.setLastSentCommand();
    }

    /**
     * Forwards whatever timeout the caller passes; killSession passes the short one here.
     */
    private boolean waitForCommand(ResponseObserver observer, int ipr3ResponseTimeoutNormal, List<Command> commandList) {
       return sargentDoorAgent.waitForCommand(observer, ipr3ResponseTimeoutNormal, commandList);
    }
    private void sendToDoorWithOutHandshake(List<Command> commandList) {
        sargentDoorAgent.sendToDoorWithoutHandshake(commandList);
    }

    /**
     * Each call takes a new number from the agent, so commands built in separate calls never reuse
     * a number through this path.
     */
    private int generateSequenceNumber() {
        return  sargentDoorAgent.generateSequenceNumber();
    }

    private String getMiddlewareDoorId() {
        return sargentDoorAgent.getMiddlewareDoorId();
    }

    private SargentDoorAgentProperties sargentDoorAgentProperties() {
        return sargentDoorAgent.getSargentDoorAgentProperties();
    }

    private ResponseObserverFactory responseObserverFactory() {
        return sargentDoorAgent.getResponseObserverFactory();
    }

    private AccessPointAttributeReader accessPointAttributeReader() {
        return sargentDoorAgent.getAccessPointAttributeReader();
    }

    /**
     * The moderator maps the agent's session id to its IoSession; every cryptographer change and
     * session close goes through this lookup.
     */
    private R3Moderator moderator() {
        return sargentDoorAgent.getModerator();
    }

    private Long sessionId() {
        return sargentDoorAgent.getSessionId();
    }
    private CryptographerR3Factory factory() {
        return sargentDoorAgent.getFactory();
    }

    @Override
    public void setSystemConfiguration(AccessPointDeviceSpecificCommandsDto deviceSpecificSettings)
            throws UnsupportedOperationException, AccessPointIsBusyException {
        ConfigCommandFactory factory = new ConfigCommandFactory();
        List<Command> commandList = factory.createDeviceSettingCommands(deviceSpecificSettings);
        for (Command command : commandList) {
            if (command.getLength() > 120) {
                throw new BadParameterException("Command would not fit in an R3 command buffer, packet too large");
            }
        }

        for (Command command : commandList) {
            sendCommandToLockWaitforOkWithHandshake(command);
        }
    }

    @Override
    public Map<Integer, Pair<String, String>> readAccessPointInfo() throws UnsupportedOperationException,
            DoorCommunicationException, AccessPointIsBusyException {
        // Queries the lock's firmware limits and returns nine entries keyed by the SystemInfoItems
        // codes. Each value pairs the limit as a decimal string with null, for example the code
        // for users mapped to ("5000", null).
        Map<Integer, Pair<String, String>> accessPointSystemInfoMap = new HashMap<>();

        List<Command> commandList = new ArrayList<>();
        Command command = new CommandSystemInfo(SystemInfo.SYSTEMINFO_FIRMLIMITS);
        command.setSequenceNumber(generateSequenceNumber());
        ResponseHasdataObserver<SystemInfoFirmLimitsRecord> observer = new ResponseHasdataObserver<>(
                sargentDoorAgent, command, UpstreamCommand.UPSTREAMCOMMAND_SYSTEMINFOFIRMLIMITS,
                new SystemInfoFirmLimitsParser());

        commandList.add(command);
        observer.startObserving();
        sendToDoorWithOutHandshake(commandList);
        // As in performIntegrityCheck, a fixed 180000 timeout is used for the system-info reply.
        if (!sargentDoorAgent.waitForCommand(observer, 180000, commandList)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.warn("Timed out while waiting for cylinder response: " + getMiddlewareDoorId());
                LOGGER.warn(
                        "DoorTimeoutCommunicationException for door " + getMiddlewareDoorId()
                                + " sending command  " + command.getCommand() + ": " + getMiddlewareDoorId());
            }
            throw new DoorTimeoutCommunicationException(getMiddlewareDoorId());
        }

        SystemInfoFirmLimitsRecord firmLimitItemsRecord = observer.getValue();
        LOGGER.info("User count from lock : {} ", Integer.toString(firmLimitItemsRecord.getTotalUsers()));
        accessPointSystemInfoMap.put(ConfigConstants.SystemInfoItems.SYSTEMCONFIGITEMLIMIT_USERS.getCode(),
                new Pair<>(Integer.toString(firmLimitItemsRecord.getTotalUsers()), null));
        accessPointSystemInfoMap.put(ConfigConstants.SystemInfoItems.SYSTEMCONFIGITEMLIMIT_TIMEZONES.getCode(),
                new Pair<>(Integer.toString(firmLimitItemsRecord.getTotalTimezones()), null));
        accessPointSystemInfoMap.put(ConfigConstants.SystemInfoItems.SYSTEMCONFIGITEMLIMIT_EXCEPTIONS.getCode(),
                new Pair<>(Integer.toString(firmLimitItemsRecord.getTotalExceptions()), null));
        accessPointSystemInfoMap.put(ConfigConstants.SystemInfoItems.SYSTEMCONFIGITEMLIMIT_EXCEPTIONGROUPS.getCode(),
                new Pair<>(Integer.toString(firmLimitItemsRecord.getTotalExceptionGroups()), null));
        accessPointSystemInfoMap.put(ConfigConstants.SystemInfoItems.SYSTEMCONFIGITEMLIMIT_EVENTLOGENTRIES.getCode(),
                new Pair<>(Integer.toString(firmLimitItemsRecord.getTotalEventLogs()), null));
        accessPointSystemInfoMap.put(ConfigConstants.SystemInfoItems.SYSTEMCONFIGITEMLIMIT_DECLINEDLOGENTRIES.getCode(),
                new Pair<>(Integer.toString(firmLimitItemsRecord.getTotalDeclineLogs()), null));
        accessPointSystemInfoMap.put(ConfigConstants.SystemInfoItems.SYSTEMCONFIGITEMLIMIT_ALARMLOGENTRIES.getCode(),
                new Pair<>(Integer.toString(firmLimitItemsRecord.getTotalAlarmLogs()), null));
        accessPointSystemInfoMap.put(ConfigConstants.SystemInfoItems.SYSTEMCONFIGITEMLIMIT_NETWORKLOGENTRIES.getCode(),
                new Pair<>(Integer.toString(firmLimitItemsRecord.getTotalNetworkLogs()), null));
        accessPointSystemInfoMap.put(ConfigConstants.SystemInfoItems.SYSTEMCONFIGITEMLIMIT_COMMANDLOGENTRIES.getCode(),
                new Pair<>(Integer.toString(firmLimitItemsRecord.getTotalCommandLogs()), null));

        return accessPointSystemInfoMap;
    }
    /**
     * Deletes a comm user at a fixed position that depends on the firmware manufacturer: position
     * 2 for one target company and position 4 for the other. The lock is only touched when the
     * repository has no user at that position.
     */
    private void checkAndDeleteIncompatibleCommUserOnP11Fw() {

        LOGGER.debug("Accesspoint = {} is on P11 firmware.", getMiddlewareDoorId());
        final int sargentIncompatibleCommUserPos = 2;
        final int personaIncompatibleCommUserPos = 4;

        List<SargentUser> sargentUsers = sargentDataModelRepository().getAllUsersForDoor(getMiddlewareDoorId());

        // The manufacturer is found from the agent's serial number and firmware version. A null
        // result matches neither branch, and nothing is deleted.
        SerialNumber.TargetCompany targetCompany = sargentDoorAgent.getSerialNumber()
            .firmwareManufacturer(sargentDoorAgent.getFirmwareVersion());

        // Companies are compared by their enum names, ignoring case.
        if (targetCompany != null
            && targetCompany.toString().equalsIgnoreCase(SerialNumber.TargetCompany.SARGENT.toString())) {
            // An empty user list is handled like a list with no user at that position: the delete
            // is sent.
            if (sargentUsers.isEmpty()) {
                deleteIncompatibleCommUser(sargentIncompatibleCommUserPos);
                LOGGER.debug("If sargent incompatible comm user is present at position = {}, it gets deleted.", sargentIncompatibleCommUserPos);
            } else {
                boolean result = sargentUsers.stream()
                    .noneMatch(s -> s.getPosition() == sargentIncompatibleCommUserPos);
                if (result) {
                    deleteIncompatibleCommUser(sargentIncompatibleCommUserPos);
                }
                LOGGER.debug("If sargent incompatible comm user is present at position = {}, it gets deleted.", sargentIncompatibleCommUserPos);
            }
        }

        if (targetCompany != null
            && targetCompany.toString().equalsIgnoreCase(SerialNumber.TargetCompany.PERSONA.toString())) {
            if (sargentUsers.isEmpty()) {
                deleteIncompatibleCommUser(personaIncompatibleCommUserPos);
                LOGGER.debug("If persona incompatible comm user is present at position = {}, it gets deleted.", personaIncompatibleCommUserPos);
            } else {
                boolean result = sargentUsers.stream()
                    .noneMatch(s -> s.getPosition() == personaIncompatibleCommUserPos);
                if (result) {
                    deleteIncompatibleCommUser(personaIncompatibleCommUserPos);
                }
                LOGGER.debug("If persona incompatible comm user is present at position = {}, it gets deleted.",
                    personaIncompatibleCommUserPos);
            }
        }
    }

    private void deleteIncompatibleCommUser(int position) {
        // Each delete is a DISPOSITION_DELETE manage-user command built with the firmware version
        // and sent through the agent's handshake path, so a failed send propagates out of
        // performIntegrityCheck before the active-items query.
        Command command = new CommandManageUser(Disposition.DISPOSITION_DELETE, position, sargentDoorAgent.getFirmwareVersion());
        sargentDoorAgent.sendCommandToLockWaitforOkWithHandshake(command);
    }
}
