/*
 * Routes commands arriving from Sargent lock sessions to per-door agents, and creates those agents
 * when an unknown session first reports its serial number. For an unknown session, a data response
 * that carries a serial number registers the door and creates or loads its S2Door row in a
 * transaction. It then builds a SargentDoorAgent with a cryptographer, replaces any older session
 * for the same door, and signals the door online. Battery locks go online at once; PoE and
 * externally powered locks go online only after a later response. State is shared through
 * IoSession attributes reached via the moderator, and all collaborators arrive by setters that
 * must run before sessions are handled.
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
 * Factory for handling creation of SxPx door sessions
 */
public class SargentDoorAgentFactory implements DoorAgentFactory, ControllerAgentFactory {

	private static final Logger LOGGER = LogManager.getLogger(SargentDoorAgentFactory.class);

	/**
	 * Maps door ids and session ids to their agents; its set of client ids is the only test of
	 * whether a session is known.
	 */
	private SargentDoorAgentRepository sargentDoorAgentRepository;

	private DoorEventInterface doorEventInterface;

	private CommunicationEndpointInterface communicationEndpointInterface;

	private S2DoorDAO s2doorDao;

	private TransactionTemplate transactionTemplate;

	/**
	 * Resolves session ids to IoSessions, sends command lists to a session and closes sessions;
	 * almost every session attribute used here is read or written through it.
	 */
	private R3Moderator moderator;

	private OnlineMessageSender onlineMessageSender;
	/**
	 * Idle time, applied to both directions, that a session gets once its door is signalled
	 * online; it comes from the constructor and does not change.
	 */
	private int longIdleTimeoutSeconds;
	/**
	 * Stays null until setUpstreamEventHandler runs, but parseUpstreamCommand and
	 * setDoorEventInterface both dereference it.
	 */
	private UpstreamEventHandler upstreamEventHandler = null;
	private SargentDataModelRepository sargentDataModelRepository;
	private SargentSequentialDataModificationHandlerImpl sequentialDataModificationHandler;

	private SargentDoorAgentProperties sargentDoorAgentProperties;

	private DsrProperties dsrProperties;
	
	/**
	 * Consulted only for sessions that have no agent yet, to decide whether their commands may be
	 * processed.
	 */
	private SessionExceedDisconnectHandler sessionExceedHandler;
	
	private UserService userService;
	
	private TimeZoneService timeZoneService;
	
    private SendExpectScriptService sendExpectScriptService;


	public SargentDoorAgentFactory(int longIdleTimeoutSeconds) {
		this.longIdleTimeoutSeconds = longIdleTimeoutSeconds;
	}

	/**
	 * Looks the agent up only by the DSR access point id; doorType is not used. An absent agent
	 * means the door has no live session, so an exception is thrown instead of returning null.
	 */
	@Override
	public DoorAgent getDoorAgent(String accessPointId, DoorType doorType) {
		DoorAgent agent = sargentDoorAgentRepository.getDoorAgentByDsrId(accessPointId);
		if (agent != null) {
			return agent;
		}
		throw new DoorUnavailableCommunicationException("The requested door is not online");
	}

	/**
	 * The same SargentDoorAgent object serves as both door agent and controller agent, found by
	 * the same DSR id lookup.
	 */
	@Override
	public ControllerAgent getControllerAgent(DoorType doorType, String accessPointId) {
		ControllerAgent agent = sargentDoorAgentRepository.getDoorAgentByDsrId(accessPointId);
		if (agent != null) {
			return agent;
		}
		throw new DoorUnavailableCommunicationException("The requested door is not online");
	}

	@Override
	public List<DoorType> getDoorTypes() {
		return SxPxDoorTypes.getAllSupportedDoorTypes();
	}

	/**
	 * sends ASN Command upstream
	 * 
	 * @param asnCommand Command to send
	 * @param sessionId Session ID
	 */
	public void sendUpstreamAsnCommand(AsnCommand asnCommand, long sessionId) {
		// ASN commands for a session without an agent are dropped silently; nothing is logged or
		// thrown.
		if (isAKnownSession(sessionId)) {
			SargentDoorAgent doorTalker = sargentDoorAgentRepository
					.getDoorAgentBySessionId(sessionId);
			doorTalker.upstreamAsncommand(asnCommand);
		}
	}

	/**
	 * Handles an upstream command
	 * @param command Command to send
	 * @param sessionId Session ID
	 */
	public void sendUpstreamCommand(Command command, Long sessionId) {
		// Stays null unless this call is the serial-number response of an unknown session; later
		// it stops that same response from triggering a time set.
		FieldParser<String> serialNumberParser = null;

		doDebugLogging(command);
		boolean setTime = false;
		
		// Unknown session: either this is the serial-number data response that registers the door,
		// or a handshake acknowledgement that leads to one.
		if (!isAKnownSession(sessionId)) {

			//If the session's have not been added or they have been removed, identify those, and send diconnect commands. 		
			boolean isValidSession = sessionExceedHandler.validateAndSendReconnectCommandsIfSessionExceeds(command, moderator, sessionId);

			// The cast to ResponseCommand runs only after the command code has matched a response,
			// because && short-circuits; isValidSession is checked last, so a rejected session
			// never reaches registration.
			if ((command.getCommand() == CmdCommand.CMD_RESPONSE || command.getCommand() == CmdCommand.CMD_EXTENDEDRESPONSE) &&
					((ResponseCommand) command).getResponseType() == ResponseType.RESPONSETYPE_HASDATA && isValidSession) {
				ResponseCommandTypeHasdata response = (ResponseCommandTypeHasdata) command;
				// Each serial-number field overwrites the parser, so if the response carried
				// several, the last one is used.
				for (UpstreamDataField upstreamDataField : response.getUpstreamDataFields()) {
					if (upstreamDataField.getUpstreamField() == UpstreamField.UPSTREAMFIELD_SERIALNUMBER) {
						serialNumberParser = StringFieldParser.parseSerialNumberData(upstreamDataField.getUpstreamData());
					}
				}
				if (null != serialNumberParser) {
					SerialNumber actualSerialNumber = SerialNumberParser.parseSerial(serialNumberParser.getValue());
					//Setting Power to Session
					SerialNumber.Power power = actualSerialNumber.getPower();
					// The power source is kept on the session under "r3.power" before the agent
					// exists, so it is available to later session handling.
					moderator.bySessionId(sessionId).setAttribute("r3.power", power);
		
					LOGGER.info("Actual Serial Number send by controller " + actualSerialNumber.getSerialNumber());
					// Registers the door with the reported type and serial unless it is already
					// known; the returned record may hold a serial number that differs from the
					// one the lock just reported.
					Door middlewareDoor = doorEventInterface.registerDoorUnlessKnown(
							actualSerialNumber.getDoorType().getDoorTypeId(),
							actualSerialNumber.getSerialNumber(), DoorOrigin.AUTO_WAKEUP);
					
		            // Two serial numbers reach the agent: this one, parsed from the stored door
		            // record, and actualSerialNumber, as reported by the lock.
		            SerialNumber serialNumber = SerialNumberParser.parseSerial(middlewareDoor.getSerialNumber());
		            LOGGER.info("Serial Number after searching/adding in door table " + serialNumber.getSerialNumber());
					
					S2Door s2door = createOrLoadS2Door(actualSerialNumber, middlewareDoor);
		
					doorEventInterface.updateIpAddress(middlewareDoor.getId(),
							moderator.bySessionId(sessionId).getRemoteAddress().toString());
		
					// A user limit is read only for confirmed doors; maxUsers stays null for
					// unconfirmed doors or a null limit, and a non-numeric limit makes
					// Integer.parseInt throw.
					Integer maxUsers = null;
					String fwVersion = middlewareDoor.getAttribute(AccessPointAttribute.FIRMWARE_VERSION);
					if (middlewareDoor.isConfirmed()) {
						String userLimit = middlewareDoor.getUserLimit();
						maxUsers = userLimit == null ? null : Integer.parseInt(userLimit);
					}
					// Keyed by the S2Door's middleware door id, which createOrLoadS2Door set to
					// the registered door's id.
					CryptographerR3 cryptoGrapher = getUpdatedCryptoByDoorId(sessionId,  s2door.getMiddlewareDoorId());
					SargentDoorAgent doorAgent = new SargentDoorAgent(
							sessionId,
							s2door.getMiddlewareDoorId(),
							moderator,
							cryptoGrapher,
							new ResponseObserverFactory(), sargentDataModelRepository, sequentialDataModificationHandler,
		                    sargentDoorAgentProperties, serialNumber, actualSerialNumber, doorEventInterface, dsrProperties,
		                    maxUsers, userService, timeZoneService);
					
					doorAgent.setFirmwareVersion(fwVersion);
					// The firmware manufacturer is derived from the firmware version only for
					// confirmed doors; unconfirmed doors get the version but no manufacturer.
					if (middlewareDoor.isConfirmed()) {
						SerialNumber.TargetCompany manufacturerFromFirmwareVersion = doorAgent.findFirmwareManufacturerFromFirmwareVersion(fwVersion);
						doorAgent.setFirmwareManufacturer(manufacturerFromFirmwareVersion);
					}
					
                    doorAgent.setSendExpectScriptService(sendExpectScriptService);
					
					// Must run before addDoorAgent: it looks up an agent by the same door id and
					// closes that agent's session, so after the add it would find and close the
					// new session.
					checkIfHangingSessionExists(s2door);
					sargentDoorAgentRepository.addDoorAgent(s2door.getMiddlewareDoorId(), sessionId, doorAgent);

					//PoE and externally powered locks get a handshake first and are signalled online
					//once the response arrives; battery powered locks are signalled online right away
					if (power == SerialNumber.Power.POE || power == SerialNumber.Power.EXTERNAL_POWER){
						// Online signalling is deferred to an observer on the agent, which waits
						// for the handshake or serial-number response.
						handshakeObserverForPOEorHardpoweredLocks(sessionId, actualSerialNumber, s2door,doorAgent);
					}
					else { // power.BATTERY
						LOGGER.debug(s2door + "(Battery Powered) is now online with session id : " + sessionId);
						// Battery locks get the long idle timeout and are reported online straight
						// away, with no handshake exchange.
						moderator.bySessionId(sessionId).getConfig().setIdleTime(IdleStatus.BOTH_IDLE, longIdleTimeoutSeconds);
						onlineMessageSender.signalDoorOnline(sessionId, s2door.getMiddlewareDoorId(), actualSerialNumber.getPower());
					}

				} else {
					LOGGER.warn("Unregistered door got response that didn't contain a serial number");
				}
			} else {
			
				// For a rejected session nothing is sent or logged here.
				if (isValidSession){
					// A handshake acknowledgement from an unknown session marks the handshake done
					// and asks for the serial number; the data response to that query then takes
					// the registration branch above.
					if ((command.getCommand() == CmdCommand.CMD_RESPONSE || command.getCommand() == CmdCommand.CMD_EXTENDEDRESPONSE)
					 && command instanceof ResponseCommandTypeOk && ((ResponseCommandTypeOk)command).getCommandResponse().equals(CmdCommand.CMD_HANDSHAKE)) {
						moderator.bySessionId(sessionId).setAttribute("session.handshake.required", true);
						LOGGER.debug("Command handshake response ResponseCommandTypeOk for session id " + sessionId + " and IP_ADDRESS : " + moderator.bySessionId(sessionId).getRemoteAddress().toString());
						moderator.sendSessionData(Collections.singletonList(new CommandQuerySerialNumber()), sessionId);
				
					}else{
						LOGGER.warn("Unregistered door got response that wasn't a ResponseHasData");
					}
				}
			}
		}

		// Runs for known and unknown sessions alike, including a session registered earlier in
		// this call.
		if (command.getCommand() == CmdCommand.CMD_RESPONSE || command.getCommand() == CmdCommand.CMD_EXTENDEDRESPONSE)
		{
			if (((ResponseCommand) command).getResponseType() == ResponseType.RESPONSETYPE_HASDATA)
			{
				ResponseCommandTypeHasdata response = (ResponseCommandTypeHasdata) command;
				// Unsolicited events that the upstream handler took or chose to ignore end
				// processing here, so the agent never sees them.
				if (parseUpstreamCommand(response)) {
					return;
				}
				// Set-time requests are acted on later, after the agent has the command; the null
				// check leaves out the response that just registered the door.
				if (response.getUpstreamCommand() == UpstreamCommand.UPSTREAMCOMMAND_SETTIME
						&& null == serialNumberParser)
				{
					
					setTime = true;
				}
			}else if (command instanceof ResponseCommandTypeOk && ((ResponseCommandTypeOk)command).getCommandResponse().equals(CmdCommand.CMD_HANDSHAKE)) {
				moderator.bySessionId(sessionId).setAttribute("session.handshake.required", true);
				LOGGER.debug("Command handshake response ResponseCommandTypeOk for session id " + sessionId + " and IP_ADDRESS : " + moderator.bySessionId(sessionId).getRemoteAddress().toString());
				moderator.sendSessionData(Collections.singletonList(new CommandQuerySerialNumber()), sessionId);
		
			}

		}

		// A session registered earlier in this same call now counts as known, so the response that
		// carried the serial number also reaches its new agent.
		if (isAKnownSession(sessionId))
		{
			LOGGER.debug("Passing command to doortalker " + command);
			SargentDoorAgent doorTalker = sargentDoorAgentRepository.getDoorAgentBySessionId(sessionId);
			doorTalker.upstreamCommand(command);
			if (setTime)
			{
				// Runs after the agent has processed the set-time response, using the agent's
				// middleware door id.
				doorEventInterface.setTimeInAccessPoint(
						doorTalker.getMiddlewareDoorId());
			}
		}
	}

	/**
	 * Both branches mark the session as PoE or hard-powered, which makes sessionIdle resend the
	 * handshake instead of calling the agent's idle handling. If no handshake was done yet, one is
	 * sent and the door goes online when its OK arrives. Otherwise the door goes online when the
	 * query serial number response arrives. Each observer removes itself after its first match, so
	 * it signals online at most once.
	 */
	private void handshakeObserverForPOEorHardpoweredLocks(Long sessionId, SerialNumber serialNumber, S2Door s2door, SargentDoorAgent doorAgent){

		if(!moderator.bySessionId(sessionId).containsAttribute("session.handshake.required")){
			sendHandshake(sessionId);

			moderator.bySessionId(sessionId).setAttribute("r3.session.poe.or.hardpowered", true);

			// Waits for the handshake response before signalling the door online
			final Observer handShakeResponseObserver = new Observer() {

				@Override
				public void update(Observable o, Object arg) {

					// Every object the agent notifies its observers with is assumed to be a
					// Command.
					final Command responseCommand = (Command) arg;

					/**** updating session info for POE/Hard Brige connection ****/

					if ( ((ResponseCommand) responseCommand).getResponseType() == ResponseType.RESPONSETYPE_OK
							&& (responseCommand.getCommand() == CmdCommand.CMD_RESPONSE || responseCommand.getCommand() == CmdCommand.CMD_EXTENDEDRESPONSE)
							&& ((ResponseCommandTypeOk) responseCommand).getCommandResponse()
							.equals(CmdCommand.CMD_HANDSHAKE)) {

						// Recorded so that a later call to this method for the same session takes
						// the serial-number branch instead of sending another handshake.
						moderator.bySessionId(sessionId).setAttribute("session.handshake.required", true);
						LOGGER.info(s2door + "(POE/Hard Pwered) is now online with session id : " + sessionId +
								"for door id :" + s2door.getMiddlewareDoorId());
						moderator.bySessionId(sessionId).getConfig().setIdleTime(IdleStatus.BOTH_IDLE, longIdleTimeoutSeconds);

						// Signal to Access point
						onlineMessageSender.signalDoorOnline(sessionId, s2door.getMiddlewareDoorId(), serialNumber.getPower());
						// Removing itself inside update stops later handshake acknowledgements
						// from signalling the door online again.
						doorAgent.deleteObserver(this);
					}
				}
			};
			doorAgent.addObserver(handShakeResponseObserver);

		}else{

			// The handshake already happened, so none is sent; only the PoE or hard-powered marker
			// is set.
			moderator.bySessionId(sessionId).setAttribute("r3.session.poe.or.hardpowered", true);

			final Observer querySerialNumberResponseObserver = new Observer() {

				@Override
				public void update(Observable o, Object arg) {

					final Command responseCommand = (Command) arg;

					// Matches any response whose upstream command is the serial-number query; the
					// cast to a data response assumes that responses reaching this observer carry
					// data.
					if ((responseCommand.getCommand() == CmdCommand.CMD_RESPONSE
							|| responseCommand.getCommand() == CmdCommand.CMD_EXTENDEDRESPONSE)
							&& ((ResponseCommandTypeHasdata) responseCommand).getUpstreamCommand() == UpstreamCommand.UPSTREAMCOMMAND_QUERYSERIALNUMBER) {

						LOGGER.info("(POE/Hard Pwered) got response of queryserialnumber : " + sessionId);
						LOGGER.info(s2door+ "(POE/Hard Pwered) is now online with session id : " + sessionId + "for door id :"+ s2door.getMiddlewareDoorId());
						moderator.bySessionId(sessionId).getConfig().setIdleTime(IdleStatus.BOTH_IDLE, longIdleTimeoutSeconds);

						//  Signal to Access point 
						onlineMessageSender.signalDoorOnline(sessionId, s2door.getMiddlewareDoorId(), serialNumber.getPower());
						doorAgent.deleteObserver(this);
					}
				}
			};
			doorAgent.addObserver(querySerialNumberResponseObserver);
		}
	}


	/**
	 * Returns info for door crypto
	 * @param sessionId Session ID
	 * @param accessPointId Access Point ID
	 * @return the cryptographer to use for the session
	 */
	private CryptographerR3 getUpdatedCryptoByDoorId(Long sessionId, String accessPointId ) {

		// Reuses the session's send cryptographer unless it is missing or cleartext; only then is
		// a new one built from the endpoint settings stored for the access point.
		CryptographerR3 oldCrypto = (CryptographerR3) moderator.bySessionId(sessionId).getAttribute("r3.cryptographer.send");
		CryptographerR3 updatedCrypto = oldCrypto;

		if(oldCrypto == null || oldCrypto.getCryptoAlgorithm() == CryptoAlgorithm.CLEARTEXT) {

			CryptographerR3Factory cryptographerR3Factory = new CryptographerR3Factory(new RandomNumberFactoryImpl());
			EndpointParam endpointParam = communicationEndpointInterface.getCommunicationEndpoint(accessPointId); 
			
			// When the current endpoint has AES off but the previous endpoint used AES_CTR_R_3,
			// the previous settings win. Example: current cleartext, previous AES_CTR_R_3, so an
			// AES cryptographer is built.
			if(!endpointParam.isAesEnabled()) {
				EndpointParam prvsendpointParam = communicationEndpointInterface.getCommunicationPreviousEndpoint(accessPointId); 
				if(prvsendpointParam.getCryptoAlgorithm() != null && prvsendpointParam.getCryptoAlgorithm() == CryptoAlgorithm.AES_CTR_R_3) {
					endpointParam = prvsendpointParam;
				}
			}

			// Each new cryptographer gets its own factory with a fresh random number factory.
			updatedCrypto = cryptographerR3Factory.createCryptographerR3(endpointParam);

		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Fetching R3 KEY ALGO from DSR: " + updatedCrypto.getCryptoAlgorithm());
		}
		return updatedCrypto;
	}

	/**
	 * Before sending a handshake, finds the door registered for the peer IP and installs its
	 * cryptographer on the session, so the handshake goes out with that door's settings.
	 */
	private void sendHandshake(Long sessionId){
		IoSession session = moderator.bySessionId(sessionId);
		String ipAddress = session.getRemoteAddress().toString();

		// Only an empty address string stops the handshake here.
		if (ipAddress == null || ipAddress.isEmpty())
		{
			LOGGER.error("Invalid IpAdress for Session " + sessionId + " and IP_ADDRESS : " + session.getRemoteAddress().toString());
			return;
		}

		// Keeps the text between the first "/" and the last ":". Example: "/a.b.c.d:port" gives
		// "a.b.c.d", dropping the host prefix and the port.
		ipAddress = ipAddress.substring(ipAddress.indexOf("/") + 1, ipAddress.lastIndexOf(":"));
		Door mappedDoor = doorEventInterface.getDoorByIpAddress(ipAddress);
		// When no door is mapped to the IP, no cryptographer is installed, and the handshake is
		// sent with whatever the session already holds.
		if(null != mappedDoor){
			CryptographerR3 cryptographerR3 = getUpdatedCryptoByDoorId(sessionId, mappedDoor.getId() );
			if(cryptographerR3.getCryptoAlgorithm() == CryptoAlgorithm.AES_CTR_R_3){
				LOGGER.info("AES enabled Handshake Command initiated first time for session id : " + sessionId + " and IP_ADDRESS : " + session.getRemoteAddress().toString());
				// The receive cryptographer is set only for AES; for cleartext only the send side
				// is replaced.
				session.setAttribute("r3.cryptographer.receive", cryptographerR3);
			}else{
				LOGGER.info("CLEAR_TEXT Handshake Command initiated first time for session id : " + sessionId + " and IP_ADDRESS : " + session.getRemoteAddress().toString());
			}        
			session.setAttribute("r3.cryptographer.send", cryptographerR3);
		}
		moderator.sendSessionData(Collections.singletonList(new CommandHandshake()), sessionId);
	}


	/**
	 * Closes the session of an agent already registered for this door id, so a reconnecting door
	 * never keeps two sessions.
	 */
	private void checkIfHangingSessionExists(S2Door s2door) {
		final SargentDoorAgent sda = sargentDoorAgentRepository.getDoorAgentByDsrId(s2door.getMiddlewareDoorId());
		if (sda != null) {
			moderator.closeSession(moderator.bySessionId(sargentDoorAgentRepository.getSessionIdByDoorAgent(sda)));
		}
	}

	/**
	 * Handles an upstream event. For more information on upstream events look in the {@link UnsolicitedEventToLogDataTransformer}
	 * @param response The command response
	 * @return true if the event was processed or is to be ignored, false otherwise
	 */
	protected boolean parseUpstreamCommand(ResponseCommandTypeHasdata response) {
		// A new transformer is made on each call. Returning true tells sendUpstreamCommand to
		// stop, both for events passed to the upstream handler and for entries that are
		// deliberately ignored.
		UnsolicitedEventToLogDataTransformer unsolicitedEventToLogDataTransformer = new UnsolicitedEventToLogDataTransformer();
		if (unsolicitedEventToLogDataTransformer.isValidEntry(response) || unsolicitedEventToLogDataTransformer.isValidEntryForEnhancedMode(response)) {
			upstreamEventHandler.parseUpstreamEvent(response); 
			return true;
		} else if(unsolicitedEventToLogDataTransformer.isIgnoredEntry(response)){
			return true;
		}
		return false;
	}

	public void setOnlineMessageSender(OnlineMessageSender onlineMessageSender) {
		this.onlineMessageSender = onlineMessageSender;
	}

	/**
	 * Loads the door to the DB or creates a new reference to it
	 * @param serialNumber Serial Number of the door
	 * @param middlewareDoor Door that is used to store it
	 * @return the loaded or created door
	 */
	protected S2Door createOrLoadS2Door(final SerialNumber serialNumber,
			final Door middlewareDoor) {
		// A one-element array lets the anonymous transaction callback hand its result back, since
		// a captured local cannot be reassigned inside it.
		final S2Door[] s2door = new S2Door[1];
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				// Rows are matched on middlewareDoorId; a known row keeps its identity and only
				// gets the newly reported serial number.
				S2Door existingDoor = s2doorDao.getUniqueByEqRestriction("middlewareDoorId", middlewareDoor.getId());
				if (existingDoor == null) {
					LOGGER.info("Unknown Door connected. Serial number: " + serialNumber.toString() + " middlewareDoorId " + middlewareDoor.getId());
					s2door[0] = new S2Door(
							middlewareDoor.getId(),
							serialNumber.getSerialNumber());
					s2doorDao
							.saveOrUpdate(s2door[0]);
				} else {
					LOGGER.info("Known Door connected. Serial number: " + serialNumber.toString());
					existingDoor.setSerialnumber(serialNumber.getSerialNumber());
					s2door[0] = existingDoor;
				}
			}
		});
		return s2door[0];
	}

	/**
	 * Detailed logging covers only CMD_RESPONSE; extended responses log only their command code. A
	 * sequence number of -1 means the response is not tied to a packet.
	 */
	private void doDebugLogging(Command command) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Command: " + command.getCommand());
			if (command.getCommand() == CmdCommand.CMD_RESPONSE)
			{ // response
				ResponseCommand response = (ResponseCommand) command;
				LOGGER.debug("ResponseType: " + response.getResponseType());
				if (response.getSequenceNumber() != -1) {
					LOGGER.debug("Response for packet number " + response.getSequenceNumber());
				}

				if (response.getResponseType() == ResponseType.RESPONSETYPE_OK)
				{
					ResponseCommandTypeOk responseOk = (ResponseCommandTypeOk) response;
					LOGGER.debug("ResponseCommand: " + responseOk.getCommandResponse());
				}
				if (response.getResponseType() == ResponseType.RESPONSETYPE_EARLYACK)
				{
					ResponseCommandTypeEarlyAck responseEarlyAck = (ResponseCommandTypeEarlyAck) response;
					LOGGER.debug("ResponseCommand: " + responseEarlyAck.getCommandResponse());
				}
				if (response.getResponseType() == ResponseType.RESPONSETYPE_HASDATA)
				{
					ResponseCommandTypeHasdata responseHasdata = (ResponseCommandTypeHasdata) response;
					LOGGER.debug("UpstreamCommand: " + responseHasdata.getUpstreamCommand());
					for (UpstreamDataField upstreamDataField : responseHasdata.getUpstreamDataFields())
					{ // fields
						LOGGER.debug("+UpstreamField: " + upstreamDataField.getUpstreamField());
					}
				}
			}
		}

	}

	/**
	 * Forwards the interface to onlineMessageSender and upstreamEventHandler, so both setters must
	 * run before this one.
	 */
	public void setDoorEventInterface(DoorEventInterface doorEventInterface) {
		this.doorEventInterface = doorEventInterface;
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

	/**
	 * The door is marked disconnected only when the repository actually held an agent for the
	 * session and returned its door id.
	 */
	public void removeClient(Long sessionId) {
		String doorId = sargentDoorAgentRepository.removeDoorAgentBySessionId(sessionId);
		if (doorId != null) {
			doorEventInterface.setDoorDisconnected(doorId);
		}
	}

	@Override
	public void purgeAccessPointCompletely(String dsrAccessPointId) {
		final String dsrAccessPointId1 = dsrAccessPointId;
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				SargentDoorAgent sda = sargentDoorAgentRepository.getDoorAgentByDsrId(dsrAccessPointId1);
				if (sda != null) {
					IoSession session;
					try
					{
						// A session id the moderator cannot resolve throws
						// AccessPointUnavailableException, which is treated as having no open
						// session.
						session = moderator.bySessionId(sargentDoorAgentRepository.getSessionIdByDoorAgent(sda));
					} catch (AccessPointUnavailableException nss) {
						session = null;
					}
					if (session != null) {
						// The flag is placed before close so that it is present on the session
						// while close handling runs.
						session.setAttribute("r3.close.silently", "true");
						CloseFuture closeFuture = session.close(false);
						// Blocks until the close completes, so module data is cleared only after
						// the session is gone.
						closeFuture.awaitUninterruptibly();
					}
					sda.clearSxPxModuleDataForDoor();
					sargentDoorAgentRepository.removeDoorAgentByDsrAccesPointId(dsrAccessPointId1);
				}

				// The S2Door row is deleted even when the door had no agent online.
				S2Door existingDoor = s2doorDao.getUniqueByEqRestriction("middlewareDoorId", dsrAccessPointId1);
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
				for (String dsrAccessPointId : sargentDoorAgentRepository.getAccessPointIds()) {
					SargentDoorAgent sda = sargentDoorAgentRepository.getDoorAgentByDsrId(dsrAccessPointId);
					if (sda != null) {
						IoSession session;
						try
						{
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

	/**
	 * Known sessions without the PoE or hard-powered marker, such as battery locks, let the agent
	 * handle idleness. Unknown and hard-powered sessions get a new handshake instead.
	 */
	public void sessionIdle(Long sessionId) {
		if (isAKnownSession(sessionId) && !moderator.bySessionId(sessionId).containsAttribute("r3.session.poe.or.hardpowered")) {
			sargentDoorAgentRepository.getDoorAgentBySessionId(sessionId).sessionIdle();
		} else {
			//Unknown or hard-powered session: send the handshake again
			provokeIntroduction(sessionId);
		}
	}

	private void provokeIntroduction(Long sessionId) {
		sendHandshake(sessionId);
	}

	/**
	 * Known means the repository's client id collection contains this session id, which is true
	 * only after addDoorAgent and until the agent is removed.
	 */
	private boolean isAKnownSession(Long id) {
		return sargentDoorAgentRepository.getClientIds().contains(id);
	}

	/**
	 * Sets the upstream event handler
	 * @param upstreamEventHandler
	 */
	public void setUpstreamEventHandler(UpstreamEventHandler upstreamEventHandler) {
		this.upstreamEventHandler = upstreamEventHandler;
	}

	public void setSargentDataModelRepository(SargentDataModelRepository sargentDataModelRepository) {
		this.sargentDataModelRepository = sargentDataModelRepository;
	}

	/**
	 * Needed before any session call, since every lookup and the known-session test go through it.
	 */
	public void setSargentDoorAgentRepository(SargentDoorAgentRepository sargentDoorAgentRepository) {
		this.sargentDoorAgentRepository = sargentDoorAgentRepository;
	}

	public void setSequentialDataModificationHandler(SargentSequentialDataModificationHandlerImpl sequentialDataModificationHandler) {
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

	/**
	 * Used only on the unknown-session path of sendUpstreamCommand.
	 */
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

	/**
	 * Every SargentDoorAgent created from now on gets this service right after construction.
	 */
	public void setSendExpectScriptService(SendExpectScriptService sendExpectScriptService) {
		this.sendExpectScriptService = sendExpectScriptService;
	}
}
