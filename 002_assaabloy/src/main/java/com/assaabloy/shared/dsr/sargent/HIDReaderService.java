/*
 * Drives a card reader reached through a lock's serial tunnel. R3 prox-config commands sent
 * through the door agent open and close the tunnel and set its baud rate. Inside the tunnel,
 * HIDReaderApplicationService exchanges SAM and core commands to read versions, upload SAM, core,
 * assembly and APDU files, and load keys. Tunnel state is published as moderator session
 * attributes, which openTunnel, closeReaderTunnel, closeExternalReaderTunnel and
 * switchProxReaderTunnelBaudrate set and remove. Reader operations assume openExternalTunnel has
 * run and are followed by closeExternalReaderTunnel, as configure does; a baud change is a close
 * and reopen of the tunnel. Uploads retry whole files after resets and tunnel reopens, record
 * progress in the access point's reader firmware details status, and write verified core and SAM
 * revisions back as access point attributes.
 */
package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.exception.DoorCommunicationException;
import com.assaabloy.shared.dsr.exception.DoorTimeoutCommunicationException;
import com.assaabloy.shared.dsr.exception.HidReaderServiceException;
import com.assaabloy.shared.dsr.exception.HidResponseError;
import com.assaabloy.shared.dsr.exception.R3CommandsException;
import com.assaabloy.shared.dsr.hid.AssemblyFileUploadData;
import com.assaabloy.shared.dsr.hid.Baudrate;
import com.assaabloy.shared.dsr.hid.ProxTunnelModeSettings;
import com.assaabloy.shared.dsr.hid.ReaderFirmwareFileUploadData;
import com.assaabloy.shared.dsr.model.external.ReaderFirmwareInfo;
import com.assaabloy.shared.dsr.model.external.common.DescriptorEnums.DescriptorItemId;
import com.assaabloy.shared.dsr.model.external.common.DescriptorEnums.PivPacCardDataType;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.sargent.HIDCommandRequest.Tlv_s;
import com.assaabloy.shared.dsr.sargent.HIDReaderApplicationService.BoardRevInfo;
import com.assaabloy.shared.dsr.sargent.HIDReaderApplicationService.CPUType;
import com.assaabloy.shared.dsr.sargent.HIDReaderApplicationService.CoreBoredRevision;
import com.assaabloy.shared.dsr.sargent.HIDReaderApplicationService.CoreCpuType;
import com.assaabloy.shared.dsr.sargent.HIDReaderApplicationService.CoreResponseGetVersionInfo;
import com.assaabloy.shared.dsr.sargent.HIDReaderApplicationService.ErrorCode;
import com.assaabloy.shared.dsr.sargent.HIDReaderApplicationService.SamResponseGetPersistentMemoryInfo;
import com.assaabloy.shared.dsr.sargent.HIDReaderApplicationService.SamResponseGetPersistentMemoryStorageInfo;
import com.assaabloy.shared.dsr.sargent.HIDReaderApplicationService.SamResponseGetSegmentInfo;
import com.assaabloy.shared.dsr.sargent.HIDReaderApplicationService.SamResponseVersionInfo;
import com.assaabloy.shared.dsr.sargent.asn.command.AsnCommand;
import com.assaabloy.shared.dsr.sargent.asn.command.SimpleAsnCommand;
import com.assaabloy.shared.dsr.sargent.hid.HIDReaderPresentationFrameBuilder;
import com.assaabloy.shared.dsr.sargent.hid.HIDReaderPresentationFrameBuilder.HidCommandResponseError;
import com.assaabloy.shared.dsr.sargent.hid.HIDReaderUARTFrameBuilder;
import com.assaabloy.shared.dsr.sargent.hid.HidFileUtil;
import com.assaabloy.shared.dsr.sargent.hid.IOUtils;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderCardType;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandProxReaderConfig;
import com.assaabloy.shared.dsr.sargent.r3.generated.ProxreaderConfigItem;
import com.assaabloy.shared.dsr.sargent.r3.generated.ResponseType;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ProxReaderConfigParameterValue;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;
import com.assaabloy.shared.dsr.sargent.util.HumanInterface;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.naming.CommunicationException;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HIDReaderService {

	/**
	 * Joins several APDU file paths into one string in configure, and
	 * sendApduFileWithExternalTunnel splits them apart again. A semicolon has no special meaning
	 * in a regular expression, so String.split treats it literally.
	 */
	private static final String FILE_SPLIT_REGEX = ";";

	/**
	 * One of the APDU files configure picks for a PIV descriptor. Each is resolved under
	 * DSR_HOME_DIRECTORY/SE32, and this one is appended only when nistPiv is true.
	 */
	private static final String NIST_PIV_DESFIRE_CSN_APDU = "NIST_PIV_DesFire_CSN.apdu";

	/**
	 * Chosen in configure when the descriptor's card data type equals PivPacCardDataType.BCD_MSB.
	 * The 200 file is for RAW_200_BIT and the 075 file for every other data type.
	 */
	private static final String R8_3_PIV_128_APDU = "R8.3_PIV_128.apdu";

	private static final String R8_3_PIV_200_APDU = "R8.3_PIV_200.apdu";

	private static final String R8_3_PIV_75_APDU = "R8.3_PIV_075.apdu";

	/**
	 * Written as core CPU type or board type by loadBasicInformation when the core version reply
	 * has no value for that field.
	 */
	private static final String UNKNOWN = "Unknown";

	/**
	 * Matched case-sensitively against each segment name as the reader returns it, before
	 * lowercasing; any match marks the reader as FeliCa in loadBasicInformation.
	 */
	private static final String  FELICA_STRING= "BlackboardApp_app";
	
	
	private static final String ICLASS_SE_HEADER_STRING = "440144000000";
	private static final String BER_ENCODED_TAG_STRING_A58200 = "A58200";
	private static final String BER_ENCODED_TAG_STRING_8C8200 = "8C8200";
	private static final String LINE_HEADER_STRING_6A84  = "6A84";
	private static final String LINE_HEADER_STRING_6F03  = "6F03";
	private static final String LINE_HEADER_STRING_6F05  = "6F05";
	private static final String OCTET_STRING_ENCODING_PREFIX = "0482";
	
	/**
	 * Lines of an SNMP file that start with this bracket, or that equal "1.0", "9000" or "6381",
	 * are not sent; every other line is one message. The two status constants also serve as the
	 * reply codes tested in the upload loops.
	 */
	private static final char SQ_BRACKET_START = '[';
	private static final String STRING_1_0 = "1.0";
	private static final String LINE_HEADER_STRING_6381 = "6381";
	private static final String LINE_HEADER_STRING_9000 = "9000";
	
	/**
	 * checkDeviceVersion treats an expected version equal to this, ignoring case, as nothing to
	 * compare and reports a match without querying the reader.
	 */
	public static final String UNKNOWN_READER_FW_VERSION = "????";
	
	/**
	 * Named logger shared by all instances. Most messages go through HidFileUtil.log, which adds
	 * the access point id, serial number and session id held by this instance.
	 */
	private static final Logger LOGGER = LogManager.getLogger("readerLogger");
	/**
	 * Lowercased because loadBasicInformation lowercases segment names before checkForPiv tests
	 * exact list membership; a mixed-case constant would never match.
	 */
	private static final CharSequence CHUID_APP = "ChuidApp".toLowerCase();

	/**
	 * Used only by sendAssemblyFile, which decodes each assembly line into TLVs so that the first
	 * tag of the message can be inspected.
	 */
	private final HIDReaderPresentationFrameBuilder frameBuilder = new HIDReaderPresentationFrameBuilder();
	/**
	 * Status marker added to the access point's reader firmware details when a SAM file push fails
	 * or is left unfinished. It is removed again after a later upload with samBootLoader true
	 * succeeds.
	 */
	private static final String SAM_BOOT_LOADER = "samBootLoader";//NOSONAR

	/**
	 * Every lock command, session attribute and database update in this class goes through this
	 * agent.
	 */
	SargentDoorAgent sargentDoorAgent;
	/**
	 * The id, serial number and session id are looked up once in the constructor and then used for
	 * log context, progress records and database updates.
	 */
	String accessPointId;
	String serialNumber;
	Long sessionId;
	
	/**
	 * Created once per instance and shared by all methods. Methods call getHidCommandResponseError
	 * right after the command whose result they check, before sending the next one.
	 */
	HIDReaderApplicationService applicationService;

	public SargentDoorAgent getSargentDoorAgent() {
		return sargentDoorAgent;
	}
	
	
	public HIDReaderApplicationService getApplicationService() {
		return applicationService;
	}

	/**
	 * The agent must already know its middleware door id and the access point for it, because the
	 * serial number lookup dereferences the result of getAccessPoint.
	 */
	public HIDReaderService(SargentDoorAgent sargentDoorAgent) {
		this.sargentDoorAgent = sargentDoorAgent;
		this.accessPointId = sargentDoorAgent.getMiddlewareDoorId();
		this.serialNumber = sargentDoorAgent.getDoorEventInterface().getAccessPoint(this.accessPointId).getSerialNumber();
        this.sessionId = sargentDoorAgent.getSessionId();
        applicationService = new HIDReaderApplicationService(sargentDoorAgent);
	}

	private static final List<String> MKII_READER_ASSEMBLY = new ArrayList<>(Arrays.asList("HidGlobal.OemPingerInterface",
			"HidGlobal.OemPingerImplementation"));

	/**
	 * Lowercased to match the lowercased hex of the data model table. On a .NET-architecture
	 * reader, a table containing this value marks the reader as not Elite.
	 */
	private static final String CSNONLY_APP = "87554C40".toLowerCase();
	
	// SAM revision reported by R7 readers
	private static final String R7_SAM_VERSION = "0132";
	
	private static final String DSR_HOME = "DSR_HOME";// NOSONAR
	//DSR_HOME_DIRECTORY have the path to the FW files
	private static final String DSR_HOME_DIRECTORY = System.getenv(DSR_HOME);

	/**
	 * The constant order is the wire value. openTunnel sends mode.ordinal() as the open-tunnel
	 * parameter byte, so NORMAL is 0, TOGGLE is 1 and 32_EXCLA is 2; reordering the constants
	 * changes the byte sent. translateProxOpenTunnelMode never returns LAST.
	 */
	private enum ProxReaderConfigItemOpenTunnelMode {
		PROXCARDOPENTUNNELMODE_NORMAL,
		PROXCARDOPENTUNNELMODE_TOGGLE,
		PROXREADEROPENTUNNELMODE_32_EXCLA,
		PROXREADEROPENTUNNELMODE_LAST
	}

	/**
	 * Maps the caller's setting to the enum whose ordinal is sent. It runs before any command in
	 * openExternalTunnel and closeReaderTunnel, so an unknown setting fails with
	 * IllegalArgumentException before the lock is touched.
	 */
	private ProxReaderConfigItemOpenTunnelMode
	translateProxOpenTunnelMode(ProxTunnelModeSettings settings) {
		ProxReaderConfigItemOpenTunnelMode mode = null;
		switch (settings) {
		case NORMAL:
			mode = ProxReaderConfigItemOpenTunnelMode.PROXCARDOPENTUNNELMODE_NORMAL;
			break;
		case TOGGLE:
			mode = ProxReaderConfigItemOpenTunnelMode.PROXCARDOPENTUNNELMODE_TOGGLE;
			break;
		case EXCLA:
			mode = ProxReaderConfigItemOpenTunnelMode.PROXREADEROPENTUNNELMODE_32_EXCLA;
			break;
		default:
			LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"translateProxOpenTunnelMode - Invalid value of Prox Config Reader Mode"));
			throw new IllegalArgumentException("Invalid value of Prox Config Reader Mode");
		}
		return mode;
	}

	/**
	 * Plain sleep in milliseconds used to pace the reader. If the thread is interrupted, the error
	 * is logged and the caller continues as though the full time had passed.
	 */
	protected void initializationDelay(int delayTime) {
		LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Waiting : " + delayTime));
		try {
			Thread.sleep(delayTime);
		} catch (InterruptedException e) {
			LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"initializationDelay Exception"), e);
		}
	}

	private void sendHandshake() {
			sargentDoorAgent.sendHandshake();
	}

	private boolean sendHandshakeCommand() {
		return sargentDoorAgent.sendHandshakeWithOkResponse();
	}

	/**
	 * Starts the lock's prox reader configuration session. openExternalTunnel sends it before the
	 * baud rate and open-tunnel commands, and endProxConfigSession ends the session after the
	 * tunnel is closed.
	 */
	private void beginProxReaderConfig() {
		executeR3Commads(new CommandProxReaderConfig(
				new ProxReaderConfigParameterValue(ProxreaderConfigItem.PROXREADERCONFIGITEM_BEGINCONFIG)));
	}

	/**
	 * Sends one R3 command through the agent's handshake-and-wait-for-OK path; whatever that call
	 * throws reaches the caller unchanged.
	 */
	private void executeR3Commads(Command command) {
		
		sargentDoorAgent.sendCommandToLockWaitforOkWithHandshake(command);
	}

	/**
	 * The chosen rate is itself a config item, so the command carries no extra parameter value;
	 * translateBaudRate produces the two items accepted here.
	 */
	private void setBaudRate(ProxreaderConfigItem baudRate) {
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Setting baudRate : " + baudRate));
		executeR3Commads(new CommandProxReaderConfig(new ProxReaderConfigParameterValue(baudRate)));
	}

	/**
	 * Pulses the reader reset (assert, then release), then asks the lock to open the tunnel with
	 * the mode byte. The reply to the open command is read as raw bytes and checked for text
	 * rather than an R3 OK, so it goes through executeAndGetResponseAsByteOpenTunnel instead of
	 * executeR3Commads.
	 */
	private void openTunnel(ProxReaderConfigItemOpenTunnelMode mode) throws HidReaderServiceException {
		CommandProxReaderConfig proxReaderConfigCmd = null;
		proxReaderConfigCmd = new CommandProxReaderConfig(
				new ProxReaderConfigParameterValue(ProxreaderConfigItem.PROXREADERCONFIGITEM_RESETASSERT));
		executeR3Commads(proxReaderConfigCmd);

		proxReaderConfigCmd = new CommandProxReaderConfig(
				new ProxReaderConfigParameterValue(ProxreaderConfigItem.PROXREADERCONFIGITEM_RESETRELEASE));
		executeR3Commads(proxReaderConfigCmd);

		proxReaderConfigCmd = new CommandProxReaderConfig(
				new ProxReaderConfigParameterValue(ProxreaderConfigItem.PROXREADERCONFIGITEM_OPENTUNNEL,
						ByteUtils.intToByte(mode.ordinal())));
		try {
			
			// Flags the session only for the open exchange; the finally block removes the flag, so
			// it never outlives this call.
			sargentDoorAgent.getModerator().bySessionId(sargentDoorAgent.getSessionId()).setAttribute("r3.session.hid.tunnel.open", Boolean.TRUE);
			
			initializationDelay(1000);
			System.out.println(HexStringUtils.toHex(proxReaderConfigCmd.toByteArray()));

			// The reply bytes are decoded with the platform default charset and searched for the
			// text below. Any reply lacking that text, an empty one included, counts as a failed
			// open.
			String response = new String(executeAndGetResponseAsByteOpenTunnel(proxReaderConfigCmd, 5000));
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,response));

			// Only a successful open leaves "asn.session.hid.tunnel.open" set, and
			// closeReaderTunnel clears it. A failure throws HidReaderServiceException carrying the
			// reply text.
			if (!response.contains("console loop mode")) {
				throw HidReaderServiceException.sendOpenTunnelException(response,
						HidResponseError.HID_OPEN_TUNNEL_ERROR);
			} else {
				//set asn session open variable to indicate the door is in  tunnel mode
				sargentDoorAgent.getModerator().bySessionId(sargentDoorAgent.getSessionId()).setAttribute("asn.session.hid.tunnel.open", Boolean.TRUE);
			}
		} finally {
			
			// Runs on success and failure alike. It also clears the close verification flag that
			// switchProxReaderTunnelBaudrate sets before reopening.
			sargentDoorAgent.getModerator().bySessionId(sargentDoorAgent.getSessionId()).removeAttribute("r3.session.hid.tunnel.open");
			sargentDoorAgent.getModerator().bySessionId(sargentDoorAgent.getSessionId()).removeAttribute("r3.session.hid.tunnel.close.verification");
			
			// The 5 s pause follows every open attempt, failed ones included, before control
			// returns to the caller.
			initializationDelay(5000);
		}

	}
	
	/**
	 * Registers a byte observer for the command before sending, so a fast reply cannot arrive
	 * before anything is watching. The command is numbered first, so the bytes given to the
	 * observer are taken after numbering. The wait is in milliseconds, and a timeout throws
	 * DoorTimeoutCommunicationException for this door.
	 */
	private byte[] executeAndGetResponseAsByteOpenTunnel(Command asnCommand, int dealy) throws DoorCommunicationException {
	
		byte[] response = null;
		
		List<Command> commandList = new LinkedList<>();
		commandList.add(asnCommand);

		asnCommand.setSequenceNumber(sargentDoorAgent.generateSequenceNumber());
		
		ResponseAsnDataObserver<byte[]> observer = sargentDoorAgent.getResponseObserverFactory().createResponseByteDataObserver(sargentDoorAgent,new SimpleAsnCommand(asnCommand.toByteArray(), null));
		observer.startObserving();
		
		// Sent without the handshake that executeR3Commads performs, since only the reply bytes
		// are wanted here.
		sargentDoorAgent.sendToDoorWithoutHandshake(commandList);

		if (!sargentDoorAgent.waitForAsnCommand(observer,dealy)) {
			LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Door Time out occurred : AftreTimeOut(ms) " + dealy));
			throw new DoorTimeoutCommunicationException(sargentDoorAgent.getMiddlewareDoorId());
		}
		LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Got Valid Response"));
		response = observer.getValue();
		System.out.println(HexStringUtils.toHex(response));
		
		return response;
	}

	/**
	 * Opens the tunnel in four steps with 100 ms pauses: handshake, begin prox config, optional
	 * baud rate, open tunnel. A null baudRate leaves the reader's rate unchanged, as configure
	 * uses it. Must be paired with closeExternalReaderTunnel.
	 */
	public void openExternalTunnel(ProxTunnelModeSettings settings, ProxreaderConfigItem baudRate)
			throws HidReaderServiceException {

		ProxReaderConfigItemOpenTunnelMode mode = translateProxOpenTunnelMode(settings);
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"openExternalTunnel  Start"));
		// send Handshake to lock
		sendHandshake();
		initializationDelay(100);

		// send Begin Prox Config Command to lock
		beginProxReaderConfig();
		initializationDelay(100);
		// set the baud rate if one is given
		if (null != baudRate) {
			setBaudRate(baudRate);
		}
		initializationDelay(100);

		// send Open Tunnel
		openTunnel(mode);
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"openExternalTunnel  End"));
	}

	/**
	 * Closes the tunnel by sending a run of '!' characters as one raw command, its length set by
	 * the mode. NORMAL sends 1, TOGGLE sends 17 and EXCLA sends 32; for EXCLA that is 32 bytes of
	 * 0x21 in an ASCII-compatible charset.
	 */
	public void closeReaderTunnel(ProxTunnelModeSettings settings) {
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"toggle Tunnel"));
		ProxReaderConfigItemOpenTunnelMode mode = translateProxOpenTunnelMode(settings);
		int repeat = 1;
		if (mode == ProxReaderConfigItemOpenTunnelMode.PROXCARDOPENTUNNELMODE_NORMAL)
			repeat = 1;
		else if (mode == ProxReaderConfigItemOpenTunnelMode.PROXCARDOPENTUNNELMODE_TOGGLE)
			repeat = 17;
		else if (mode == ProxReaderConfigItemOpenTunnelMode.PROXREADEROPENTUNNELMODE_32_EXCLA)
			repeat = 32;
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < repeat; i++) {
			s.append("!");
		}
		byte[] byteCommand = s.toString().getBytes();

		List<AsnCommand> Commands = new ArrayList<>();
		Commands.add(new SimpleAsnCommand(byteCommand, null));

		// The tunnel-open flags are cleared in finally even when the send throws, so they never
		// outlive a close attempt. A failure while clearing them is only logged.
		try {
			sargentDoorAgent.sendToDoorAsnCommand(Commands);

		} finally {
			try {
				sargentDoorAgent.getModerator().bySessionId(sargentDoorAgent.getSessionId()).removeAttribute("asn.session.hid.tunnel.open");
				sargentDoorAgent.getModerator().bySessionId(sargentDoorAgent.getSessionId()).removeAttribute("r3.session.hid.tunnel.open");
			} catch (Exception e) {
				LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId, e.getMessage()), e);
			}
		}
		// The 5 s pause is skipped when the send throws.
		initializationDelay(5000);
	}
	
	/**
	 * Ends the configuration session started by beginProxReaderConfig. closeExternalReaderTunnel
	 * sends this after the lock has answered a handshake.
	 */
	public void endProxConfigSession() {
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"endProxConfigSession"));
		
		executeR3Commads(new CommandProxReaderConfig(
				new ProxReaderConfigParameterValue(ProxreaderConfigItem.PROXREADERCONFIGITEM_ENDCONFIG)));
		
		
	}

	/**
	 * Closes the tunnel after a 2 s pause, marks the session for close verification, and sends a
	 * handshake to the lock. After 1 s it ends the config session. Every exception is logged and
	 * dropped, so configure can call this from finally without hiding its own exception. The
	 * verification flag is removed in every case.
	 */
	public void closeExternalReaderTunnel(ProxTunnelModeSettings tunnelModeSettings) {
		try {
			initializationDelay(2000);
			closeReaderTunnel(tunnelModeSettings);
			
			LOGGER.info( HidFileUtil.log(accessPointId,serialNumber,sessionId,"sending handshake for verify Tunnel Closed") );
			
			sargentDoorAgent.getModerator().bySessionId(sargentDoorAgent.getSessionId()).setAttribute("r3.session.hid.tunnel.close.verification", Boolean.TRUE);
			
			sendHandshake();
			
			initializationDelay(1000);
			endProxConfigSession();

		} catch (Exception e) {
			LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Tunnel is not closed properly"), e);
		} finally {
			sargentDoorAgent.getModerator().bySessionId(sargentDoorAgent.getSessionId()).removeAttribute("r3.session.hid.tunnel.close.verification");
		}
	}

	/**
	 * loadBasicInformation and isCoreInBootLoaderMode look for the failure text "Unable to suspend
	 * autonomous mode" to decide on the 9600 fallback, so the text must stay unchanged.
	 */
	private void samCommandSuspendAutonmousMode(HIDReaderApplicationService applicationService)
			throws HidReaderServiceException {
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"samCommandSuspendAutonmousMode"));
		boolean result = applicationService.samCommandSuspendAutonomousMode(false, 3);
		if (!result) {
			throw HidReaderServiceException.getSuspendAutonomousModeException("Unable to suspend autonomous mode");
		}
	}

	public SamResponseVersionInfo  samCommandGetVersionInfo(HIDReaderApplicationService applicationService) throws HidReaderServiceException  {
		return applicationService.samCommandGetVersionInfo();
	}

	/**
	 * Returns ((SAM in boot loader, SAM boot loader found at 115200), core in boot loader). Traced
	 * cases: a core reporting a boot loader version gives ((false,false),true). A known core CPU
	 * with SAM CPU UNKNOWN gives ((true,true),false). Both CPUs known gives all false. A core CPU
	 * of UNKNOWN without a boot loader version triggers a switch to 9600 and the same test again.
	 */
	public Pair<Pair<Boolean, Boolean> , Boolean > isSamCoreBLMode() throws HidReaderServiceException {
		boolean isSamInBootLoaderMode = false;
		boolean isCoreInBootLoaderMode = false;
		boolean samBL115200 = false;
		HIDReaderApplicationService applicationService = getApplicationService();
		try {
			SamResponseVersionInfo samvar =  samCommandGetVersionInfo(applicationService);
			// A count of 1 makes a single core version read, with no pause and no repeat.
			Pair<Boolean , CoreResponseGetVersionInfo> coreVer  = isCoreInBootloaderMode(1);
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"sam Version\t " + samvar.toString()));
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId, " core BL\t " + coreVer.getLeft() + "core version\t" + coreVer.getRight()));
			if ( coreVer.getLeft() ||
					coreVer.getRight().getCoreCpuType().equals(CoreCpuType.UNKNOWN) || CPUType.UNKNOWN.equals(samvar.getCpuType())) {
				if (coreVer.getLeft()) {
					isCoreInBootLoaderMode = true;
				} else  {
					if (coreVer.getRight().getCoreCpuType().equals(CoreCpuType.UNKNOWN) || ( ! CPUType.UNKNOWN.equals(samvar.getCpuType()))) {
						final String msg =  "Checking sam core BL on 9600";
						throw HidReaderServiceException.getFirmwareVersionException(HidFileUtil.log(accessPointId,serialNumber,sessionId,msg));
					} else {
						 isSamInBootLoaderMode = true;
						 samBL115200 = true;
					}
				}
			}
		} catch (HidReaderServiceException e) {
			// The retry at 9600 is keyed on this exact text inside the exception message, so
			// changing the message thrown above disables it. Any other HidReaderServiceException
			// is rethrown.
			if (e.getMessage().contains("Checking sam core BL on 9600")) {
				//switch to baud rate 9600
					switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_115200, Baudrate.BAUDRATE_9600, ProxTunnelModeSettings.EXCLA, true);
					// The tunnel now runs at 9600 and stays there on return. A SAM boot loader
					// result here reports samBL115200 as false. A core with CPU UNKNOWN and no
					// boot loader version throws a firmware version exception that this method
					// does not catch.
					SamResponseVersionInfo samvar =  samCommandGetVersionInfo(applicationService);
					Pair<Boolean , CoreResponseGetVersionInfo> coreVer  = isCoreInBootloaderMode(1);
					LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"sam Version\t " + samvar.toString()));
					LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId, " core BL\t " + coreVer.getLeft() + "core version\t" + coreVer.getRight()));
					if ( coreVer.getLeft() ||
							coreVer.getRight().getCoreCpuType().equals(CoreCpuType.UNKNOWN) || CPUType.UNKNOWN.equals(samvar.getCpuType())) {
						if (coreVer.getLeft()) {
							isCoreInBootLoaderMode = true;
						} else  {
							if (coreVer.getRight().getCoreCpuType().equals(CoreCpuType.UNKNOWN) || ( ! CPUType.UNKNOWN.equals(samvar.getCpuType()))) {
								final String msg =  "Reader Not respoding for sam/core version on 9600 and 115200 , Reader is not working trying hard reset";
								throw HidReaderServiceException.getFirmwareVersionException(HidFileUtil.log(accessPointId,serialNumber,sessionId,msg));
							} else {
								 isSamInBootLoaderMode = true;
								 samBL115200 = false;
							}
						}
					}
				} else {
					throw e;
				}
			}
		return  Pair.of(Pair.of(isSamInBootLoaderMode, samBL115200), isCoreInBootLoaderMode);
	}

	/**
	 * Returns true when the core reports a boot loader version at the current rate. Returns false
	 * when it reports a normal version with a known CPU type. A core with CPU type UNKNOWN is
	 * probed again at 9600.
	 */
	public boolean  isCoreInBootLoaderMode() throws HidReaderServiceException {
		boolean isCoreInBootLoaderMode = false ;
		try {
			Pair<Boolean , CoreResponseGetVersionInfo> coreVer  = isCoreInBootloaderMode(1);
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"isCoreInBootLoaderMode\t " + coreVer.getLeft() + "\t" + coreVer.getRight()));
			if ( coreVer.getLeft()) {
				isCoreInBootLoaderMode = true;
			} else {
					if (coreVer.getRight().getCoreCpuType().equals(CoreCpuType.UNKNOWN)) {
						final String msg =  "Problems getting the Core Version Information , Unable to suspend autonomous mode";
						throw HidReaderServiceException.getFirmwareVersionException(HidFileUtil.log(accessPointId,serialNumber,sessionId,msg));
					}
				}
		} catch (HidReaderServiceException e) {
			// Same coupling as above: the 9600 fallback runs only when the message contains
			// "Unable to suspend autonomous mode", which the throw above supplies. If the core
			// still does not report a boot loader version at 9600, the tunnel goes back to 115200
			// before the core reset exception, so the caller is left at the original rate. Any
			// other HidReaderServiceException is rethrown.
			if (e.getMessage().contains("Unable to suspend autonomous mode")) {
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"suspend autonomous mode failes try switching baud rate"));
				//switch to baud rate 9600
				switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_115200, Baudrate.BAUDRATE_9600, ProxTunnelModeSettings.EXCLA, true);
				//verify if the core reports the boot loader version on 9600
				Pair<Boolean , CoreResponseGetVersionInfo> coreVer  = isCoreInBootloaderMode(1);
				if (!coreVer.getLeft()) {
					//switch back to 115200 and throw error so that the caller can retry ( hard reset)
					switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600,Baudrate.BAUDRATE_115200, ProxTunnelModeSettings.EXCLA, true);
					throw HidReaderServiceException.getCoreResetSamException("Reader is not working trying hard reset");
				} else {
					// A boot loader answer at 9600 returns true with the tunnel left at 9600, so
					// later commands run at that rate.
					isCoreInBootLoaderMode = true;
				}
			} else {
				throw e;
			}
		}
		return  isCoreInBootLoaderMode;
	}

	/**
	 * Builds ReaderFirmwareInfo in one of two ways. If autonomous mode cannot be suspended, the
	 * core is probed at 9600 and only boot loader facts are returned. Otherwise the SAM, core and
	 * board are queried with autonomous mode suspended, and autonomous mode is resumed. Memory,
	 * segments, data models and BLE are then read to set the .NET, PIV, FeliCa, Elite, BLE and
	 * purge flags.
	 */
	public ReaderFirmwareInfo loadBasicInformation() throws HidReaderServiceException {

		// The internal serial number is read before any reader command because the board type
		// derivation further down needs it.
		String internalSerialNumber = sargentDoorAgent.getDoorEventInterface().getAccessPoint(accessPointId).getAttribute(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);
		
		ReaderFirmwareInfo readerInfo = new ReaderFirmwareInfo();
		
		HIDReaderApplicationService applicationService = getApplicationService();
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"loadBasicInformation Start"));
		
		try {
			samCommandSuspendAutonmousMode(applicationService);
		}catch (HidReaderServiceException e) {
			// Only this message text selects the 9600 probe. Any other suspend failure skips it,
			// yet the return below still ends the method, returning a readerInfo with nothing set.
			if (e.getMessage().contains("Unable to suspend autonomous mode")) {
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"suspend autonomous mode fail try switching baud rate"));
				//switch to baud rate 9600
				switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_115200, Baudrate.BAUDRATE_9600, ProxTunnelModeSettings.EXCLA, true);
				String res = getCoreVersionHex(getDeviceCoreVersion());
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Device Core Version : " + res));
				// These two core versions are the ones isCoreInBootloaderMode also treats as boot
				// loader. A match returns boot loader info with the tunnel left at 9600; anything
				// else restores 115200 and throws.
				if (res.equals( "0101" ) || res.equals( "0100" ) ) { //$NON-NLS-1$ //$NON-NLS-2$
					readerInfo.setCoreRevision(res);
					readerInfo.setBootLoaderMode(true);
					String samVersion = getDeviceSAMVersion();
					readerInfo.setSamRevision(samVersion);
					LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Core FW version : " + readerInfo.getCoreRevision() + " Sam FW version : " + readerInfo.getSamRevision() ));
					
				} else {
					switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200, ProxTunnelModeSettings.EXCLA, true);
					throw HidReaderServiceException.getSuspendAutonomousModeException("Unable to suspend autonomous mode");
				}
			}
			// Every path that enters the catch ends here, without the normal queries below.
			return readerInfo;
		}
		
		SamResponseVersionInfo samRevisionInfo = samCommandGetVersionInfo(applicationService);
		// The SAM revision is the major/minor value as a decimal string, uppercased;
		// sendSnmpFileSerial compares it with R7_SAM_VERSION.
		readerInfo.setSamRevision(String.valueOf(samRevisionInfo.getMajorMinor()).toUpperCase());
		readerInfo.setSamFirmwareId(byteToHex(samRevisionInfo.getFirmwareId()));
		readerInfo.setSamCpuType(samRevisionInfo.getCpuType().toString());
		
		byte[] sN = getSamSerialNumber(applicationService);
		readerInfo.setSamSerialNumber(byteToHex(sN));
		
		CoreResponseGetVersionInfo coreVer  = coreCommandGetVersionInfo(applicationService);
		readerInfo.setCoreRevision(byteToHex(coreVer.getVersion()));
		readerInfo.setCoreFirmwareId(byteToHex(coreVer.getFirmwareID()));
		readerInfo.setCoreCpuType(coreVer.getCoreCpuType() == null ? UNKNOWN: coreVer.getCoreCpuType().toString());
		readerInfo.setCoreBoradType(coreVer.getCoreBoardType() == null ? UNKNOWN: coreVer.getCoreBoardType().toString());
		
		// RevA sets MKII to false and RevB sets it to true; any other revision leaves the default
		// of readerInfo in place.
		BoardRevInfo boredRevision = samCommandGetBoardRevision(applicationService, serialNumber);
		LOGGER.info( boredRevision.toString());
		
		if (CoreBoredRevision.RevA.equals(boredRevision.getBoardRevision())) {
			readerInfo.setMKII(false);			
		} else if (CoreBoredRevision.RevB.equals(boredRevision.getBoardRevision())) {
			readerInfo.setMKII(true);			
		}
		
		// The board type depends on both the internal serial number and the MKII flag just set, so
		// it must follow the board revision query.
		readerInfo.setBoardType(HumanInterface.getBoardType(internalSerialNumber, readerInfo.isMKII()));

		// Autonomous mode is resumed before the memory and data model queries, so those run with
		// the reader back in its normal mode.
		samCommandResumeAutonmousMode(applicationService);
		
		SamResponseGetPersistentMemoryInfo persistentMemory = null;
		// A failed memory query is only logged. persistentMemory stays null, the .NET flag stays
		// unset, and no segments are read below.
		try {
			persistentMemory = getPersistentMemoryInfo(applicationService);
			readerInfo.setDotNetArchitecture(null != persistentMemory);
		} catch (HidReaderServiceException e) {
			LOGGER.warn(HidFileUtil.log(accessPointId,serialNumber,sessionId,e.getMessage()), e);
		}
		
		LOGGER.info("SAM version : " + readerInfo.getSamRevision());
		
		SamResponseGetPersistentMemoryStorageInfo persistentStorage = null;
		// Storage info feeds only the purge decision; a failure leaves it null, which means no
		// purge for a .NET reader.
		try {
			LOGGER.info("Fetching persistent storage");
			persistentStorage = getPersistentStorageInfo(applicationService);
		} catch (HidReaderServiceException e) {
			LOGGER.warn(HidFileUtil.log(accessPointId,serialNumber,sessionId,e.getMessage()), e);
		}
		
		
		List<SamResponseGetSegmentInfo> listSegmentInfo = retrieveSegmentInfoForAllocatedSlots(applicationService,
				persistentMemory);
		
		List<String> assemblies = new ArrayList<>();
		
		// Segment names are lowercased into the assembly list for the PIV check, while the FeliCa
		// check uses each name as returned.
		if (listSegmentInfo != null ) {
			for (int i = 0 ; i < listSegmentInfo.size() ; i++ ) {
				SamResponseGetSegmentInfo segmentInfo = listSegmentInfo.get(i);
				assemblies.add(segmentInfo.getName().toLowerCase());
				
				if(segmentInfo.getName()!=null && segmentInfo.getName().contains(FELICA_STRING)) {
					readerInfo.setFelicaReader(true);
				}
			}
		}
		
		
		readerInfo.setListSegmentInfo(assemblies);
		
		Boolean isPivSupported = checkForPiv(assemblies);
		
		readerInfo.setPiv(isPivSupported);
		
		// The .NET flag is passed as the reader-family selector for the data model query.
		byte[] dataModelTable = getDataModelsProtocolOrderedTable(applicationService, readerInfo.isDotNetArchitecture());
		
		// A null table leaves the Elite flag at its default, and an empty table means not Elite.
		// Otherwise a .NET reader is Elite unless the hex contains CSNONLY_APP. Any other reader
		// is Elite unless the hex contains one of the two fixed markers below.
		if (dataModelTable != null) {
			String dataModelTableHex = HexStringUtils.toHex(dataModelTable).toLowerCase();
			LOGGER.info("CSN String : " + dataModelTableHex);
			if (readerInfo.isDotNetArchitecture()) {
				if (dataModelTableHex.isEmpty() || dataModelTableHex.contains(CSNONLY_APP)) {
					readerInfo.setElite(false);
				} else {
					readerInfo.setElite(true);
				}	 					
			} else {
				if (dataModelTableHex.isEmpty() || dataModelTableHex.contains("080000070308") || dataModelTableHex.contains("080000070008"))  { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					readerInfo.setElite(false);
				} else {
					readerInfo.setElite(true);
				}
			}
		}	
		
		// Any non-null BLE firmware version marks the reader as BLE and records the version in
		// uppercase hex.
		byte[] bleVersion = getBleVersionInfo(applicationService);
		
		if(bleVersion != null) {
			readerInfo.setBle(true);
			readerInfo.setBleVersion(byteToHex(bleVersion));
		}
		
		// Purge rule, traced: a non-.NET reader purges exactly when it is BLE. A .NET reader
		// purges only when it is not MKII, is BLE and has at most 20 free entries. So 20 free
		// entries gives true, 21 gives false, and missing storage info gives false.
		if (!readerInfo.isDotNetArchitecture()) {
			if (readerInfo.isBle()) {
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"setting purgeRequired as true for r7 as reader is ble"));				    				
				readerInfo.setPurgeRequired(true);
			} else {
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"setting purgeRequired as false for r7 as reader is not ble"));				    				
				readerInfo.setPurgeRequired(false);
			}
		} else {
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"MKII = " + readerInfo.isMKII()));
			if (! readerInfo.isMKII() && readerInfo.isBle()) {
				if (persistentStorage != null && persistentStorage.getFreeEntries() <= 20) {
					LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"setting purgeRequired as true for r8 as H/W is not MKII, reader is ble and free entries <= 20"));				    				
					readerInfo.setPurgeRequired(true);
				} else {
					LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"setting purgeRequired as false for r8 as H/W is not MKII, reader is ble but free entries > 20"));				    				
					readerInfo.setPurgeRequired(false);
				}
			} else {
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"setting purgeRequired as false for r8 as H/W MKII is " + readerInfo.isMKII() + " and ble is " + readerInfo.isBle()));									
				readerInfo.setPurgeRequired(false);
			}
		}
		
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"loadBasicInformation End"));
		return readerInfo;
	}

	/**
	 * Converts the transport failures of the board revision query into HidReaderServiceException,
	 * so callers handle one exception type.
	 */
	private BoardRevInfo samCommandGetBoardRevision(HIDReaderApplicationService applicationService, String serialNumber)
			throws HidReaderServiceException {
		try {
			return applicationService.samCommandGetBoardRevision(serialNumber);
		} catch (CommunicationException |R3CommandsException e) {
			throw HidReaderServiceException.getSamGetVersionInfoException(e);
		}
	}

	/**
	 * Makes up to three queries and returns the first reply longer than one byte at once.
	 * Otherwise it returns the last reply, which may be null or a single byte. A transport failure
	 * ends the loop at once as HidReaderServiceException.
	 */
	private byte[] getDataModelsProtocolOrderedTable(HIDReaderApplicationService applicationService, boolean isR8)
			throws HidReaderServiceException {
		byte[] response = null;
		try {
			for (int i = 0; i < 3; i++) {
				response = applicationService.getDataModelsProtocolOrderedTable(isR8);
				if (response != null && response.length > 1) {
					return response;
				}
			}
		} catch (CommunicationException | R3CommandsException e) {
			throw HidReaderServiceException.getBleVersionInfoException(e);
		}
		return response;
	}

	private Boolean checkForPiv(List<String> assemblyNameList) {
		return assemblyNameList.contains(CHUID_APP);
	}

	/**
	 * Reads segment info for slots 0 to allocated-1 in order; for example, 3 allocated slots give
	 * slots 0, 1 and 2. The index is narrowed to a byte, so slot 128 would go out as -128. Returns
	 * null when there is no memory info, which loadBasicInformation treats as no segments.
	 */
	private List<SamResponseGetSegmentInfo> retrieveSegmentInfoForAllocatedSlots(HIDReaderApplicationService applicationService, SamResponseGetPersistentMemoryInfo persistentMemory) throws HidReaderServiceException {
		if (persistentMemory != null) {
			int numAllocatedSlots = persistentMemory.getAllocatedSlotNumber();
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"ProxCard - Persistent Info: "));
			LOGGER.info("Total Slot #: " + persistentMemory.getTotalSlotNumber());
			LOGGER.info("Allocated Slot #: " + persistentMemory.getAllocatedSlotNumber());
			LOGGER.info("Total Memory #:  " + persistentMemory.getTotalMemory());
			LOGGER.info("Allocated Memory #: " + persistentMemory.getAllocatedMemory());
			LOGGER.info("Linear Memory #: " + persistentMemory.getLinearFreeMemory());
			List<SamResponseGetSegmentInfo> listSegmentInfo = new ArrayList<>();
			for (int i = 0; i < numAllocatedSlots; i++) {
				SamResponseGetSegmentInfo segmentInfo = samCommandGetSegmentInfo(applicationService, i);
				listSegmentInfo.add(segmentInfo);
			}
			for (int i = 0 ; i < listSegmentInfo.size() ; i++ ) {
				LOGGER.info("Slot number : " + i + "\t Name:  " + listSegmentInfo.get(i).getName());
			}
			return listSegmentInfo;
		}
		return null;
	}

	/**
	 * Changes the tunnel baud rate: closes the tunnel, flags close verification, sends a
	 * handshake, sets newValue and reopens in the same mode. oldValue serves only the equality
	 * test and the log, so the rate set is always newValue, and equal values do nothing.
	 * openTunnel's finally clears the verification flag.
	 */
	public void switchProxReaderTunnelBaudrate(Baudrate oldValue, Baudrate newValue,
			ProxTunnelModeSettings tunnelModeSettings, boolean isFelica) throws HidReaderServiceException {
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"switchProxReaderTunnelBaudrate oldBaudRate: " + oldValue.toString() + " , newBaudrate: " + newValue.toString()));
		
		if (oldValue != newValue) {
			try {
				closeReaderTunnel(tunnelModeSettings);
				
				sargentDoorAgent.getModerator().bySessionId(sargentDoorAgent.getSessionId()).setAttribute("r3.session.hid.tunnel.close.verification", Boolean.TRUE);
				
				sendHandshake();

				initializationDelay(100);

				ProxreaderConfigItem baudRate = translateBaudRate(newValue);

				LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Baudrate " + baudRate.toString()));

				executeR3Commads(
						new CommandProxReaderConfig(new ProxReaderConfigParameterValue(baudRate)));
				
				initializationDelay(100);

				ProxReaderConfigItemOpenTunnelMode mode = translateProxOpenTunnelMode(tunnelModeSettings);

				openTunnel(mode);
				
			} catch (HidReaderServiceException e) {
				// Only HidReaderServiceException is wrapped here; exceptions from the close, the
				// handshake or the R3 commands pass through unchanged.
				throw HidReaderServiceException.switchReaderTunnelBaudRateException(e);
			} 
		}
	}

	/**
	 * Uploads a SAM SNMP image. Unless samBootLoader says the SAM is already in loader mode, it
	 * first puts the SAM into loader mode. It then pushes every message line and checks each
	 * reply, retrying the whole file after a SAM reset and tunnel reopen. Finally it resets SAM
	 * and core, verifies the new version and records it as the SAM revision.
	 */
	public void sendSnmpFileSerial(ReaderFirmwareFileUploadData data, String destinationHeader, ReaderFirmwareInfo readerInfo, boolean samBootLoader) throws HidReaderServiceException, CommunicationException, R3CommandsException  {

		// Set to true when the file push starts, and to false only after the new version is
		// verified and stored. The finally block adds SAM_BOOT_LOADER to the status whenever an
		// exception escapes in between.
		Boolean isSambootLoaderRequired = false;
		
		try {
		String accesPointId = readerInfo.getAccessPointId();

		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"sendSnmpFile Starts"));

		String snmpFileName = data.getFirmwareFileName();
		String snmpLoader = data.getLoaderFileName();

		String versionedFileNamePath = HidFileUtil.getVersionNumber(snmpFileName);

		HIDReaderUARTFrameBuilder framer = new HIDReaderUARTFrameBuilder();

		List<String> lines = readLines(snmpFileName);

		String samVersion = readerInfo.getSamRevision();

		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Sam Version = " + samVersion));

		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"snmp file name " + snmpFileName));
		
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"snmp loader file name " + snmpLoader));
		
		byte[] finalData = null;
		byte[] dataToSend = null;
		byte[] response = { (byte) 0 };
		int numberOfSnmpMessages = 0;
		int totalMessages = 0;
		String msg = "";// NOSONAR
		int snmpFilesRetryCount = 0;
		
		boolean snmpFileSuccess = false;
		
		HIDReaderApplicationService applicationService = getApplicationService();
		
		LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId,"In sendSnmpFileSerial samVersion = " + samVersion));
		if (!samBootLoader) {
			
			// Loader-mode attempts: the post-increment test after each failed attempt allows
			// attempts numbered 0 to 5, six in all.
			do {
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Try # " + String.valueOf(snmpFilesRetryCount)));
				snmpFileSuccess = true;
				coreResetSam(applicationService);
				initializationDelay(3000);
				
				samCommandSuspendAutonmousMode(applicationService);
				
				// Only a SAM reporting the R7 revision has its internal data store backed up
				// before the loader file is sent.
				if (samVersion.equals(R7_SAM_VERSION)) {
					LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId,"R7 - samVersion.equals(\"0132\")"));
					
					samBackupInternalDataStore(applicationService);
				}
				LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Setting SAM to loader mode"));
				try {
					// The loader APDU file is sent with reply verification. A bad reply is caught
					// here and counts as a failed attempt rather than ending the upload.
					sendApduConfigFile(snmpLoader, applicationService, true);
				} catch (HidReaderServiceException e) {
					snmpFileSuccess = false;
					LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Bad response received for SNMP bootloader file"), e) ;
				}
				if (snmpFileSuccess) {
					coreResetSam(applicationService);
					LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Calling getDeviceSAMVersion() to get Sam version"));
					String samVer = getDeviceSAMVersion();
					// Loader mode is recognised by a SAM version that parses as hex zero.
					// getDeviceSAMVersion returns the decimal text of majorMinor, so only a
					// majorMinor of 0 passes.
					if (Integer.parseInt(samVer, 16) == 0) {
						LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"updating sam bootloader version in db : " + samVer));
						updateCoreSamInDB(accessPointId, samVer, AccessPointAttribute.READER_SAM_REVISION);
						snmpFileSuccess = true;
					} else {
						LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Unit failed to go into SNMP bootloader mode-Retry # "+ String.valueOf(snmpFilesRetryCount)));
						// After a failed attempt, the tunnel is closed and reopened at 115200
						// before the next try.
						switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200,ProxTunnelModeSettings.EXCLA, false);
						snmpFileSuccess = false;
					}
				} else {
					LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Unit failed to go into SNMP bootloader mode-Retry # "+ String.valueOf(snmpFilesRetryCount)));
					switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200,ProxTunnelModeSettings.EXCLA, false);
				}
			} while (!snmpFileSuccess && ( snmpFilesRetryCount++ < 5));  	
			
			if(!snmpFileSuccess) {
				LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Unit failed to go into SNMP bootloader mode"));
				// handleSendSnmpFileError always throws, so after six failed loader attempts the
				// push below never runs; msg is still empty at this point.
				handleSendSnmpFileError(msg);
			}
		}

		// From here on comes the file push. snmpFileSuccess keeps its value from the loader phase:
		// when that phase ran, it starts true, and a pass where every message is answered with
		// 9000 succeeds. When samBootLoader skipped the loader phase, it starts false, and only a
		// 6381 reply marks success.
		snmpFilesRetryCount = 0;
		byte[] responseTag  = new byte[2];
		String rsp = "";
		int packetRetryCounter = 0;
		int messageCounter = 0;
		float totalProgress = totalMessages;
		int i = 0;
		boolean packetSuccess = true;
		boolean packetRetryFlag = false;
		// Whole-file attempts use the same post-increment test as the loader phase, six at most,
		// and each attempt restarts from the first line.
		do	 {
			for (String line : lines) {
				if (!LINE_HEADER_STRING_9000.equals(line) && !LINE_HEADER_STRING_6381.equals(line)
						&& (line.charAt(0) != SQ_BRACKET_START) && !STRING_1_0.equals(line)) {
					numberOfSnmpMessages++;
				}
			}
			
			//Initializing all the variables
			packetRetryCounter = 0;
			messageCounter = 0;
			totalProgress = totalMessages;
			i = 0;
			packetSuccess = true;
			packetRetryFlag = false;
			
			totalMessages = numberOfSnmpMessages;
			
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"pushing snmp file : " + snmpFileName));
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"total lines in snmp the file: " + lines.size()));
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Try # " + String.valueOf(snmpFilesRetryCount)));
			
			// From this point, a failure that escapes marks the SAM boot loader status in the
			// finally block.
			isSambootLoaderRequired = true;
			
			for (String line : lines) {
				i++;
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"sending snmp line number : " + i));

				// Header and marker lines are skipped. Each remaining line is hex and is sent as
				// it is, with a 10 s reply timeout and a 100 ms pause before each send.
				if (!LINE_HEADER_STRING_9000.equals(line) && !LINE_HEADER_STRING_6381.equals(line) && (line.charAt(0) != SQ_BRACKET_START) && !STRING_1_0.equals(line)) {
					finalData = HexStringUtils.toByteArray(line);// NOSONAR
					packetRetryCounter = 0;
					do {
						initializationDelay(100);
						response = sendReaderCommand(finalData, 0, 10000,applicationService);
						LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Actual Response received by the reader: " + HexStringUtils.toHex(response)));
						// A URT framing error reply ends this pass at once and marks the SAM boot
						// loader status.
						if(getApplicationService().getFrameBuilder().isUrtErrorMessage(response)) {
							//URT framing errors
							LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Aborting after getting 10 URT framing error"));

							notifyProgress(accesPointId, SAM_BOOT_LOADER);
						
							packetSuccess = false;
							snmpFileSuccess = false;
							packetRetryFlag = false;
							break;
						}
						if ((response != null && response.length >= 14 ) ) {   
							// If the first reply byte is not 00, a zero byte is prepended, so the
							// status word is always read from bytes 12 and 13 of the normalised
							// reply.
							if ( !("00".equals(HexStringUtils.toHex(response).substring(0, 2)))){
								response = HexStringUtils.toByteArray("00"+HexStringUtils.toHex(response));
								LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Updated response : " + HexStringUtils.toHex(response)));
							}
							responseTag[0] = response[12];
							responseTag[1] = response[13];
							rsp = HexStringUtils.toHex(responseTag).toUpperCase();  
							switch (rsp) {
							case LINE_HEADER_STRING_9000:
								messageCounter++;
								packetSuccess = true;
								packetRetryFlag = false;
								break;
							// 6381 marks the whole file as accepted, though the loop still goes on
							// to the next line.
							case LINE_HEADER_STRING_6381:
								packetSuccess = true;
								snmpFileSuccess = true;
								packetRetryFlag = false;
								break;
							case LINE_HEADER_STRING_6F05:
							case LINE_HEADER_STRING_6F03	:
							case LINE_HEADER_STRING_6A84 :
								// These three replies resend the same line. The counter reaches 4
								// on the fourth such reply, so a line is sent at most four times
								// before the pass is abandoned.
								if (++packetRetryCounter > 3) {
									//give up after the 3rd retry
									notifyProgress(accesPointId, SAM_BOOT_LOADER);
									msg = "Too many framing errors on [6F05] replies.\nAborting SAM file!";
									
									packetSuccess = false;
									packetRetryFlag = false;
									snmpFileSuccess = false;

							
									break;
								} 
								packetSuccess = false;
								packetRetryFlag = true;
								break;
							// Any other status abandons the pass and stores the reply in msg,
							// which becomes the exception text if every attempt fails.
							default:
								// it is unlike that control will come here , since
								// we have already tested for error messages
								notifyProgress(accesPointId, SAM_BOOT_LOADER);
								
								msg = "Incorrect Reply on message # " + messageCounter + "\n Ignore Program!.\nReply = "
										+ HexStringUtils.toHex(response);
								LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,msg));
														
								packetSuccess = false;
								snmpFileSuccess = false;
								packetRetryFlag = false;

								break;
							}

							initializationDelay(10);
						} else {
							LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Error Packet timeout - Retrying snmp file " + snmpFileName));
							packetSuccess = false;
							snmpFileSuccess = false;
							packetRetryFlag = false;
							break;
						}
					} while (!packetSuccess && packetRetryFlag);
				}
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Outside of the packet retry loop - last packet status = " + packetSuccess));
				if (!packetSuccess) {
					break;
				} 
			}
			// Before the next attempt, the SAM is reset and the tunnel is reopened at 115200.
			if(!snmpFileSuccess) {
				LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Failed uploading file " + snmpFileName + " Reseting SAM, closing reader tunnel mode and retrying!"));
				coreResetSam(applicationService);
				switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200,ProxTunnelModeSettings.EXCLA, false);
			}

		} while (!snmpFileSuccess && (snmpFilesRetryCount++ < 5));
		
		if(!snmpFileSuccess) {
			LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Failed uploading file " + snmpFileName + " after 5 retries - Retrying from the top!"));
			handleSendSnmpFileError(msg);
		}

		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"After pushing the sam file about to perform coreResetSam"));
		// After a successful push, the SAM is reset and 25 s pass. The core is then reset and 5 s
		// more pass before the version check.
		coreResetSam(applicationService);
		waitAndUpdateProgress(25);
		
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"After pushing the sam file about to perform coreResetCore"));
		if (!coreResetCore(applicationService)) {
			msg = "Unable to Reset the Core";
			handleSendSnmpFileError(msg);
		}
		
		waitAndUpdateProgress(5);
		
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Verifying if the SAM was upgraded successfully"));
		// The version taken from the file name must contain the SAM's reported version;
		// checkDeviceVersion reads it up to three times.
		if (!checkDeviceVersion(FirmwareSelect.SAM,versionedFileNamePath)) {
			msg = "SAM Version did not verify after upgrade.";
			handleSendSnmpFileError(msg);
		}
	
		notifyProgress(accesPointId, snmpFileName);
		
		String samVerForDB = getDeviceSAMVersion();
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"SAM upgraded successfully!  Updating the SAM version in db : " + samVerForDB));
		updateCoreSamInDB(accessPointId, samVerForDB, AccessPointAttribute.READER_SAM_REVISION); 

		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"sendSnmpFile End"));
		isSambootLoaderRequired = false;
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"SAM upgraded successfully!  Updating the details status."));

			// When the upload started from SAM boot loader mode, the marker is removed from the
			// status and the tunnel is switched back to 115200.
			if (samBootLoader) {
			
				List<String> readerStatus = sargentDoorAgent.getDoorEventInterface().getReaderFirmwareDetailsStatusForAccessPoint(accesPointId);
					
				List<String> lstRes = new ArrayList<>(readerStatus);

				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"removing SAM_BOOT_LOADER"));
				lstRes.remove(SAM_BOOT_LOADER);
				
				sargentDoorAgent.getDoorEventInterface().updateReaderFirmwareDetailsStatusForAccessPoint(accesPointId,String.join("\n", lstRes));
				
				switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200,ProxTunnelModeSettings.EXCLA, false);
			}
			
		}
		finally {
			// Uses this instance's accessPointId, while the other progress updates above use the
			// id from readerInfo.
			if(isSambootLoaderRequired) {
				notifyProgress(accessPointId, SAM_BOOT_LOADER);
			}
		}
	}

	/**
	 * Returns true when the last command's error number differs from erNoError. The comparison is
	 * logged at error level on every call, including when there is no error.
	 */
	private boolean errorInResponse(HidCommandResponseError responseError) {
		LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"The error code found is: "+ responseError.getErrNo() + " while error number expected is: "+ErrorCode.erNoError.getValue()));
		return responseError.getErrNo() != ErrorCode.erNoError.getValue() ? true : false;
	}

	/**
	 * Each of these helpers always throws, so code after a call to one of them is reached only if
	 * the exception is caught.
	 */
	private void handleSendSnmpFileError(String msg) throws HidReaderServiceException {
		throw HidReaderServiceException.sendSnmpFileException(HidFileUtil.log(accessPointId,serialNumber,sessionId,msg));
	}
	
	private void handleSendAssemblyFileError(String msg) throws HidReaderServiceException {
		throw HidReaderServiceException.sendAssemblyFileException(HidFileUtil.log(accessPointId,serialNumber,sessionId,msg));
	}
	
	private void handleCoreFirmwareUpgradeError(String msg) throws HidReaderServiceException {
		throw HidReaderServiceException.coreFirmwareUpgradeException(HidFileUtil.log(accessPointId,serialNumber,sessionId,msg));
	}

	/**
	 * Uploads an assembly file line by line as raw SAM packets and judges each reply by its error
	 * number and error data. Returns true once every line is handled, after recording progress and
	 * reading memory info. Throws after six failed attempts. URT validation is switched on for the
	 * call and off in finally.
	 */
	public boolean sendAssemblyFile( AssemblyFileUploadData uploadData,  boolean manualAssemblyUpload,String accessPointId, boolean clearAssembly ) throws HidReaderServiceException, CommunicationException {

		String assemblyFile = uploadData.getAssemblyFileName();
		List<String> lstAssemblyMsg = readLines(assemblyFile);
		int assemblyFileRetryCount = 0;		
		boolean assemblyFileSuccess = false;
		HIDReaderApplicationService applicationService = getApplicationService();
		applicationService.setURTValidationRequired(true);
		
		try {
			int assemblyMsgIndex = 0;
			do {
				assemblyFileSuccess = true;
				// Each attempt suspends autonomous mode and, when clearAssembly is set, erases
				// existing assemblies before restarting from the first line; a failed erase is
				// only logged.
				samCommandSuspendAutonmousMode(applicationService);
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"sendAssemblyFile process Start"));
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"uploading assembly file to reader " + assemblyFile + " with total msg : " + lstAssemblyMsg.size()));
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Try # " + String.valueOf(assemblyFileRetryCount)));
				if(clearAssembly) {
					boolean isAssemblyErased= SamEraseAssembly(applicationService);
					if (isAssemblyErased) {
						LOGGER.info("Assemblies Erased successfully for session id: {}",sessionId);
					}else {
						LOGGER.info("Assemblies Erased operation unsuccessfull for session id: {}",sessionId);
						}
				}
				byte[] dataToSend = null;
				boolean skipMsg = false;
				assemblyMsgIndex = 0;
				
			
				for ( ; assemblyMsgIndex < lstAssemblyMsg.size(); )
				{	
					String assemblyMsg = lstAssemblyMsg.get(assemblyMsgIndex);
					// Each line is decoded only to read its first TLV tag, which decides skipping
					// and how an 18 error is handled.
					HIDCommandResponse response = frameBuilder.decodeAssemblyFrame(assemblyMsg);
					List<HIDCommandRequest.Tlv_s > rawTag =   response.getResponsePrimitiveTlvList();		
					LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Skip Msg for index : " + assemblyMsgIndex + " value : " + skipMsg));
					// Skipping lasts until the next message whose first tag is 80 or 81: that one
					// is sent, and its reply decides again. Each line is decoded for this check.
					String rawTagValidate = HexStringUtils.toHex(rawTag.get(0).getTag());
					if (skipMsg && !rawTagValidate.equalsIgnoreCase("80") && !rawTagValidate.equalsIgnoreCase("81")) {
						assemblyMsgIndex++;
						continue;
					}
		
					dataToSend = HexStringUtils.toByteArray(assemblyMsg);
	
					initializationDelay(100);
					//Add validation to check the response cpu (raw) tag sent with response.
					SimpleEntry<Boolean, byte[]> res = samCommandSendRawPacket(applicationService, dataToSend);
					// The error is read from the application service right after the raw packet
					// call. By Java precedence, the test is (error present and URT) or (no reply),
					// and either case fails the attempt.
					HidCommandResponseError error = applicationService.getHidCommandResponseError();
					if(error != null && error.isURTError() 
							|| (res == null || res.getValue() == null) 
					  ) {
						LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Unexpected URT Framing error"));
						assemblyFileSuccess = false;
					}else {
						boolean skipSendingMessage = false;
						HidCommandResponseError hidCommandResponseError= applicationService.getHidCommandResponseError();
						// errorNo is compared as uppercase hex. errorCode comes from
						// Integer.toHexString and has no leading zero or uppercase: error data
						// 0x18 gives "18" and 0x0A gives "a".
						String errorNo = HexStringUtils.toHex(hidCommandResponseError.getErrNo()).toUpperCase();
						String errorCode = Integer.toHexString(hidCommandResponseError.getErrData());
						LOGGER.debug(HidFileUtil.log(accessPointId, serialNumber, sessionId,"validateResponse Assembly =>  raw tag: " + rawTagValidate + " Error Code: " + errorNo + " Error Data: " + errorCode));
						
						// Reply rules: error numbers other than FF and 3D fail the attempt. Error
						// data 18 after a tag 80 or 81 line starts skipping the following lines,
						// after a tag A2 line it stops skipping, and after any other tag it fails.
						// FF with other data moves on and stops skipping. 3D with other data
						// fails.
						if (!errorNo.equalsIgnoreCase("FF") && !errorNo.equalsIgnoreCase("3D")) {
							LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Unexpected error response: " + errorNo + "( " + errorCode + ")"));
							assemblyFileSuccess = false;
						} else if (errorCode.equalsIgnoreCase("18")) {
							if (rawTagValidate.equalsIgnoreCase("80") || rawTagValidate.equalsIgnoreCase("81")) {
								skipSendingMessage = true;
								skipMsg = skipSendingMessage;
								assemblyMsgIndex++;
								continue;
							} else if (rawTagValidate.equalsIgnoreCase("A2")) {
								skipSendingMessage = false;
								skipMsg = skipSendingMessage;
								assemblyMsgIndex++;
								continue;
							}
							LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Unexpected error response recived: " + errorNo + errorCode));
							assemblyFileSuccess = false;
						}
						else if (errorNo.equalsIgnoreCase("FF")) {
							skipMsg = skipSendingMessage;
							assemblyMsgIndex++;
							continue;
						} else {
							LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Unexpected StatusWords but received 0x3D error code." + errorCode));
							assemblyFileSuccess = false;
						}
					}
					// only failed messages get here; retry the whole file
					break;
				}// for	
				
				// A failed attempt reopens the tunnel at 115200 before the next try.
				if(!assemblyFileSuccess) {
					LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Failed uploading file " + assemblyFile + " closing reader tunnel mode and retrying!"));
					switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200,ProxTunnelModeSettings.EXCLA, false);
	
				}
				
				// Post-increment again: attempts 0 to 5 run, six in all, before the loop gives up.
				if(assemblyFileSuccess || assemblyFileRetryCount++ >= 5) {
					break;
				}	
			} while (!assemblyFileSuccess);
			
			if(!assemblyFileSuccess) {
				LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Failed uploading file " + assemblyFile + " after 5 retries - Retrying from the top!"));
				handleSendAssemblyFileError("Failed to upload: " + assemblyFile);
			}
			
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"sendAssemblyFile process End"));
			// When an attempt succeeds, the index equals the line count, because only a failed
			// line leaves the inner loop early.
			if(lstAssemblyMsg!=null && assemblyMsgIndex == lstAssemblyMsg.size()) {
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Succesfully upload Msg Count : " + assemblyMsgIndex));
				notifyProgress(accessPointId, assemblyFile);
				initializationDelay(1000);
				// Memory and storage info are read after the upload for logging. A failure there
				// throws even though progress has already been recorded.
				validateFunctionality(applicationService);	
				return true;
			}else {
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Assembly upload fail Msg Count : " + assemblyMsgIndex));
				return false;
			}
		} finally {
			applicationService.setURTValidationRequired(false);
		}
	}

	/**
	 * Queries persistent memory and storage info and logs the figures. Nothing is returned, but
	 * any query failure propagates to the caller.
	 */
	private void validateFunctionality(HIDReaderApplicationService applicationService) throws HidReaderServiceException {
		LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId,"check PersistentMemoryInfo and PersistentMemoryStorage"));
		SamResponseGetPersistentMemoryInfo persistentMemory = null;
		persistentMemory = getPersistentMemoryInfo(applicationService);

		if (persistentMemory != null) {

			LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId,"ProxCard - Persistent Info: "));
			LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Total Slot#: " + persistentMemory.getTotalSlotNumber()));
			LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Allocated Slot#: " + persistentMemory.getAllocatedSlotNumber()));
			LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Total Memory#:  " + persistentMemory.getTotalMemory()));
			LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Allocated Memory#: " + persistentMemory.getAllocatedMemory()));
			LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Linear Memory#: " + persistentMemory.getLinearFreeMemory()));

			
		}

		SamResponseGetPersistentMemoryStorageInfo persistentStorage = null;
		persistentStorage = getPersistentStorageInfo(applicationService);

		if (persistentStorage != null) {
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Persistent Storage Info free entries: " + persistentStorage.getFreeEntries()));
		}
	}

	private boolean validateResponse(HIDReaderApplicationService applicationService, List<Tlv_s> rawtag) throws HidReaderServiceException {
		boolean skipSendingMessage = false;
		HidCommandResponseError hidCommandResponseError = applicationService.getHidCommandResponseError();
		String rawTag = HexStringUtils.toHex(rawtag.get(0).getTag());
		String errorNo = HexStringUtils.toHex(hidCommandResponseError.getErrNo()).toUpperCase();
		String errorCode = Integer.toHexString(hidCommandResponseError.getErrData());
		LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId,"validateResponse Assembly =>  raw tag: " + rawTag + " Error Code: " + errorNo + " Error Data: " + errorCode));
		
		if (!errorNo.equalsIgnoreCase("FF") && !errorNo.equalsIgnoreCase("3D")) {
			handleSendAssemblyFileError("Unexpected error response: " + errorNo + "( " + errorCode + ")");
		} else if (errorCode.equalsIgnoreCase("18")) {
			if (rawTag.equalsIgnoreCase("80") || rawTag.equalsIgnoreCase("81")) {
				skipSendingMessage = true;
			} else if (rawTag.equalsIgnoreCase("A2")) {
				skipSendingMessage = false;
			} else {
				handleSendAssemblyFileError("Unexpected error response recived: " + errorNo + errorCode);
			}
		} else if (!errorNo.equalsIgnoreCase("FF")) {
			handleSendAssemblyFileError("Unexpected StatusWords but received 0x3D error code." + errorCode);
		}
		return skipSendingMessage;
	}
	
	/**
	 * Sends one APDU file: suspends autonomous mode, sends the file with reply verification,
	 * resets the SAM and waits 5 s. Each step's failure is logged and rethrown, so a failed
	 * suspend sends nothing. Autonomous mode is not resumed here; the SAM reset is the last reader
	 * step.
	 */
	public void sendApduFile(String apduFile ) throws HidReaderServiceException  {
		HIDReaderApplicationService applicationService = getApplicationService();
		HidReaderServiceException ex = null;
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"APDU start"));
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId," APDU File : " + apduFile));
		try {
			samCommandSuspendAutonmousMode(applicationService);
		}catch(HidReaderServiceException e) {
			LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Error while suspending autonomous mode while sending apdu file"),e);
			throw e;
		}
		try {
			sendApduConfigFile(apduFile,applicationService, true);
		}catch(HidReaderServiceException e) {
			LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Error while sending apdu file"),e);
			throw e;
		}
		
		try {
			coreResetSam(applicationService);
			initializationDelay(5000);
			
		}catch(HidReaderServiceException e) {
			LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Error while resuming autonomous mode  while sending apdu file"),e);
			throw e;
		}
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"APDU End"));
	}
	
	/**
	 * Only 9600 and 115200 have config items; any other Baudrate throws IllegalArgumentException.
	 */
	private ProxreaderConfigItem translateBaudRate( Baudrate newValue ) {
		ProxreaderConfigItem item = null;
		
		switch (newValue) {
		case BAUDRATE_9600:
			item = ProxreaderConfigItem.PROXREADERCONFIGITEM_BAUDRATE9600;
			break;
		case BAUDRATE_115200:
			item = ProxreaderConfigItem.PROXREADERCONFIGITEM_BAUDRATE115200; 
			break;
		default:
			throw new IllegalArgumentException(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Invalid baud rate specified for prox reader" + newValue));
		}
		
		return item;
	}
	
	/**
	 * Sends a configuration SNMP file, wrapping each line in an encoding header and UART framing
	 * and expecting a reply byte of BD for each. Before the lines go out, autonomous mode is
	 * suspended, the R7 store is backed up when applicable, and the SAM is reset. Progress is
	 * recorded with the file name at the end.
	 */
	public void sendingConfigBaseSNMPFile(ReaderFirmwareFileUploadData data, String destinationHeader, ReaderFirmwareInfo readerInfo2) throws HidReaderServiceException, CommunicationException, R3CommandsException {

		// This local id hides the field, so the logs and the progress record here use the id from
		// readerInfo2.
		String accessPointId = null;
		
		String snmpFileName = data.getFirmwareFileName();
		accessPointId = readerInfo2.getAccessPointId();

		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId," SendSamSnmpFile Start"));
		
		HIDReaderUARTFrameBuilder framer = new HIDReaderUARTFrameBuilder();

		List<String> lines = readLines(snmpFileName);

		String samVersion = readerInfo2.getSamRevision();

		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"snmp file name: " + snmpFileName));
		

		byte[] finalData = null;
		byte[] dataToSend = null;
		byte[] response = { (byte) 0 };
		int numberOfSnmpMessages = 0;
		int totalMessages = 0;
		String msg = "";		
		
		HIDReaderApplicationService applicationService = getApplicationService();
		// check what values needs to be used here ???
		samCommandSuspendAutonmousMode(applicationService);
		
		if (samVersion.equals(R7_SAM_VERSION)) {
			
			samBackupInternalDataStore(applicationService);
		}
		coreResetSam(applicationService);
		waitAndUpdateProgress(1);
		
		
		for (String line : lines) {
			if (!LINE_HEADER_STRING_9000.equals(line) && !LINE_HEADER_STRING_6381.equals(line) && (line.charAt(0) != SQ_BRACKET_START) && !STRING_1_0.equals(line)) {
				numberOfSnmpMessages++;
			}
		}
		totalMessages = numberOfSnmpMessages;
		LOGGER.info( HidFileUtil.log(accessPointId,serialNumber,sessionId,"Valid SNMP Message: " + numberOfSnmpMessages));

		boolean success = false;
		byte[] responseTag  = new byte[1];
		String rsp = "";
		int retryCounter = 0;
		int messageCounter = 0;
		float totalProgress = totalMessages;
		
		for (String line : lines) {

			if (!LINE_HEADER_STRING_9000.equals(line) && !LINE_HEADER_STRING_6381.equals(line) && (line.charAt(0) != SQ_BRACKET_START) && !STRING_1_0.equals(line)) {

				
				// The header is built per line from its byte count n = hex length / 2, as A0, n+2,
				// 94, n. For "0A0B0C", n is 3 and the header is A0 05 94 03. The bytes sent are
				// destinationHeader, then the header, then the line, framed by the UART frame
				// builder.
				byte[] temp = new byte[4];
				int strlength = line.length() / 2;
				temp[0] = ByteUtils.intToByte(0xA0);
				temp[1] = (byte) ((strlength + 2) & 0xFF);
				temp[2] = ByteUtils.intToByte(0x94);
				temp[3] = (byte) (strlength & 0xFF);
				String OctetStrEncoding = HexStringUtils.toHex(temp);
				String combined = destinationHeader + OctetStrEncoding + line;
				dataToSend = HexStringUtils.toByteArray(combined);
				finalData = framer.encode(dataToSend);
				retryCounter = 0;
				success = false;
				do {
					String responseString = "";
					response = sendReaderCommand(finalData, 0, 10000,applicationService);
					responseString = HexStringUtils.toHex(response);

					if ((response != null) && (response.length >= 14)) {
						// Hex characters 16 and 17 are reply byte 8; the 14-byte length check
						// guarantees they exist.
						rsp = responseString.substring(16, 18);

						if (rsp.equals("bd") || rsp.equals("BD")) {
							LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Valid SNMP response"));
							messageCounter++;
							success = true;
							break;
						} else if (++retryCounter > 5) {
							msg = "Too many retries on reply-timeouts.\nAborting Program!";
							handleSendSnmpFileError(msg);		
						}
					} else if (++retryCounter > 5) {
						msg = "Too many retries on reply-timeouts.\nAborting Program!";
						handleSendSnmpFileError(msg);	
					}
					
					initializationDelay(10);
					
				} while (!success);
			}
		}

		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"SendSamSnmpFile end"));
		notifyProgress(accessPointId, snmpFileName);
	}

	/**
	 * Adds msg to the access point's reader firmware details status unless it is already present,
	 * then writes the list back joined by newlines. The status is read and rewritten as a whole on
	 * each call.
	 */
	public void notifyProgress(String accessPointId, String msg) {
		
		if(msg.equals(SAM_BOOT_LOADER)) {
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Adding SAM_BOOT_LOADER into Reader Detailed status as SAM File push fails"));
		}
		List<String> lstStatus = sargentDoorAgent.getDoorEventInterface().getReaderFirmwareDetailsStatusForAccessPoint(accessPointId);
		List<String> lstRes = new ArrayList<>(lstStatus);
		if(!lstRes.contains(msg)) {
			lstRes.add(msg);
		}
		sargentDoorAgent.getDoorEventInterface().updateReaderFirmwareDetailsStatusForAccessPoint(accessPointId, String.join("\n",lstRes));
	}

	/**
	 * Same two-phase SAM upload as sendSnmpFileSerial, with the same loader check, reply rules and
	 * retry counts. After the push, the wait before the core reset is 10 s instead of 25 s.
	 */
	public void dotNETSendSnmpFileSerial(ReaderFirmwareFileUploadData data, String destinationHeader, ReaderFirmwareInfo readerInfo, boolean samBootLoader, boolean switchh) throws HidReaderServiceException, CommunicationException, R3CommandsException  {

		Boolean isSambootLoaderRequired = false;
		
		try {
		String accesPointId = readerInfo.getAccessPointId();

		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"dotNETSendSnmpFile Starts"));

		String snmpFileName = data.getFirmwareFileName();
		String snmpLoader = data.getLoaderFileName();

		String versionedFileNamePath = HidFileUtil.getVersionNumber(snmpFileName);

		HIDReaderUARTFrameBuilder framer = new HIDReaderUARTFrameBuilder();

		List<String> lines = readLines(snmpFileName);

		String samVersion = readerInfo.getSamRevision();

		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Sam Version = " + samVersion));

		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"snmp file name " + snmpFileName));
		
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"snmp loader file name " + snmpLoader));
		
		byte[] finalData = null;
		byte[] dataToSend = null;
		byte[] response = { (byte) 0 };
		int numberOfSnmpMessages = 0;
		int totalMessages = 0;
		String msg = "";// NOSONAR
		int snmpFilesRetryCount = 0;
		
		boolean snmpFileSuccess = false;
		
		HIDReaderApplicationService applicationService = getApplicationService();
		
		LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId,"In dotNetSendSnmpFileSerial samVersion = " + samVersion));
		// The loader phase, push loop and verification below repeat sendSnmpFileSerial step for
		// step; the retry counts and reply rules described there hold here too.
		if (!samBootLoader) {
			
			do {
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Try # " + String.valueOf(snmpFilesRetryCount)));
				snmpFileSuccess = true;
				coreResetSam(applicationService);
				initializationDelay(3000);
				
				samCommandSuspendAutonmousMode(applicationService);
				
				if (samVersion.equals(R7_SAM_VERSION)) {
					LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId,"R7 - samVersion.equals(\"0132\")"));
					
					samBackupInternalDataStore(applicationService);
				}
				LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Setting SAM to loader mode"));
				try {
					sendApduConfigFile(snmpLoader, applicationService, true);
				} catch (HidReaderServiceException e) {
					snmpFileSuccess = false;
					LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Bad response received for SNMP bootloader file"), e) ;
				}
				if (snmpFileSuccess) {
					coreResetSam(applicationService);
					LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Calling getDeviceSAMVersion() to get Sam version"));
					String samVer = getDeviceSAMVersion();
					if (Integer.parseInt(samVer, 16) == 0) {
						LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"updating sam bootloader version in db : " + samVer));
						updateCoreSamInDB(accessPointId, samVer, AccessPointAttribute.READER_SAM_REVISION);
						snmpFileSuccess = true;
					} else {
						LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Unit failed to go into SNMP bootloader mode-Retry # "+ String.valueOf(snmpFilesRetryCount)));
						switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200,ProxTunnelModeSettings.EXCLA, false);
						snmpFileSuccess = false;
					}
				} else {
					LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Unit failed to go into SNMP bootloader mode-Retry # "+ String.valueOf(snmpFilesRetryCount)));
					switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200,ProxTunnelModeSettings.EXCLA, false);
				}
			} while (!snmpFileSuccess && ( snmpFilesRetryCount++ < 5));  	
			
			if(!snmpFileSuccess) {
				LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Unit failed to go into SNMP bootloader mode"));
				handleSendSnmpFileError(msg);
			}
		}

		snmpFilesRetryCount = 0;
		byte[] responseTag  = new byte[2];
		String rsp = "";
		int packetRetryCounter = 0;
		int messageCounter = 0;
		float totalProgress = totalMessages;
		int i = 0;
		boolean packetSuccess = true;
		boolean packetRetryFlag = false;
		do	 {
			for (String line : lines) {
				if (!LINE_HEADER_STRING_9000.equals(line) && !LINE_HEADER_STRING_6381.equals(line)
						&& (line.charAt(0) != SQ_BRACKET_START) && !STRING_1_0.equals(line)) {
					numberOfSnmpMessages++;
				}
			}
			
			//Initializing all the variables
			packetRetryCounter = 0;
			messageCounter = 0;
			totalProgress = totalMessages;
			i = 0;
			packetSuccess = true;
			packetRetryFlag = false;
			
			totalMessages = numberOfSnmpMessages;
			
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"pushing snmp file : " + snmpFileName));
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"total lines in snmp the file: " + lines.size()));
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Try # " + String.valueOf(snmpFilesRetryCount)));
			
			isSambootLoaderRequired = true;
			
			for (String line : lines) {
				i++;
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"sending snmp line number : " + i));

				if (!LINE_HEADER_STRING_9000.equals(line) && !LINE_HEADER_STRING_6381.equals(line) && (line.charAt(0) != SQ_BRACKET_START) && !STRING_1_0.equals(line)) {
					finalData = HexStringUtils.toByteArray(line);// NOSONAR
					packetRetryCounter = 0;
					do {
						initializationDelay(100);
						response = sendReaderCommand(finalData, 0, 10000,applicationService);
						LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Actual Response received by the reader: " + HexStringUtils.toHex(response)));
						if(getApplicationService().getFrameBuilder().isUrtErrorMessage(response)) {
							//URT framing errors
							LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Aborting after getting 10 URT framing error"));

							notifyProgress(accesPointId, SAM_BOOT_LOADER);
						
							packetSuccess = false;
							snmpFileSuccess = false;
							packetRetryFlag = false;
							break;
						}
						if ((response != null && response.length >= 14 ) ) {   
							if ( !("00".equals(HexStringUtils.toHex(response).substring(0, 2)))){
								response = HexStringUtils.toByteArray("00"+HexStringUtils.toHex(response));
								LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Updated response : " + HexStringUtils.toHex(response)));
							}
							responseTag[0] = response[12];
							responseTag[1] = response[13];
							rsp = HexStringUtils.toHex(responseTag).toUpperCase();  
							switch (rsp) {
							case LINE_HEADER_STRING_9000:
								messageCounter++;
								packetSuccess = true;
								packetRetryFlag = false;
								break;
							case LINE_HEADER_STRING_6381:
								packetSuccess = true;
								snmpFileSuccess = true;
								packetRetryFlag = false;
								break;
							case LINE_HEADER_STRING_6F05:
							case LINE_HEADER_STRING_6F03	:
							case LINE_HEADER_STRING_6A84 :
								if (++packetRetryCounter > 3) {
									//give up after the 3rd retry
									notifyProgress(accesPointId, SAM_BOOT_LOADER);
									msg = "Too many framing errors on [6F05] replies.\nAborting SAM file!";
									
									packetSuccess = false;
									packetRetryFlag = false;
									snmpFileSuccess = false;

							
									break;
								} 
								packetSuccess = false;
								packetRetryFlag = true;
								break;
							default:
								// it is unlike that control will come here , since
								// we have already tested for error messages
								notifyProgress(accesPointId, SAM_BOOT_LOADER);
								
								msg = "Incorrect Reply on message # " + messageCounter + "\n Ignore Program!.\nReply = "
										+ HexStringUtils.toHex(response);
								LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,msg));
														
								packetSuccess = false;
								snmpFileSuccess = false;
								packetRetryFlag = false;

								break;
							}

							initializationDelay(10);
						} else {
							LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Error Packet timeout - Retrying snmp file " + snmpFileName));
							packetSuccess = false;
							snmpFileSuccess = false;
							packetRetryFlag = false;
							break;
						}
					} while (!packetSuccess && packetRetryFlag);
				}
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Outside of the packet retry loop - last packet status = " + packetSuccess));
				if (!packetSuccess) {
					break;
				} 
			}
			if(!snmpFileSuccess) {
				LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Failed uploading file " + snmpFileName + " Reseting SAM, closing reader tunnel mode and retrying!"));
				coreResetSam(applicationService);
				switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200,ProxTunnelModeSettings.EXCLA, false);
			}

		} while (!snmpFileSuccess && (snmpFilesRetryCount++ < 5));
		
		if(!snmpFileSuccess) {
			LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Failed uploading file " + snmpFileName + " after 5 retries - Retrying from the top!"));
			handleSendSnmpFileError(msg);
		}

		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"After pushing the sam file about to perform coreResetSam"));
		coreResetSam(applicationService);
		initializationDelay(10000);// fix me not sure why is it needed 
		
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"After pushing the sam file about to perform coreResetCore"));
		if (!coreResetCore(applicationService)) {
			msg = "Unable to Reset the Core";
			handleSendSnmpFileError(msg);
		}
		
		waitAndUpdateProgress(5);
		
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Verifying if the SAM was upgraded successfully"));
		if (!checkDeviceVersion(FirmwareSelect.SAM,versionedFileNamePath)) {
			msg = "SAM Version did not verify after upgrade.";
			handleSendSnmpFileError(msg);
		}
	
		notifyProgress(accesPointId, snmpFileName);
		
		String samVerForDB = getDeviceSAMVersion();
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"SAM upgraded successfully!  Updating the SAM version in db : " + samVerForDB));
		updateCoreSamInDB(accessPointId, samVerForDB, AccessPointAttribute.READER_SAM_REVISION); 

		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"dotNETSendSnmpFile End"));
		isSambootLoaderRequired = false;
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"SAM upgraded successfully!  Updating the details status."));

			if (samBootLoader) {
			
				List<String> readerStatus = sargentDoorAgent.getDoorEventInterface().getReaderFirmwareDetailsStatusForAccessPoint(accesPointId);
					
				List<String> lstRes = new ArrayList<>(readerStatus);

				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"removing SAM_BOOT_LOADER"));
				lstRes.remove(SAM_BOOT_LOADER);
				
				sargentDoorAgent.getDoorEventInterface().updateReaderFirmwareDetailsStatusForAccessPoint(accesPointId,String.join("\n", lstRes));
				
				switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200,ProxTunnelModeSettings.EXCLA, false);
			}
			
		}
		finally {
			// As in sendSnmpFileSerial, the marker is recorded under this instance's
			// accessPointId, not under readerInfo's id.
			if(isSambootLoaderRequired) {
				notifyProgress(accessPointId, SAM_BOOT_LOADER);
			}
		}
	}

	/**
	 * Upgrades the core firmware in two phases. Unless coreUploadData reports boot loader mode,
	 * the loader APDU file is sent until the core CPU reads UNKNOWN, then boot loader mode is
	 * confirmed, at 9600 if needed. Every line of the core file is then sent and its reply
	 * checked. Finally the tunnel is set to 115200 and the version is verified and stored. The
	 * reader command timeout setting is 10 during the call and 5 afterwards.
	 */
	public void coreFirmwareUpgradeSerial(ReaderFirmwareFileUploadData coreUploadData ,
			Baudrate oldValue, ProxTunnelModeSettings tunnelSettings)
			throws CommunicationException, R3CommandsException, HidReaderServiceException  {

		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"coreFirmwareUpgrade Starts"));

		// From here on, this local id from coreUploadData hides the field, so later logs, status
		// and database updates use it.
		String accessPointId = coreUploadData.getId();
		
		HIDReaderApplicationService service = null;
		try {
			CommunicationSettings.INSTANCE.setHIDREADER_COMMAND_TIMEOUT(10);
			

			String msg = "";
			String coreAppFile = coreUploadData.getFirmwareFileName();
			String coreLoader = coreUploadData.getLoaderFileName();
		
			HIDReaderUARTFrameBuilder framer = new HIDReaderUARTFrameBuilder();

			byte[] command = null;
			service = getApplicationService();
			boolean coreBootloaderFileSuccess = false;
			int coreBootloaderFileRetryCount = 0;
			if (!coreUploadData.isBootLoaderMode()) {		
				
				// Boot loader attempts are capped at six by the post-increment test below; each
				// one resets the SAM, suspends autonomous mode and resends the loader.
				do {
						LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Try # " + coreBootloaderFileRetryCount));
						
						coreBootloaderFileSuccess = true;
						coreResetSam(service);
						
						initializationDelay(3000);
						
						// check what values needs to be used here ???
						samCommandSuspendAutonmousMode(service);
						
						initializationDelay(1000);
						LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId," - Reader -  Changing to Loader..."));
						boolean cpuTypeUnknown = false;
						// Up to five unverified sends of the loader, each followed by 7 s and a
						// core version read. A core CPU type of UNKNOWN stops the loop.
						for (int i = 0  ; i < 5 ; i++) {
							LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Sendind core bootloader apdu config file " + (i + 1) + " time"));
							sendApduConfigFile(coreLoader, service , false);
							initializationDelay(7000);
							CoreResponseGetVersionInfo version = coreCommandGetVersionInfo(service);
							LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"coreCommandGetVersionInfo : " + version.toString()));
							if (version.getCoreCpuType().equals(CoreCpuType.UNKNOWN)) {
								cpuTypeUnknown= true;
								break;
							}
						}
						
						// This check throws at once rather than counting as a failed attempt, so
						// five sends without UNKNOWN end the whole upgrade.
						if (! cpuTypeUnknown) {
							msg = "CPU type is not unknown, even after sending core boot loader file 5 times";
							handleCoreFirmwareUpgradeError(msg);
						}
						
						// The delay reset is called with 5000 here, and with 0 after the boot
						// loader phase.
						coreCommandDelayReset(service, 5000);
						
						
						// Three reads with 100 ms between them. If none shows a boot loader
						// version, the tunnel moves from oldValue to 9600 and three more reads
						// follow. The version found is stored as the core revision.
						Pair<Boolean , CoreResponseGetVersionInfo> coreVer  = isCoreInBootloaderMode(3);
						
						if ( ! coreVer.getLeft() ) {
							LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"trying to fetch CoreResponseGetVersionInfo  on BAUDRATE_9600"));
							switchProxReaderTunnelBaudrate(oldValue, Baudrate.BAUDRATE_9600, tunnelSettings, true);
							coreVer = isCoreInBootloaderMode(3);
							if (! coreVer.getLeft() ) {
								msg = "The Core is not in correct Mode";
								coreBootloaderFileSuccess = false;
							} else {
								LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"updating core bootloader version in db : " + coreVer.getRight().toString()));
								updateCoreSamInDB(accessPointId, getCoreVersionHex(coreVer.getRight()), AccessPointAttribute.READER_CORE_REVISION);
								coreBootloaderFileSuccess = true;
							}
						} else {
							LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"updating core bootloader version in db : " + coreVer.getRight().toString()));
							updateCoreSamInDB(accessPointId, getCoreVersionHex(coreVer.getRight()), AccessPointAttribute.READER_CORE_REVISION);
							coreBootloaderFileSuccess = true;
						}
						
						if(!coreBootloaderFileSuccess) {
							LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Failed uploading corebootloader file " + " closing reader tunnel mode and retrying!"));
							switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200,ProxTunnelModeSettings.EXCLA, false);
						}
						if(coreBootloaderFileSuccess || coreBootloaderFileRetryCount++ >= 5) {
							break;
						}
					} while (!coreBootloaderFileSuccess);
					if(!coreBootloaderFileSuccess) {
						LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Failed uploading corebootloader file " + " after 5 retries - Retrying from the top!"));
						handleCoreFirmwareUpgradeError("Failed uploading corebootloader file ");
					}
			}
			// Runs even when coreUploadData was already in boot loader mode and the phase above
			// was skipped.
			coreCommandDelayReset(service, 0);

			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"set URT Validation to : false"));
			// URT validation stays off during the core file push and is switched back on in
			// finally.
			service.setURTValidationRequired(false) ;
			
			
			initializationDelay(5000);
			boolean packetSuccess = false;
			int  coreFilesRetryCount = 0 ;
			boolean coreFileSuccess = true;
			
			// Core file attempts restart from the first line each time, six at most before the
			// exception below.
			do {
				coreFileSuccess = true;
				List<String> lines = null;
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"pushing core file : " + coreAppFile));
				
				lines = readLines(coreAppFile);
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Total  core file msg : " + lines.size()));			
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Try # " + String.valueOf(coreFilesRetryCount)));

				for (int i = 0; i < lines.size(); i++) {
					
					byte dataToSend[] = HexStringUtils.toByteArray(lines.get(i));	
					packetSuccess = false;
					int retryCount = 0;
					LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"core file msg index: " + i));
					int timeOut =  10000;
					// The last line gets a 2 s timeout instead of 10 s, and a missing or wrong
					// reply to it is accepted as sent.
					if (i == lines.size() - 1) {
						timeOut = 2000;
					}
					byte[] response = sendReaderCommand(dataToSend, 0xff, timeOut,service); 
					
					if(service.getFrameBuilder().isUrtErrorMessage(response)) {
						//URT framing errors
						LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Aborting after getting 10 URT framing error"));
										
						packetSuccess = false;
						coreFileSuccess = false;
						break;
					}
					
					// A line is accepted when reply byte 8 or byte 7 equals 189 (0xBD); the reply
					// must have at least 9 bytes for the test to run.
					if ( response != null && response.length > 8 ) {
						if ( ByteUtils.unsignedByteToInt( response[8] ) == 189 || ByteUtils.unsignedByteToInt( response[7] ) == 189) {
							packetSuccess = true;
						}
					}

					if (packetSuccess) {
						
					} else  {
						if ( i == lines.size() - 1) {//Lts’ assume that last message has been push 
							coreFileSuccess = true;
							packetSuccess = true;
							
							continue;
						}
						msg = "Error, no replies after sending Core data packets";
						LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,msg));
						coreFileSuccess = false;	
						break;
					}
					
				}	
				
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId," last packet status = " + packetSuccess ));
				
				if(!coreFileSuccess) {
					LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Failed uploading file " + coreAppFile + " closing reader tunnel mode and retrying!"));
					// A failed pass reopens the tunnel at 9600, so the retry runs at that rate.
					switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_115200, Baudrate.BAUDRATE_9600,ProxTunnelModeSettings.EXCLA, false);
					
				}
				
				if (coreFileSuccess || coreFilesRetryCount++ >= 5) {
					break;
				}
				
	
			} while (!coreFileSuccess);
				
			if (!coreFileSuccess) {	
				LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Failed uploading file " + coreAppFile + " after 5 retries - Retrying from the top!"));
				handleCoreFirmwareUpgradeError("Failed uploading file " + coreAppFile);
			}
			
			// After the push, 8 s pass; the tunnel then returns to 115200 and the core version is
			// checked against the version in the file name.
			waitAndUpdateProgress(8);
			
			LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId," Changing Baud Rate to 115,200.."));
			switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200,tunnelSettings, false);
				
			if (!checkDeviceVersion(FirmwareSelect.CORE,HidFileUtil.getVersionNumber(coreAppFile))) {
				msg = "CORE Version Mismatch\n Please contact HID";
				handleCoreFirmwareUpgradeError(msg);
			}
			
			notifyProgress(accessPointId, coreAppFile);
			
			String coreVersionForDB = getCoreVersionHex(getDeviceCoreVersion());
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"After pushing the core file, updating core version in db : " + coreVersionForDB));
			updateCoreSamInDB(accessPointId, coreVersionForDB, AccessPointAttribute.READER_CORE_REVISION);
			
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"coreFirmwareUpgrade ends"));
			
		}
		finally {
			// Restores URT validation and the command timeout setting whatever the outcome.
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"set URT Validation to : true"));
			service.setURTValidationRequired(true) ;
			CommunicationSettings.INSTANCE.setHIDREADER_COMMAND_TIMEOUT(5);
		}
		
	}
	
	/**
	 * Wraps transport failures from the delay reset command as HidReaderServiceException.
	 */
	private void coreCommandDelayReset(HIDReaderApplicationService service, int delayTime) throws HidReaderServiceException {
		try {
			service.coreCommandDelayReset(delayTime);
		} catch (CommunicationException | R3CommandsException e) {
			throw HidReaderServiceException.createCoreCommandDelayResetException(e);
		}
	}

	/**
	 * .NET variant of the core upgrade, with no whole-file retries. The loader is sent at most
	 * twice, and boot loader mode is confirmed at the current rate or at 9600. Any failed line
	 * other than the last throws after a 5 s pause. URT validation is restored in finally; the
	 * command timeout setting is not changed here.
	 */
	public void dotNETCoreFirmwareUpgradeSerial(ReaderFirmwareFileUploadData coreUploadData ,
			Baudrate oldValue, ProxTunnelModeSettings tunnelSettings)
			throws CommunicationException, R3CommandsException, HidReaderServiceException  {

		// This local id is used only for the progress record; logs and database updates use the
		// field accessPointId.
		String accesPointId = coreUploadData.getId();
		
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"dotNETCoreFirmwareUpgrade Starts"));

		HIDReaderApplicationService service = null;
		try {
			
			String msg = "";
			String coreAppFile = coreUploadData.getFirmwareFileName();
			String coreLoader = coreUploadData.getLoaderFileName();
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"coreAppFile" + coreAppFile));
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"  coreLoader" +  coreLoader));
			
			HIDReaderUARTFrameBuilder framer = new HIDReaderUARTFrameBuilder();

			byte[] command = null;
			service = getApplicationService();
			
			LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId," dotNETCoreFirmwareUpgrade "));
			
			if (!coreUploadData.isBootLoaderMode()) {		
			
				coreResetSam(service);
				
				initializationDelay(3000);
				
				// check what values needs to be used here ???
				samCommandSuspendAutonmousMode(service);
	
				initializationDelay(1000);
				LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId," - Reader -  Changing to Loader..."));
				// Two sends at most, 7 s apart, stopping once the core CPU type reads UNKNOWN.
				// Unlike coreFirmwareUpgradeSerial, not reaching UNKNOWN is not an error here; the
				// boot loader test below decides.
				for (int i = 0  ; i < 2 ; i++) {
					LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Sendind apdu config file " + (i + 1) + " time"));
					sendApduConfigFile(coreLoader, service , false);
					LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"wait for 7 seconds"));
					initializationDelay(7000); // we may need to wait for the reader to reset
					
					CoreResponseGetVersionInfo version = coreCommandGetVersionInfo(service);
					LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"coreCommandGetVersionInfo: " + version.toString()));
				
					if (version.getCoreCpuType().equals(CoreCpuType.UNKNOWN)) {
						break;
					}
				}
		
			} else {
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Skip Bootloader File"));
			}
			
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"set URT Validation to : false"));
			service.setURTValidationRequired(false);
			
			initializationDelay(3000);
			
			LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Testing Bootloader Mode..."));
			// Three reads at the current rate, then a switch from oldValue to 9600 and three more.
			// A core still outside boot loader mode throws; otherwise its version is stored as the
			// core revision.
			Pair<Boolean , CoreResponseGetVersionInfo> coreVer  = isCoreInBootloaderMode(3);
			
			if ( ! coreVer.getLeft() ) {
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"trying to fetch CoreResponseGetVersionInfo  on BAUDRATE_9600"));
				switchProxReaderTunnelBaudrate(oldValue, Baudrate.BAUDRATE_9600, tunnelSettings, true);
				coreVer = isCoreInBootloaderMode(3);
				if (! coreVer.getLeft() ) {
					msg = "The Core is not in correct Mode";
					handleCoreFirmwareUpgradeError(msg);
				} else {
					LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"updating core bootloader version in db : " + coreVer.getRight().toString()));
					updateCoreSamInDB(accessPointId, getCoreVersionHex(coreVer.getRight()), AccessPointAttribute.READER_CORE_REVISION);
				}
			} else {
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"updating core bootloader version in db : " + coreVer.getRight().toString()));
				updateCoreSamInDB(accessPointId, getCoreVersionHex(coreVer.getRight()), AccessPointAttribute.READER_CORE_REVISION);
			}

			
			boolean success = false;
			List<String> lines = null;
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"pushing core file : " + coreAppFile));
				
			lines = readLines(coreAppFile);
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Total number of  core msg : " + lines.size()));			

				for (int i = 0; i < lines.size(); i++) {
					
					byte dataToSend[] = HexStringUtils.toByteArray(lines.get(i));	
					success = false;
					int retryCount = 0;
					LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"core msg Index: " + i));
					int timeOut =  10000;
					if (i == lines.size() - 1) {
						timeOut = 2000;
					}
					// Same timeout and acceptance rules as coreFirmwareUpgradeSerial: 10 s per
					// line and 2 s for the last, success on 189 at byte 8 or 7, and the last line
					// accepted without a reply.
					byte[] response = sendReaderCommand(dataToSend, 0xff, timeOut,service);
					if(service.getFrameBuilder().isUrtErrorMessage(response)) {
						//URT framing errors
						LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Aborting after getting 10 URT framing error"));
						msg = HidFileUtil.log(accessPointId,serialNumber,sessionId,"Not a valid core response RX: " + HexStringUtils.toHex(response));
						// A URT framing error ends the upgrade, with the reply hex in the
						// exception message.
						handleCoreFirmwareUpgradeError(msg);
						return;
					}
					if ( response != null && response.length > 8 ) {
						if ( ByteUtils.unsignedByteToInt( response[8] ) == 189 || ByteUtils.unsignedByteToInt( response[7] ) == 189) {
							success = true;
						}
					}
					
					if (! success) {
						if ( i == lines.size() - 1) {//Lts’ assume that last message has been push 
							success = true;		
						} else {
							initializationDelay(5000);
							msg = "Error, no replies after sending Core data packets";
							LOGGER.error(HidFileUtil.log(accessPointId,serialNumber,sessionId,msg));
							handleCoreFirmwareUpgradeError(msg);						
						}
					}
					
				}	
				
			waitAndUpdateProgress(8);
			
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId," - Reader - Complete sending Core File"));
			
			LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId," Changing Baud Rate to 115,200.."));
			// After the 8 s pause the tunnel returns to 115200, and the core version read there
			// must match the file name's version before it is stored.
			switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200,tunnelSettings, true);
			
			if (!checkDeviceVersion(FirmwareSelect.CORE,HidFileUtil.getVersionNumber(coreAppFile))) {
				msg = "CORE Version Mismatch\n Please contact HID";
				handleCoreFirmwareUpgradeError(msg);
			}
			
			notifyProgress(accesPointId, coreAppFile);
			
			String coreVersionForDB = getCoreVersionHex(getDeviceCoreVersion());
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"After pushing the core file, updating core version in db : " + coreVersionForDB));
			updateCoreSamInDB(accessPointId, coreVersionForDB, AccessPointAttribute.READER_CORE_REVISION);
			
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"dotNETCoreFirmwareUpgrade End"));
								
		}
		finally {
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"set URT Validation to : true"));
			service.setURTValidationRequired(true);
			
		}
		
	}

	private byte[] getBytes(String FirmwareFilename) throws HidReaderServiceException {
		try {
			return IOUtils.getBytes(FirmwareFilename);
		} catch (IOException e) {
			throw HidReaderServiceException.firmwareFileNotFoundError(e);
		}
	}
	
	/**
	 * Sleeps for 1000 ms secondsToWait times; 25 gives 25 one-second sleeps, and 0 or a negative
	 * count returns at once.
	 */
	private void waitAndUpdateProgress(int secondsToWait) {
		final String status = "Wait...%1$s seconds";
		for (int i =0 ; i < secondsToWait ; i++) {
			initializationDelay(1000);
			
		}
	}
	
	/**
	 * Returns the core reset result; the upload methods treat false as a failure and throw.
	 */
	private boolean coreResetCore(HIDReaderApplicationService applicationService) throws HidReaderServiceException {
		try {
			return applicationService.coreResetCore();
		} catch (CommunicationException | R3CommandsException e) {
			throw HidReaderServiceException.coreResetCoreException(e);
		}
	}

	/**
	 * Wraps the raw bytes in a SimpleAsnCommand and waits up to timeout for the reply. Callers
	 * test the reply bytes with isUrtErrorMessage.
	 */
	private byte[] sendReaderCommand(byte[] FinalData, int primitiveStartTag, int timeout, HIDReaderApplicationService applicationService) throws HidReaderServiceException, R3CommandsException, CommunicationException {
			SimpleAsnCommand asnCommand = new SimpleAsnCommand(FinalData, null);
			byte[] response = applicationService.sendReaderCommand(asnCommand, timeout);
		return response;
	}


	/**
	 * Resets the SAM; transport failures become HidReaderServiceException through
	 * coreResetSamException.
	 */
	private void coreResetSam(HIDReaderApplicationService applicationService)	throws HidReaderServiceException {
		try {
			// try catch block needs to be moved to HIDReaderApplicationService
			LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId,"coreResetSam"));
			applicationService.coreResetSam();
		} catch (CommunicationException | R3CommandsException e) {
			throw HidReaderServiceException.coreResetSamException(e);
		}
	}

	/**
	 * Reads the APDU file and hands its lines to the application service. verifyResponse is false
	 * for core loader files and true for SAM loader files and the files sent by sendApduFile.
	 */
	private boolean sendApduConfigFile(String apduFile, HIDReaderApplicationService applicationService, boolean verifyResponse)
			throws HidReaderServiceException {
	
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Sending apdu file : " + apduFile));
		List<String> snmpLoaderData = readLines(apduFile);
		return applicationService.sendApduConfigFile(snmpLoaderData, verifyResponse);
		
	}

	/**
	 * Called only when the SAM reports the R7 revision; R3CommandsException becomes
	 * HidReaderServiceException.
	 */
	private void samBackupInternalDataStore(HIDReaderApplicationService applicationService)
			throws HidReaderServiceException  {
		try {
			applicationService.samCommandBackupInternalStore();
		} catch (R3CommandsException e) {
			throw HidReaderServiceException.samBackupInternalDataStore(e);
		}
	}

	/**
	 * Any IOException while reading a firmware file becomes firmwareFileNotFoundError.
	 */
	private List<String> readLines(String firmwareFile) throws HidReaderServiceException {
		try {
			return HidFileUtil.readAllLines(firmwareFile);
		} catch (IOException e) {
			throw HidReaderServiceException.firmwareFileNotFoundError(e);
		}
	}

	/**
	 * Selects what checkDeviceVersion reads: SAM through getDeviceSAMVersion, CORE through
	 * getCoreVersionHex of getDeviceCoreVersion.
	 */
	private enum FirmwareSelect {
		SAM,
		CORE
	}
	
	/**
	 * Reads the SAM or core version up to three times. A match means versionToCompareWith contains
	 * the device version, ignoring case, so an expected "rev0104" matches a device "0104". Between
	 * tries it waits 10 ms and reopens the tunnel at 115200; after the third mismatch it returns
	 * false without reopening.
	 */
	private boolean checkDeviceVersion(FirmwareSelect device, String versionToCompareWith) throws HidReaderServiceException {
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId," - Reader - get Device Version "));
		
		Boolean bRet = false;
		Boolean done = false;
		int count = 0;
		String deviceVersion = "";
	
		if (UNKNOWN_READER_FW_VERSION.equalsIgnoreCase(versionToCompareWith)) {
			// no firmware version to compare with, so skip check
			return true;
		}
		
		while (!done) {
			LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId," Get device version - Try #  : " + count));
			
			if (device == FirmwareSelect.SAM) {
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId," - Reader - get Device SAMVersion "));
				deviceVersion = getDeviceSAMVersion();
			} else {
				LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId," - Reader - get Device CoreVersion "));
				deviceVersion = getCoreVersionHex(getDeviceCoreVersion());
			}
			
			if(HidFileUtil.containsIgnoreCase(versionToCompareWith, deviceVersion)) {
				done = true;
				bRet = true;
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId," - Reader - checkDeviceVersion match"));
			} else {
				if (++count == 3) {
					done = true;
					bRet = false;
				} else {
					initializationDelay(10);
				}
			}
			if (!done ) {
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId," closing reader tunnel mode and retrying!"));
				switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200,ProxTunnelModeSettings.EXCLA, false);
			}
			
		}
		return bRet;
	}

	/**
	 * Returns String.valueOf(majorMinor). The SNMP upload paths parse this as hex
	 * and compare it with 0 to detect loader mode.
	 */
	public String getDeviceSAMVersion() throws HidReaderServiceException {
		
		// The error state is read right after the version call, so it belongs to that call; an
		// error throws a firmware version exception instead of returning a version.
		HIDReaderApplicationService hidApplicationService = getApplicationService();
		SamResponseVersionInfo rev = samCommandGetVersionInfo(hidApplicationService);
		
		HidCommandResponseError  responseError = hidApplicationService.getHidCommandResponseError();
		if (errorInResponse(responseError)) {
			String msg = "Problems getting the SAM Version Information";
			throw HidReaderServiceException.getFirmwareVersionException(HidFileUtil.log(accessPointId,serialNumber,sessionId,msg));
		}
		
		return String.valueOf(rev.getMajorMinor()) ;
	}

	/**
	 * Same error check as getDeviceSAMVersion, for the core version; isCoreInBootloaderMode and
	 * checkDeviceVersion rely on it throwing when the core reports an error.
	 */
	public CoreResponseGetVersionInfo getDeviceCoreVersion() throws HidReaderServiceException {
		
		HIDReaderApplicationService hidApplicationService = getApplicationService();
		
		CoreResponseGetVersionInfo coreVer = coreCommandGetVersionInfo(hidApplicationService);
		
		HidCommandResponseError responseError = hidApplicationService.getHidCommandResponseError();

		if (errorInResponse(responseError)) {
			String msg = "Problems getting the Core Version Information";
			throw HidReaderServiceException.getFirmwareVersionException(HidFileUtil.log(accessPointId,serialNumber,sessionId,msg));
		}
		
		return coreVer;
	}
	
	/**
	 * Same query and error check as getDeviceCoreVersion.
	 */
	public CoreResponseGetVersionInfo getDeviceCoreVersionInfo() throws HidReaderServiceException {
		
		HIDReaderApplicationService hidApplicationService = getApplicationService();
		
		CoreResponseGetVersionInfo coreVer = coreCommandGetVersionInfo(hidApplicationService);
		
		HidCommandResponseError responseError = hidApplicationService.getHidCommandResponseError();

		if (errorInResponse(responseError)) {
			String msg = "Problems getting the Core Version Information";
			throw HidReaderServiceException.getFirmwareVersionException(HidFileUtil.log(accessPointId,serialNumber,sessionId,msg));
		}
		
		return coreVer;
	}

	/**
	 * isCoreInBootloaderMode and loadBasicInformation compare this text with "0101" and "0100".
	 * Those contain no letters, so the case of the hex output does not matter.
	 */
	String getCoreVersionHex(CoreResponseGetVersionInfo coreVer) {
		return HexStringUtils.toHex(coreVer.getVersion());
	}

	/**
	 * Reads the core version up to count times, 100 ms apart. Returns (true, version) on "0101" or
	 * "0100", otherwise (false, last version read). count must be at least 1: with 0, the
	 * decrement skips zero and reads repeat until a boot loader version appears. An error reply
	 * throws from getDeviceCoreVersion and ends the loop.
	 */
	private Pair<Boolean , CoreResponseGetVersionInfo> isCoreInBootloaderMode(int count) throws HidReaderServiceException {

		
		Boolean bRet = false;
		String msg = "";// NOSONAR
		CoreResponseGetVersionInfo rawCoreVer = null;
		Boolean done = false;
		
		while (! done) {
		
				rawCoreVer = getDeviceCoreVersion();
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId," - Reader - Core Version found in bootloader: " + rawCoreVer.toString()));
				LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Hex String of " + rawCoreVer.toString() + " is " + getCoreVersionHex(rawCoreVer) ));
				switch (getCoreVersionHex(rawCoreVer)) {
					case "0101":   
					case "0100":   
						bRet = true;
						done = true;
						break;
					default:
						if (-- count == 0) {
							bRet = false;
							done = true;
						} else {
							initializationDelay(100);
						}
						break;
				}
		}
		
		LOGGER.info(HidFileUtil.log(accessPointId,serialNumber,sessionId," - Reader - Core BootLoader : " + bRet));
		return Pair.of(bRet, rawCoreVer);
		
	}
	
	private CoreResponseGetVersionInfo coreCommandGetVersionInfo(HIDReaderApplicationService applicationService)	throws HidReaderServiceException {
			return applicationService.coreCommandGetVersionInfo();
	}
	
	/**
	 * loadBasicInformation reads a null result as a reader without BLE.
	 */
	private byte[] getBleVersionInfo(HIDReaderApplicationService applicationService)	throws HidReaderServiceException {
		return applicationService.getBleFirmwareVersion();
	}
	
	 private String byteToHex(byte[] rawStr){
		 return HexStringUtils.toHex(rawStr).toUpperCase();
	}
	
	private byte[] getSamSerialNumber(HIDReaderApplicationService applicationService)
			throws HidReaderServiceException {
		return applicationService.samCommandGetSerialNumber();
	}

	private SamResponseGetPersistentMemoryStorageInfo getPersistentStorageInfo(HIDReaderApplicationService applicationService)
				throws HidReaderServiceException {
			return applicationService.samCommandGetPersistentStorageInfo();
		}

	/**
	 * Returns whether the erase succeeded; sendAssemblyFile only logs the result.
	 */
	private boolean SamEraseAssembly(HIDReaderApplicationService applicationService)
			throws HidReaderServiceException {
		return applicationService.SamEraseAssembly();
	}
	
	private SamResponseGetPersistentMemoryInfo getPersistentMemoryInfo(HIDReaderApplicationService applicationService)
			throws HidReaderServiceException {
		return applicationService.samCommandGetPersistentMemoryInfo();
	}

	/**
	 * The slot index is narrowed to a byte here before it is sent.
	 */
	private SamResponseGetSegmentInfo samCommandGetSegmentInfo(HIDReaderApplicationService applicationService, int i)
			throws HidReaderServiceException {
		return applicationService.samCommandGetSegmentInfo(((byte)i));
	}

	/**
	 * Throws getResumeAutonomousModeException when the service reports that the resume did not
	 * succeed.
	 */
	private void samCommandResumeAutonmousMode(HIDReaderApplicationService applicationService)
			throws HidReaderServiceException {
		boolean result = applicationService.samCommandResumeAutonomousMode(false, 3);
		if (!result) {
			throw HidReaderServiceException
					.getResumeAutonomousModeException(HidFileUtil.log(accessPointId,serialNumber,sessionId,"Unable to resume autonomous mode."));
		}
	}
	
	/**
	 * Sends one raw assembly packet, trying twice. A reply longer than one byte is returned at
	 * once; two short or empty replies throw samCommandSendRawPacketException. Transport failures
	 * are wrapped through getSegmentInfoTagsException.
	 */
	private SimpleEntry<Boolean, byte[]> samCommandSendRawPacket(HIDReaderApplicationService applicationService, byte[] DataToSend)
			throws HidReaderServiceException {
		SimpleEntry<Boolean, byte[]> res = null;
		try {
			for (int i = 0; i < 2; i++) 
			{
				res = applicationService.samCommandSendRawPacket(DataToSend);
				if (res.getValue() != null && res.getValue().length > 1) {
					return res;
				}
				else
				{
					if (i==1)  throw HidReaderServiceException.samCommandSendRawPacketException("No response from the reader for raw assembly packet");								
				}
			}
		} catch (CommunicationException | R3CommandsException e) {
			throw HidReaderServiceException.getSegmentInfoTagsException(e);
		}
		return res;
	}
	
	@SuppressWarnings("unused")
	private short getUInt16( byte[] byteArray, int startIndex ) {
		int i = ByteUtils.unsignedByteToInt(byteArray[startIndex]);
		i <<= 8;
		i |= ByteUtils.unsignedByteToInt(byteArray[startIndex+1]);

		return (short) i;
	}
	
	/**
	 * Loads one key with autonomous mode suspended, pausing 1 s on each side. Autonomous mode is
	 * resumed before success is checked, so the reader is back in its normal mode when a load
	 * failure is reported.
	 */
	private void pushKey(String keyOid, String key) throws HidReaderServiceException {
		
			samCommandSuspendAutonmousMode(applicationService);
			initializationDelay(1000);
			
			boolean success = applicationService.loadKey(keyOid,key);
			
			initializationDelay(1000);
			samCommandResumeAutonmousMode(applicationService);
	
			if (! success) {
				throw HidReaderServiceException.getResumeAutonomousModeException(HidFileUtil.log(accessPointId,serialNumber,sessionId,"(LoadKey) - Did not received a reply from the Reader. "
						+ "Please check your Reader's connection. " + 
						ResponseType.RESPONSETYPE_ERROR));
			}
	
	}
	
	/**
	 * Pushes the descriptor keys to the reader and sends the PIV APDU files when a PIV descriptor is present.
	 */
	public void configure( List<String[]> descriptors , boolean nistPiv) throws HidReaderServiceException {
		
		boolean pivConfigurationRequired=false;
		// Starts as the SE32 directory. A PIV descriptor replaces it with the chosen file path or
		// paths, and only a value ending in ".apdu" is sent after the loop.
		String PIV_APDU_FILE_URL = DSR_HOME_DIRECTORY + File.separator + "SE32";
		final String pivApduDir = PIV_APDU_FILE_URL;
		
		try {
			// Opens the tunnel in the configured mode without changing the baud rate; the finally
			// block below closes it whatever happens.
			openExternalTunnel(ProxTunnelModeSettings.getMode(), null);
			
			
			HIDReaderApplicationService applicationService = getApplicationService();
			
			String keyOid = null;
			String key = null;
			
			initializationDelay(500);
			
			int mifare = 0;
			int desfire = 0;
			
			// DESFire EV1 and MIFARE Classic descriptors each get a key OID made from these
			// prefixes plus a per-type counter written in decimal. The first DESFire key goes to
			// "03F000", the second to "03F001", and the eleventh to "03F0010".
			final String baseOIDmifare = "03F10";// NOSONAR
			final String baseOIDdesfire = "03F00";// NOSONAR
			
			for (String[] descriptor : descriptors) {
				
					// The card type column is parsed as an int and used as an index into
					// ProxReaderCardType.values(); a value outside the enum throws
					// ArrayIndexOutOfBoundsException.
					ProxReaderCardType cardType = ProxReaderCardType.values()[Integer.valueOf(descriptor[DescriptorItemId.CARD_TYPE.ordinal()])];	
					
					switch (cardType) {

							case PROXREADERCARDTYPE_MIFARE_DESFIRE_EV1:
							
								keyOid = baseOIDdesfire + String.valueOf(desfire);
								desfire++;
								LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId,String.format("OID value for descriptor: %s to be pushed: %s", descriptor[DescriptorItemId.DESCRIPTOR_NUMBER.ordinal()],keyOid)));
								key = descriptor[DescriptorItemId.KEY_16_BYTES.ordinal()];
								pushKey(keyOid,key);
								break;

							case PROXREADERCARDTYPE_MIFARE_CLASSIC_4K:
							case PROXREADERCARDTYPE_MIFARE_CLASSIX_1K_4K:
							case PROXREADERCARDTYPE_MIFARE_CLASSIC:
							
								keyOid = baseOIDmifare + String.valueOf(mifare);
								mifare++;
								LOGGER.debug(HidFileUtil.log(accessPointId,serialNumber,sessionId,String.format("OID value for descriptor: %s to be pushed: %s",descriptor[DescriptorItemId.DESCRIPTOR_NUMBER.ordinal()],keyOid)));
								// A KEY_AB_SELECT column equal to "0" selects the 6-byte key A;
								// any other value selects key B.
								if ("0".equals(descriptor[DescriptorItemId.KEY_AB_SELECT.ordinal()])) {
									key = descriptor[DescriptorItemId.KEY_A_6_BYTES.ordinal()];
								} else {
									key = descriptor[DescriptorItemId.KEY_B_6_BYTES.ordinal()];
								}
								pushKey(keyOid,key);
								break;
								
							case PROXREADERCARDTYPE_PIV:
								
								pivConfigurationRequired = true;
								
								StringBuilder apduFilePaths = new StringBuilder();
									
								if(Integer.parseInt(descriptor[DescriptorItemId.CARD_DATA_TYPE.ordinal()]) == PivPacCardDataType.BCD_MSB.ordinal()) {
									apduFilePaths.append(pivApduDir + File.separator + R8_3_PIV_128_APDU);
								}else if(Integer.parseInt(descriptor[DescriptorItemId.CARD_DATA_TYPE.ordinal()]) == PivPacCardDataType.RAW_200_BIT.ordinal()) {
									apduFilePaths.append(pivApduDir + File.separator + R8_3_PIV_200_APDU);
								}else {
									apduFilePaths.append(pivApduDir + File.separator + R8_3_PIV_75_APDU);
								}
								
								// With nistPiv, the DESFire CSN file is appended after a semicolon
								// and sent after the PIV file.
								if(nistPiv) {
									apduFilePaths.append(FILE_SPLIT_REGEX + pivApduDir + File.separator + NIST_PIV_DESFIRE_CSN_APDU);
								}
								
								// Each PIV descriptor overwrites the path, so only the files of
								// the last PIV descriptor are sent.
								PIV_APDU_FILE_URL = apduFilePaths.toString();
								
								break;
							
							default:
							
								break;
						
					}  // switch
					
			
			} // for
			
			if (pivConfigurationRequired && PIV_APDU_FILE_URL.endsWith(".apdu")) {
				sendApduFileWithExternalTunnel(PIV_APDU_FILE_URL, true,serialNumber,applicationService);
			}
		} catch (HidReaderServiceException e) {
			// Any HidReaderServiceException from the loop or the APDU send is replaced by a new
			// one built from a fixed message alone. Other runtime exceptions pass through
			// unchanged once the tunnel is closed.
			throw HidReaderServiceException
					.getResumeAutonomousModeException(
						HidFileUtil.log(accessPointId,serialNumber,sessionId,"Reader Descriptor Configuration Failed")
					);
		} 
		finally{
			// closeExternalReaderTunnel swallows its own failures, so an exception from the body
			// still reaches the caller.
			closeExternalReaderTunnel(ProxTunnelModeSettings.getMode());
			initializationDelay(100);
		}
		
	}
	
	/**
	 * For PIV files, PIV support is checked first by running loadBasicInformation inside the open
	 * tunnel, which suspends and resumes autonomous mode. Without PIV support an
	 * UnsupportedOperationException is thrown, which configure's catch does not convert. Each
	 * semicolon-separated path is then sent in order through sendApduFile.
	 */
	private void sendApduFileWithExternalTunnel(String pivApduFileURL, boolean isPivFile, String serialNumber2, HIDReaderApplicationService applicationService) throws HidReaderServiceException {
		try {
			boolean sendApduApplicable = true;
			if (isPivFile) {
				// Verifying the reader supports PIV configurations.
				sendApduApplicable = isReaderSupportsPiv();
				if (! sendApduApplicable) { 
					throw new UnsupportedOperationException("Reader doesn't support PIV configurations.");
				}
			}
			if (sendApduApplicable) {			
				for (String filePath : pivApduFileURL.split(HIDReaderService.FILE_SPLIT_REGEX)) {
					sendApduFile(filePath);
				}				
			}
		} catch (HidReaderServiceException exception) {
			throw exception;
		} 
	}

	/**
	 * PIV support means the lowercased segment list contains the lowercased CHUID assembly name.
	 */
	private boolean isReaderSupportsPiv() throws HidReaderServiceException {
		ReaderFirmwareInfo info = loadBasicInformation();
		return info.isPiv();
	}
	
	/**
	 * Always throws a firmware version exception with a fixed message and this instance's log
	 * context.
	 */
	public void mismatchInCoreSamValues() throws HidReaderServiceException{
		final String msg = "Lock CORE/SAM values are not matching with CORE/SAM values in DB";
		throw HidReaderServiceException.getFirmwareVersionException(HidFileUtil.log(accessPointId,serialNumber,sessionId,msg));
	}
	
	/**
	 * Writes one attribute for the given access point through the door event interface:
	 * READER_SAM_REVISION after SAM work, READER_CORE_REVISION after core work.
	 */
	public void updateCoreSamInDB(String accessPointId, String value, AccessPointAttribute accessPointAttribute) {
        Map<AccessPointAttribute, String> attributeStringMap = new EnumMap<>(AccessPointAttribute.class);
        attributeStringMap.put(accessPointAttribute, value);
        sargentDoorAgent.getDoorEventInterface().updateDoorAttributes(accessPointId, attributeStringMap);
    }
	
	
}
