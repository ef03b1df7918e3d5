/*
 * Connects the middleware to one lock session. Most DoorAgent and ControllerAgent operations are
 * forwarded to helper objects (logs, runtime configuration, door commands and controller data),
 * each built with a reference back to this agent. The agent itself does the low-level exchange
 * with the lock. It numbers each command with an 8-bit sequence number and sends it through the
 * R3Moderator under its session id. It then waits on a freshly started response observer, using
 * timeouts from SargentDoorAgentProperties, and resends after a timeout. Shared state includes the
 * time of the last send, which decides whether battery locks get a handshake first, and a session
 * attribute flagged while a reply is awaited. Commands arriving from the lock are passed on to
 * java.util.Observable observers.
 */
package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.exception.AccessPointIsBusyException;
import com.assaabloy.shared.dsr.exception.ChangeSerialNumberException;
import com.assaabloy.shared.dsr.exception.DoorCommunicationErrorReason;
import com.assaabloy.shared.dsr.exception.DoorCommunicationException;
import com.assaabloy.shared.dsr.exception.DoorMaxLimitMisMatchException;
import com.assaabloy.shared.dsr.exception.DoorTimeoutCommunicationException;
import com.assaabloy.shared.dsr.exception.DoorUnrecoverableErrorCommunicationException;
import com.assaabloy.shared.dsr.exception.FirmwareException;
import com.assaabloy.shared.dsr.exception.HidReaderServiceException;
import com.assaabloy.shared.dsr.exception.IntegrityCheckFailureException;
import com.assaabloy.shared.dsr.exception.KeyChangeFailureException;
import com.assaabloy.shared.dsr.exception.RadioConfigurationException;
import com.assaabloy.shared.dsr.exception.RadioFirmwareException;
import com.assaabloy.shared.dsr.exception.RecoverableDsrRuntimeException;
import com.assaabloy.shared.dsr.exception.UnrecoverableDoorCommunicationException;
import com.assaabloy.shared.dsr.hid.ProxTunnelModeSettings;
import com.assaabloy.shared.dsr.model.dto.AccessPointDeviceSpecificCommandsDto;
import com.assaabloy.shared.dsr.model.dto.AccessPointModeDto;
import com.assaabloy.shared.dsr.model.dto.AuthorizationDto;
import com.assaabloy.shared.dsr.model.dto.DpacRadioFirmwareUpgradeDto;
import com.assaabloy.shared.dsr.model.dto.NetworkConfigurationDetailDto;
import com.assaabloy.shared.dsr.model.dto.RadioCertificateUpdateDetail;
import com.assaabloy.shared.dsr.model.dto.ReaderFirmwareUpgradeDto;
import com.assaabloy.shared.dsr.model.dto.ResetFirmwareTemperedDto;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.AuthorizationType;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumberBitStatus;
import com.assaabloy.shared.dsr.model.internal.NetworkProfile;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.command.DeviceSpecificCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointSystemConfig;
import com.assaabloy.shared.dsr.model.internal.endpoint.EndpointParam;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.model.internal.readerconfig.ReaderProxDescriptor;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.modules.ControllerAgent;
import com.assaabloy.shared.dsr.modules.DoorAgent;
import com.assaabloy.shared.dsr.modules.DoorCommands;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.modules.DoorLogs;
import com.assaabloy.shared.dsr.modules.DoorRestState;
import com.assaabloy.shared.dsr.modules.DoorRuntimeConfiguration;
import com.assaabloy.shared.dsr.modules.crypto.RandomNumberFactoryImpl;
import com.assaabloy.shared.dsr.sargent.admin.R3Moderator;
import com.assaabloy.shared.dsr.sargent.asn.command.AsnCommand;
import com.assaabloy.shared.dsr.sargent.asn.command.ErrorAsnResponseException;
import com.assaabloy.shared.dsr.sargent.builder.Builder;
import com.assaabloy.shared.dsr.sargent.builder.SargentUserBuilder;
import com.assaabloy.shared.dsr.sargent.crypto.CryptographerR3;
import com.assaabloy.shared.dsr.sargent.crypto.CryptographerR3Factory;
import com.assaabloy.shared.dsr.sargent.helper.position.UserPositionHelper;
import com.assaabloy.shared.dsr.sargent.hid.HidFileUtil;
import com.assaabloy.shared.dsr.sargent.model.Authorization;
import com.assaabloy.shared.dsr.sargent.model.SargentUser;
import com.assaabloy.shared.dsr.sargent.model.TimeZone;
import com.assaabloy.shared.dsr.sargent.r3.FIRMWARE;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.sargent.r3.TimeZoneOptimizer;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandKillSession;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandMfgCommand;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandSetConfig;
import com.assaabloy.shared.dsr.sargent.r3.command.netcomm.sendexpect.SendExpectScriptService;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem;
import com.assaabloy.shared.dsr.sargent.r3.generated.ResponseType;
import com.assaabloy.shared.dsr.sargent.r3.generated.TimeZoneMode;
import com.assaabloy.shared.dsr.sargent.r3.generated.UnlockMode;
import com.assaabloy.shared.dsr.sargent.r3.mfg.ManufacturingCommand;
import com.assaabloy.shared.dsr.sargent.r3.mfg.ManufacturingCommandRemoteUnlock;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueByte;
import com.assaabloy.shared.dsr.sargent.r3.response.ErrorResponseException;
import com.assaabloy.shared.dsr.sargent.repository.SargentDataModelRepository;
import com.assaabloy.shared.dsr.sargent.synchronize.SargentSequentialDataModificationHandler;
import com.assaabloy.shared.dsr.sargent.validator.SargentProvisioningValidator;
import com.assaabloy.shared.dsr.util.DsrProperties;
import com.assaabloy.stg.commons.collections.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Observers registered on this Observable receive either a Command or an AsnCommand as the
 * notification argument, depending on which upstream method the lock traffic came through.
 */
public class SargentDoorAgent extends Observable implements DoorAgent, ControllerAgent {
	private static final Logger LOGGER = LogManager.getLogger(SargentDoorAgent.class);
	private static final Logger READERLOGGER = LogManager.getLogger("readerLogger");
	private static final Logger CCLOGGER = LogManager.getLogger("ccLogger");
	/**
	 * Zero-based index of the character in the actual serial number that
	 * findFirmwareManufacturerFromFirmwareVersion inspects to tell board types apart.
	 */
	private static final int LOCK_BOARD_IDENTIFIER_POS = 5;
	/**
	 * A board character of 'S' or 'E' at LOCK_BOARD_IDENTIFIER_POS makes a current-type firmware
	 * count as PERSONA. Any other character makes it count as SARGENT.
	 */
	private static final char LOCK_PX_BOARD_IDENTIFIER = 'S';
	private static final char LOCK_PX_CONTROLLER_PFM_BOARD_IDENTIFIER = 'E';
	private static final String FOR_DOOR_ID = " for Door id: {}";
	private static final String FOR_SESSION_ID = " for session id: {}";
	/**
	 * Pause in milliseconds before resending CMD_PROXREADERCONFIG after a timeout or a
	 * RESPONSETYPE_ERROR reply.
	 */
	private static final long PROXREADERCONFIG_TIMEOUT = 10000L;
	/**
	 * Attempt limit for CMD_PROXREADERCONFIG. It applies in addition to the configured lost-packet
	 * limit, so that command stops at four attempts whatever the configured value is.
	 */
	private static final long PROXREADERCONFIG_MAXRETRIES = 4L;
	/**
	 * Used twice: as the byte value of the CALLBACKLATER config item sent to the lock, and as the
	 * number of minutes added when recording the next expected online time.
	 */
	private static final int CALLBACK_TIMER = 3;

	/**
	 * Epoch milliseconds of the last send. The value 0 means no send has been recorded, or it was
	 * reset, so the idle test in isHandshakeNeeded always passes.
	 */
	private long lastSentCommand = 0;
	private final String middlewareDoorId;
	private SerialNumber.TargetCompany firmwareManufacturer;
	private boolean doorTamperedStatus;
	private TimeZoneOptimizer timeZoneOptimizer;
	private ResponseObserverFactory responseObserverFactory;
	private R3Moderator moderator;
	private final Long sessionId;
	/**
	 * Replaceable through setCryptographerR3Factory. The cryptographer actually used for the
	 * session is the one passed to the constructor and stored on the moderator session.
	 */
	private CryptographerR3Factory factory = new CryptographerR3Factory(new RandomNumberFactoryImpl());
	private SargentProvisioningValidator validator = new SargentProvisioningValidator();
	/**
	 * Created during field initialisation with a reference to this agent, before the constructor
	 * body has assigned the other fields.
	 */
	private final AccessPointAttributeReader accessPointAttributeReader = new AccessPointAttributeReader(this);
	private SargentDataModelRepository sargentDataModelRepository;
	private UpdateUserTimeZoneCommands updateUserTimeZoneCommands;
	private AccessPointModeHandler accessPointModeHandler;
	private UserPositionHelper userPositionHelper;
	private Builder<User, String, SargentUser> sargentUserBuilder;
	private SargentSequentialDataModificationHandler sargentSequentialDataModificationHandler;
	/**
	 * Raw, ever-increasing counter. generateSequenceNumber reduces it modulo 256 when handing out
	 * numbers.
	 */
	private int sequenceNumber;
	private SargentDoorAgentProperties sargentDoorAgentProperties;
	private DsrProperties dsrProperties;
	private HandshakeCommandHandler handshakeCommandHandler;
	/**
	 * These two helpers are created at field initialisation. doorCommands and controllerAgent are
	 * created in the constructor after the collaborators they depend on have been assigned.
	 */
	private DoorLogs doorLogs = new DoorLogsImpl(this);
	private DoorRuntimeConfiguration doorRuntimeConfiguration = new DoorRuntimeConfigurationImpl(this);
	/**
	 * Replaced in the constructor by a ControllerAgentImpl. All user, schedule, authorization and
	 * access point mode calls go through it.
	 */
	private ControllerAgent controllerAgent = null;
	private final SerialNumber serialNumber;
	private final SerialNumber actualSerialNumber;
	private DoorEventInterface doorEventInterface;
	private DoorCommands doorCommands;
	private SendExpectScriptService sendExpectScriptService;
	private String firmwareVersion;

	// Use the longform constructor.
	@Deprecated
	public SargentDoorAgent(final Long sessionId, final String middlewareDoorId, final R3Moderator moderator, final CryptographerR3 cryptographerR3,
	        final ResponseObserverFactory responseObserverFactory, final SargentDataModelRepository sargentDataModelRepository,
	        SargentSequentialDataModificationHandler sargentSequentialDataModificationHandler, SargentDoorAgentProperties sargentDoorAgentProperties,
	        SerialNumber serialNumber, SerialNumber actualSerialNumber, DoorEventInterface doorEventInterface, DsrProperties dsrProperties) {
		// Forwards to the long constructor with null maxUsers, userService and timeZoneService.
		// With no userService, userPositionHelper stays null and getUserPositionHelper returns
		// null.
		this(sessionId, middlewareDoorId, moderator, cryptographerR3, responseObserverFactory, sargentDataModelRepository,
		        sargentSequentialDataModificationHandler, sargentDoorAgentProperties, serialNumber, actualSerialNumber, doorEventInterface, dsrProperties, null, null,
		        null);
	}

	public SargentDoorAgent(final Long sessionId, final String middlewareDoorId, final R3Moderator moderator, final CryptographerR3 cryptographerR3,
	        final ResponseObserverFactory responseObserverFactory, final SargentDataModelRepository sargentDataModelRepository,
	        SargentSequentialDataModificationHandler sargentSequentialDataModificationHandler, SargentDoorAgentProperties sargentDoorAgentProperties,
	        SerialNumber serialNumber, SerialNumber actualSerialNumber, DoorEventInterface doorEventInterface, DsrProperties dsrProperties, Integer maxUsers,
	        UserService userService, TimeZoneService timeZoneService) {
		this.moderator = moderator;
		this.middlewareDoorId = middlewareDoorId;
		this.sessionId = sessionId;
		this.responseObserverFactory = responseObserverFactory;
		this.sargentDataModelRepository = sargentDataModelRepository;
		this.sargentSequentialDataModificationHandler = sargentSequentialDataModificationHandler;
		// The session attributes are set only when a moderator is given. The same cryptographer
		// instance is stored for both the send and the receive direction, along with this door's
		// id.
		if (moderator != null) {
			this.moderator.bySessionId(sessionId).setAttribute("r3.cryptographer.send", cryptographerR3);
			this.moderator.bySessionId(sessionId).setAttribute("r3.cryptographer.receive", cryptographerR3);
			this.moderator.bySessionId(sessionId).setAttribute("access.point.id", middlewareDoorId);
		}
		this.sargentDoorAgentProperties = sargentDoorAgentProperties;
		this.timeZoneOptimizer = new TimeZoneOptimizer(sargentDataModelRepository);
		this.accessPointModeHandler = new AccessPointModeHandler(sargentDataModelRepository, middlewareDoorId);
		// A per-door position helper exists only when a UserService is supplied. Callers of
		// setMaxUsersSupportedByDoor depend on it being present.
		this.userPositionHelper = userService == null ? null : userService.userPositionHelper(middlewareDoorId);
		this.sargentUserBuilder = new SargentUserBuilder(middlewareDoorId);
		this.serialNumber = serialNumber;
		this.actualSerialNumber = actualSerialNumber;
		this.doorEventInterface = doorEventInterface;
		this.dsrProperties = dsrProperties;
		this.doorCommands = new DoorCommandsImpl(this);
		this.handshakeCommandHandler = new HandshakeCommandHandler(this);

		// serialNumber is dereferenced here, so the constructor needs a non-null serialNumber. Its
		// target company seeds the time zone command builder until setFirmwareManufacturer
		// overrides it.
		this.updateUserTimeZoneCommands = new UpdateUserTimeZoneCommands(sargentDataModelRepository, accessPointModeHandler, middlewareDoorId,
		        serialNumber.getTargetCompany());
		// Built last so the controller helper receives this agent with every collaborator already
		// assigned.
		this.controllerAgent = new ControllerAgentImpl(this, userService, timeZoneService);
	}

	/**
	 * The log and runtime-configuration operations from here through resetFirmwareTampered forward
	 * their arguments unchanged to doorLogs or doorRuntimeConfiguration, both constructed with
	 * this agent.
	 */
	@Override
	public List<LogEntry> getLogs(Date startDate, Date endDate) throws UnsupportedOperationException, DoorCommunicationException {
		return this.doorLogs.getLogs(startDate, endDate);
	}

	@Override
	public void clearLogs() throws UnsupportedOperationException, DoorCommunicationException, AccessPointIsBusyException {
		this.doorLogs.clearLogs();
	}

	@Override
	public void setDoorRestState(DoorRestState doorState) throws DoorCommunicationException {
		this.doorRuntimeConfiguration.setDoorRestState(doorState);
	}

	@Override
	public void setDateTime(Date date) throws UnsupportedOperationException, DoorCommunicationException {
		this.doorRuntimeConfiguration.setDateTime(date);
	}

	@Override
	public void setDayLightSavingConfiguration() throws UnsupportedOperationException, DoorCommunicationException, AccessPointIsBusyException {
		this.doorRuntimeConfiguration.setDayLightSavingConfiguration();
	}

	@Override
	public Date getDateTime() throws DoorCommunicationException {
		return this.doorRuntimeConfiguration.getDateTime();
	}

	@Override
	public Map<AccessPointAttribute, String> readAccessPointAttributes(List<AccessPointAttribute> attributes) throws UnsupportedOperationException, DoorCommunicationException {
		return this.doorRuntimeConfiguration.readAccessPointAttributes(attributes);
	}

	@Override
	public void updateEndpointParams(EndpointParam newParam) throws UnsupportedOperationException, DoorCommunicationException, KeyChangeFailureException {
		this.doorRuntimeConfiguration.updateEndpointParams(newParam);
	}

	@Override
	public void resetEndpointParams(EndpointParam endpointParam) throws UnsupportedOperationException, KeyChangeFailureException, AccessPointIsBusyException {
		this.doorRuntimeConfiguration.resetEndpointParams(endpointParam);
	}

	@Override
	public void reset() throws UnsupportedOperationException, AccessPointIsBusyException {
		this.doorRuntimeConfiguration.reset();
	}

	@Override
	public void killSession() {
		this.doorRuntimeConfiguration.killSession();

	}

	@Override
	public void setLockConfiguration(AccessPointDeviceSpecificCommandsDto deviceSpecificSettings) throws UnsupportedOperationException, AccessPointIsBusyException {
		this.doorRuntimeConfiguration.setLockConfiguration(deviceSpecificSettings);

	}

	@Override
	public void resetFirmwareTampered(ResetFirmwareTemperedDto resetFirmwareTemperedDto) throws UnsupportedOperationException, AccessPointIsBusyException {
		this.doorRuntimeConfiguration.resetFirmwareTampered(resetFirmwareTemperedDto);

	}

	/**
	 * Grant, deny and device-specific commands are forwarded as-is to the DoorCommandsImpl created
	 * in the constructor.
	 */
	@Override
	public void grant(Long milliseconds) throws DoorCommunicationException {
		this.doorCommands.grant(milliseconds);
	}

	@Override
	public void grant() throws UnsupportedOperationException, DoorCommunicationException {
		this.doorCommands.grant();
	}

	@Override
	public void deny() throws UnsupportedOperationException, DoorCommunicationException {
		this.doorCommands.deny();
	}

	@Override
	public void deny(Long milliseconds) throws UnsupportedOperationException, DoorCommunicationException {
		this.doorCommands.deny(milliseconds);
	}

	@Override
	public String deviceSpecificCommand(DeviceSpecificCommand internalDeviceSpecificCommand) throws UnsupportedOperationException, DoorCommunicationException {
		return this.doorCommands.deviceSpecificCommand(internalDeviceSpecificCommand);
	}

	/**
	 * User, schedule, authorization, provisioning-clear and access point mode operations all
	 * forward to controllerAgent, which holds the UserService and TimeZoneService given to the
	 * long constructor.
	 */
	@Override
	public void addUser(User user) throws UnsupportedOperationException, DoorCommunicationException {
		this.controllerAgent.addUser(user);
	}

	@Override
	public void addUsers(List<UserDto> usersListDto) {
		this.controllerAgent.addUsers(usersListDto);
	}

	@Override
	public void removeUser(String userId) throws UnsupportedOperationException, DoorCommunicationException {
		this.controllerAgent.removeUser(userId);
	}

	@Override
	public void modifyUser(User user) throws UnsupportedOperationException, DoorCommunicationException {
		this.controllerAgent.modifyUser(user);
	}

	@Override
	public void addSchedule(Schedule schedule) throws DoorCommunicationException {
		this.controllerAgent.addSchedule(schedule);
	}

	@Override
	public void modifySchedule(Schedule schedule) throws DoorCommunicationException {
		this.controllerAgent.modifySchedule(schedule);

	}

	@Override
	public void removeSchedule(String scheduleId) throws DoorCommunicationException {
		this.controllerAgent.removeSchedule(scheduleId);

	}

	@Override
	public void addAuthorization(AuthorizationDto authorization) throws DoorCommunicationException {
		this.controllerAgent.addAuthorization(authorization);
	}

	@Override
	public void modifyAuthorization(AuthorizationDto authorization) throws DoorCommunicationException {
		this.controllerAgent.modifyAuthorization(authorization);
	}

	@Override
	public void removeAuthorization(String authorizationId) throws DoorCommunicationException {
		this.controllerAgent.removeAuthorization(authorizationId);
	}

	@Override
	public void clearDoorProvisioningData(boolean needFullNVRAMReset) throws UnsupportedOperationException, DoorCommunicationException {
		this.controllerAgent.clearDoorProvisioningData(needFullNVRAMReset);

	}

	@Override
	public void modifyAccessPointMode(AccessPointModeDto modifiedAccessPointMode, boolean isValidFirmwareForTimeZoneAMO)
	        throws UnsupportedOperationException, DoorCommunicationException, UnrecoverableDoorCommunicationException {
		this.controllerAgent.modifyAccessPointMode(modifiedAccessPointMode, isValidFirmwareForTimeZoneAMO);
	}

	@Override
	public void addAccessPointMode(AccessPointModeDto accessPointMode, boolean isValidFirmwareForTimeZoneAMO)
	        throws UnsupportedOperationException, DoorCommunicationException, UnrecoverableDoorCommunicationException {
		this.controllerAgent.addAccessPointMode(accessPointMode, isValidFirmwareForTimeZoneAMO);
	}

	@Override
	public void removeAccessPointMode(String accessPointModeId) throws UnsupportedOperationException, DoorCommunicationException, UnrecoverableDoorCommunicationException {
		this.controllerAgent.removeAccessPointMode(accessPointModeId);
	}

	/**
	 * This will pass an ASN command to the observing module.
	 * 
	 * @param asnCommand Command received from the door.
	 */
	public void upstreamAsncommand(AsnCommand asnCommand) {
		if (READERLOGGER.isDebugEnabled()) {
			LOGGER.debug("ASN Upstreamcommand sending to: " + this.countObservers() + " observers: " + this.middlewareDoorId);
		}
		// Observable ignores notifyObservers unless setChanged was called first. The flag is set
		// before checking whether anyone is listening.
		setChanged();
		// With no observers, the command is only logged and dropped. The changed flag stays set
		// until a later notifyObservers call clears it.
		if (countObservers() == 0) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("ASN Command from AccessPoint " + this.middlewareDoorId + " had no observers: " + this.middlewareDoorId);
			}
		} else {
			READERLOGGER.debug("upstreamAsncommand - No of Observer:  " + this.countObservers() + " Sequense Number: " + sequenceNumber + " Session ID: " + getSessionId());
			// Observable delivers asnCommand as the argument of each observer's update call and
			// then clears the changed flag.
			notifyObservers(asnCommand);
		}
	}

	/**
	 * This will pass a command to the observing module.
	 * 
	 * @param command Command received from the door.
	 */
	public void upstreamCommand(final Command command, Long ioSession) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Upstreamcommand sending to: {} observers  for Door id: {} for session id: {}", countObservers(), middlewareDoorId, sessionId);
		}
		// Same delivery as upstreamAsncommand, but for R3 commands. A command with no observers is
		// logged at debug level and otherwise discarded.
		setChanged();
		if (countObservers() == 0) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Command from AccessPoint had no observers  for Door id: {} for session id: {}", middlewareDoorId, sessionId);
			}
		} else {
			notifyObservers(command);
		}

	}

	/**
	 * This will send command to the lock and wait for an OK response, resending on timeout.
	 * 
	 * @param command Command that will be sent to door.
	 * @param isExtendedResponseRequired whether the extended response timeout is used
	 */
	public void sendCommandToLockWaitforOkWithHandshake(Command command, boolean isExtendedResponseRequired) throws DoorCommunicationException {
		// Sends through sendToDoorWithoutHandshake, so a handshake precedes the command only for a
		// battery lock idle past the handshake timeout. Each attempt builds a one-element list, a
		// new sequence number and a new OK observer, then waits. The method returns on the first
		// answered attempt.
		boolean gotResponse = false;
		int sendAttempts = 0;
		// The loop runs while unanswered and below the configured attempt limit, or, for
		// CMD_PROXREADERCONFIG, below four attempts. Example with a limit of 3: an ordinary
		// command is sent three times and the third timeout is rethrown. A prox-reader-config
		// command is sent four times, with a 10 s pause after each of the first three timeouts.
		while (!gotResponse && (sendAttempts < sargentDoorAgentProperties.getIpr3LostPacketWorkaroundMaxSendAttempts() || (command.getCommand().equals(CmdCommand.CMD_PROXREADERCONFIG)
		        && sendAttempts < PROXREADERCONFIG_MAXRETRIES))) {
			gotResponse = false;
			List<Command> commandList = new LinkedList<Command>();
			// set sequenceNumber
			command.setSequenceNumber(generateSequenceNumber());
			commandList.add(command);
			// A new Observer needs to be created and started to handle each new sendAttempt.
			ResponseObserver observer = responseObserverFactory.createResponseOkObserver(this, command, commandList.size());
			observer.startObserving();
			sendAttempts++;
			try {
				sendToDoorWithoutHandshake(commandList);
				// Extended or normal per-command timeout. waitForOkResponse multiplies it by the
				// list size, which is one here.
				int responseTimeOut = isExtendedResponseRequired ? sargentDoorAgentProperties.getIpr3ResponseTimeoutExtended()
				        : sargentDoorAgentProperties.getIpr3ResponseTimeoutNormal();
				// A false wait becomes DoorTimeoutCommunicationException. waitForCommand raises
				// the same type for a RESPONSETYPE_ERROR reply to CMD_PROXREADERCONFIG, so that
				// reply is also retried here after the 10 s pause. Exceptions of other types
				// thrown by waitForCommand leave the loop and are not retried.
				waitForOkResponse(commandList, observer, responseTimeOut);
				gotResponse = true;
			} catch (DoorTimeoutCommunicationException dte) {
				LOGGER.warn("Got no response from lock, trying a low level resend for lock " + middlewareDoorId + " for command " + command.getCommand().toString()
				        + " Attempts: " + sendAttempts);
				// CMD_PROXREADERCONFIG below four attempts sleeps and loops again. Any other case
				// falls to the limit checks, and a timeout below the limit simply loops to resend.
				if (command.getCommand().equals(CmdCommand.CMD_PROXREADERCONFIG) && (sendAttempts < PROXREADERCONFIG_MAXRETRIES)) {
					try {
						LOGGER.info("Waiting for {}ms as error RESPONSETYPE_ERROR is received on {}", PROXREADERCONFIG_TIMEOUT, CmdCommand.CMD_PROXREADERCONFIG);
						// An interrupt is logged, the interrupt flag is restored and the timeout is
						// rethrown.
						Thread.sleep(PROXREADERCONFIG_TIMEOUT);
					} catch (InterruptedException e) {
						LOGGER.warn("Interrupted while waiting for command", e);
						Thread.currentThread().interrupt();
						throw dte;
					}
				} else {
					// Reached only on the final allowed attempt. For CMD_PROXREADERCONFIG this
					// means the fourth attempt; for any other command it means the configured
					// limit.
					if (sendAttempts == sargentDoorAgentProperties.getIpr3LostPacketWorkaroundMaxSendAttempts()
					        || (command.getCommand().equals(CmdCommand.CMD_PROXREADERCONFIG) && (sendAttempts == PROXREADERCONFIG_MAXRETRIES))) {
						LOGGER.warn("Got no response from lock, after " + sargentDoorAgentProperties.getIpr3LostPacketWorkaroundMaxSendAttempts()
						        + " retrying a low level resend for lock hence returning back to commandQueueProcessor " + middlewareDoorId + " for command "
						        + command.getCommand().toString() + " Attempts: " + sendAttempts);
						if (command.getCommand().equals(CmdCommand.CMD_PROXREADERCONFIG)) {
							String outOfSyncReason = "For door id " + middlewareDoorId + " Lock is unable to process this command. " + dte.getStackTrace();
							LOGGER.error(outOfSyncReason);
							// A prox-reader-config command that never succeeds is escalated to an
							// unrecoverable error rather than a timeout. Other commands rethrow
							// the original timeout to the caller.
							throw new DoorUnrecoverableErrorCommunicationException(middlewareDoorId, outOfSyncReason);
						}
						throw dte;
					}
				}
			}
		}
	}

	/**
	 * Maps a TimeOutType to its configured response timeout in milliseconds. A type with no case
	 * here gets 5000 ms. A null argument throws NullPointerException, because Java switches on
	 * enum values.
	 */
	public int getR3Timeout(TimeOutType timeout){
		int timeoutVal = 5000;
		switch (timeout)
		{
		case VERY_SHORT:
			timeoutVal = sargentDoorAgentProperties.getIpr3ResponseTimeoutVeryShort();
			break;
		case SHORT:
			timeoutVal = sargentDoorAgentProperties.getIpr3ResponseTimeoutShort();
			break;
		case NORMAL:
			timeoutVal = sargentDoorAgentProperties.getIpr3ResponseTimeoutNormal();
			break;
		case EXTENDED:
			timeoutVal = sargentDoorAgentProperties.getIpr3ResponseTimeoutExtended();
			break;
		case FW_R3_TIMEOUT:
			timeoutVal = sargentDoorAgentProperties.getIpr3ResponseTimeoutFwUpload();
			break;
		case FW_LOCK_TIMEOUT:
			timeoutVal = sargentDoorAgentProperties.getIpr3fwStartPktTimeout();
			break;
		case DOUBLE_EXTENDED:
			timeoutVal = sargentDoorAgentProperties.getIpr3ResponseTimeoutDoubleExtended();
			break;
		case CC_FW_LOCK_TIMEOUT:
			timeoutVal = sargentDoorAgentProperties.getIpr3ResponseTimeoutCcFwUpload();
			break;
		default:
			timeoutVal = 5000;
		}
		return timeoutVal;
		
	}
	
	/**
	 * Generic resend loop. It resolves the timeout from timeoutType once, then, up to the
	 * configured attempt limit, sends the command with a fresh sequence number and observer, with
	 * or without a forced handshake, and waits. There is no special case for prox-reader-config.
	 * Example: with a limit of 3 and SHORT, three sends each wait the short timeout, and the third
	 * timeout is rethrown.
	 */
	public void sendCommandToLockWaitforResponseAndRetryIfTimeOut(Command command, TimeOutType timeoutType ,boolean isHandshakeRequired ) throws DoorCommunicationException {
		boolean gotResponse = false;
		int sendAttempts = 0;

		int givenTimeout = getR3Timeout(timeoutType); 

		while (!gotResponse && (sendAttempts < sargentDoorAgentProperties.getIpr3LostPacketWorkaroundMaxSendAttempts())) {
			gotResponse = false;
			List<Command> commandList = new LinkedList<Command>();
			// set sequenceNumber
			command.setSequenceNumber(generateSequenceNumber());
			commandList.add(command);
			// A new Observer needs to be created and started to handle each new sendAttempt.
			ResponseObserver observer = responseObserverFactory.createResponseOkObserver(this, command, commandList.size());
			observer.startObserving();
			sendAttempts++;
			try {
				
				// sendToDoorWithHandshake always sends a handshake first.
				// sendToDoorWithoutHandshake still sends one to an idle battery-powered lock.
				if (!isHandshakeRequired) {
					sendToDoorWithoutHandshake(commandList);
				}else{
					sendToDoorWithHandshake(commandList);
				}
				waitForOkResponse(commandList, observer,givenTimeout);
				gotResponse = true;
			} catch (DoorTimeoutCommunicationException dte) {
				LOGGER.warn("Got no response from lock after waiting " + givenTimeout + " millsecond, trying a low level resend for lock " + middlewareDoorId + " for command "
				        + command.getCommand().toString() + " Attempts: " + sendAttempts);
				if (sendAttempts == sargentDoorAgentProperties.getIpr3LostPacketWorkaroundMaxSendAttempts()) {
					LOGGER.warn("Got no response from lock, after " + sargentDoorAgentProperties.getIpr3LostPacketWorkaroundMaxSendAttempts()
					        + " retrying a low level resend for lock hence returning back to commandQueueProcessor" + middlewareDoorId + " for command "
					        + command.getCommand().toString() + " Attempts: " + sendAttempts);
					throw dte;
				}
			}
		}
	}

	/**
	 * Convenience form that uses the normal response timeout.
	 */
	public void sendCommandToLockWaitforOkWithHandshake(Command command) throws DoorCommunicationException {
		sendCommandToLockWaitforOkWithHandshake(command, false);
	}

	public int getFirmwareBytePerPacket() {
		return sargentDoorAgentProperties.getIpR3firmwareBytePerPacket();
	}

	/**
	 * Removes this door's stored users, use counts, time zones, authorizations and access point
	 * modes through the sequential modification handler, then drops the repository's cached view
	 * of the door. Nothing is sent to the lock.
	 */
	protected void clearSxPxModuleDataForDoor() {
		sargentSequentialDataModificationHandler.deleteUsersByDoor(middlewareDoorId);
		sargentSequentialDataModificationHandler.deleteUseCountByDoor(middlewareDoorId);
		sargentSequentialDataModificationHandler.deleteTimeZonesByDoor(middlewareDoorId);
		sargentSequentialDataModificationHandler.deleteAuthorizationsByDoor(middlewareDoorId);
		sargentSequentialDataModificationHandler.deleteAccessPointModesByDoor(middlewareDoorId);
		sargentDataModelRepository.clearAccessPointCache(middlewareDoorId);
	}

	/**
	 * Flags the session as waiting, blocks on the observer for up to timeOutExtended ms, and
	 * converts an ErrorResponseException from the lock into the exception matching its response
	 * type. The flag is always cleared in finally, and the result is true only when the observer
	 * saw its response.
	 */
	public boolean waitForCommand(ResponseObserver observer, int timeOutExtended, List<Command> commandList) {
		boolean waitResult = false;
		try {
			LOGGER.debug("For door id {} checking wait condition for command {}", middlewareDoorId, commandList);
			addOrRemoveSessionAttribute(true);
			waitResult = waitForResponseCommand(observer, timeOutExtended);
		} catch (ErrorResponseException e) {
			// No session on the lock side: a handshake is sent to re-establish it, and a
			// recoverable exception tells the caller the command itself did not go through.
			if (e.getError().getResponseType() == ResponseType.RESPONSETYPE_NOSESSION) {
				String errorReason = " For door id " + middlewareDoorId + " Lock is unable to process this command. " + e.getError().getCommandResponse()
				        + " failed because of " + e.getError().getResponseType().name() + ".";
				LOGGER.error(errorReason);
				LOGGER.debug("For door id {} Lock is retrying this command with command handshake.", middlewareDoorId);
				sendHandshake();
				throw new RecoverableDsrRuntimeException(errorReason);
			} else if (e.getError().getResponseType() == ResponseType.RESPONSETYPE_FIRMWAREERROR || e.getError().getResponseType() == ResponseType.RESPONSETYPE_CREDENTIALCTRLCFGERROR) {
				String fwError = "For door id " + middlewareDoorId + "Lock is unable to process this command. " + e.getError().getCommandResponse() + " failed because of "
				        + e.getError().getResponseType().name() + "for lock " + middlewareDoorId;
				CCLOGGER.error(HidFileUtil.log(middlewareDoorId, serialNumber.getSerialNumber(), fwError));
				throw new RecoverableDsrRuntimeException(fwError);
			} else if (e.getError().getResponseType() == ResponseType.RESPONSETYPE_NOHARDWARE && e.getError().getCommandResponse().equals(CmdCommand.CMD_CREDENTIALCTRLCONFIG)) {
				//sending a flag in this exception
				String outOfSyncReason = "For door id " + middlewareDoorId + " Lock is unable to process this command. " + e.getError().getCommandResponse()
				        + " failed because of " + e.getError().getResponseType().name() + " Ignore this error as this is cause due to No hardware found. ";
				LOGGER.error(outOfSyncReason);
				throw new DoorUnrecoverableErrorCommunicationException(middlewareDoorId, outOfSyncReason, DoorCommunicationErrorReason.NO_HARDWARE_FOR_CC);
			} else if (e.getError().getResponseType() == ResponseType.RESPONSETYPE_ERROR && e.getError().getCommandResponse().equals(CmdCommand.CMD_PROXREADERCONFIG)) {
				String outOfSyncReason = "For door id " + middlewareDoorId + " Lock is unable to process this command. " + e.getError().getCommandResponse()
				        + " failed because of " + e.getError().getResponseType().name();
				LOGGER.error(outOfSyncReason);
				// Reported as a timeout, not as an error, so the prox-reader-config retry path in
				// sendCommandToLockWaitforOkWithHandshake resends it after its pause.
				throw new DoorTimeoutCommunicationException(middlewareDoorId, DoorCommunicationErrorReason.ERROR);
			} else {
				final String outOfSyncReason = "Lock is unable to process this command. " + e.getError().getCommandResponse() + " failed because of "
				        + e.getError().getResponseType().name() + ".";
				// Every other response type ends the exchange as unrecoverable, except
				// RESPONSETYPE_PINEXISTS. That type triggers a reload event and throws nothing, so
				// waitResult stays false. waitForOkResponse then turns that false into a
				// DoorTimeoutCommunicationException.
				if (!("RESPONSETYPE_PINEXISTS".equals(e.getError().getResponseType().name()))) {
					LOGGER.error("For door id {} DoorUnrecoverableErrorCommunicationException Occurred ", middlewareDoorId);
					throw new DoorUnrecoverableErrorCommunicationException(middlewareDoorId, outOfSyncReason);
				} else {
					LOGGER.debug("For door id {} Reloading lock because of RESPONSETYPE_PINEXISTS.", middlewareDoorId);
					doorEventInterface.reloadAndSendResponseTypePinExitsEvent(middlewareDoorId, e.getMessage(), true);
				}
			}
		} finally {
			addOrRemoveSessionAttribute(false);
		}
		LOGGER.debug("For door id {} returning value of wait for command as {}", middlewareDoorId, waitResult);
		return waitResult;
	}

	/**
	 * ASN counterpart of waitForCommand. An ErrorAsnResponseException is only logged, and the
	 * method returns false. The waiting attribute is removed only after a successful wait, so on a
	 * false result it stays on the session.
	 */
	public boolean waitForAsnCommand(ResponseObserverAns observer, int timeOutExtended) {
		boolean waitResult = false;
		try {
			addOrRemoveSessionAttribute(true);
			waitResult = waitForAsnResponseCommand(observer, timeOutExtended);
		} catch (ErrorAsnResponseException e) {
			READERLOGGER.info(e.getMessage());
		}
		if (waitResult) {
			addOrRemoveSessionAttribute(false);
		}
		return waitResult;
	}

	/**
	 * A missing moderator session, for example one already closed, is only logged. moderator
	 * itself is dereferenced, so it must be set.
	 */
	public void addOrRemoveSessionAttribute(boolean addWaitForResponse) {
		if (moderator.bySessionId(sessionId) != null) {
			if (addWaitForResponse) {
				moderator.bySessionId(sessionId).setAttribute("r3.session.waiting.for.response", Boolean.TRUE);
			} else {
				moderator.bySessionId(sessionId).removeAttribute("r3.session.waiting.for.response");
			}
		} else {
			LOGGER.warn("No session avilable for session id: {}", sessionId);
		}

	}

	/**
	 * Thin wrapper so waitForCommand can catch the observer's ErrorResponseException in one place.
	 */
	private boolean waitForResponseCommand(ResponseObserver observer, int timeOutExtended) throws ErrorResponseException {
		boolean waitResult;
		waitResult = observer.waitForCommand(timeOutExtended);
		return waitResult;
	}

	/**
	 * ASN equivalent of waitForResponseCommand.
	 */
	private boolean waitForAsnResponseCommand(ResponseObserverAns observer, int timeOutExtended) throws ErrorAsnResponseException {
		boolean waitResult;
		waitResult = observer.waitForCommand(timeOutExtended);
		return waitResult;
	}

	/**
	 * Uses the normal per-command timeout.
	 */
	public void waitForOkResponse(Collection<Command> commandList, ResponseObserver observer) {
		int responseTimeOut = sargentDoorAgentProperties.getIpr3ResponseTimeoutNormal();
		waitForOkResponse(commandList, observer, responseTimeOut);
	}

	/**
	 * The total wait is the per-command timeout times the number of commands. For example, 3
	 * commands at 2000 ms wait up to 6000 ms. The list is copied only for logging inside
	 * waitForCommand.
	 */
	public void waitForOkResponse(Collection<Command> commandList, ResponseObserver observer, int responseTimeOut) {
		if (!waitForCommand(observer, responseTimeOut * commandList.size(), new ArrayList<Command>(commandList))) {
			LOGGER.warn("Door Time out occurred : AftreTimeOut(ms) {} for id {} for session id: {}", responseTimeOut, middlewareDoorId, sessionId);
			throw new DoorTimeoutCommunicationException(middlewareDoorId);
		}
	}

	/**
	 * Same timing and failure rule as waitForOkResponse. The difference lies only in the early-ack
	 * observer the caller passes.
	 */
	public void waitForEarlyAckResponse(Collection<Command> commandList, ResponseObserver observer, int responseTimeOut) {
		if (!waitForCommand(observer, responseTimeOut * commandList.size(), new ArrayList<Command>(commandList))) {
			LOGGER.warn("Door Time out occurred : AftreTimeOut(ms) {} for id {} for session id: {}", responseTimeOut, middlewareDoorId, sessionId);
			throw new DoorTimeoutCommunicationException(middlewareDoorId);
		}
	}

	/**
	 * Sends a handshake first only when the actual serial number is known, the lock runs on
	 * batteries, and the handshake timeout has elapsed since the last send. Example: with a 30000
	 * ms handshake timeout and a last send 31 s ago, a handshake goes out first. The timestamp is
	 * refreshed before the command list is handed to the moderator.
	 */
	void sendToDoorWithoutHandshake(List<Command> commands) {
		if ((actualSerialNumber != null) && (actualSerialNumber.getPower() == SerialNumber.Power.BATTERIES) && isHandshakeNeeded()) {
			sendHandshake();
		}
		setLastSentCommand();
		moderator.sendSessionData(commands, sessionId);

	}

	/**
	 * ASN traffic never triggers a handshake. It still refreshes the last-send time, which delays
	 * the next handshake on the R3 path.
	 */
	void sendToDoorAsnCommand(List<AsnCommand> commands) {
		setLastSentCommand();
		moderator.sendAsnSessionData(commands, sessionId);
	}

	/**
	 * Unconditional handshake before the commands, regardless of power source or idle time.
	 */
	void sendToDoorWithHandshake(List<Command> commands) {
		sendHandshake();
		setLastSentCommand();
		moderator.sendSessionData(commands, sessionId);

	}

	/**
	 * Returns null for a null version. A version containing "sx" in any case is SARGENT. A version
	 * that FIRMWARE classifies as CURRENT is decided by the board character of the actual serial
	 * number: a serial whose sixth character is 'S' or 'E' gives PERSONA, and anything else gives
	 * SARGENT. All remaining versions give PERSONA. The result is not stored;
	 * setFirmwareManufacturer must be called with it.
	 */
	public SerialNumber.TargetCompany findFirmwareManufacturerFromFirmwareVersion(String firmwareVersion) {
		if (null == firmwareVersion) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Could not read which type of firmware that are inside the lock: {}", middlewareDoorId);
			}
			return null;
		} else {
			SerialNumber.TargetCompany result;
			if (StringUtils.containsIgnoreCase(firmwareVersion, "sx")){
				result = SerialNumber.TargetCompany.SARGENT;
			}
			else if(SerialNumber.FirmwareVersionType.CURRENT == FIRMWARE.findFirmwareVersionType(firmwareVersion)) {
				// Requires a non-null actualSerialNumber at least six characters long; otherwise a
				// Java exception is thrown here.
				char lockBoardCharacter = actualSerialNumber.getSerialNumber().charAt(LOCK_BOARD_IDENTIFIER_POS);
				if (LOCK_PX_BOARD_IDENTIFIER == lockBoardCharacter || LOCK_PX_CONTROLLER_PFM_BOARD_IDENTIFIER == lockBoardCharacter) {
					result = SerialNumber.TargetCompany.PERSONA;
				} else {
					result = SerialNumber.TargetCompany.SARGENT;
				}
			} else{
				result = SerialNumber.TargetCompany.PERSONA;
			}
			return result;
		}
	}

	/**
	 * Returns the current counter reduced to 0..255, then increments it, so the sequence runs 254,
	 * 255, 0, 1 across the wrap.
	 */
	public int generateSequenceNumber() {
		return sequenceNumber++ % 256;
	}

	public AccessPointModeHandler getAccessPointModeHandler() {
		return accessPointModeHandler;
	}

	protected void setResponseObserverFactory(ResponseObserverFactory responseObserverFactory) {
		this.responseObserverFactory = responseObserverFactory;
	}

	public void setCryptographerR3Factory(CryptographerR3Factory factory) {
		this.factory = factory;
	}

	public CryptographerR3Factory getFactory() {
		return this.factory;
	}

	public void setModerator(R3Moderator moderator) {
		this.moderator = moderator;
	}

	public R3Moderator getModerator() {
		return moderator;
	}

	/**
	 * Only the time zone optimizer is rebuilt on the new repository. The mode handler and time
	 * zone command helper created in the constructor keep the repository they were given.
	 */
	public void setSargentDataModelRepository(SargentDataModelRepository sargentDataModelRepository) {
		this.sargentDataModelRepository = sargentDataModelRepository;
		this.timeZoneOptimizer = new TimeZoneOptimizer(sargentDataModelRepository);
	}

	public SargentDataModelRepository getSargentDataModelRepository() {
		return sargentDataModelRepository;
	}

	public boolean isDoorTamperedStatus() {
		return doorTamperedStatus;
	}

	public void setDoorTamperedStatus(boolean doorTamperedStatus) {
		this.doorTamperedStatus = doorTamperedStatus;
	}

	public ResponseObserverFactory getResponseObserverFactory() {
		return responseObserverFactory;
	}

	// Send handshake when the handshake timeout has passed since last command was sent
	private boolean isHandshakeNeeded() {
		// The strict comparison means a send exactly at the handshake timeout boundary does not
		// yet require a handshake. A lastSentCommand of 0 makes the test true for any realistic
		// timeout.
		long timeNow = new Date().getTime();
		return (lastSentCommand + sargentDoorAgentProperties.getIpr3ResponseTimeoutHandshake()) < timeNow;
	}

	/**
	 * Called by every send path so the idle check measures from the most recent transmission.
	 */
	public void setLastSentCommand() {
		this.lastSentCommand = new Date().getTime();
	}

	public void resetLastSentCommand() {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("resetLastSentCommand for lock " + middlewareDoorId + " lastSentCommand Time was " + new Date(lastSentCommand));
		}
		// Zeroing the timestamp forces a handshake on the next send to a battery-powered lock.
		lastSentCommand = 0;
	}

	public void sessionIdle() {
	}

	public String getMiddlewareDoorId() {
		return middlewareDoorId;
	}

	public Long getSessionId() {
		return sessionId;
	}

	UpdateUserTimeZoneCommands getUpdateUserTimeZoneCommands() {
		return this.updateUserTimeZoneCommands;
	}

	void setUpdateUserTimeZoneCommands(UpdateUserTimeZoneCommands updateUserTimeZoneCommands) {
		this.updateUserTimeZoneCommands = updateUserTimeZoneCommands;
	}

	public TimeZoneOptimizer getTimeZoneOptimizer() {
		return timeZoneOptimizer;
	}

	public SerialNumber.TargetCompany getFirmwareManufacturer() {
		return firmwareManufacturer;
	}

	public void setFirmwareManufacturer(SerialNumber.TargetCompany firmwareManufacturer) {
		// The time zone command helper is kept in step, so commands it builds use the same
		// manufacturer as this agent.
		this.firmwareManufacturer = firmwareManufacturer;
		this.updateUserTimeZoneCommands.setFirmwareManufacturer(firmwareManufacturer);
	}

	public void setSargentSequentialDataModificationHandler(SargentSequentialDataModificationHandler sargentSequentialDataModificationHandler) {
		this.sargentSequentialDataModificationHandler = sargentSequentialDataModificationHandler;
	}

	public SargentSequentialDataModificationHandler getSargentSequentialDataModificationHandler() {
		return sargentSequentialDataModificationHandler;
	}

	public SargentDoorAgentProperties getSargentDoorAgentProperties() {
		return sargentDoorAgentProperties;
	}

	public AccessPointAttributeReader getAccessPointAttributeReader() {
		return accessPointAttributeReader;
	}

	public UserPositionHelper getUserPositionHelper() {
		return userPositionHelper;
	}

	public SargentProvisioningValidator getValidator() {
		return validator;
	}

	public Builder<User, String, SargentUser> getSargentUserBuilder() {
		return sargentUserBuilder;
	}

	/**
	 * Builds a manufacturing remote-unlock command in lock mode and sends it once. No observer is
	 * started, no response is awaited, and nothing is retried.
	 */
	@Deprecated
	public void commandLockDoor() throws DoorCommunicationException {
		List<Command> commandList = new ArrayList<Command>();

		ManufacturingCommand mfgCommand = new ManufacturingCommandRemoteUnlock(UnlockMode.UNLOCKMODE_LOCK);
		CommandMfgCommand command = new CommandMfgCommand(mfgCommand);
		// fill sequence number
		command.setSequenceNumber(generateSequenceNumber());
		commandList.add(command);
		sendToDoorWithoutHandshake(commandList);
	}

	/**
	 * Collects the ids of users whose access changes. If the type or schedule changed, every user
	 * in the new authorization counts, and the new authorization takes the DTO's schedule id.
	 * Otherwise only users added since the old one count. Users removed since the old one are
	 * always added. Example: old {A,B}, new {B,C}, nothing changed gives {A,C}; with a schedule
	 * change it gives {A,B,C}.
	 */
	@Deprecated
	protected Set<String> getModifiedUserIds(final AuthorizationDto authorizationDto, final Authorization oldSargentAuthorization,
	        final Authorization newAuthorization, boolean scheduleChanged, boolean typeChanged) {
		final Set<String> modifiedUsers = new HashSet<String>();

		if (typeChanged || scheduleChanged) {
			newAuthorization.setScheduleId(authorizationDto.getScheduleId());
			modifiedUsers.addAll(newAuthorization.getUserIds());
		} else {
			for (String id : newAuthorization.getUserIds()) {
				if (!oldSargentAuthorization.getUserIds().contains(id)) {
					modifiedUsers.add(id);
				}
			}
		}
		for (String id : oldSargentAuthorization.getUserIds()) {
			if (!newAuthorization.getUserIds().contains(id)) {
				modifiedUsers.add(id);
			}
		}
		return modifiedUsers;
	}

	/**
	 * Only the first authorization type is kept, and an empty type list defaults to ACCESS. The
	 * user ids are copied into a new set. A null authorized-user set throws NullPointerException
	 * at size().
	 */
	@Deprecated
	protected Authorization createSargentAuthorization(AuthorizationDto auth) {
		Authorization sargentAuth = new Authorization();
		sargentAuth.setAuthorizationId(auth.getId());
		sargentAuth.setScheduleId(auth.getScheduleId());
		sargentAuth.setDoorId(middlewareDoorId);
		List<AuthorizationType> authorizationTypes = new ArrayList<AuthorizationType>(auth.getAuthorizationTypes());
		if (authorizationTypes.isEmpty()) {
			authorizationTypes.add(AuthorizationType.ACCESS);

		}
		sargentAuth.setAuthorizationType(authorizationTypes.get(0));
		Set<String> strings = auth.getAuthorizedUserIds();
		Set<String> userIds = new HashSet<String>(strings.size());
		userIds.addAll(strings);
		sargentAuth.replaceUserIds(userIds);
		return sargentAuth;
	}

	/**
	 * Time zones the optimizer can place are changed in place to the new mode and position and
	 * returned. Time zones it cannot place are left unchanged and not returned. The whole original
	 * list is saved, including both kinds.
	 */
	@Deprecated
	protected List<TimeZone> checkAndSaveCopyWithNewModeOfExistingNormalTimezones(final List<TimeZone> originalTimeZones, TimeZoneMode timeZoneMode) {
		List<TimeZone> resultingList = new ArrayList<TimeZone>();
		for (TimeZone timeZone : originalTimeZones) {
			Integer position = timeZoneOptimizer.getTimezonePosition(timeZone);
			if (position != null) {
				timeZone.setTimeZoneMode(timeZoneMode);
				timeZone.setPosition(position);
				resultingList.add(timeZone);
			}
		}
		sargentDataModelRepository.saveTimeZones(originalTimeZones);
		return resultingList;
	}

	public SerialNumber getSerialNumber() {
		return serialNumber;
	}

	public SerialNumber getActualSerialNumber() {
		return actualSerialNumber;
	}

	public DoorEventInterface getDoorEventInterface() {
		return doorEventInterface;
	}

	public DsrProperties getDsrProperties() {
		return dsrProperties;
	}

	@Override
	public String upgradeAccessPointFirmware(String firmwareVersion) throws FirmwareException {
		return this.doorCommands.upgradeAccessPointFirmware(firmwareVersion);
	}

	@Override
	public void enableExtendedResponse() {
		this.doorCommands.enableExtendedResponse();
	}

	@Override
	public void performIntegrityCheck(Map<Integer, AccessPointSystemConfig> systemInfoRecord)
	        throws UnsupportedOperationException, DoorCommunicationException, IntegrityCheckFailureException, AccessPointIsBusyException, DoorMaxLimitMisMatchException {
		this.doorRuntimeConfiguration.performIntegrityCheck(systemInfoRecord);
	}

	@Override
	public void setSystemConfiguration(AccessPointDeviceSpecificCommandsDto deviceSpecificSettings) throws UnsupportedOperationException, AccessPointIsBusyException {
		this.doorRuntimeConfiguration.setSystemConfiguration(deviceSpecificSettings);
	}

	@Override
	public Map<Integer, Pair<String, String>> readAccessPointInfo() throws UnsupportedOperationException, DoorCommunicationException, AccessPointIsBusyException {
		return this.doorRuntimeConfiguration.readAccessPointInfo();
	}

	/**
	 * Needs the position helper that exists only when a UserService was passed to the constructor.
	 */
	public void setMaxUsersSupportedByDoor(Integer value) {
		this.getUserPositionHelper().setMaxUsersSupportedByDoor(value);
	}

	public void setSendExpectScriptService(SendExpectScriptService sendExpectScriptService) {
		this.sendExpectScriptService = sendExpectScriptService;
	}

	public SendExpectScriptService getSendExpectScriptService() {
		return this.sendExpectScriptService;
	}

	@Override
	public void upgradeAccessPointRadioFirmwareGs2011(String radioFirmwareVersion, String networkSSID) throws RadioFirmwareException {
		this.doorCommands.upgradeAccessPointRadioFirmwareGs2011(radioFirmwareVersion, networkSSID);
	}

	@Override
	public void upgradeAccessPointRadioFirmwareGs1500(String radioFirmwareVersion, String networkSsid, NetworkProfile profile) throws RadioFirmwareException {
		this.doorCommands.upgradeAccessPointRadioFirmwareGs1500(radioFirmwareVersion, networkSsid, profile);
	}

	@Override
	public void upgradeAccessPointRadioFirmwareRedpine(String radioFirmwareVersion, String networkSSID) throws RadioFirmwareException {
		this.doorCommands.upgradeAccessPointRadioFirmwareRedpine(radioFirmwareVersion, networkSSID);
	}

	@Override
	public void fetchRadioFirmwareLog(AccessPointCommand command) {
		this.doorCommands.fetchRadioFirmwareLog(command);
	}

	@Override
	public String fetchRadioLogs() {
		return this.doorCommands.fetchRadioLogs();
	}

	@Override
	public Map<String, String> parseCommandLog(String radioLogs) {
		return this.doorCommands.parseCommandLog(radioLogs);
	}

	@Override
	public void updateCertificateExpiryDate(String command, String commandResponse, String accessPointId) {
		this.doorCommands.updateCertificateExpiryDate(command, commandResponse, accessPointId);
	}

	public void sendHandshake() {
		handshakeCommandHandler.sendHandshake();
	}

	public boolean sendHandshakeWithOkResponse() {
		return handshakeCommandHandler.sendHandshakeCommand();
	}

	@Override
	public void updateRadioCertificate(List<RadioCertificateUpdateDetail> radioCertificates) {
		this.doorCommands.updateRadioCertificate(radioCertificates);
	}

	@Override
	public void fetchRadioFirmwareVersion() throws RadioFirmwareException {
		this.doorCommands.fetchRadioFirmwareVersion();
	}

	@Override
	public void modifySerialNumber(BoardSerialNumber boardSerialNumber, String internalSerialNumber, List<BoardSerialNumberBitStatus> actionsToBePerformed)
	        throws ChangeSerialNumberException {
		this.doorCommands.modifySerialNumber(boardSerialNumber, internalSerialNumber, actionsToBePerformed);
	}

	/**
	 * Looks up whichever access point id is given, not necessarily this agent's door.
	 */
	public Set<AccessPointSystemConfig> getDoorSystemConfigs(String accessPointId) {
		return doorEventInterface.getAccessPoint(accessPointId).getDoorSystemConfig();
	}

	@Override
	public ReaderProxDescriptor getProxDescriptorTable(String firmwareVersion) {
		return this.doorCommands.getProxDescriptorTable(firmwareVersion);
	}

	@Override
	public void setProxDescriptorTable(ReaderProxDescriptor proxDescriptorTable) {
		this.doorCommands.setProxDescriptorTable(proxDescriptorTable);
	}

	public boolean isSendSingleByteInEachfwPkt() {
		return sargentDoorAgentProperties.isIpR3sendsingleByteInEachfwPkt();
	}

	@Override
	public void extractAndSaveNvramImageForAccessPoint(String filePath, String fileName) {
		this.doorLogs.extractAndSaveNvramImageForAccessPoint(filePath, fileName);
	}

	@Override
	public void setGainSpanRadioConfiguration(NetworkConfigurationDetailDto dto) throws RadioConfigurationException {
		this.doorCommands.setGainSpanRadioConfiguration(dto);
	}

	/**
	 * This api is to apply aes key on radio separately.
	 * @param isAesEnabled
	 */
	@Override
	public void applyAESOnRadio(EndpointParam newParam, boolean isAesEnabled, EndpointParam prvsParam)
	        throws AccessPointIsBusyException, UnsupportedOperationException, KeyChangeFailureException {
		this.doorRuntimeConfiguration.applyAESOnRadio(newParam, isAesEnabled, prvsParam);
	}

	/**
	 * Sends a CALLBACKLATER config item with value 3 and then a kill-session command. Each goes
	 * through the normal-timeout resend loop without a forced handshake, in list order. If either
	 * exhausts its retries, the exception propagates before the expected online time is recorded.
	 * On success the door's expected online time is set three minutes ahead.
	 */
	@Override
	public void sendCallbackLaterAndKillSession() {
		List<Command> commands = new ArrayList<Command>();

		LOGGER.debug("CMQ worker limit exceed hence sending CallbackLater for lock : " + getMiddlewareDoorId());
		ConfigParameterValueByte cmdCallbackLaterValue = new ConfigParameterValueByte(ConfigItem.CONFIGITEM_CALLBACKLATER, CALLBACK_TIMER);
		Command cmdCallback = new CommandSetConfig(cmdCallbackLaterValue);
		commands.add(cmdCallback);

		Command configItemCmd = null;
		commands.add(new CommandKillSession());
		Iterator<Command> iterator = commands.iterator();
		while (iterator.hasNext()) {
			configItemCmd = iterator.next();
			sendCommandToLockWaitforResponseAndRetryIfTimeOut(configItemCmd, TimeOutType.NORMAL, false);
		}
		commands.clear();
		LOGGER.debug("CMQ worker limit exceed sending killsession for lock : " + getMiddlewareDoorId());
		setNextExpectedOnlineTime(getMiddlewareDoorId(), false); // false: set the time rather than blanking it
	}

	/**
	 * A blank request stores an empty string. Otherwise the stored value is the current time plus
	 * CALLBACK_TIMER minutes, formatted as "dd MMM yyyy HH:mm" in the JVM's default time zone and
	 * locale. Only the EXPECTED_ONLINE_TIME attribute is sent to the door event interface.
	 */
	public void setNextExpectedOnlineTime(String accessPointId, boolean isBlank) {
		String nextOnlineTimeStr = "";
		if (!isBlank) {
			Calendar nextOnlineTime = Calendar.getInstance();
			nextOnlineTime.add(Calendar.MINUTE, CALLBACK_TIMER);
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");

			nextOnlineTimeStr = dateFormat.format(nextOnlineTime.getTime());
		}
		Map<AccessPointAttribute, String> attributeStringMap = new EnumMap<AccessPointAttribute, String>(AccessPointAttribute.class);
		attributeStringMap.put(AccessPointAttribute.EXPECTED_ONLINE_TIME, nextOnlineTimeStr);
		getDoorEventInterface().updateDoorAttributes(accessPointId, attributeStringMap);
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		// Also pushed into the time zone command helper so its firmware-dependent choices follow
		// this version.
		this.firmwareVersion = firmwareVersion;
		this.updateUserTimeZoneCommands.setFwVersion(firmwareVersion);
	}

	/**
	 * True only when the stored firmware version passes both the enhanced-mode check and the
	 * V2-log check. A FirmwareException from either check is logged, and the method returns false.
	 */
	public boolean isEnhancedMode() {

		boolean isEnhaceMode = false;
		try {
			isEnhaceMode = FIRMWARE.isValidFirmwareForEnhanceMode(firmwareVersion) && FIRMWARE.isValidForV2Logs(firmwareVersion);
		} catch (FirmwareException e) {
			LOGGER.error("Checking enhance mode : " + firmwareVersion);
		}
		return isEnhaceMode;

	}

	@Override
	public void upgradeAccessPointRadioFirmwareUpgradeDpac(DpacRadioFirmwareUpgradeDto upgradeDto, String accessPointId) {
		doorCommands.upgradeAccessPointRadioFirmwareUpgradeDpac(upgradeDto, accessPointId);

	}

	@Override
	public void openExternalReaderTunnel(ProxTunnelModeSettings tunnelModeSettings) throws HidReaderServiceException {
		doorCommands.openExternalReaderTunnel(tunnelModeSettings);
	}

	@Override
	public void closeExternalReaderTunnel(ProxTunnelModeSettings tunnelModeSettings) {
		doorCommands.closeExternalReaderTunnel(tunnelModeSettings);
	}

	@Override
	public void upgradeReaderFirmwareFiles(ReaderFirmwareUpgradeDto readerFirmwareUpgradeDto) throws HidReaderServiceException {
		this.doorCommands.upgradeReaderFirmwareFiles(readerFirmwareUpgradeDto);
	}

	@Override
	public Map<AccessPointAttribute, String> getReaderFirmwareInfo(ArrayList<AccessPointAttribute> attributes) throws HidReaderServiceException {
		return this.doorCommands.getReaderFirmwareInfo(attributes);
	}

	@Override
	public String upgradeAccessPointCredentialFirmware(String firmwareVersion, String ccfirmwareVersion) throws FirmwareException {
		return this.doorCommands.upgradeAccessPointCredentialFirmware(firmwareVersion, ccfirmwareVersion);
	}

	@Override
	public void upgradeDescKeys(List<String[]> descriptors, boolean nistPiv) throws HidReaderServiceException {
		this.doorCommands.upgradeDescKeys(descriptors, nistPiv);
	}

	@Override
	public void fetchRadioFirmwareVersionRedpine() throws RadioFirmwareException {
		this.doorCommands.fetchRadioFirmwareVersionRedpine();

	}

	@Override
	public String fetchRadioLogsRedpineNetworkStatus() {
		return this.doorCommands.fetchRadioLogsRedpineNetworkStatus();
	}

	/**
	 * Defaults the extended-response flag to false.
	 */
	public void sendCommandToLockWaitforEarlyAckWithoutHandshake(Command command) throws DoorCommunicationException {
		sendCommandToLockWaitforEarlyAckWithoutHandshake(command, false);
	}

	/**
	 * Resend loop like the OK variant, but with an early-ack observer and the very-short timeout
	 * on every attempt. There is no prox-reader-config special case. With a configured limit of 3,
	 * the third timeout is rethrown to the caller.
	 */
	public void sendCommandToLockWaitforEarlyAckWithoutHandshake(Command command, boolean isExtendedResponseRequired) throws DoorCommunicationException {

		boolean gotResponse = false;
		int sendAttempts = 0;

		while (!gotResponse && sendAttempts < sargentDoorAgentProperties.getIpr3LostPacketWorkaroundMaxSendAttempts()) {
			gotResponse = false;
			List<Command> commandList = new LinkedList<Command>();
			// set sequenceNumber
			command.setSequenceNumber(generateSequenceNumber());
			commandList.add(command);
			// A new Observer needs to be created and started to handle each new sendAttempt.
			ResponseObserver observer = responseObserverFactory.createResponseEarlyAckObserver(this, command);
			observer.startObserving();
			sendAttempts++;
			try {
				sendToDoorWithoutHandshake(commandList);
				int responseTimeOut = sargentDoorAgentProperties.getIpr3ResponseTimeoutVeryShort();
				LOGGER.info("Waiting for Early ack response");
				waitForEarlyAckResponse(commandList, observer, responseTimeOut);
				gotResponse = true;
			} catch (DoorTimeoutCommunicationException dte) {
				LOGGER.warn("Got no response from lock, trying a low level resend for lock " + middlewareDoorId + " for command " + command.getCommand().toString()
				        + " Attempts: " + sendAttempts);
				if (sendAttempts == sargentDoorAgentProperties.getIpr3LostPacketWorkaroundMaxSendAttempts()) {
					LOGGER.warn("Got no response from lock, after " + sargentDoorAgentProperties.getIpr3LostPacketWorkaroundMaxSendAttempts()
					        + " retrying a low level resend for lock hence returning back to commandQueueProcessor" + middlewareDoorId + " for command "
					        + command.getCommand().toString() + " Attempts: " + sendAttempts);
					throw dte;
				}
			}
		}
	}
}
