/*
 * Turns the R3 commands that arrive on each network session into registered door agents, and
 * routes later traffic to those agents. A response carrying a serial number from an unknown
 * session registers the door, loads or creates its S2Door row, picks a cryptographer and adds a
 * SargentDoorAgent to the repository. The agent is keyed by both door id and session id. Mains or
 * PoE doors are reported online only after a later handshake or serial-query reply, seen by an
 * observer; battery doors are reported online at once. The moderator's per-session attributes
 * carry the state shared between calls, and setDoorEventInterface needs onlineMessageSender and
 * upstreamEventHandler set first.
 */
package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.exception.AccessPointUnavailableException;
import com.assaabloy.shared.dsr.exception.DoorUnavailableCommunicationException;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DoorOrigin;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.model.internal.endpoint.CryptoAlgorithm;
import com.assaabloy.shared.dsr.model.internal.endpoint.EndpointParam;
import com.assaabloy.shared.dsr.modules.CommunicationEndpointInterface;
import com.assaabloy.shared.dsr.modules.ControllerAgent;
import com.assaabloy.shared.dsr.modules.ControllerAgentFactory;
import com.assaabloy.shared.dsr.modules.DoorAgent;
import com.assaabloy.shared.dsr.modules.DoorAgentFactory;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.modules.crypto.RandomNumberFactoryImpl;
import com.assaabloy.shared.dsr.sargent.admin.R3Moderator;
import com.assaabloy.shared.dsr.sargent.admin.SessionExceedDisconnectHandler;
import com.assaabloy.shared.dsr.sargent.asn.command.AsnCommand;
import com.assaabloy.shared.dsr.sargent.crypto.CryptographerR3;
import com.assaabloy.shared.dsr.sargent.crypto.CryptographerR3Factory;
import com.assaabloy.shared.dsr.sargent.dao.S2DoorDAO;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumberParser;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandHandshake;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandQuerySerialNumber;
import com.assaabloy.shared.dsr.sargent.r3.command.netcomm.sendexpect.SendExpectScriptService;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.ResponseType;
import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamField;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.FieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.StringFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommand;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeEarlyAck;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeHasdata;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeOk;
import com.assaabloy.shared.dsr.sargent.r3.response.UpstreamDataField;
import com.assaabloy.shared.dsr.sargent.repository.SargentDataModelRepository;
import com.assaabloy.shared.dsr.sargent.synchronize.SargentSequentialDataModificationHandlerImpl;
import com.assaabloy.shared.dsr.sargent.upstream.UpstreamEventHandler;
import com.assaabloy.shared.dsr.util.DsrProperties;

import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Factory for handling Sargent Door Agents.
 * Registers a door agent for a door when the door gets online.
 * 
 */
public class SargentDoorAgentFactory implements DoorAgentFactory, ControllerAgentFactory {

	/**
	 * Log messages append FOR_SESSION_ID so the session id fills the last {} placeholder after any
	 * earlier arguments.
	 */
	private static final Logger LOGGER = LogManager.getLogger(SargentDoorAgentFactory.class);
	private static final String FOR_SESSION_ID = " for session id: {}";

	/**
	 * Holds the live agents, found either by door id or by session id; a session counts as known
	 * only while it has an entry here.
	 */
	private SargentDoorAgentRepository sargentDoorAgentRepository;

	private DoorEventInterface doorEventInterface;

	private CommunicationEndpointInterface communicationEndpointInterface;

	private S2DoorDAO s2doorDao;

	private TransactionTemplate transactionTemplate;

	private R3Moderator moderator;

	private OnlineMessageSender onlineMessageSender;

	/**
	 * Seconds of read and write idleness allowed once a door is online; applied to the session's
	 * BOTH_IDLE setting.
	 */
	private int longIdleTimeoutSeconds;

	/**
	 * Starts null; parseUpstreamCommand and setDoorEventInterface use it, so it must be set before
	 * either runs.
	 */
	private UpstreamEventHandler upstreamEventHandler = null;

	private SargentDataModelRepository sargentDataModelRepository;

	private SargentSequentialDataModificationHandlerImpl sequentialDataModificationHandler;

	private SargentDoorAgentProperties sargentDoorAgentProperties;

	private DsrProperties dsrProperties;

	private SessionExceedDisconnectHandler sessionExceedHandler;
	
    private UserService userService;
 
	private TimeZoneService timeZoneService;

	private SendExpectScriptService sendExpectScriptService;
	
	public SargentDoorAgentFactory(int longIdleTimeoutSeconds) {
		this.longIdleTimeoutSeconds = longIdleTimeoutSeconds;
	}

	@Override
	public DoorAgent getDoorAgent(String accessPointId, DoorType doorType) {
		// Only doors with a live session are in the repository, so an offline door throws instead
		// of returning null; the door type plays no part in the lookup.
		DoorAgent agent = sargentDoorAgentRepository.getDoorAgentByDsrId(accessPointId);
		if (agent != null) {
			return agent;
		} else {
			throw new DoorUnavailableCommunicationException("The requested door " + accessPointId + " is not online");
		}
	}

	@Override
	public ControllerAgent getControllerAgent(DoorType doorType, String accessPointId) {
		// Same lookup as getDoorAgent: the door agent also serves as the controller agent.
		ControllerAgent agent = sargentDoorAgentRepository.getDoorAgentByDsrId(accessPointId);
		if (agent != null) {
			return agent;
		} else {
			throw new DoorUnavailableCommunicationException("The requested door" + accessPointId + "is not online");
		}
	}

	@Override
	public List<DoorType> getDoorTypes() {
		return SxPxDoorTypes.getAllSupportedDoorTypes();
	}

	public void sendUpstreamAsnCommand(AsnCommand asnCommand, long sessionId) {
		// Commands for sessions with no registered agent are silently dropped.
		if (isAKnownSession(sessionId)) {
			SargentDoorAgent doorTalker = sargentDoorAgentRepository.getDoorAgentBySessionId(sessionId);
			doorTalker.upstreamAsncommand(asnCommand);
		}
	}

	public void sendUpstreamCommand(Command command, Long sessionId) {
		// Set only when a response from an unknown session carries a serial number field; it later
		// stops a SETTIME reply from also triggering a time push.
		FieldParser<String> serialNumberParser = null;

		doDebugLogging(command, sessionId);

		boolean setTime = false;

		if (!isAKnownSession(sessionId)) {

			// Whether the unknown session may go on; when false, nothing is registered and the
			// command still falls through to the generic checks below.
			boolean isValidSession = sessionExceedHandler.validateAndSendReconnectCommandsIfSessionExceeds(command, moderator,
					sessionId);

			// The cast to ResponseCommand is reached only after the command code test passes,
			// thanks to short-circuit evaluation.
			if (((command.getCommand() == CmdCommand.CMD_RESPONSE || command.getCommand() == CmdCommand.CMD_EXTENDEDRESPONSE)
					&& ((ResponseCommand) command).getResponseType() == ResponseType.RESPONSETYPE_HASDATA) && isValidSession) {
				ResponseCommandTypeHasdata response = (ResponseCommandTypeHasdata) command;
				// If several fields hold a serial number, the last one wins.
				for (UpstreamDataField upstreamDataField : response.getUpstreamDataFields()) {
					if (upstreamDataField.getUpstreamField() == UpstreamField.UPSTREAMFIELD_SERIALNUMBER) {
						serialNumberParser = StringFieldParser.parseSerialNumberData(upstreamDataField.getUpstreamData());
					}
				}

				if (serialNumberParser != null) {
					SerialNumber actualSerialNumber = SerialNumberParser.parseSerial(serialNumberParser.getValue());
					SerialNumber.Power power = actualSerialNumber.getPower();

					// The power source is stored on the session as "r3.power".
					moderator.bySessionId(sessionId).setAttribute("r3.power", power);
					LOGGER.info("Actual Serial Number send by controller " + actualSerialNumber.getSerialNumber());
                    // Returns the existing door for this serial and type, or registers one marked
                    // AUTO_WAKEUP; the stored serial number may differ from what the lock sent, so
                    // both are kept.
                    Door middlewareDoor = doorEventInterface.registerDoorUnlessKnown(
							actualSerialNumber.getDoorType().getDoorTypeId(),
							actualSerialNumber.getSerialNumber(), DoorOrigin.AUTO_WAKEUP);

					SerialNumber serialNumber = SerialNumberParser.parseSerial(middlewareDoor.getSerialNumber());
					LOGGER.info("Serial Number after searching/adding in door table " + serialNumber.getSerialNumber());

					// Runs in its own transaction, so the S2Door row exists before the agent is
					// built around its middleware door id.
					final S2Door s2door = createOrLoadS2Door(actualSerialNumber, middlewareDoor);

					// Stores the full remote address text, including any leading slash and port,
					// not the stripped host used by sendHandshake.
					doorEventInterface.updateIpAddress(middlewareDoor.getId(), moderator.bySessionId(sessionId)
							.getRemoteAddress().toString());

					Integer maxUsers = null;

					String fwVersion = middlewareDoor.getAttribute(AccessPointAttribute.FIRMWARE_VERSION); 

					if(middlewareDoor.isConfirmed()) {
						String userLimit = middlewareDoor.getUserLimit();
						// A null user limit leaves maxUsers null; a non-numeric one makes parseInt
						// throw NumberFormatException and stops registration here.
						maxUsers = userLimit == null ? null : Integer.parseInt(userLimit);
					}

					// Reuses the session's send cryptographer unless it is missing or cleartext,
					// in which case one is built from the door's endpoint settings.
					final CryptographerR3 cryptoclientid = getUpdatedCryptoByDoorId(sessionId, s2door.getMiddlewareDoorId());

					SargentDoorAgent doorAgent = new SargentDoorAgent(sessionId, s2door.getMiddlewareDoorId(),
							moderator, cryptoclientid, new ResponseObserverFactory(), sargentDataModelRepository,
							sequentialDataModificationHandler, sargentDoorAgentProperties, serialNumber,
							actualSerialNumber,
							doorEventInterface, dsrProperties, maxUsers, userService, timeZoneService);

					doorAgent.setFirmwareVersion(fwVersion);

					/* Set firmware manufacturer if door is confirmed.*/  
					if(middlewareDoor.isConfirmed()) {
						// Only confirmed doors get a manufacturer derived from the firmware
						// version; unconfirmed doors keep the agent's default.
						SerialNumber.TargetCompany targetCompany = doorAgent.findFirmwareManufacturerFromFirmwareVersion(fwVersion);
						doorAgent.setFirmwareManufacturer(targetCompany);
					}

					doorAgent.setSendExpectScriptService(sendExpectScriptService);

					
					// Must come before addDoorAgent: it looks up any agent already held for this
					// door id and closes that agent's older session.
					checkIfHangingSessionExists(s2door);

					// From here on the session is known, so the check near the end of this method
					// passes and this same response is handed to the new agent too.
					sargentDoorAgentRepository.addDoorAgent(s2door.getMiddlewareDoorId(), sessionId, doorAgent);

					// Mains and PoE doors wait for a handshake or serial-query reply before they
					// count as online; every other power value takes the battery path.
					if (power == SerialNumber.Power.POE
							|| power == SerialNumber.Power.EXTERNAL_POWER) {
						handshakeObserverForPOEorHardpoweredLocks(sessionId, actualSerialNumber,
								s2door, doorAgent);
					} else {

						LOGGER.debug( s2door + "(Battery Powered) is now online" + FOR_SESSION_ID, sessionId);
						// Battery doors are reported online at once and get the long idle timeout
						// straight away.
						moderator.bySessionId(sessionId).getConfig().setIdleTime(IdleStatus.BOTH_IDLE, longIdleTimeoutSeconds);

						onlineMessageSender.signalDoorOnline(sessionId, s2door.getMiddlewareDoorId(),
								actualSerialNumber.getPower());
					}
				} else {
					// Without a serial number field the door cannot be identified, so nothing is
					// registered for this response.
					LOGGER.warn("Unregistered door got response that didn't contain a serial number" + FOR_SESSION_ID,
							sessionId);
				}
			} else if (isValidSession) {
				// Handshake OK from an unknown session: mark the handshake done and ask the door
				// for its serial number so it can register.
				// The serial number is asked for once, below, as for known sessions.
				if (command instanceof ResponseCommandTypeOk
						&& ((ResponseCommandTypeOk) command).getCommandResponse().equals(CmdCommand.CMD_HANDSHAKE)) {
					moderator.bySessionId(sessionId).setAttribute("session.handshake.required", true);

					LOGGER.debug(
							"Command handshake response ResponseCommandTypeOk" + FOR_SESSION_ID + " and IP_ADDRESS : {}",
							sessionId, moderator.bySessionId(sessionId).getRemoteAddress().toString());
				} else {
					LOGGER.warn(
							"Unregistered door got response that wasn't a ResponseHasData" + FOR_SESSION_ID,
							sessionId);
				}
			}
		}

		// This block runs for known and unknown sessions alike, including a session that was
		// registered just above.
		if (command.getCommand() == CmdCommand.CMD_RESPONSE || command.getCommand() == CmdCommand.CMD_EXTENDEDRESPONSE) {
			if (((ResponseCommand) command).getResponseType() == ResponseType.RESPONSETYPE_HASDATA) {

				ResponseCommandTypeHasdata response = (ResponseCommandTypeHasdata) command;

				// Unsolicited events and ignored entries are consumed here and returned early, so
				// they never reach the door agent and never trigger a time push.
				if (parseUpstreamCommand(response)) {
					return;
				}

				if (response.getUpstreamCommand() == UpstreamCommand.UPSTREAMCOMMAND_SETTIME) {
					// A SETTIME reply triggers a time push only if this call did not also carry a
					// serial number.
					if (serialNumberParser == null) {
						setTime = true;
					}
				}

			} else if ((command instanceof ResponseCommandTypeOk)
					&& ((ResponseCommandTypeOk) command).getCommandResponse().equals(CmdCommand.CMD_HANDSHAKE)) {
				moderator.bySessionId(sessionId).setAttribute("session.handshake.required", true);

				LOGGER.debug(
						"Command handshake response ResponseCommandTypeOk" + FOR_SESSION_ID + " and IP_ADDRESS : {}",
						sessionId, moderator.bySessionId(sessionId).getRemoteAddress().toString());

				// After any handshake OK, the door is asked for its serial number; that reply is
				// what registers an unknown session.
				moderator.sendSessionData(Collections.<Command>singletonList(new CommandQuerySerialNumber()), sessionId);
			}
		}

		if (isAKnownSession(sessionId)) {
			LOGGER.debug("Passing command to doortalker {}" + FOR_SESSION_ID, command, sessionId);
			SargentDoorAgent doorTalker = sargentDoorAgentRepository.getDoorAgentBySessionId(sessionId);
			// Observers added by handshakeObserverForPOEorHardpoweredLocks sit on this agent, so
			// they see this command and every later one.
			doorTalker.upstreamCommand(command, sessionId);

			if (setTime) {
				// Runs after the agent has handled the SETTIME reply, and only for a session that
				// is known at that point.
				doorEventInterface.setTimeInAccessPoint(doorTalker.getMiddlewareDoorId());
			}
		}

	}

	/**
	 * For POE or hard-powered doors, waits for the handshake response (or the
	 * serial number query response when a handshake was already done) before
	 * signalling the door as online.
	 */
	private void handshakeObserverForPOEorHardpoweredLocks(final Long sessionId,
			final SerialNumber serialNumber, final S2Door s2door, final SargentDoorAgent doorAgent) {
		// The "session.handshake.required" attribute is set once a handshake OK has been seen, so
		// its absence means the handshake must still be sent.
		if (!moderator.bySessionId(sessionId).containsAttribute("session.handshake.required")) {
			sendHandshake(sessionId);

			// Marks the session so sessionIdle resends a handshake instead of calling the agent's
			// own idle handling.
			moderator.bySessionId(sessionId).setAttribute("r3.session.poe.or.hardpowered", true);

			Observer handShakeResponseObserver = new Observer() {
				@Override
				public void update(Observable o, Object arg) {
					// The agent hands on every command the lock sends, not only OK responses.
					if (arg instanceof ResponseCommandTypeOk
                            && ((ResponseCommandTypeOk) arg).getCommandResponse().equals(CmdCommand.CMD_HANDSHAKE)) {

						// Records the handshake so a later idle or registration takes the
						// already-handshaken branch.
						moderator.bySessionId(sessionId).setAttribute("session.handshake.required", true);

						LOGGER.info(s2door + "(POE/Hard Pwered) is now online" + FOR_SESSION_ID
								+ "for door id : {}", sessionId, s2door.getMiddlewareDoorId());
						moderator.bySessionId(sessionId).getConfig()
								.setIdleTime(IdleStatus.BOTH_IDLE, longIdleTimeoutSeconds);

						onlineMessageSender.signalDoorOnline(sessionId, s2door.getMiddlewareDoorId(),
								serialNumber.getPower());

						// The observer removes itself after the first match, so the door is
						// signalled online only once per observer.
						doorAgent.deleteObserver(this);
					}

				}

			};

			doorAgent.addObserver(handShakeResponseObserver);

		} else {
			// The handshake has already been seen on this session, so the next serial-query reply
			// is taken as the sign the door is online.
			moderator.bySessionId(sessionId).setAttribute("r3.session.poe.or.hardpowered", true);
			Observer querySerialNumberResponseObserver = new Observer() {
				@Override
				public void update(Observable o, Object arg) {
					if (arg instanceof ResponseCommandTypeHasdata
							&& ((ResponseCommandTypeHasdata) arg).getUpstreamCommand() == UpstreamCommand.UPSTREAMCOMMAND_QUERYSERIALNUMBER) {
						LOGGER.info(
								"(POE/Hard Pwered) got response of query serialnumber" + FOR_SESSION_ID,
								sessionId);
						LOGGER.info(s2door + "(POE/Hard Pwered) is now online with" + FOR_SESSION_ID + " for door id : {}",
								sessionId, s2door.getMiddlewareDoorId());
						moderator.bySessionId(sessionId).getConfig()
								.setIdleTime(IdleStatus.BOTH_IDLE, longIdleTimeoutSeconds);

						onlineMessageSender.signalDoorOnline(sessionId, s2door.getMiddlewareDoorId(),
								serialNumber.getPower());

						// Removed after the first matching reply, as in the handshake branch.
						doorAgent.deleteObserver(this);
					}

				}

			};

			doorAgent.addObserver(querySerialNumberResponseObserver);
		}

	}

	private CryptographerR3 getUpdatedCryptoByDoorId(Long sessionId, String accessPointId) {
		// The send cryptographer set on this session, if any, by sendHandshake or an earlier
		// registration.
		CryptographerR3 oldCrypto = (CryptographerR3) moderator.bySessionId(sessionId).getAttribute("r3.cryptographer.send");
		CryptographerR3 updatedCrypto = oldCrypto;
		// An existing non-cleartext cryptographer is kept unchanged; only a missing or cleartext
		// one is rebuilt from stored endpoint settings.
		if (oldCrypto == null || oldCrypto.getCryptoAlgorithm() == CryptoAlgorithm.CLEARTEXT) {

			CryptographerR3Factory cryptographerR3Factory = new CryptographerR3Factory(new RandomNumberFactoryImpl());

			EndpointParam endpointParam = communicationEndpointInterface.getCommunicationEndpoint(accessPointId);

			// Example: current settings have AES off but the previous settings were AES_CTR_R_3,
			// so the previous settings are used and the door keeps the AES key it may still hold.
			if (!endpointParam.isAesEnabled()) {// if AESR disabled than check
												// active key previous value
				EndpointParam prvsendpointParam = communicationEndpointInterface
						.getCommunicationPreviousEndpoint(accessPointId);
				if ((prvsendpointParam.getCryptoAlgorithm() != null)
						&& prvsendpointParam.getCryptoAlgorithm() == CryptoAlgorithm.AES_CTR_R_3) {
					endpointParam = prvsendpointParam;
				}
			}
			updatedCrypto = cryptographerR3Factory.createCryptographerR3(endpointParam);
		}
		if (LOGGER.isDebugEnabled()) {
			// This debug line reads the result's algorithm, so the method expects a non-null
			// cryptographer from the factory when one is built.
			LOGGER.debug("Fetching R3 KEY ALGO from DSR: {}", updatedCrypto.getCryptoAlgorithm());
		}
		return updatedCrypto;
	}

	private void sendHandshake(Long sessionId) {
		IoSession session = moderator.bySessionId(sessionId);
		String ipAddress = session.getRemoteAddress().toString();

		if ((ipAddress != null) && !ipAddress.isEmpty()) {
			ipAddress = ipAddress.substring(ipAddress.indexOf("/") + 1, ipAddress.lastIndexOf(":"));
			// The door is found by IP address because an unregistered session has no door id yet.
			Door mappedDoor = doorEventInterface.getDoorByIpAddress(ipAddress);
			if (mappedDoor != null) {
				CryptographerR3 cryptographerR3 = getUpdatedCryptoByDoorId(sessionId, mappedDoor.getId());
				if (cryptographerR3.getCryptoAlgorithm() == CryptoAlgorithm.AES_CTR_R_3) {
					LOGGER.info("AES enabled Handshake Command initiated first time" + FOR_SESSION_ID + " and IP_ADDRESS : {}",
							sessionId,
							session.getRemoteAddress().toString());
					// The receive cryptographer is installed only for AES, so replies are
					// decrypted only when the handshake itself is encrypted.
					session.setAttribute("r3.cryptographer.receive", cryptographerR3);
				} else {
					LOGGER.info("CLEAR_TEXT Handshake Command initiated first time" + FOR_SESSION_ID + " and IP_ADDRESS : {}",
							sessionId,
							session.getRemoteAddress().toString());
				}
				session.setAttribute("r3.cryptographer.send", cryptographerR3);
			}
			// The handshake is sent even when no door maps to the address, using whatever
			// cryptographer the session already has.
			moderator.sendSessionData(Collections.<Command>singletonList(new CommandHandshake()), sessionId);
		} else {
			LOGGER.error("Invalid IpAdress" + FOR_SESSION_ID + " and IP_ADDRESS : {}", sessionId,
					session.getRemoteAddress().toString());
		}
	}

	private void checkIfHangingSessionExists(final S2Door s2door) {
		SargentDoorAgent sda = sargentDoorAgentRepository.getDoorAgentByDsrId(s2door.getMiddlewareDoorId());
		if (sda != null) {
			// The older session is closed through the moderator; its repository entry is not
			// removed here.
			moderator.closeSession(moderator.bySessionId(sargentDoorAgentRepository.getSessionIdByDoorAgent(sda)));
		}
	}

	/**
	 * Returns true when the response was fully handled here, either passed to the upstream event
	 * handler or deliberately ignored, and false when the caller should go on processing it.
	 */
	protected boolean parseUpstreamCommand(ResponseCommandTypeHasdata response) {
		UnsolicitedEventToLogDataTransformer unsolicitedEventToLogDataTransformer = new UnsolicitedEventToLogDataTransformer();

		// Both the standard and enhanced-mode log entry formats go to the upstream event handler.
		if (unsolicitedEventToLogDataTransformer.isValidEntry
				(response)
				|| unsolicitedEventToLogDataTransformer.isValidEntryForEnhancedMode(response)) {
			upstreamEventHandler.parseUpstreamEvent(response);
			return true;
		} else if (unsolicitedEventToLogDataTransformer.isIgnoredEntry(response)) {
			return true;
		} else {
			return false;
		}
	}

	public void setOnlineMessageSender(OnlineMessageSender onlineMessageSender) {
		this.onlineMessageSender = onlineMessageSender;
	}

	protected S2Door createOrLoadS2Door(final SerialNumber serialNumber, final Door middlewareDoor) {
		// A one-element array lets the anonymous transaction callback hand its result back, since
		// a local variable captured there must be effectively final.
		final S2Door[] s2door = new S2Door[1];
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				// Looks up the row by middleware door id; that id, not the serial number, decides
				// whether the door is known.
				final S2Door existingDoor = s2doorDao.getUniqueByEqRestriction("middlewareDoorId",
						middlewareDoor.getId());

				if (existingDoor == null) {
					LOGGER.info("Unknown Door connected. Serial number: " + serialNumber.toString()
							+ " middlewareDoorId " + middlewareDoor.getId());

					s2door[0] = new S2Door(middlewareDoor.getId(), serialNumber.getSerialNumber());
					s2doorDao.saveOrUpdate(s2door[0]);
				} else {
					LOGGER.info("Known Door connected. Serial number: " + serialNumber.toString());

					// A known door takes the serial number the lock just reported.
					existingDoor.setSerialnumber(serialNumber.getSerialNumber());
					s2door[0] = existingDoor;
				}
			}
		});

		return s2door[0];
	}

	/**
	 * Every step sits inside isDebugEnabled, so nothing is computed when debug logging is off.
	 */
	private void doDebugLogging(Command command, Long sessionId) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Command: {}" + FOR_SESSION_ID, command.getCommand(), sessionId);

			// Only plain CMD_RESPONSE is broken down; extended responses log just the command
			// code.
			if (command.getCommand() == CmdCommand.CMD_RESPONSE) {
				ResponseCommand response = (ResponseCommand) command;

				LOGGER.debug("ResponseType: {}" + FOR_SESSION_ID, response.getResponseType(), sessionId);

				// A sequence number of -1 is not logged; every other value is.
				if (response.getSequenceNumber() != -1) {
					LOGGER.debug("Response for packet number {}" + FOR_SESSION_ID, response.getSequenceNumber(),
							sessionId);
				}

				if (response.getResponseType() == ResponseType.RESPONSETYPE_OK) {
					// The cast depends on each response type being carried by its matching
					// subclass.
					ResponseCommandTypeOk responseOk = (ResponseCommandTypeOk) response;
					LOGGER.debug("ResponseCommand: {}" + FOR_SESSION_ID, responseOk.getCommandResponse(), sessionId);
				}

				if (response.getResponseType() == ResponseType.RESPONSETYPE_EARLYACK) {
					ResponseCommandTypeEarlyAck responseEarlyAck = (ResponseCommandTypeEarlyAck) response;
					LOGGER.debug("ResponseCommand: {}" + FOR_SESSION_ID, responseEarlyAck.getCommandResponse(),
							sessionId);
				}

				if (response.getResponseType() == ResponseType.RESPONSETYPE_HASDATA) {
					ResponseCommandTypeHasdata responseHasdata = (ResponseCommandTypeHasdata) response;
					LOGGER.debug("UpstreamCommand: {}" + FOR_SESSION_ID, responseHasdata.getUpstreamCommand(),
							sessionId);

					for (UpstreamDataField upstreamDataField : responseHasdata.getUpstreamDataFields()) {
						LOGGER.debug("+UpstreamField: {}" + FOR_SESSION_ID, upstreamDataField.getUpstreamField(),
								sessionId);
					}
				}
			}
		}
	}

	public void setDoorEventInterface(DoorEventInterface doorEventInterface) {
		this.doorEventInterface = doorEventInterface;
		// Passes the interface on to both helpers, so onlineMessageSender and upstreamEventHandler
		// must be set before this setter is called.
		onlineMessageSender.setDoorEventInterface(doorEventInterface);
		upstreamEventHandler.setDoorEventInterface(doorEventInterface);
	}

	public void setCommunicationEndpointInterface(CommunicationEndpointInterface communicationEndpointInterface) {
		this.communicationEndpointInterface = communicationEndpointInterface;

	}

	public void setSargentDoorDao(S2DoorDAO doorDao) {
		this.s2doorDao = doorDao;
	}

	public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
		this.transactionTemplate = transactionTemplate;
	}

	public void removeClient(Long sessionId) {
		// The repository returns the door id of the removed agent, or null when the session never
		// registered.
		String doorId = sargentDoorAgentRepository.removeDoorAgentBySessionId(sessionId);
		if (doorId != null) {
			// Only a session that had an agent marks its door as disconnected.
			doorEventInterface.setDoorDisconnected(doorId);
		}
	}

	@Override
	public void purgeAccessPointCompletely(final String dsrAccessPointId) {

		// Closing the session, clearing the agent's data and deleting the S2Door row all run in
		// one transaction.
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				SargentDoorAgent sda = sargentDoorAgentRepository.getDoorAgentByDsrId(dsrAccessPointId);

				if (sda != null) {
					IoSession session;
					try {
						// A missing session is treated like no session, so the agent is still
						// cleared and removed.
						session = moderator.bySessionId(sargentDoorAgentRepository.getSessionIdByDoorAgent(sda));
					} catch (AccessPointUnavailableException nss) {
						session = null;
					}

					if (session != null) {
						// The "r3.close.silently" attribute is set before closing so the close
						// handling can tell this deliberate close from a dropped connection.
						session.setAttribute("r3.close.silently", "true");
						// close(false) lets pending writes flush before closing, and the wait
						// blocks until the close finishes, so the agent is cleared only after the
						// session is gone.
						CloseFuture closeFuture = session.close(false);
						closeFuture.awaitUninterruptibly();
					}

					sda.clearSxPxModuleDataForDoor();
					sargentDoorAgentRepository.removeDoorAgentByDsrAccesPointId(dsrAccessPointId);
				}

                // The S2Door row is deleted even when no agent was online for this id.
                S2Door existingDoor = s2doorDao.getUniqueByEqRestriction("middlewareDoorId",
                        dsrAccessPointId);
				if (existingDoor != null) {
					s2doorDao.delete(existingDoor);
				}
			}
		});
	}

	@Override
	public void purgeAllAccessPointCompletely() {

		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
                // Goes only over access points that currently have agents, and unlike the
                // single-door purge it deletes no S2Door rows.
                for (String dsrAccessPointId : sargentDoorAgentRepository.getAccessPointIds()) {
                    SargentDoorAgent sda = sargentDoorAgentRepository.getDoorAgentByDsrId(dsrAccessPointId);

                    if (sda != null) {
                        IoSession session;
                        try {
                            session = moderator.bySessionId(sargentDoorAgentRepository.getSessionIdByDoorAgent(sda));
                        } catch (AccessPointUnavailableException nss) {
                            session = null;
                        }

                        if (session != null) {
                            session.setAttribute("r3.close.silently", "true");
                            CloseFuture closeFuture = session.close(false);
                            closeFuture.awaitUninterruptibly();
                        }

                        sda.clearSxPxModuleDataForDoor();
                        sargentDoorAgentRepository.removeDoorAgentByDsrAccesPointId(dsrAccessPointId);
                    }
                }
			}
		});
	}

	public void setModerator(R3Moderator moderator) {
		this.moderator = moderator;
	}

	public void sessionIdle(Long sessionId) {
		// Only known battery sessions get the agent's own idle handling; unknown sessions and
		// those marked as PoE or mains-powered are sent a new handshake.
		if (isAKnownSession(sessionId)
				&& !moderator.bySessionId(sessionId).containsAttribute(
				"r3.session.poe.or.hardpowered")) {
			sargentDoorAgentRepository.getDoorAgentBySessionId(sessionId).sessionIdle();
		} else {
			provokeIntroduction(sessionId);
		}
	}

	private void provokeIntroduction(Long sessionId) {
		sendHandshake(sessionId);
	}

	private boolean isAKnownSession(Long id) {
		// Membership in the repository's client ids is what makes a session known to every routing
		// check in this class.
		return sargentDoorAgentRepository.getClientIds().contains(id);

	}

	public void setUpstreamEventHandler(UpstreamEventHandler upstreamEventHandler) {
		this.upstreamEventHandler = upstreamEventHandler;
	}

	public void setSargentDataModelRepository(SargentDataModelRepository sargentDataModelRepository) {
		this.sargentDataModelRepository = sargentDataModelRepository;
	}

	public void setSargentDoorAgentRepository(SargentDoorAgentRepository sargentDoorAgentRepository) {
		this.sargentDoorAgentRepository = sargentDoorAgentRepository;
	}

	public void setSequentialDataModificationHandler(
			SargentSequentialDataModificationHandlerImpl sequentialDataModificationHandler) {
		this.sequentialDataModificationHandler = sequentialDataModificationHandler;
	}

	public SargentSequentialDataModificationHandlerImpl getSequentialDataModificationHandler() {
		return sequentialDataModificationHandler;
	}

	public void setSargentDoorAgentProperties(SargentDoorAgentProperties sargentDoorAgentProperties) {
		this.sargentDoorAgentProperties = sargentDoorAgentProperties;
	}

	public void setDsrProperties(DsrProperties dsrProperties) {
		this.dsrProperties = dsrProperties;
	}

	public void setSessionExceedHandler(SessionExceedDisconnectHandler sessionExceedHandler) {
		this.sessionExceedHandler = sessionExceedHandler;
	}
    public UserService getUserService() {
        return userService;
    }
    
    public void setUserService(UserService userService) {
		this.userService = userService;
	}
    
    public TimeZoneService getTimeZoneService() {
		return timeZoneService;
	}
    
	public void setTimeZoneService(TimeZoneService timeZoneService) {
		this.timeZoneService = timeZoneService;
	}
    
	public SendExpectScriptService getSendExpectScriptService() {
		return sendExpectScriptService;
	}

	public void setSendExpectScriptService(SendExpectScriptService sendExpectScriptService) {
		this.sendExpectScriptService = sendExpectScriptService;
	}
    
}
