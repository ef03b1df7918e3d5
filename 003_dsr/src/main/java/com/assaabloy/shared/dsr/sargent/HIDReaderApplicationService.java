/*
 * Sends commands to an HID reader through a Sargent door agent and turns the replies into typed
 * results. Each command method builds a frame, wraps it in a SimpleAsnCommand and hands it to
 * sendReaderCommand. Some frames come from a TLV request that the presentation frame builder
 * encodes; others are fixed byte messages wrapped by a UART frame builder. sendReaderCommand can
 * repeat sends that draw URT error replies. It calls sendReaderASNCommand, which stamps sequence
 * numbers, starts an observer, resends on timeouts and waits through waitForAsnResponse. Replies
 * are decoded by the one shared frameBuilder, and some methods set its current command before
 * decoding or read its error state afterwards; nested enums hold the tag bytes and nested classes
 * hold decoded results.
 */
package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.exception.DoorTimeoutCommunicationException;
import com.assaabloy.shared.dsr.exception.HidReaderServiceException;
import com.assaabloy.shared.dsr.exception.R3CommandsException;
import com.assaabloy.shared.dsr.sargent.asn.command.AsnCommand;
import com.assaabloy.shared.dsr.sargent.asn.command.SimpleAsnCommand;
import com.assaabloy.shared.dsr.sargent.hid.HIDCommand;
import com.assaabloy.shared.dsr.sargent.hid.HIDReaderPresentationFrameBuilder;
import com.assaabloy.shared.dsr.sargent.hid.HIDReaderUARTFrameBuilder;
import com.assaabloy.shared.dsr.sargent.hid.HidFileUtil;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.naming.CommunicationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HIDReaderApplicationService {

	/**
	 * All log output goes to the logger named "readerLogger". Most messages pass through
	 * HidFileUtil.log with the door id, serial number and session id taken at construction, so
	 * lines from different doors can be told apart.
	 */
	private static final Logger LOGGER = LogManager.getLogger("readerLogger");

	// APDU header for put data
	private static final String APDU_HEADER_PUT_DATA = "A0DA026300";

	// Extracted response tags for responses to commands
	private static final byte ACKNOWLEDGE_TAG = ByteUtils.intToByte(0xFF);
	/**
	 * getBleFirmwareVersion reads the BLE version bytes from the reply TLV carrying this tag, and
	 * only when the reply holds no error.
	 */
	private static final byte BLE_VERSION_TAG = ByteUtils.intToByte(0x00);
	
	// Reader response frame builder, used to encode and decode frames
	private final HIDReaderPresentationFrameBuilder frameBuilder = new HIDReaderPresentationFrameBuilder();

	/**
	 * Tells whether sendReaderCommand wraps each send in the URT retry loop.
	 */
	public boolean isURTValidationRequired() {
		return isURTValidationRequired;
	}

	/**
	 * Takes effect on the next sendReaderCommand call; a call already running keeps the mode it
	 * began with.
	 */
	public void setURTValidationRequired(boolean isURTValidationRequired) {
		LOGGER.info(" set URT Validation : " +isURTValidationRequired);
		this.isURTValidationRequired = isURTValidationRequired;
	}

	// Underlying door agent which passes asn commands to the door
	SargentDoorAgent sargentDoorAgent;

	// URT validation flag
	boolean isURTValidationRequired = true;
	/**
	 * These three values are read once in the constructor and are used only to tag log lines. The
	 * door id used in timeout messages and exceptions is fetched from the agent again each time.
	 */
	String accessPointId ;
	String serialNumber;
	Long sessionId;

	/**
	 * Needs an agent whose door event interface knows the access point for the agent's middleware
	 * door id, because the serial number is looked up through that access point here. URT
	 * validation starts switched on.
	 */
	public HIDReaderApplicationService(SargentDoorAgent sargentDoorAgent) {
		super();
		this.sargentDoorAgent = sargentDoorAgent;
		this.isURTValidationRequired= true;
		this.accessPointId = sargentDoorAgent.getMiddlewareDoorId();
		this.serialNumber = sargentDoorAgent.getDoorEventInterface().getAccessPoint(accessPointId).getSerialNumber();
		this.sessionId = sargentDoorAgent.getSessionId();
	}




	// Enumerators for tag command states for the 0x05 command
	private enum Tag_CardAPI {
		/**
		 * The byte value of each constant is a card API selector. samCommandCardApiLoadKey puts
		 * LoadKey (5) as the third byte of its request oID.
		 */
		PicoPass((byte) 0), Mifare((byte) 1), Desfire((byte) 2), Pcsc((byte) 3), TxTcl((byte) 4), LoadKey(
				(byte) 5), SEOS((byte) 6);
		private byte value;

		private Tag_CardAPI(byte value) {
			this.value = value;
		}

		public byte getValue() {
			return value;
		}
	}

	// Enumerators for key persistence states for the 0x05 command
	private enum CardLoadKey_Persistence {
		/**
		 * Becomes the value of the IS_PERSISTENT TLV. loadKey always asks for PERSISTENT (1).
		 */
		VOLATILE((byte) 0), PERSISTENT((byte) 1);
		private byte value;

		private CardLoadKey_Persistence(byte value) {
			this.value = value;
		}

		public byte getValue() {
			return value;
		}
	}

	// Enumerators for the access rights to LoadKey states for the 0x05 command
	private enum CardLoadKey_AccessRights {
		/**
		 * Each right is a single bit, from 0x80 down to 0x04, so the values are flags. The role
		 * enum below, by contrast, numbers its roles 0 to 5.
		 */
		END_USER((byte) 0x80), END_USER_ADMIN((byte) 0x40), OEM_USER((byte) 0x20), OEM_ADMIN((byte) 0x10), HID_USER(
				(byte) 0x08), HID_ADMIN((byte) 0x04);
		private byte value;

		private CardLoadKey_AccessRights(byte value) {
			this.value = value;
		}

		public byte getValue() {
			return value;
		}
	}

	// Enumerators for the roles for keys states for the 0x05 command
	private enum CardLoadKey_Role {
		/**
		 * Sent as the SC_KEY_ROLE TLV value, but only when samCommandCardApiLoadKey is called with
		 * Opt_LoadKeyRole set.
		 */
		END_USER((byte) 0x00), END_USER_ADMIN((byte) 0x01), OEM_USER((byte) 0x02), OEM_ADMIN((byte) 0x03), HID_USER(
				(byte) 0x04), HID_ADMIN((byte) 0x05);
		private byte value;

		private CardLoadKey_Role(byte value) {
			this.value = value;
		}

		public byte getValue() {
			return value;
		}
	}

	// Enumerators for the tag command states for loadkey states for the 0x05
	// command
	private enum Tag_CardLoadKey {
		/**
		 * These are the TLV tags inside a LoadKey request. samCommandCardApiLoadKey always adds
		 * the first two and adds the last three only when their flags are set.
		 */
		IS_PERSISTENT((byte) 0), KEY_REFERENCE_OID((byte) 1), KEY_VALUE((byte) 2), SC_ACCESS_RIGHTS(
				(byte) 3), SC_KEY_ROLE((byte) 4);
		private byte value;

		private Tag_CardLoadKey(byte value) {
			this.value = value;
		}

		public byte getValue() {
			return value;
		}

	}

	// SAM command tags
	public enum SAMCmdTag {

		/**
		 * Each constant's byte is the command tag sent to the SAM; several methods also pass it to
		 * frameBuilder.setCurrentCommand before decoding the reply.
		 */
		GetContentElement(ByteUtils.intToByte(0x01)), GetVersionInfo(ByteUtils.intToByte(0x02)),
		SuspendAutonomousMode(ByteUtils.intToByte(0x03)), ResumeAutonomousMode(ByteUtils.intToByte(0x04)),
		ProcessCardApi(ByteUtils.intToByte(0x05)), ScanFieldForCard(ByteUtils.intToByte(0x06)),
		ScanAndProcessMedia(ByteUtils.intToByte(0x07)), SecureChannelInitAuth(ByteUtils.intToByte(0x0F)),
		SecureChannelContinueAuth(ByteUtils.intToByte(0x10)), SecureChannelTerminate(ByteUtils.intToByte(0x11)),
		TrackCard(ByteUtils.intToByte(0x12)), ProcessSNMPMessage(ByteUtils.intToByte(0x14)),
		BackupInternalStore(ByteUtils.intToByte(0x15)), GetSerialNumber(ByteUtils.intToByte(0x16)),

		GetInterpreterCommand(ByteUtils.intToByte(0x19)), GetRandomNumber(ByteUtils.intToByte(0x1C)),
		SetContentElement(ByteUtils.intToByte(0x1D)), GetContentElement2(ByteUtils.intToByte(0x1E)),
		SpecialCommands(ByteUtils.intToByte(0x24));

		private SAMCmdTag(byte value) {
			this.value = value;
		}

		private byte value;

		public byte getValue() {
			return value;
		}

		/**
		 * Returns the first constant whose tag byte equals the argument, or null when none does,
		 * so callers must handle null for tags not listed.
		 */
		public static SAMCmdTag fromValue(byte value) {
			for (SAMCmdTag e : SAMCmdTag.values()) {
				if (e.getValue() == value)
					return e;
			}
			return null;

		}
	}

	// Core command tags
	public enum CoreCmdTag {
		/**
		 * Core command tag bytes. Callers put them into the TLV of a CORE_COMMAND request, or pass
		 * them to setCurrentCommand before decoding.
		 */
		ResetCoreCoreCmdTag(ByteUtils.intToByte(0x02)), SpecialCommands(ByteUtils.intToByte(0x04)),
		ResetSam(ByteUtils.intToByte(0x05)), GetVersionInfo(ByteUtils.intToByte(0x06)),
		Shutdown(ByteUtils.intToByte(0x0B)), GetBoardRevision(ByteUtils.intToByte(0x17));

		private CoreCmdTag(byte value) {
			this.value = value;
		}

		private byte value;

		public byte getValue() {
			return value;
		}

		/**
		 * Returns the first constant with a matching tag byte, or null if none matches.
		 */
		public static CoreCmdTag fromValue(byte value) {
			for (CoreCmdTag e : CoreCmdTag.values()) {
				if (e.getValue() == value)
					return e;
			}
			return null;
		}
	}

	// BLE command tags supported by reader, currently 1 command only
	enum BleCmdTag {
		/**
		 * 0x80 is stored as the signed byte -128. getBleFirmwareVersion passes it to
		 * setCurrentCommand before decoding the BLE reply.
		 */
		GET_BLE_MODULE_VER(ByteUtils.intToByte(0x80));

		private BleCmdTag(byte value) {
			this.value = value;
		}

		private byte value;

		public byte getValue() {
			return value;
		}

		public static BleCmdTag fromValue(byte value) {
			for (BleCmdTag e : BleCmdTag.values()) {
				if (e.getValue() == value)
					return e;
			}
			return null;
		}
	}

	// Segment types enum
	public enum SegmentType {
		/**
		 * Maps the segment type number of a GET_SEGMENT_INFO reply to a name. Any number outside 0
		 * to 5 has no constant.
		 */
		UNUSED(0), ASSEMBLY(1), APPDOMAIN(2), FREELIST(3), SYSTEM(4), TRANSACTION(5);
		private int value;

		private SegmentType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Returns null for an unknown number, and samCommandGetSegmentInfo then stores a null type
		 * next to the raw typeID.
		 */
		public static SegmentType fromValue(int value) {
			for (SegmentType e : SegmentType.values()) {
				if (e.getValue() == value)
					return e;
			}
			return null;

		}
	}

	// cpu types enum
	public enum CPUType {
		/**
		 * CPU type numbers from the SAM version reply. samCommandGetVersionInfo turns its byte
		 * into one of these, or into null when no constant matches.
		 */
		UNKNOWN(0), SLE88CFX4000P(1), WIN32(2);
		private int value;

		private CPUType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * The lookup is a linear search that returns null when no constant matches.
		 */
		public static CPUType fromValue(int value) {
			for (CPUType e : CPUType.values()) {
				if (e.getValue() == value)
					return e;
			}
			return null;

		}
	}

	// delay utility function
	protected void initializationDelay(int delayTime) {
		// Blocks the calling thread for delayTime milliseconds. The retry loops and the autonomous
		// mode commands use it to space out sends.
		LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId, "Waiting : " + delayTime));
		try {
			Thread.sleep(delayTime);
		} catch (InterruptedException e) {
			// If the thread is interrupted, the wait ends early and the exception is only logged,
			// so the caller carries on as if the full delay had passed.
			LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId, "initializationDelay Exception"), e);
		}
	}

	// function which waits for the asn response using the given observer
	// with the timeout in milliseconds per command
	public void waitForAsnResponse(Collection<AsnCommand> commandList, ResponseObserverAns observer,
			int responseTimeOut) {
		// we wait for at least 1 asn message
		if (!sargentDoorAgent.waitForAsnCommand(observer, responseTimeOut * commandList.size())) {
			// The logged figure is the timeout for one command, while the wait above used that
			// figure times the number of commands.
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId, "Door Time out occurred : AftreTimeOut(ms) " + responseTimeOut + " for id "
					+ sargentDoorAgent.getMiddlewareDoorId() + " sessionId:::::" + "" + ""));
			// Raised when the agent reports that no reply came within responseTimeOut ×
			// commandList.size() ms. With one command and a 2000 ms timeout, the wait is 2000 ms.
			// sendReaderASNCommand catches this exception to decide whether to resend.
			throw new DoorTimeoutCommunicationException(sargentDoorAgent.getMiddlewareDoorId());
		}
	}

	// function which sends an ASN command and returns the response
	public byte[] sendReaderCommand(AsnCommand asnCommand) {
		// Uses the reader command timeout from CommunicationSettings, and the current URT setting
		// applies.
		return sendReaderCommand(asnCommand, CommunicationSettings.INSTANCE.getHidReaderCommandTimeOut());
	}

	// function which sends an ASN command and returns the response with a
	// specific timeout taking URT Validation into account
	public byte[] sendReaderCommand(AsnCommand asnCommand, int timeout) {
		// Stays null only until the first send; sendReaderASNCommand never returns null, so both
		// branches return an array.
		byte[] rxRepsonse = null;
		if (isURTValidationRequired) {
			int retryCount=0;
			// While URT validation is on, a command goes through this loop: up to 5 attempts, each preceded by a 100 ms
			// pause. A reply that the frame builder flags as a URT error adds a further 1000 ms
			// and triggers a resend. Any other reply ends the loop at once. If all 5 replies are
			// URT errors, the last one is returned and the logged count is 5. Worst case is about
			// 5 × (100 + 1000) ms of sleeping on top of the send timeouts.
			for (retryCount = 0; retryCount < 5; retryCount++) {
				initializationDelay(100);
				rxRepsonse = sendReaderASNCommand(asnCommand, timeout);
				if (frameBuilder.isUrtErrorMessage(rxRepsonse)) {
					LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId, "URT Error response count: " + retryCount + " RX: " + HexStringUtils.toHex(rxRepsonse)));
					initializationDelay(1000);
				} else {
					break;
				}
			}
			// The count logged is the index of the attempt that ended the loop. A first reply
			// without a URT error logs 0, and five URT errors in a row log 5.
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId, "Total URT Retry Count for sendReaderCommand is : " + retryCount));
			return rxRepsonse;
		} else {
			// With URT validation off there is no pre-send pause and no retry on URT error
			// replies. Only the lost-packet resend inside sendReaderASNCommand still applies.
			rxRepsonse = sendReaderASNCommand(asnCommand, timeout);
			return rxRepsonse;
		}
	}

	// bottom layer function which sends an ASN command and returns the response
	// with a specific timeout without taking URT Validation into account
	public byte[] sendReaderASNCommand(AsnCommand asnCommand, int Timeout) {

		// Stays null when every attempt times out, and the method then returns an empty array
		// instead.
		byte[] response = null;
		// Counts sends made for this one command. It is compared against the configured maximum
		// for lost-packet resends.
		int sendAttempts = 0;
		boolean gotResponse = false;

		// transform the ASN command into a collection of commands
		List<AsnCommand> commandList = new LinkedList<AsnCommand>();
		// The agent's send and wait calls take a collection, so the single command goes in a
		// one-element list; the wait time is multiplied by its size of 1.
		commandList.add(asnCommand);

		// send the ASN command and wait for the answer with specific timeout
		while (!gotResponse && (sendAttempts < CommunicationSettings.INSTANCE.getAsnLostPacketWorkaroundMaxSendAttempts())) {
			// The loop stops at the first reply or once the configured number of attempts is used.
			// A maximum of 0 or less means nothing is sent and an empty array comes back.
			LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId, "Send Attempt:  " + sendAttempts));
			// Every attempt, resends included, gets a fresh sequence number from the agent before
			// a new observer is built for that command.
			asnCommand.setSequenceNumber(sargentDoorAgent.generateSequenceNumber());

			// The observer is created from the command after its sequence number is set, so each
			// attempt has its own observer tied to that attempt's number.
			ResponseAsnDataObserver<byte[]> observer = sargentDoorAgent.getResponseObserverFactory()
					.createResponseByteDataObserver(this.sargentDoorAgent, asnCommand);
			// Observing starts before the command is sent, so the observer is already listening
			// when the reply comes back.
			observer.startObserving();

			// The attempt is counted before sending, so a send that times out still uses up one
			// attempt.
			sendAttempts++;
			try {
				sargentDoorAgent.sendToDoorAsnCommand(commandList);
				// Throws DoorTimeoutCommunicationException on timeout. In that case the two lines
				// below are skipped and the loop tries again.
				waitForAsnResponse(commandList, observer, Timeout);
				// Once a wait succeeds the loop ends, even if the observer holds no value. A null
				// value still turns into an empty array at the end.
				gotResponse = true;
				response = observer.getValue();

			} catch (DoorTimeoutCommunicationException dte) {
				// The timeout is only logged, then the while condition decides whether another
				// attempt is allowed.
				LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId, "Supress Door timeout exception" + HexStringUtils.toHex(response)));
			}

		}
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId, "received responsed " +HexStringUtils.toHex(response) ));	
		// Callers always get a non-null array. An empty array means every attempt timed out or the
		// observer held no value.
		return response == null ? new byte[0] : response;

	}

	// Load a key into the SAM through the card API
	private boolean samCommandCardApiLoadKey(CardLoadKey_Persistence Persistence, byte[] KeyReferenceOID,
			boolean Opt_KeyValue, byte KeyValue[], boolean Opt_LoadKeyAccessRights, CardLoadKey_AccessRights Rights,
			boolean Opt_LoadKeyRole, CardLoadKey_Role Role) {

		// Prepare the list of tags to be sent to the reader
		byte[] oID = { HIDCommand.HIDCommandType.SAM_COMMAND.getValue(), SAMCmdTag.ProcessCardApi.getValue(),
				Tag_CardAPI.LoadKey.getValue() };
		// The request address is three bytes: SAM command type, ProcessCardApi and LoadKey. The
		// same oID is passed to decodeFrame so the reply is read against this request.
		HIDCommandRequest commandRequest = new HIDCommandRequest(oID);

		// assemble all required tags and encode the frame which will be sent
		// to the reader
		commandRequest.addTlv(Tag_CardLoadKey.IS_PERSISTENT.getValue(), Persistence.getValue());
		// The persistence TLV and the key reference TLV are always present and come first.
		// Optional TLVs follow in the order key value, access rights, role.
		commandRequest.addTlv(Tag_CardLoadKey.KEY_REFERENCE_OID.getValue(), KeyReferenceOID);

		// When Opt_KeyValue is false, KeyValue is never read, so it may be null.
		if (Opt_KeyValue) {
			commandRequest.addTlv(Tag_CardLoadKey.KEY_VALUE.getValue(), KeyValue);
		}

		// Rights and Role are read only when their flags are set. loadKey passes END_USER for both
		// with the flags false, so neither is sent.
		if (Opt_LoadKeyAccessRights) {
			commandRequest.addTlv(Tag_CardLoadKey.SC_ACCESS_RIGHTS.getValue(), Rights.getValue());
		}

		if (Opt_LoadKeyRole) {
			commandRequest.addTlv(Tag_CardLoadKey.SC_KEY_ROLE.getValue(), Role.getValue());
		}

		// Unlike the fixed-message commands, this frame comes straight from the TLV request
		// through the presentation frame builder.
		byte[] commandFrame = frameBuilder.encodeFrame(commandRequest);

		// send the encoded frame to the reader and wait for the reply
		SimpleAsnCommand asnCommand = new SimpleAsnCommand(commandFrame, HIDCommand.HIDCommandType.SAM_COMMAND);
		// Uses the autonomous mode timeout, not the default reader timeout, and the URT retry
		// rules of sendReaderCommand apply.
		byte[] commandResFrame = sendReaderCommand(asnCommand,
				CommunicationSettings.INSTANCE.getAutonomousModeCommandTimeOut());

		// decode the reply frame from the reader and check whether the response
		// list is not empty
		HIDCommandResponse response = frameBuilder.decodeFrame(commandResFrame, HidTarget.SAM.getValue(), oID);
		// The reply is decoded with the SAM target byte, while most other commands here pass 0xFF.
		List<HIDCommandRequest.Tlv_s> responsePrimitiveTlvList = response.getResponsePrimitiveTlvList();
		// Any decoded TLV at all counts as success; the content of the reply is not checked.
		if (!responsePrimitiveTlvList.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * This command will stop the SAM from continously scanning for the
	 * selected media type.
	 * 
	 * @return boolean success
	 */
	public boolean samCommandSuspendAutonomousMode(boolean byPassReply, int retryCount) {
		// prepare core command
		byte[] oID = { HIDCommand.HIDCommandType.SAM_COMMAND.getValue() };
		// The request is built and given the command tag, but the bytes actually sent are the
		// fixed message below.
		HIDCommandRequest commandRequest = new HIDCommandRequest(oID);

		byte value = SAMCmdTag.SuspendAutonomousMode.getValue();
		commandRequest.addTlv(value);

		// fixed message, wrapped in a UART frame
		byte[] commandFrame = { ByteUtils.intToByte(0x44), ByteUtils.intToByte(0x0a), ByteUtils.intToByte(0x44),
				ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0xA0),
				ByteUtils.intToByte(0x02), ByteUtils.intToByte(0x83), ByteUtils.intToByte(0x00) };

		// The fixed message is wrapped in a UART frame before sending. A fresh UART builder is
		// used each time, and the shared presentation builder is not involved.
		commandFrame = new HIDReaderUARTFrameBuilder().encode(commandFrame);
		SimpleAsnCommand asnCommand = new SimpleAsnCommand(commandFrame, HIDCommand.HIDCommandType.SAM_COMMAND);

		// send the command up to retryCount times until the reader replies
		for (int count = 0; count < retryCount; count++) {
			// Each attempt goes through sendReaderCommand, so with URT validation on, a single
			// attempt here can itself mean up to 5 sends.
			byte[] commandResponseFrame = sendReaderCommand(asnCommand,
					CommunicationSettings.INSTANCE.getAutonomousModeCommandTimeOut());

			// Decoded with target 0xFF and the one-byte SAM oID; only whether any TLV came back
			// decides the outcome.
			HIDCommandResponse response = frameBuilder.decodeFrame(commandResponseFrame, ByteUtils.intToByte(0xFF),
					oID);
			List<HIDCommandRequest.Tlv_s> responsePrimitiveTlvList = response.getResponsePrimitiveTlvList();
			// we stop as soon as we have a reply
			if (!responsePrimitiveTlvList.isEmpty()) {
				// The 1000 ms pause happens on success too, before returning. The reader gets a
				// second after the mode change before the next command.
				initializationDelay(1000);
				return true;
			}

			// With retryCount 3 and no reply, the method sleeps 3 × 1000 ms on top of the send
			// timeouts and returns false. A retryCount of 0 or less sends nothing and returns
			// false at once.
			initializationDelay(1000);
		}
		return false;
	}

	// get version info of the SAM
	public SamResponseVersionInfo samCommandGetVersionInfo() {
		// Request for the SAM version: GetVersionInfo tag with two zero value bytes, encoded by
		// the presentation frame builder.
		byte[] oID = { HIDCommand.HIDCommandType.SAM_COMMAND.getValue() };
		HIDCommandRequest commandRequest = new HIDCommandRequest(oID);
		byte commandTag = SAMCmdTag.GetVersionInfo.getValue();
		commandRequest.addTlv(commandTag, (byte) 0x00, (byte) 0x00);

		byte[] commandFrame = frameBuilder.encodeFrame(commandRequest);

		LOGGER.info(" - ProxCard - Command - samCommandGetVersionInfo");
		SimpleAsnCommand asnCommand = new SimpleAsnCommand(commandFrame, HIDCommand.HIDCommandType.SAM_COMMAND);
		// Sent with the default reader command timeout.
		byte[] commandResponseFrame = sendReaderCommand(asnCommand);

		// The current command is set after the send but before decoding, so the builder reads the
		// reply as a GetVersionInfo reply.
		frameBuilder.setCurrentCommand(commandTag);
		// The TLVs decoded here hold the version, firmware id and CPU type under their own tags.
		HIDCommandResponse response = frameBuilder.decodeFrame(commandResponseFrame, ByteUtils.intToByte(0xFF), oID);

		// for the reply we put command list to analyze
		List<HIDCommandRequest.Tlv_s> responsePrimitiveTlvList = response.getResponsePrimitiveTlvList();

		// get the version
		String version = HexStringUtils.toHex(frameBuilder
				.getByteArrayValueAtTag(SamResponseVersionInfoTags.VERSION.getValue(), responsePrimitiveTlvList));

		// get the firmware id
		byte[] firmwareVersion = frameBuilder.getByteArrayValueAtTag(SamResponseVersionInfoTags.FIRMWAREID.getValue(),
				responsePrimitiveTlvList);

		// get the CPU type
		byte cpuType = 0;
		// A CPU type byte other than 0, 1 or 2 yields a null CPUType in the result.
		cpuType = frameBuilder.getByteValueAtTag(SamResponseVersionInfoTags.CPUTYPE.getValue(), responsePrimitiveTlvList);
		// The version is stored as hex text of the VERSION TLV bytes, and the firmware id as raw
		// bytes.
		SamResponseVersionInfo responseVersionInfo = new SamResponseVersionInfo(version, firmwareVersion,
				CPUType.fromValue(cpuType));
		return responseVersionInfo;
	}

	/**
	 * Both the current command and the current device are set before sending; this is the only
	 * method here that sets the device.
	 */
	public void samCommandBackupInternalStore() throws R3CommandsException {
		byte[] oID = { HIDCommand.HIDCommandType.SAM_COMMAND.value };
		HIDCommandRequest commandRequest = new HIDCommandRequest(oID);
		byte commandTag = SAMCmdTag.BackupInternalStore.getValue();
		commandRequest.addTlv(commandTag);
		frameBuilder.setCurrentCommand(commandTag);
		frameBuilder.setCurrentDevice(oID);

		// fixed message, wrapped in a UART frame
		byte[] message = { ByteUtils.intToByte(0x44), ByteUtils.intToByte(0x0A), ByteUtils.intToByte(0x44),
				ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0xA0),
				ByteUtils.intToByte(0x02), ByteUtils.intToByte(0x95), ByteUtils.intToByte(0x00) };

		// The bytes sent are the fixed message below, wrapped by a UART frame builder; the request
		// built above only feeds the builder's command tag.
		HIDReaderUARTFrameBuilder uartFrameBuilder = new HIDReaderUARTFrameBuilder();
		byte[] commandFrame = uartFrameBuilder.encode(message);

		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId, "samCommandBackupInternalStore"));

		SimpleAsnCommand asnCommand = new SimpleAsnCommand(commandFrame, HIDCommand.HIDCommandType.SAM_COMMAND);
		// Uses the default reader command timeout.
		byte[] commandResponseFrame = sendReaderCommand(asnCommand);

		// decode reply from reader
		HIDCommandResponse response = frameBuilder.decodeFrame(commandResponseFrame, ByteUtils.intToByte(0xFF), oID);

		// for the reply we put command list to analyze
		List<HIDCommandRequest.Tlv_s> responsePrimitiveTlvList = response.getResponsePrimitiveTlvList();

		// Success requires a reply TLV tagged 0xFF (ACKNOWLEDGE_TAG). An empty reply, which is
		// what a timeout leaves, also leads to the exception.
		if (!checkForAcknowkedgement(responsePrimitiveTlvList)) {
			throw new R3CommandsException(
					"(SamCommandBackupInternalStore) - Did not received a reply from the Reader. Please check your Reader's connection.");
		}
	}

	/**
	 * Streams the lines of an APDU config file to the reader one frame at a time. It returns true,
	 * or throws on the first bad reply when verifyResonse is set.
	 */
	public boolean sendApduConfigFile(List<String> lines, boolean verifyResonse) throws HidReaderServiceException {
		// Holds only the hex payload of the line being sent; it is reassigned for each matching
		// line.
		String combined = "";
		boolean result = true;

		HIDReaderUARTFrameBuilder framer = new HIDReaderUARTFrameBuilder();
		for (String line : lines) {
			if (line.contains(APDU_HEADER_PUT_DATA)) {
				// Everything after the first 14 characters is kept. For a line that starts with
				// the 10-character header, that also drops the next 4 hex digits (2 bytes).
				combined = line.substring(14);
				// The remaining hex text becomes the bytes that go into the UART frame.
				byte[] bufferToSend = HexStringUtils.toByteArray(combined);
				byte[] finalFrame = framer.encode(bufferToSend);

				// Passed with a null command type, unlike the other commands here.
				SimpleAsnCommand asnCommand = new SimpleAsnCommand(finalFrame, null);

				// The reply bytes are not kept; when verification is on, the result is judged from
				// the frame builder's error state below.
				sendReaderCommand(asnCommand, CommunicationSettings.INSTANCE.getHidReaderAPDUConfigTimeOut());
				if (verifyResonse) {
					// read the error state held by the frame builder
					HIDReaderPresentationFrameBuilder.HidCommandResponseError error = frameBuilder.getHidCommandResponseError();
					// Reads the error number and data that the shared frame builder holds at this
					// point; nothing in this method decodes the reply into it.
					byte errNo = error.getErrNo();
					LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId, "Response error number after sending apdu file: " + errNo));
					int errData = error.getErrData();
					LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId, "Response error data after sending apdu file: " + errData));
					// Passes when errNo equals erNoError, or when the unsigned errNo is 6 with
					// errData 0x9000. For example, errNo 6 with errData 0x6A80 throws. ErrorCode
					// lists 6 as erIso7816Exception.
					if (errNo != ErrorCode.erNoError.getValue()
							&& (ByteUtils.unsignedByteToInt(errNo) != 6 || errData != 0x9000)) {
						throw HidReaderServiceException
								.sendApduConfigFileException("(Send Apdu Config file) Did not recieve correct response from reader:");
					}
				}
			}
		}
		// result is never changed, so a normal return is always true and failure shows only as an
		// exception.
		return result;
	}

	/**
	 * Exposes the shared builder, so callers can read or change the state that later commands on
	 * this instance depend on.
	 */
	public HIDReaderPresentationFrameBuilder getFrameBuilder() {
		return frameBuilder;
	}

	/**
	 * Sends the ResetSam core command with two zero value bytes, encoded by the presentation frame
	 * builder. The reply is not decoded or checked.
	 */
	public void coreResetSam() throws CommunicationException, R3CommandsException {
		byte[] oID = { HIDCommand.HIDCommandType.CORE_COMMAND.value };
		HIDCommandRequest commandRequest = new HIDCommandRequest(oID);

		// set the reset command to the core
		commandRequest.addTlv(CoreCmdTag.ResetSam.getValue(), (byte) 0x00, (byte) 0x00);

		// This frame comes from the TLV request, unlike coreResetCore, which sends a fixed
		// message.
		byte[] commandFrame = frameBuilder.encodeFrame(commandRequest);

		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId, "coreResetSam"));

		SimpleAsnCommand asnCommand = new SimpleAsnCommand(commandFrame, HIDCommand.HIDCommandType.CORE_COMMAND);

		// The returned reply is discarded, so the caller gets no sign of success beyond the
		// absence of an exception.
		sendReaderCommand(asnCommand);
	}

	// core reset core
	public boolean coreResetCore() throws CommunicationException, R3CommandsException {
		// The request and its ResetCoreCoreCmdTag TLV are built, but the bytes actually sent are
		// the fixed message below.
		byte[] oID = { HIDCommand.HIDCommandType.CORE_COMMAND.value };
		HIDCommandRequest commandRequest = new HIDCommandRequest(oID);

		// set the reset command to the core
		commandRequest.addTlv(CoreCmdTag.ResetCoreCoreCmdTag.getValue(), (byte) 0x00, (byte) 0x00);

		// special header for the message
		byte[] commandFrame = { ByteUtils.intToByte(0x44), ByteUtils.intToByte(0x01), ByteUtils.intToByte(0x44),
				ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0xA5),
				ByteUtils.intToByte(0x02), ByteUtils.intToByte(0x82), ByteUtils.intToByte(0x00) };
		// The fixed message is wrapped in a UART frame with a fresh builder before sending.
		commandFrame = new HIDReaderUARTFrameBuilder().encode(commandFrame);
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId, "core Reset Core"));

		SimpleAsnCommand asnCommand = new SimpleAsnCommand(commandFrame, HIDCommand.HIDCommandType.CORE_COMMAND);
		// Uses the separate core reset timeout from CommunicationSettings, and the reply is not
		// examined.
		sendReaderCommand(asnCommand,
				CommunicationSettings.INSTANCE.getCoreResetCoreCommandTimeOut());
		// Returns true whenever no exception is thrown, including when the send timed out and an
		// empty reply came back.
		return true;
	}

	// function which resumes autonomous mode in the HID Reader
	public boolean samCommandResumeAutonomousMode(boolean byPassReply, int retryCount) {

		// Same request shape as suspend: a one-byte SAM oID, with the ResumeAutonomousMode tag in
		// the TLV.
		byte[] OID = { HIDCommand.HIDCommandType.SAM_COMMAND.getValue() };
		// prepare sam command
		HIDCommandRequest commandRequest = new HIDCommandRequest(OID);
		byte commandTag = SAMCmdTag.ResumeAutonomousMode.getValue();
		commandRequest.addTlv(commandTag);

		// This encoded frame is overwritten just below; the tag added above still goes to
		// setCurrentCommand before each decode.
		byte[] commandFrame = frameBuilder.encodeFrame(commandRequest);

		// replace the frame with a specific message for the autonomous mode
		commandFrame = new byte[] {

				ByteUtils.intToByte(0x44), ByteUtils.intToByte(0x0a), ByteUtils.intToByte(0x44), ByteUtils.intToByte(0x00),
				ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x00),

				ByteUtils.intToByte(0xa0), ByteUtils.intToByte(0x02),

				ByteUtils.intToByte(0x84), ByteUtils.intToByte(0x00) };

		// The replacement message is wrapped in a UART frame before sending.
		commandFrame = new HIDReaderUARTFrameBuilder().encode(commandFrame);
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId, "samCommandResumeAutonomousMode"));
		SimpleAsnCommand asnCommand = new SimpleAsnCommand(commandFrame, HIDCommand.HIDCommandType.SAM_COMMAND);

		// send the command and wait for the reply, up to retryCount times
		for (int count = 0; count < retryCount; count++) {
			// Each attempt uses the autonomous mode timeout, and the URT retries of
			// sendReaderCommand may add more sends per attempt.
			byte[] commandResponseFrame = sendReaderCommand(asnCommand,
					CommunicationSettings.INSTANCE.getAutonomousModeCommandTimeOut());
			// The current command is set again on every attempt before decoding, so the decode
			// does not depend on what ran before.
			frameBuilder.setCurrentCommand(commandTag);
			HIDCommandResponse response = frameBuilder.decodeFrame(commandResponseFrame, ByteUtils.intToByte(0xFF),
					OID);

			// for the reply we put command list to analyze
			List<HIDCommandRequest.Tlv_s> responsePrimitiveTlvList = response.getResponsePrimitiveTlvList();

			// done when we are sure we have a response
			if (!responsePrimitiveTlvList.isEmpty()) {
				// As in suspend, a 1000 ms pause follows the successful reply before returning
				// true.
				initializationDelay(1000);
				return true;
			}
			initializationDelay(1000);
		}

		// Reached after retryCount attempts with no TLVs in any reply. A retryCount of 0 or less
		// reaches this line without sending.
		return false;
	}

	// function which gets the serial number of the SAM
	public byte[] samCommandGetSerialNumber() {

		// The one-byte starting value is replaced by whatever the tag lookup below returns.
		byte[] samSerialNumber = { 0 };

		// prepare sam command
		byte[] oID = { HIDCommand.HIDCommandType.SAM_COMMAND.getValue() };
		HIDCommandRequest commandRequest = new HIDCommandRequest(oID);
		// The GetSerialNumber tag is added with no value bytes, and the request is encoded by the
		// presentation frame builder.
		commandRequest.addTlv(SAMCmdTag.GetSerialNumber.getValue());
		byte[] commandFrame = frameBuilder.encodeFrame(commandRequest);

		// send the command and wait for the reply.
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId, "samCommandGetSerialNumber"));
		SimpleAsnCommand asnCommand = new SimpleAsnCommand(commandFrame, HIDCommand.HIDCommandType.SAM_COMMAND);
		byte[] commandResponseFrame = sendReaderCommand(asnCommand);

		// The current command is set to 0xFF rather than to the GetSerialNumber tag before this
		// reply is decoded.
		frameBuilder.setCurrentCommand(ByteUtils.intToByte(0xFF));

		HIDCommandResponse response = frameBuilder.decodeFrame(commandResponseFrame, ByteUtils.intToByte(0xFF),
				oID);

		// for the reply we put command list to analyze
		List<HIDCommandRequest.Tlv_s> responsePrimitiveTlvList = response.getResponsePrimitiveTlvList();
		// The serial number is read from the reply TLV whose tag equals the SAM target byte 0x0A.
		samSerialNumber = frameBuilder.getByteArrayValueAtTag(HidTarget.SAM.getValue(),
				responsePrimitiveTlvList);
		return samSerialNumber;
	}

	// decodes a raw reader response frame
	public HIDCommandResponse getHIDCommandResponse(byte[] commandResponseFrame){
		// Decodes any raw reply frame with target 0xFF and no oID. The result depends on the
		// builder's current command state left by earlier calls.
		HIDCommandResponse response = frameBuilder.decodeFrame(commandResponseFrame, ByteUtils.intToByte(0xFF),
				null);
		return response;
	}
	
	// function which sends a raw packet to the reader
	// the reply comes as a map entry of success flag and response frame
	public AbstractMap.SimpleEntry<Boolean,byte[]> samCommandSendRawPacket(byte[] rawPacket)
			throws CommunicationException, R3CommandsException {

		// response
		byte Response = ByteUtils.intToByte(0xFF);

		// The packet is sent as given, with no UART or presentation framing, and the caller must
		// supply a complete frame.
		SimpleAsnCommand asnCommand = new SimpleAsnCommand(rawPacket, HIDCommand.HIDCommandType.SAM_COMMAND);
		// Uses the assembly command timeout, which is meant for packets that take longer than
		// ordinary commands.
		byte[] commandResponseFrame = sendReaderCommand(asnCommand, CommunicationSettings.INSTANCE.getAssemblyCommandTimeOut());

		// set response frame and extract the response code
		HIDCommandResponse response = frameBuilder.decodeFrame(commandResponseFrame, ByteUtils.intToByte(0xFF),
				null);

		// for the reply we put command list to analyze
		List<HIDCommandRequest.Tlv_s> responsePrimitiveTlvList = response.getResponsePrimitiveTlvList();
		// Reads the return code from the TLV tagged 2 (AssemblyResponse_e.ReturnCode).
		Response = frameBuilder.getByteValueAtTag((byte) AssemblyResponse_e.ReturnCode.getValue(),
				responsePrimitiveTlvList);
		
		// Success is true only when the return code byte is 0x00. The undecoded reply frame is
		// always returned with it, so the caller can inspect the reply further.
		return new java.util.AbstractMap.SimpleEntry<Boolean, byte[]>(Response == (byte) 0x00,commandResponseFrame);
	}

	/**
	 * Tags of the assembly reply; only ReturnCode (2) is defined and used.
	 */
	private enum AssemblyResponse_e {
		ReturnCode(2);

		private AssemblyResponse_e(int value) {
			this.value = value;
		}

		private int value;

		public int getValue() {
			return value;
		}
	}
	
	// function which erases the assembly code contained in the reader.
	public boolean SamEraseAssembly() {
		SamResponseGetPersistentMemoryStorageInfo memoryInfo = null;
		// Starts as false and becomes true only when the reply carries the expected response byte.
		boolean isAssemblyErased = Boolean.FALSE;

		// prepare sam command
		byte[] oID = { HIDCommand.HIDCommandType.SAM_COMMAND.value, SAMCmdTag.GetInterpreterCommand.value };

		// fixed message, wrapped in a UART frame
		byte[] commandFrame = { ByteUtils.intToByte(0x44), ByteUtils.intToByte(0x0a), ByteUtils.intToByte(0x44),
				ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0xA0),
				ByteUtils.intToByte(0x06), ByteUtils.intToByte(0xB9), ByteUtils.intToByte(0x04), ByteUtils.intToByte(0x8B),
				ByteUtils.intToByte(0x02), ByteUtils.intToByte(0x07), ByteUtils.intToByte(0x00) };

		// The fixed message is wrapped in a UART frame before sending; no TLV request is built in
		// this method.
		commandFrame = new HIDReaderUARTFrameBuilder().encode(commandFrame);
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId, "SamEraseAssembly"));
		SimpleAsnCommand asnCommand = new SimpleAsnCommand(commandFrame, HIDCommand.HIDCommandType.SAM_COMMAND);
		byte[] commandResponseFrame = sendReaderCommand(asnCommand);

		// The decoded result is discarded. Success is judged only by a byte in the raw reply
		// below, though the decode still updates the frame builder's state.
		frameBuilder.decodeFrame(commandResponseFrame, ByteUtils.intToByte(0xFF),
				oID);

		// The check below works on the hex text of the reply rather than on the decoded TLVs.
		String responseString = HexStringUtils.toHex(commandResponseFrame);

		// the reply should have at least 14 bytes and the rsp code 0xBD
		if (commandResponseFrame != null && commandResponseFrame.length >= 14) {
			// Takes the hex characters at positions 16 and 17, which with two characters per byte
			// is the byte at index 8. The earlier check requires at least 14 bytes in the reply,
			// which is enough to reach that byte.
			String rsp = responseString.substring(16, 18);
			// Both letter cases are accepted, so the check holds whichever case toHex uses.
			if (rsp.equals("bd") || rsp.equals("BD")) {
				isAssemblyErased = Boolean.TRUE;
			}
		}
		return isAssemblyErased;
	}

	public SamResponseGetPersistentMemoryStorageInfo samCommandGetPersistentStorageInfo() {
		// Created up front, so this method never returns null; with an empty reply every field
		// stays 0.
		SamResponseGetPersistentMemoryStorageInfo memoryInfo = new SamResponseGetPersistentMemoryStorageInfo();
		// prepare sam command
		byte[] oID = { HIDCommand.HIDCommandType.SAM_COMMAND.value, SAMCmdTag.GetInterpreterCommand.value };

		// fixed message, wrapped in a UART frame
		byte[] commandFrame = { ByteUtils.intToByte(0x44), ByteUtils.intToByte(0x0a), ByteUtils.intToByte(0x44),
				ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0xA0),
				ByteUtils.intToByte(0x03), ByteUtils.intToByte(0x9F), ByteUtils.intToByte(0x27),
				ByteUtils.intToByte(0x00) };

		commandFrame = new HIDReaderUARTFrameBuilder().encode(commandFrame);
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId, "samCommandGetPersistentStorageInfo"));
		SimpleAsnCommand asnCommand = new SimpleAsnCommand(commandFrame, HIDCommand.HIDCommandType.SAM_COMMAND);
		byte[] commandResponseFrame = sendReaderCommand(asnCommand);

		HIDCommandResponse response = frameBuilder.decodeFrame(commandResponseFrame, ByteUtils.intToByte(0xFF),
				oID);

		// for the reply we put command list to analyze
		List<HIDCommandRequest.Tlv_s> responsePrimitiveTlvList = response.getResponsePrimitiveTlvList();

		// Replaces the object with a fresh one; only freeEntries is filled, and the other fields
		// of the result remain 0.
		if (responsePrimitiveTlvList.size() > 0) {
			memoryInfo = new SamResponseGetPersistentMemoryStorageInfo();

			// Reads FREE_ENTERIES (tag 1) as an int. No other PersistentMemoryStorageTags value is
			// read anywhere in this class.
			memoryInfo.setFreeEntries(frameBuilder.getIntValueAtTag(
					(byte) PersistentMemoryStorageTags.FREE_ENTERIES.getValue(), responsePrimitiveTlvList));
		}
		// Logs the free entry count, which is 0 when the reply had no TLVs.
		if (memoryInfo != null) {
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,
					"Persistent Storage Info free entries : " + memoryInfo.getFreeEntries()));
		}
		// Callers get a non-null object in every case, so a zero count may mean either an empty
		// store or no reply.
		return memoryInfo;
	}

	// reads the persistent memory info from the SAM
	public SamResponseGetPersistentMemoryInfo samCommandGetPersistentMemoryInfo() {
		// Unlike the storage info method, this one returns null when the reply holds no TLVs.
		SamResponseGetPersistentMemoryInfo memoryInfo = null;

		// prepare sam command
		byte[] oID = { HIDCommand.HIDCommandType.SAM_COMMAND.value, SAMCmdTag.GetInterpreterCommand.value };
		HIDCommandRequest commandRequest = new HIDCommandRequest(oID);
		// The GET_PERSISTENT_MEMORY_INFO interpreter tag is sent with two zero value bytes under
		// the SAM GetInterpreterCommand oID.
		commandRequest.addTlv(InterpreterCommandsTags.GET_PERSISTENT_MEMORY_INFO.value, (byte) 0x00, (byte) 0x00);
		byte[] commandFrame = frameBuilder.encodeFrame(commandRequest);

		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId, "samCommandGetPersistentMemoryInfo"));
		SimpleAsnCommand asnCommand = new SimpleAsnCommand(commandFrame, HIDCommand.HIDCommandType.SAM_COMMAND);
		byte[] commandResponseFrame = sendReaderCommand(asnCommand);
		HIDCommandResponse response = frameBuilder.decodeFrame(commandResponseFrame, ByteUtils.intToByte(0xFF),
				oID);

		// for the reply we put command list to analyze
		List<HIDCommandRequest.Tlv_s> responsePrimitiveTlvList = response.getResponsePrimitiveTlvList();

		// All five fields are filled only when at least one TLV came back. Tags missing from a
		// non-empty reply get whatever getIntValueAtTag returns for them.
		if (responsePrimitiveTlvList.size() > 0) {
			memoryInfo = new SamResponseGetPersistentMemoryInfo();
			memoryInfo.setTotalSlotNumber(frameBuilder.getIntValueAtTag(
					(byte) PersistentMemoryTags.TOTAL_SLOT_NUMBER.getValue(), responsePrimitiveTlvList));
			memoryInfo.setAllocatedMemory(frameBuilder.getIntValueAtTag(
					(byte) PersistentMemoryTags.ALLOCATED_MEMORY.getValue(), responsePrimitiveTlvList));
			memoryInfo
					.setAllocatedSlotNumber(frameBuilder.getIntValueAtTag(
							(byte) PersistentMemoryTags.ALLOCATED_SLOT_NUMBER.getValue(), responsePrimitiveTlvList));
			memoryInfo.setLinearFreeMemory(frameBuilder.getIntValueAtTag(
					(byte) PersistentMemoryTags.LINEAR_FREE_MEMORY.getValue(), responsePrimitiveTlvList));
			memoryInfo.setTotalMemory(frameBuilder.getIntValueAtTag(
					(byte) PersistentMemoryTags.TOTAL_MEMORY.getValue(), responsePrimitiveTlvList));
		}
		// Returns null when there was no reply or the reply was empty, and callers must check for
		// that.
		return memoryInfo;
	}

	// checks whether the reply contains the given tag
	protected boolean checkForTag(byte tag, List<HIDCommandRequest.Tlv_s> responsePrimitiveTlvList) {
		// Stays false for an empty list, so an empty reply never counts as holding any tag.
		boolean result = false;
		// A linear scan that stops at the first TLV whose tag equals the given byte; later
		// duplicates are not checked.
		for (int index = 0; index < responsePrimitiveTlvList.size(); index++) {
			HIDCommandRequest.Tlv_s recordToAnalyze = responsePrimitiveTlvList.get(index);
			if (recordToAnalyze.getTag() == tag) {
				result = true;
				break;
			}
		}
		return result;
	}

	// checks whether the reply contains the acknowledge tag
	public boolean checkForAcknowkedgement(List<HIDCommandRequest.Tlv_s> responsePrimitiveTlvList) {
		// An acknowledgement means at least one reply TLV is tagged 0xFF. The value inside that
		// TLV is not examined.
		return checkForTag(ACKNOWLEDGE_TAG, responsePrimitiveTlvList);
	}

	// core special command tags
	private enum CoreSpecialCommmands {
		/**
		 * Only CHANGE_BAUD_RATE (0x00) is defined. It becomes the TLV tag under the CORE_COMMAND
		 * and SpecialCommands oID.
		 */
		CHANGE_BAUD_RATE(ByteUtils.intToByte(0x00));

		private CoreSpecialCommmands(byte value) {
			this.value = value;
		}

		private byte value;

		public byte getValue() {
			return value;
		}
	}

	/**
	 * The TLV sent carries two zero value bytes, and the Baudrate argument is not placed in the
	 * frame.
	 */
	public boolean coreCommandChangeBaudRate(int Baudrate) throws CommunicationException, R3CommandsException {
		byte[] oID = { HIDCommand.HIDCommandType.CORE_COMMAND.value, CoreCmdTag.SpecialCommands.value };
		HIDCommandRequest commandRequest = new HIDCommandRequest(oID);
		// The request address is the CORE_COMMAND byte followed by the SpecialCommands core tag.
		commandRequest.addTlv(CoreSpecialCommmands.CHANGE_BAUD_RATE.value, (byte) 0x00, (byte) 0x00);
		byte[] commandFrame = frameBuilder.encodeFrame(commandRequest);

		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId, "coreCommandChangeBaudRate"));
		// The encoded core request is wrapped with the SAM command type.
		SimpleAsnCommand asnCommand = new SimpleAsnCommand(commandFrame, HIDCommand.HIDCommandType.SAM_COMMAND);
		sendReaderCommand(asnCommand);
		// The reply is not examined, so true is returned whenever no exception is thrown.
		return true;
	}

	public boolean coreCommandDelayReset(int Delay) throws CommunicationException, R3CommandsException {
		// The fixed message ends in two placeholder bytes at indexes 10 and 11, which are filled
		// with the delay just below.
		byte[] message1 = { ByteUtils.intToByte(0x44), ByteUtils.intToByte(0x01), ByteUtils.intToByte(0x44),
				ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0xA5),
				ByteUtils.intToByte(0x04), ByteUtils.intToByte(0x8E), ByteUtils.intToByte(0x02), ByteUtils.intToByte(0x00),
				ByteUtils.intToByte(0x00) };

		// the delay goes into the last two bytes, high byte first
		message1[10] = (byte) (Delay >> 8);
		// Only the low 16 bits of Delay are sent. Delay 1000 becomes 0x03, 0xE8. Delay 70000
		// (0x11170) becomes 0x11, 0x70, so 4464 is sent.
		message1[11] = (byte) (Delay & 0xff);
		// The message with the delay filled in is wrapped in a UART frame.
		byte[] commandFrame = new HIDReaderUARTFrameBuilder().encode(message1);

		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId, "coreCommandDelayReset"));
		SimpleAsnCommand asnCommand = new SimpleAsnCommand(commandFrame, HIDCommand.HIDCommandType.SAM_COMMAND);
		byte[] commandResponseFrame = sendReaderCommand(asnCommand);
		HIDCommandResponse response = frameBuilder.decodeFrame(commandResponseFrame, ByteUtils.intToByte(0xFF),
				null);

		// for the reply we put command list to analyze
		List<HIDCommandRequest.Tlv_s> responsePrimitiveTlvList = response.getResponsePrimitiveTlvList();
		// Returns true only when the reply carries a TLV tagged 0xFF, so an empty reply after a
		// timeout gives false.
		if (checkForAcknowkedgement(responsePrimitiveTlvList)) {
			return true;
		}
		return false;
	}

	// sends one of the predefined core messages; unknown ids are skipped
	public boolean coreCommandStatic(int MessageID, Boolean WaitOnReply) throws CommunicationException,
			R3CommandsException {
		byte[] message;
		// Chooses one of three fixed messages by MessageID. Each message is wrapped in a UART
		// frame and sent the same way.
		switch (MessageID) {
		case 1:
			message = new byte[] { ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x12), ByteUtils.intToByte(0x44),
					ByteUtils.intToByte(0x01), ByteUtils.intToByte(0x44), ByteUtils.intToByte(0x00),
					ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0xA5),
					ByteUtils.intToByte(0x0A), ByteUtils.intToByte(0x8C), ByteUtils.intToByte(0x08),
					ByteUtils.intToByte(0xFF), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x05),
					ByteUtils.intToByte(0x01), ByteUtils.intToByte(0x02), ByteUtils.intToByte(0x00),
					ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x8B),
					ByteUtils.intToByte(0x07) };
			break;
		case 2:
			message = new byte[] { ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x11), ByteUtils.intToByte(0x44),
					ByteUtils.intToByte(0x01), ByteUtils.intToByte(0x44), ByteUtils.intToByte(0x00),
					ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0xA5),
					ByteUtils.intToByte(0x09), ByteUtils.intToByte(0x8C), ByteUtils.intToByte(0x07),
					ByteUtils.intToByte(0x01), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x04),
					ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x40),
					ByteUtils.intToByte(0x00), ByteUtils.intToByte(0xC5), ByteUtils.intToByte(0x82) };
			break;
		case 3:
			message = new byte[] { ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x11), ByteUtils.intToByte(0x44),
					ByteUtils.intToByte(0x01), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x00),
					ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0xA5),
					ByteUtils.intToByte(0x09), ByteUtils.intToByte(0x8C), ByteUtils.intToByte(0x07),
					ByteUtils.intToByte(0x09), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x04),
					ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x40),
					ByteUtils.intToByte(0x01), ByteUtils.intToByte(0xAB), ByteUtils.intToByte(0xFE) };
			break;
		default:
			// Any id other than 1, 2 or 3 returns true without sending anything, so a caller
			// cannot tell an unknown id from a success.
			return true;
		}
		// All three messages go through the same UART wrapping, default timeout and
		// acknowledgement check.
		byte[] commandFrame = new HIDReaderUARTFrameBuilder().encode(message);

		LOGGER.info("ProxCard - Command - coreCommandStatic # " + MessageID);
		SimpleAsnCommand asnCommand = new SimpleAsnCommand(commandFrame, HIDCommand.HIDCommandType.SAM_COMMAND);
		// Uses the default reader command timeout; the WaitOnReply argument does not change this
		// path.
		byte[] commandResponseFrame = sendReaderCommand(asnCommand);
		HIDCommandResponse response = frameBuilder.decodeFrame(commandResponseFrame, ByteUtils.intToByte(0xFF),
				null);

		// for the reply we put command list to analyze
		List<HIDCommandRequest.Tlv_s> responsePrimitiveTlvList = response.getResponsePrimitiveTlvList();
		checkForAcknowkedgement(responsePrimitiveTlvList);
		// Success means the decoded reply holds a TLV tagged 0xFF.
		if (checkForAcknowkedgement(responsePrimitiveTlvList)) {
			return true;
		}
		return false;
	}

	// reads the info of the given segment from the SAM
	public SamResponseGetSegmentInfo samCommandGetSegmentInfo(byte segmentNumber) {
		// Created up front, so a result is always returned, even when the reply is empty.
		SamResponseGetSegmentInfo segmentInfo = new SamResponseGetSegmentInfo();

		// prepare sam command
		byte[] oID = { HIDCommand.HIDCommandType.SAM_COMMAND.value, SAMCmdTag.GetInterpreterCommand.value };
		HIDCommandRequest commandRequest = new HIDCommandRequest(oID);
		// The GET_SEGMENT_INFO TLV carries two value bytes: 0x01, then the requested segment
		// number.
		commandRequest.addTlv(InterpreterCommandsTags.GET_SEGMENT_INFO.value, (byte) 0x01, segmentNumber);
		byte[] commandFrame = frameBuilder.encodeFrame(commandRequest);

		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId, "samCommandGetSegmentInfo"));
		SimpleAsnCommand asnCommand = new SimpleAsnCommand(commandFrame, HIDCommand.HIDCommandType.SAM_COMMAND);
		// A fixed 2000 ms timeout is used rather than a value from CommunicationSettings.
		byte[] commandResponseFrame = sendReaderCommand(asnCommand, 2000);
		HIDCommandResponse response = frameBuilder.decodeFrame(commandResponseFrame, ByteUtils.intToByte(0xFF),
				oID);

		// for the reply we put command list to analyze
		List<HIDCommandRequest.Tlv_s> responsePrimitiveTlvList = response.getResponsePrimitiveTlvList();

		// Number and hive code are read as ints from tags 0 and 3 of the reply.
		segmentInfo.setNumber(frameBuilder.getIntValueAtTag((byte) SegmentInfoTags.NUMBER.getValue(),
				responsePrimitiveTlvList));
		segmentInfo.setHiveCode(frameBuilder.getIntValueAtTag((byte) SegmentInfoTags.HIVECODE.getValue(),
				responsePrimitiveTlvList));
		// The type byte from tag 1 is stored twice: mapped to a SegmentType and as the raw byte.
		byte typeId = frameBuilder.getByteValueAtTag((byte) SegmentInfoTags.TYPE.getValue(),
				responsePrimitiveTlvList);
		// A type byte outside 0 to 5 gives a null type, but setTypeID below still keeps the raw
		// value.
		segmentInfo.setType(SegmentType.fromValue(typeId));
		segmentInfo.setTypeID(typeId);

		byte[] nameArray = frameBuilder.getByteArrayValueAtTag((byte) SegmentInfoTags.NAME.getValue(),
				responsePrimitiveTlvList);
		// The name bytes from tag 2 become a String using the platform default charset.
		segmentInfo.setName(new String(nameArray));
		return segmentInfo;
	}

	// function which gets the version info of the core
	public CoreResponseGetVersionInfo coreCommandGetVersionInfo() {

		// The request holds the core GetVersionInfo tag with two zero value bytes under a one-byte
		// CORE_COMMAND oID.
		byte[] oID = { HIDCommand.HIDCommandType.CORE_COMMAND.getValue() };
		HIDCommandRequest commandRequest = new HIDCommandRequest(oID);
		byte commandTag = CoreCmdTag.GetVersionInfo.getValue();
		commandRequest.addTlv(commandTag, (byte) 0x00, (byte) 0x00);

		// encode the frame
		byte[] commandFrame = frameBuilder.encodeFrame(commandRequest);

		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId, "coreCommandGetVersionInfo"));
		SimpleAsnCommand asnCommand = new SimpleAsnCommand(commandFrame, HIDCommand.HIDCommandType.SAM_COMMAND);
		// Uses the core command timeout from CommunicationSettings.
		byte[] commandResponseFrame = sendReaderCommand(asnCommand,
				CommunicationSettings.INSTANCE.getCoreCommandTimeout());

		// tell the frame builder which command the reply belongs to
		frameBuilder.setCurrentCommand(commandTag);

		HIDCommandResponse response = frameBuilder.decodeFrame(commandResponseFrame, ByteUtils.intToByte(0xFF),
				oID);

		// for the reply we put command list to analyze
		List<HIDCommandRequest.Tlv_s> responsePrimitiveTlvList = response.getResponsePrimitiveTlvList();

		// Version and firmware id are kept as raw byte arrays, tags 0 and 1, with no conversion.
		byte[] coreVersion = frameBuilder.getByteArrayValueAtTag(CoreResponseVersionInfoTags.VERSION.getValue(),
				responsePrimitiveTlvList);
		byte[] firmwareId = frameBuilder.getByteArrayValueAtTag(CoreResponseVersionInfoTags.FIRMWAREID.getValue(),
				responsePrimitiveTlvList);
		// The CPU type (tag 2) and board type (tag 3) are single bytes that are mapped to enums
		// below.
		byte coreCpuType = frameBuilder.getByteValueAtTag(CoreResponseVersionInfoTags.CORECPUTYPE.getValue(),
				responsePrimitiveTlvList);
		byte coreBoardType = frameBuilder.getByteValueAtTag(CoreResponseVersionInfoTags.COREBOARDTYPE.getValue(),
				responsePrimitiveTlvList);

		// Either enum can be null. A CPU byte of 2 matches no CoreCpuType (its values are 0, 1, 3
		// and 4), and a board byte above 2 matches no CoreBoard.
		CoreResponseGetVersionInfo data = new CoreResponseGetVersionInfo(coreVersion, firmwareId,
				CoreCpuType.fromValue(coreCpuType), CoreBoard.fromValue(coreBoardType));

		return data;
	}

	// function to fetch the reader ble firmware version
	public byte[] getBleFirmwareVersion() {
		// The oID marks the BLE command type for decoding, although the command is sent with the
		// SAM command type.
		byte[] oID = { HIDCommand.HIDCommandType.BLE_COMMAND.getValue() };
		// Stays null unless the reply holds TLVs and the frame builder reports no error.
		byte[] bleVersion = null;
		// A fixed message that is wrapped in a UART frame below; the TLV request built after it
		// only provides the tag for setCurrentCommand.
		byte[] message = { ByteUtils.intToByte(0x44), ByteUtils.intToByte(0x54), ByteUtils.intToByte(0x44),
				ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0xAa),
				ByteUtils.intToByte(0x0f), ByteUtils.intToByte(0x04), ByteUtils.intToByte(0x06), ByteUtils.intToByte(0x44),
				ByteUtils.intToByte(0x2d), ByteUtils.intToByte(0x44), ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x00),
				ByteUtils.intToByte(0x00), ByteUtils.intToByte(0x02), ByteUtils.intToByte(0x01), ByteUtils.intToByte(0x2d),
				ByteUtils.intToByte(0xB5), ByteUtils.intToByte(0x02), ByteUtils.intToByte(0x80), ByteUtils.intToByte(0x00),

		};
		HIDCommandRequest commandRequest = new HIDCommandRequest(oID);
		byte commandTag = BleCmdTag.GET_BLE_MODULE_VER.getValue();
		commandRequest.addTlv(commandTag, (byte) 0x00, (byte) 0x00);
		// A fresh UART builder wraps the fixed message; the shared presentation builder is not
		// involved in this step.
		byte[] commandFrame = new HIDReaderUARTFrameBuilder().encode(message);
		SimpleAsnCommand asnCommand = new SimpleAsnCommand(commandFrame, HIDCommand.HIDCommandType.SAM_COMMAND);
		// A fixed 2000 ms timeout is used for this command.
		byte[] commandResponseFrame = sendReaderCommand(asnCommand, 2000);

		// tell the frame builder which command the reply belongs to
		frameBuilder.setCurrentCommand(commandTag);
		// (byte) 255 is the same byte as intToByte(0xFF), the target used by the other decodes.
		HIDCommandResponse response = frameBuilder.decodeFrame(commandResponseFrame, (byte) 255, oID);

		// for the reply we put command list to analyze
		List<HIDCommandRequest.Tlv_s> responsePrimitiveTlvList = response.getResponsePrimitiveTlvList();

		// the version is only read when the reply has tags and no error
		HIDReaderPresentationFrameBuilder.HidCommandResponseError error = frameBuilder.getHidCommandResponseError();

		// The version is read only if the reply has at least one TLV and the builder's error
		// number equals erNoError (0xFF).
		if (responsePrimitiveTlvList != null && !responsePrimitiveTlvList.isEmpty()
				&& error.getErrNo() == ErrorCode.erNoError.getValue()) {

			// The version bytes come from the TLV tagged BLE_VERSION_TAG (0x00).
			bleVersion = frameBuilder.getByteArrayValueAtTag(BLE_VERSION_TAG, responsePrimitiveTlvList);
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId, "The ble reader version detected is: " + HexStringUtils.toHex(bleVersion)));
		} else {
			// log the error and give the reader time to recover
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId, "Got error response for ble version info command. Error number: , Error data,  Error Description " + error.getErrNo() + " " + error.getErrData() + " " + error.getErrDesc()));
			// On failure the thread sleeps for the configured unresponsive time before returning
			// null, which gives the reader time before the next command.
			initializationDelay(CommunicationSettings.INSTANCE.getBleVerCmdFailureReaderUnresponsiveDuration());
		}

		// Null means no usable reply; callers must check for it before using the bytes.
		return bleVersion;
	}

	// enum which holds the reader error codes
	public enum ErrorCode {
		/**
		 * Reader error numbers as signed bytes. sendApduConfigFile and getBleFirmwareVersion
		 * compare the builder's error number against erNoError.
		 */
		erCommunicationError(ByteUtils.intToByte(0x00)), erCardNotFound(ByteUtils.intToByte(0x01)),
		erNotSupported(ByteUtils.intToByte(0x03)),
		erTlvNotFound(ByteUtils.intToByte(0x04)), erTlvMalformed(ByteUtils.intToByte(0x05)),
		erIso7816Exception(ByteUtils.intToByte(0x06)),
		erOutOfVolatileMemory(ByteUtils.intToByte(0x08)),

		erOutOfPersistentMemory(ByteUtils.intToByte(0x0D)), // 13
		erStoreFull(ByteUtils.intToByte(0x10)), // 16
		erInvalidStoreOperation(ByteUtils.intToByte(0x11)), // 17
		erstoreAccessLocked(ByteUtils.intToByte(0x12)), // 18
		erSnmpInvalidEngineId(ByteUtils.intToByte(0x15)), // 21
		erSmnpInvalidMessageSecurityFlags(ByteUtils.intToByte(0x16)), // 22
		erSnmpInvalidMessageVersion(ByteUtils.intToByte(0x17)), // 23
		erSnmpInsifficientBuffer(ByteUtils.intToByte(0x18)), // 24
		erSnmpInvalidMessageAuthentication(ByteUtils.intToByte(0x19)), // 25
		erSnmpInvalidUsername(ByteUtils.intToByte(0x1C)), // 28
		erSnmpInvalidMessage(ByteUtils.intToByte(0x1D)), // 29
		erSnmpInvalidSecurityModel(ByteUtils.intToByte(0x1E)), // 30

		erApplicationException(ByteUtils.intToByte(0x1F)), // 31
		erSIOError(ByteUtils.intToByte(0x22)), // 34
		erArtemisException(ByteUtils.intToByte(0x3C)), // 60
		erInterpreterError(ByteUtils.intToByte(0x3D)), // 61
		erManagedException(ByteUtils.intToByte(0x3E)), // 62
		erPicoReadBadCheckSum(ByteUtils.intToByte(0x46)), // 70
		erPicoParityError(ByteUtils.intToByte(0x47)), // 71
		erPicoRcvCollision(ByteUtils.intToByte(0x48)), // 72
		erPicoFieldError(ByteUtils.intToByte(0x49)), // 73
		erPicoResponseTimeOut(ByteUtils.intToByte(0x4A)), // 74
		erPicoBufferOverrun(ByteUtils.intToByte(0x4B)), // 75
		erTimeout(ByteUtils.intToByte(0x4C)), // 76
		/**
		 * 0xFF means no error. As a byte it is stored as -1.
		 */
		erNoError(ByteUtils.intToByte(0xFF));

		private ErrorCode(byte value) {
			this.value = value;
		}

		private byte value;

		public byte getValue() {
			return value;
		}

		/**
		 * The stored byte widens to int with its sign, so erNoError matches -1 but not 255.
		 * Callers with an unsigned value must convert it first.
		 */
		public static ErrorCode fromValue(int value) {
			for (ErrorCode e : ErrorCode.values()) {
				if (e.getValue() == value)
					return e;
			}
			return null;
		}
	}

	/**
	 * An inner class, so creating one needs an enclosing service instance. It keeps the given
	 * arrays and enums as passed in.
	 */
	public class CoreResponseGetVersionInfo {
		@Override
		public String toString() {
			// The version prints as hex, while the firmware id prints as a list of signed decimal
			// bytes.
			return "CoreResponseGetVersionInfo [version=" + HexStringUtils.toHex(version) + ", firmwareID="
					+ Arrays.toString(firmwareID) + ", coreCpuType=" + coreCpuType + ", coreBoardType=" + coreBoardType
					+ "]";
		}

		private byte[] version;
		private byte[] firmwareID;
		private CoreCpuType coreCpuType;
		private CoreBoard coreBoardType;

		public CoreResponseGetVersionInfo(byte[] version, byte[] firmwareID, CoreCpuType coreCpuType,
				CoreBoard coreBoardType) {
			super();
			this.version = version;
			this.firmwareID = firmwareID;
			this.coreCpuType = coreCpuType;
			this.coreBoardType = coreBoardType;
		}

		public byte[] getVersion() {
			return version;
		}

		public byte[] getFirmwareID() {
			return firmwareID;
		}

		public CoreCpuType getCoreCpuType() {
			return coreCpuType;
		}

		public CoreBoard getCoreBoardType() {
			return coreBoardType;
		}

	}

	// tags of the core version info response
	public enum CoreResponseVersionInfoTags {
		/**
		 * Tags of the core version reply: 0 version, 1 firmware id, 2 CPU type, 3 board type.
		 */
		VERSION(ByteUtils.intToByte(0x00)), FIRMWAREID(ByteUtils.intToByte(0x01)),
		CORECPUTYPE(ByteUtils.intToByte(0x02)), COREBOARDTYPE(ByteUtils.intToByte(0x03));

		private CoreResponseVersionInfoTags(byte value) {
			this.value = value;
		}

		private byte value;

		public byte getValue() {
			return value;
		}
	}

	// define core cpu types in enum
	public enum CoreCpuType {
		/**
		 * The numbering skips 2, so a CPU byte of 2 maps to no constant and fromValue returns
		 * null.
		 */
		UNKNOWN(0), LPC1114(1), LPC1227(3), LCP12D27(4);
		private int value;

		private CoreCpuType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Returns null when no constant has the given number.
		 */
		public static CoreCpuType fromValue(int value) {
			for (CoreCpuType e : CoreCpuType.values()) {
				if (e.getValue() == value)
					return e;
			}
			return null;

		}
	}

	// define all possible core boards in enum
	public enum CoreBoard {
		/**
		 * Board kinds from tag 3 of the core version reply; numbers above 2 map to null.
		 */
		UNKNOWN(0), PHYSICAL_ACCESS_CONTROL_READER(1), OEMREADER_MODULE(2);

		private int value;

		private CoreBoard(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static CoreBoard fromValue(int value) {
			for (CoreBoard e : CoreBoard.values()) {
				if (e.getValue() == value)
					return e;
			}
			return null;
		}
	}

	// define data class for which holds the response of the sam
	class SamResponseVersionInfo {

		private String majorMinor;
		private byte[] firmwareId;
		private CPUType cpuType;

		@Override
		public String toString() {
			return "SamResponseVersionInfo [majorMinor=" + majorMinor + ", firmwareId="
					+ HexStringUtils.toHex(firmwareId) + ", cpuType=" + cpuType + "]";
		}

		/**
		 * Holds the SAM version as hex text, the raw firmware id and the mapped CPU type, which
		 * may be null.
		 */
		public SamResponseVersionInfo(String majorMinor, byte[] firmwareId, CPUType cpuType) {
			super();
			this.majorMinor = majorMinor;
			this.firmwareId = firmwareId;
			this.cpuType = cpuType;
		}

		public String getMajorMinor() {
			return majorMinor;
		}

		public byte[] getFirmwareId() {
			return firmwareId;
		}

		public CPUType getCpuType() {
			return cpuType;
		}

	}

	// define the names of all interpreter commands in an enum
	private enum InterpreterCommandsTags {
		/**
		 * Interpreter sub-command tags sent under the GetInterpreterCommand oID. GET_ASSEMBLY_INFO
		 * is not sent by any method in this class.
		 */
		GET_SEGMENT_INFO(ByteUtils.intToByte(0x05)), GET_ASSEMBLY_INFO(ByteUtils.intToByte(0x09)),
		GET_PERSISTENT_MEMORY_INFO(ByteUtils.intToByte(0x0A));

		private InterpreterCommandsTags(byte value) {
			this.value = value;
		}

		private byte value;

		public byte getValue() {
			return value;
		}
	}

	// define possible SAM Response Version enum tags
	enum SamResponseVersionInfoTags {
		/**
		 * Tags of the SAM version reply, read by samCommandGetVersionInfo.
		 */
		VERSION(ByteUtils.intToByte(0x00)), FIRMWAREID(ByteUtils.intToByte(0x01)), CPUTYPE(ByteUtils.intToByte(0x02));

		private SamResponseVersionInfoTags(byte value) {
			this.value = value;
		}

		private byte value;

		public byte getValue() {
			return value;
		}
	}

	// define persistent memory storage tags
	enum PersistentMemoryStorageTags {
		/**
		 * Tags of the persistent storage reply; samCommandGetPersistentStorageInfo reads only
		 * FREE_ENTERIES (1).
		 */
		MAX_NUMBER_ENTERIES(0x0), FREE_ENTERIES(0x01), TOTAL_MEMORY(0x02), FREE_MEMORY(0x03), FREE_SPACE(0x04);

		PersistentMemoryStorageTags(int value) {
			this.value = value;
		}

		private int value;

		public int getValue() {
			return value;
		}

		public static PersistentMemoryStorageTags fromValue(int value) {
			for (PersistentMemoryStorageTags e : PersistentMemoryStorageTags.values()) {
				if (e.getValue() == value)
					return e;
			}
			return null;
		}
	}

	/**
	 * A plain holder with public fields and accessors, all starting at 0.
	 * samCommandGetPersistentStorageInfo fills only freeEntries.
	 */
	public class SamResponseGetPersistentMemoryStorageInfo {

		// define persistent storage property
		public int getMaxNumberOfEnteries() {
			return maxNumberOfEnteries;
		}

		/**
		 * The fields are public, so they can be set directly without the setters.
		 */
		public int maxNumberOfEnteries = 0;
		public int freeEntries = 0;
		public int totalMemory = 0;
		public int freeMemory = 0;
		public int freespace = 0;

		public void setMaxNumberOfEnteries(int maxNumberOfEnteries) {
			this.maxNumberOfEnteries = maxNumberOfEnteries;
		}

		public int getFreeEntries() {
			return freeEntries;
		}

		public void setFreeEntries(int freeEntries) {
			this.freeEntries = freeEntries;
		}

		public int getTotalMemory() {
			return totalMemory;
		}

		public void setTotalMemory(int totalMemory) {
			this.totalMemory = totalMemory;
		}

		public int getFreeMemory() {
			return freeMemory;
		}

		public void setFreeMemory(int freeMemory) {
			this.freeMemory = freeMemory;
		}

		public int getFreespace() {
			return freespace;
		}

		public void setFreespace(int freespace) {
			this.freespace = freespace;
		}
	}

	// define target options for reader commands
	private enum HidTarget {

		/**
		 * Target bytes used in decoding and tag lookups. SAM (0x0A) serves as the decode target
		 * for LoadKey and as the serial number tag.
		 */
		NULL(ByteUtils.intToByte((byte) 0x00)), CORE(ByteUtils.intToByte(0x01)), SAM(ByteUtils.intToByte(0x0A)),
		HIGH_FREQUENCY(ByteUtils.intToByte(0x14)), EXTERNAL_APP(ByteUtils.intToByte(0x44));

		private HidTarget(byte value) {
			this.value = value;
		}

		private byte value;

		public byte getValue() {
			return value;
		}
	}

	// define persistent memory tags
	private enum PersistentMemoryTags {
		/**
		 * Tags of the persistent memory reply. samCommandGetPersistentMemoryInfo reads all five as
		 * ints.
		 */
		TOTAL_SLOT_NUMBER(0x00), ALLOCATED_SLOT_NUMBER(0x01), TOTAL_MEMORY(0x02), ALLOCATED_MEMORY(0x03),
		LINEAR_FREE_MEMORY(0x04);

		PersistentMemoryTags(int value) {
			this.value = value;
		}

		private int value;

		public int getValue() {
			return value;
		}

		public static PersistentMemoryTags fromValue(int value) {
			for (PersistentMemoryTags e : PersistentMemoryTags.values()) {
				if (e.getValue() == value)
					return e;
			}
			return null;
		}
	}

	/**
	 * Result of samCommandGetPersistentMemoryInfo. Its accessors are final, and its public fields
	 * can also be set directly.
	 */
	public class SamResponseGetPersistentMemoryInfo {

		// define properties
		public final int getTotalSlotNumber() {
			return totalSlotNumber;
		}

		public final void setTotalSlotNumber(int totalSlotNumber) {
			this.totalSlotNumber = totalSlotNumber;
		}

		public final int getAllocatedSlotNumber() {
			return allocatedSlotNumber;
		}

		public final void setAllocatedSlotNumber(int allocatedSlotNumber) {
			this.allocatedSlotNumber = allocatedSlotNumber;
		}

		public final int getTotalMemory() {
			return totalMemory;
		}

		public final void setTotalMemory(int totalMemory) {
			this.totalMemory = totalMemory;
		}

		public final int getAllocatedMemory() {
			return allocatedMemory;
		}

		public final void setAllocatedMemory(int allocatedMemory) {
			this.allocatedMemory = allocatedMemory;
		}

		public final int getLinearFreeMemory() {
			return linearFreeMemory;
		}

		public final void setLinearFreeMemory(int linearFreeMemory) {
			this.linearFreeMemory = linearFreeMemory;
		}

		/**
		 * Every field starts at 0, and samCommandGetPersistentMemoryInfo sets all five from the
		 * reply.
		 */
		public int totalSlotNumber = 0;
		public int allocatedSlotNumber = 0;
		public int totalMemory = 0;
		public int allocatedMemory = 0;
		public int linearFreeMemory = 0;
	}

	// define segment info tags
	private enum SegmentInfoTags {
		/**
		 * Tags of the segment info reply: number 0, type 1, name 2, hive code 3.
		 */
		NUMBER(0), TYPE(1), NAME(2), HIVECODE(3);

		SegmentInfoTags(int value) {
			this.value = value;
		}

		private int value;

		public int getValue() {
			return value;
		}
	}

	/**
	 * Result of samCommandGetSegmentInfo. It keeps both the mapped type, which may be null, and
	 * the raw type byte.
	 */
	public class SamResponseGetSegmentInfo {

		// define segment info properties
		private int number;
		/**
		 * Kept beside Type so that a type byte with no SegmentType constant is not lost.
		 */
		private byte typeID;
		private SegmentType Type;
		private String Name;
		private int hiveCode;

		// getters and setters
		public final int getNumber() {
			return number;
		}

		public final void setNumber(int number) {
			this.number = number;
		}

		public final byte getTypeID() {
			return typeID;
		}

		public final void setTypeID(byte typeID) {
			this.typeID = typeID;
		}

		public final SegmentType getType() {
			return Type;
		}

		public final void setType(SegmentType type) {
			Type = type;
		}

		public final String getName() {
			return Name;
		}

		public final void setName(String name) {
			Name = name;
		}

		public final int getHiveCode() {
			return hiveCode;
		}

		public final void setHiveCode(int hiveCode) {
			this.hiveCode = hiveCode;
		}
	}



	/**
	 * Returns the core version bytes of a version result as hex text.
	 */
	String getCoreVersionHex(CoreResponseGetVersionInfo coreVer) {
		return HexStringUtils.toHex(coreVer.getVersion());
	}

	/**
	 * Board revision numbers. Both main and samCommandGetBoardRevision read the revision byte from
	 * reply tag 0x01.
	 */
	enum CoreBoredRevision {
		UNKNOWN(0), RevA(1), RevB(2);

		private CoreBoredRevision(int value) {
			this.value = value;
		}

		private int value;

		public int getValue() {
			return value;
		}

		/**
		 * Returns null for a revision number outside 0 to 2.
		 */
		public static CoreBoredRevision fromValue(int value) {
			for (CoreBoredRevision e : CoreBoredRevision.values()) {
				if (e.getValue() == value)
					return e;
			}
			return null;

		}
	}

	/**
	 * Board type numbers read from reply tag 0x81 in the board revision reply.
	 */
	enum BoredType {
		UNKNOWN(0), PhysicalAccessControPAC(1), OEMReaderModule(2);

		private BoredType(int value) {
			this.value = value;
		}

		private int value;

		public int getValue() {
			return value;
		}

		public static BoredType fromValue(int value) {
			for (BoredType e : BoredType.values()) {
				if (e.getValue() == value)
					return e;
			}
			return null;

		}
	}

	/**
	 * Result of samCommandGetBoardRevision. Either field can be null when the reply byte matches
	 * no constant.
	 */
	public class BoardRevInfo {
		public BoredType getBoardType() {
			return boardType;
		}

		public void setBoardType(BoredType boardType) {
			this.boardType = boardType;
		}

		public CoreBoredRevision getBoardRevision() {
			return boardRevision;
		}

		public void setBoardRevision(CoreBoredRevision boardRevision) {
			this.boardRevision = boardRevision;
		}

		@Override
		public String toString() {
			return "BoardRevInfo [boardType=" + boardType + ", boardRevision=" + boardRevision + "]";
		}

		private BoredType boardType;
		private CoreBoredRevision boardRevision;
	}

	/**
	 * Decodes a fixed sample reply offline with a local frame builder and prints the board
	 * revision, with no door or reader involved.
	 */
	public static void main(String[] args) {

		byte[] oID = { HIDCommand.HIDCommandType.CORE_COMMAND.value };

		HIDReaderPresentationFrameBuilder frameBuilder = new HIDReaderPresentationFrameBuilder();
		// A hard-coded reply frame that is decoded exactly as a live board revision reply would
		// be.
		byte[] commandResponseFrame = HexStringUtils.toByteArray("0012014400000000BD82000882068001028101026B56");

		// set the board revision command to the core
		byte commandTag = CoreCmdTag.GetBoardRevision.getValue();

		HIDCommandRequest commandRequest = new HIDCommandRequest(oID);
		commandRequest.addTlv(commandTag, (byte) 0x00, (byte) 0x00);

		// As in the live method, the current command is set before decoding so the sample is read
		// as a GetBoardRevision reply.
		frameBuilder.setCurrentCommand(commandTag);
		HIDCommandResponse response = frameBuilder.decodeFrame(commandResponseFrame, ByteUtils.intToByte(0xFF),
				oID);
		// for the reply we put command list to analyze
		List<HIDCommandRequest.Tlv_s> responsePrimitiveTlvList = response.getResponsePrimitiveTlvList();
		// get the bored type
		BoredType.fromValue(frameBuilder.getByteValueAtTag(ByteUtils.intToByte(0x81),
				responsePrimitiveTlvList));

		// The revision comes from tag 0x01 and prints as null if the byte matches no
		// CoreBoredRevision.
		CoreBoredRevision boredRevision = CoreBoredRevision.fromValue(
				frameBuilder.getByteValueAtTag(ByteUtils.intToByte((byte) 0x01), responsePrimitiveTlvList));
		System.out.println(boredRevision);

	}

	// core get board revision
	public BoardRevInfo samCommandGetBoardRevision(String serialNumber2) throws CommunicationException, R3CommandsException {
		
		// The request holds the GetBoardRevision core tag with two zero value bytes under a
		// one-byte CORE_COMMAND oID.
		byte[] oID = { HIDCommand.HIDCommandType.CORE_COMMAND.value };
		HIDCommandRequest commandRequest = new HIDCommandRequest(oID);
		

		// set the board revision command to the core
		byte commandTag = CoreCmdTag.GetBoardRevision.getValue();
		// The TLV request is encoded by the presentation frame builder, and the encoded frame is
		// what gets sent.
		commandRequest.addTlv(commandTag, (byte) 0x00, (byte) 0x00);

		// encode the frame
		byte[] commandFrame = frameBuilder.encodeFrame(commandRequest);

		LOGGER.info(serialNumber + " - ProxCard - Command - samCommandGetBoardRevision");
		SimpleAsnCommand asnCommand = new SimpleAsnCommand(commandFrame, HIDCommand.HIDCommandType.CORE_COMMAND);
		// A fixed 2000 ms timeout is used for this command.
		byte[] commandResponseFrame = sendReaderCommand(asnCommand, 2000);

		// tell the frame builder which command the reply belongs to
		frameBuilder.setCurrentCommand(commandTag);

		HIDCommandResponse response = frameBuilder.decodeFrame(commandResponseFrame, ByteUtils.intToByte(0xFF),
				oID);

		// for the reply we put command list to analyze
		List<HIDCommandRequest.Tlv_s> responsePrimitiveTlvList = response.getResponsePrimitiveTlvList();

		// now fill the board revision info
		BoardRevInfo info = new BoardRevInfo();
		// The board type is read from the TLV tagged 0x81, and a byte outside 0 to 2 gives null.
		BoredType boardType = BoredType.fromValue(frameBuilder.getByteValueAtTag(ByteUtils.intToByte(0x81),
				responsePrimitiveTlvList));

		// The revision is read from the TLV tagged 0x01, and a byte outside 0 to 2 gives null.
		CoreBoredRevision boredRevision = CoreBoredRevision.fromValue(
				frameBuilder.getByteValueAtTag(ByteUtils.intToByte((byte) 0x01), responsePrimitiveTlvList));

		info.setBoardType(boardType);
		info.setBoardRevision(boredRevision);
		return info;

	}


	/**
	 * Both arguments are hex text. The key is loaded as PERSISTENT with its value included, and no
	 * access rights or role are sent.
	 */
	public boolean loadKey(String keyOid,String key){
		byte[] _key = HexStringUtils.toByteArray(key);
		byte[] _keyOid = HexStringUtils.toByteArray(keyOid);		
		// Returns true when the reader's reply has any TLVs, as decided in
		// samCommandCardApiLoadKey.
		return samCommandCardApiLoadKey(CardLoadKey_Persistence.PERSISTENT, _keyOid, true, _key, false, CardLoadKey_AccessRights.END_USER, false, CardLoadKey_Role.END_USER);
	}

	/**
	 * Returns the error state of the shared frame builder as left by the most recent decode on
	 * this instance.
	 */
	public HIDReaderPresentationFrameBuilder.HidCommandResponseError getHidCommandResponseError() {
		return frameBuilder.getHidCommandResponseError();
	}

	/**
	 * Sends one of two fixed request messages, chosen by isR8, and returns the raw reply without
	 * decoding it.
	 */
	public byte[] getDataModelsProtocolOrderedTable(boolean isR8) throws CommunicationException, R3CommandsException {
		byte[] DataModelRequestMessage;
		// The two hex messages are sent as they are, with no UART or presentation framing added.
		if(isR8)
		{
			DataModelRequestMessage = HexStringUtils
					.toByteArray("005D440A44000000A07594733071020103301102043E7B89D0020202F4040104020201010418301604040301070502010002010004040301070404000400301F04000400A01902043E7B89D0020100020100300B30090605030107015F05006AE7");

		}
		else
		{
			DataModelRequestMessage = HexStringUtils
					.toByteArray("005D440A44000000A07594733071020103301102043E7B89D0020202F4040104020201010418301604040301070502010002010004040301070404000400301F04000400A01902043E7B89D0020100020100300B3009060503010701540500CCCE");
		}
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId, "ProxCard - Command - getDataModelsProtocolOrderedTable for R8: " + isR8));

		// The fixed message is wrapped with the CORE_COMMAND type.
		SimpleAsnCommand asnCommand = new SimpleAsnCommand(DataModelRequestMessage, HIDCommand.HIDCommandType.CORE_COMMAND);

		// A fixed 2000 ms timeout is used. An empty array means no reply arrived within the send
		// attempts.
		byte[] commandResponse = sendReaderCommand(asnCommand, 2000);
		return commandResponse;
	}
}
