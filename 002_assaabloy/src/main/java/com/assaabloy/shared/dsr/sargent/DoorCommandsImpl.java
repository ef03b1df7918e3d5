package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.dsr.net.IPUtils;
import com.assaabloy.shared.dsr.exception.ChangeSerialNumberException;
import com.assaabloy.shared.dsr.exception.DoorCommunicationException;
import com.assaabloy.shared.dsr.exception.DoorTimeoutCommunicationException;
import com.assaabloy.shared.dsr.exception.FirmwareException;
import com.assaabloy.shared.dsr.exception.HidReaderServiceException;
import com.assaabloy.shared.dsr.exception.R3CommandsException;
import com.assaabloy.shared.dsr.exception.RadioConfigurationException;
import com.assaabloy.shared.dsr.exception.RadioFirmwareException;
import com.assaabloy.shared.dsr.hid.AssemblyFileUploadData;
import com.assaabloy.shared.dsr.hid.Baudrate;
import com.assaabloy.shared.dsr.hid.ProxTunnelModeSettings;
import com.assaabloy.shared.dsr.hid.ReaderFirmwareFileUploadData;
import com.assaabloy.shared.dsr.model.dto.DpacRadioFirmwareUpgradeDto;
import com.assaabloy.shared.dsr.model.dto.NetworkConfigurationDetailDto;
import com.assaabloy.shared.dsr.model.dto.RadioCertificateUpdateDetail;
import com.assaabloy.shared.dsr.model.dto.ReaderFirmwareUpgradeDto;
import com.assaabloy.shared.dsr.model.external.ReaderFirmwareInfo;
import com.assaabloy.shared.dsr.model.external.ReaderFirmwareUpgradeConfig;
import com.assaabloy.shared.dsr.model.external.common.DescriptorEnums.DescriptorItemId;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumberBitStatus;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.FirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.NetworkProfile;
import com.assaabloy.shared.dsr.model.internal.command.DeviceSpecificCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.readerconfig.ReaderProxDescriptor;
import com.assaabloy.shared.dsr.modules.DoorCommands;
import com.assaabloy.shared.dsr.sargent.config.DoorConfigFilterChain.FilterParamters;
import com.assaabloy.shared.dsr.sargent.config.DoorConfigFilterChainImpl;
import com.assaabloy.shared.dsr.sargent.config.XMLParseUtil;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderCardDataType;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderCardType;
import com.assaabloy.shared.dsr.sargent.r3.FIRMWARE;
import com.assaabloy.shared.dsr.sargent.r3.RadioModule;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandCredentialCtrlConfig;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandDownloadFirmware;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandMfgCommand;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandProxReaderConfig;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandQuerySerialNumber;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandSendExpect;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandSetSystemConfig;
import com.assaabloy.shared.dsr.sargent.r3.command.SimpleCommand;
import com.assaabloy.shared.dsr.sargent.r3.command.downloadfirmware.CmdDownloadFirmware;
import com.assaabloy.shared.dsr.sargent.r3.command.downloadfirmware.DownloadFirmwareCommand;
import com.assaabloy.shared.dsr.sargent.r3.command.netcomm.sendexpect.SendExpectConfigurationRecord;
import com.assaabloy.shared.dsr.sargent.r3.command.netcomm.sendexpect.SendExpectScriptService;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdMfgCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.CredentialCtrlConfigItem;
import com.assaabloy.shared.dsr.sargent.r3.generated.NetcommSendExpect;
import com.assaabloy.shared.dsr.sargent.r3.generated.ProxreaderConfigItem;
import com.assaabloy.shared.dsr.sargent.r3.generated.SystemConfigItem;
import com.assaabloy.shared.dsr.sargent.r3.generated.SystemConfigItemLimit;
import com.assaabloy.shared.dsr.sargent.r3.generated.UnlockMode;
import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamCommand;
import com.assaabloy.shared.dsr.sargent.r3.mfg.ManufacturingCommand;
import com.assaabloy.shared.dsr.sargent.r3.mfg.ManufacturingCommandRemoteUnlock;
import com.assaabloy.shared.dsr.sargent.r3.mfg.ManufacturingCommandRetrieveLockState;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.CredentialCtrlConfigParameterValue;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.MfgLockStateDataField;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.NvramFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.NvramLogRecord;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ProxDescriptorTableFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ProxDescriptorTableRecord;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ProxReaderConfigParameterValue;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;
import com.assaabloy.shared.dsr.sargent.util.HumanInterface;
import com.assaabloy.stg.commons.collections.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.CommunicationException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The door commands of one lock: access, device specific commands, firmware of the lock, its
 * credential controller and its radio, the radio's send/expect scripts and logs, the board serial
 * number, the prox descriptor table, and the reader behind the lock (through HIDReaderService).
 * <p>
 * Firmware images are read from the folder of the setting dsr.firmware.location, named by the
 * version asked for, and sent in CMD_DOWNLOADFIRMWARE blocks of ipR3.firmware.bytesPerPacket
 * bytes; an empty block ends the image, and the lock early-acknowledges it before it installs the
 * image.
 */
public class DoorCommandsImpl implements DoorCommands {

	private static final Logger LOGGER = LogManager.getLogger(DoorCommandsImpl.class);
	private static final Logger RADIOLOGGER = LogManager.getLogger("radioLogger");
	private static final Logger CCLOGGER = LogManager.getLogger("ccLogger");

	/**
	 * The network securities under which the radio is given certificates.
	 */
	public static Collection<NetworkProfile.SecurityType> certSupportedSecurity = EnumSet.of(NetworkProfile.SecurityType.WPA_2_ENTERPRISE_EAP_TLS,
	        NetworkProfile.SecurityType.WPA_ENTERPRISE_EAP_TLS, NetworkProfile.SecurityType.WPA_2_ENTERPRISE_EAP_TTLS,
	        NetworkProfile.SecurityType.WPA_ENTERPRISE_EAP_TTLS, NetworkProfile.SecurityType.WPA_2_ENTERPRISE_PEAP,
	        NetworkProfile.SecurityType.WPA_ENTERPRISE_PEAP);

	/** The setting naming the folder of lock, credential controller and DPAC radio firmware images. */
	public static final String FIRMWARE_LOCATION = "dsr.firmware.location";
	/** The header of a message to the SAM, put before each line of a configuration SNMP file. */
	private static final String SAM_MESSAGE_HEADER = "440A44000000";
	private static final String AT_PREFIX = "at";
	private static final String AT_OTA_START = "at+sotafwupstart";
	private static final String AT_NSTAT = "at+nstat";
	private static final String AT_CERT_CA = "at+certinfoget=TLS_CA";
	private static final String AT_CERT_CLIENT = "at+certinfoget=TLS_CLIENT";
	private static final Pattern CERTIFICATE_EXPIRY = Pattern.compile("\\d{2}/\\d{2}/\\d{4}");
	private static final String GAINSPAN_1500_CODE = "15";
	private static final int RADIO_MODULE_CODE_POSITION = 10;

	private final SargentDoorAgent sargentDoorAgent;
	private HIDReaderService hidReaderService;
	private boolean extendedResponse;

	public DoorCommandsImpl(SargentDoorAgent sargentDoorAgent) {
		this.sargentDoorAgent = sargentDoorAgent;
	}

	// ---------------------------------------------------------------- access

	/**
	 * Unlocks the door; the lock locks it again by itself.
	 */
	@Override
	public void grant() throws UnsupportedOperationException, DoorCommunicationException {
		remoteUnlock(UnlockMode.UNLOCKMODE_UNLOCK);
	}

	/**
	 * Unlocks the door for the time given, then puts it back in the state it had.
	 */
	@Override
	public void grant(Long milliseconds) throws DoorCommunicationException {
		forAWhile(UnlockMode.UNLOCKMODE_UNLOCK, milliseconds);
	}

	@Override
	public void deny() throws UnsupportedOperationException, DoorCommunicationException {
		remoteUnlock(UnlockMode.UNLOCKMODE_LOCK);
	}

	/**
	 * Locks the door for the time given, then puts it back in the state it had.
	 */
	@Override
	public void deny(Long milliseconds) throws UnsupportedOperationException, DoorCommunicationException {
		forAWhile(UnlockMode.UNLOCKMODE_LOCK, milliseconds);
	}

	private void forAWhile(UnlockMode mode, Long milliseconds) {
		UnlockMode before = lockState();
		remoteUnlock(mode);
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (before != mode) {
			remoteUnlock(before);
		}
	}

	private void remoteUnlock(UnlockMode mode) {
		sendMfgCommandWaitForOk(new ManufacturingCommandRemoteUnlock(mode));
	}

	private UnlockMode lockState() {
		Command command = new CommandMfgCommand(new ManufacturingCommandRetrieveLockState());
		command.setSequenceNumber(sargentDoorAgent.generateSequenceNumber());
		ResponseDataObserver<MfgLockStateDataField> observer = sargentDoorAgent.getResponseObserverFactory().createMfgLockStateObserver(sargentDoorAgent,
		        command.getSequenceNumber());
		return sendAndWait(command, observer, timeout()).getValue().getUnlockMode();
	}

	// ---------------------------------------------------------------- device specific commands

	/**
	 * Sends lock commands given as XML (SETCONFIG and SYSTEMCONFIG elements under the document
	 * element), after the config filters have taken out what the lock's firmware does not take.
	 * 
	 * @return the XML as sent
	 */
	@Override
	public String deviceSpecificCommand(DeviceSpecificCommand internalDeviceSpecificCommand) throws UnsupportedOperationException, DoorCommunicationException {
		Map<FilterParamters, Object> filterParameters = new EnumMap<>(FilterParamters.class);
		filterParameters.put(FilterParamters.DOOR, door());
		filterParameters.put(FilterParamters.DEVICE_FIRMWARE_VERSION, String.valueOf(sargentDoorAgent.getFirmwareVersion()));
		DoorConfigFilterChainImpl.getConfigItemFilters().doFilter(internalDeviceSpecificCommand, filterParameters);
		DoorConfigFilterChainImpl.getSystemConfigItemFilters().doFilter(internalDeviceSpecificCommand, filterParameters);

		List<Command> commands = new ArrayList<>();
		for (Element element : children(parse(internalDeviceSpecificCommand.getCommandXml()).getDocumentElement())) {
			for (Element item : children(element)) {
				if ("SETCONFIG".equals(element.getNodeName())) {
					commands.add(XMLParseUtil.parseConfigCommand(item));
				} else if ("SYSTEMCONFIG".equals(element.getNodeName())) {
					Pair<String, String> limit = XMLParseUtil.parseSystemConfigCommand(item);
					commands.add(new CommandSetSystemConfig(SystemConfigItem.SYSTEMCONFIGITEM_LIMITS, SystemConfigItemLimit.values()[Integer.parseInt(limit.getLeft().trim())], limit.getRight().trim()));
				} else {
					throw new UnsupportedOperationException("Unknown device specific command " + element.getNodeName());
				}
			}
		}
		for (Command command : commands) {
			sargentDoorAgent.sendCommandToLockWaitforOkWithHandshake(command, extendedResponse);
		}
		LOGGER.info("{} device specific commands sent to door {}", commands.size(), sargentDoorAgent.getMiddlewareDoorId());
		return internalDeviceSpecificCommand.getCommandXml();
	}

	private static Document parse(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new IllegalArgumentException("Device specific command is no XML: " + e.getMessage(), e);
		}
	}

	private static List<Element> children(Element element) {
		List<Element> children = new ArrayList<>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				children.add((Element) nodes.item(i));
			}
		}
		return children;
	}

	/**
	 * From now on, this lock's door commands wait with the extended response timeout.
	 */
	@Override
	public void enableExtendedResponse() {
		extendedResponse = true;
	}

	// ---------------------------------------------------------------- lock and credential controller firmware

	/**
	 * Sends the lock the firmware image of the version given. The door's attribute
	 * FIRMWARE_VERSION_INPROGRESS holds the version meanwhile; reading the firmware version once the
	 * lock has installed the image tells whether the upgrade succeeded.
	 * 
	 * @return the version sent
	 */
	@Override
	public String upgradeAccessPointFirmware(String firmwareVersion) throws FirmwareException {
		String current = sargentDoorAgent.getFirmwareVersion();
		if (current != null && !FIRMWARE.isDowngradeApplicable(firmwareVersion, current)) {
			throw new FirmwareException("Firmware " + current + " cannot go down to " + firmwareVersion);
		}
		if (current != null && FIRMWARE.isFwUpgradeToAlicornRequired(current, firmwareVersion)) {
			throw new FirmwareException("Firmware " + current + " must first be upgraded to branch 5 before " + firmwareVersion);
		}
		byte[] image = readFirmware(firmwareVersion);
		String accessPointId = sargentDoorAgent.getMiddlewareDoorId();
		Map<AccessPointAttribute, String> inProgress = new EnumMap<>(AccessPointAttribute.class);
		inProgress.put(AccessPointAttribute.FIRMWARE_VERSION_INPROGRESS, firmwareVersion);
		sargentDoorAgent.getDoorEventInterface().updateDoorAttributes(accessPointId, inProgress);
		sargentDoorAgent.getDoorEventInterface().updateFirmwareUpgradeStatusForAccessPoint(accessPointId, FirmwareUpgradeStatus.INPROGRESS);
		try {
			downloadFirmware(image, TimeOutType.FW_R3_TIMEOUT);
		} catch (RuntimeException e) {
			sargentDoorAgent.getDoorEventInterface().updateFirmwareUpgradeStatusForAccessPoint(accessPointId, FirmwareUpgradeStatus.FAILED);
			throw new FirmwareException("Firmware " + firmwareVersion + " not sent to door " + accessPointId + ": " + e.getMessage());
		}
		sargentDoorAgent.getDoorEventInterface().updateFirmwareUpgradeStatusForAccessPoint(accessPointId, FirmwareUpgradeStatus.UPLOAD_SUCCESS);
		return firmwareVersion;
	}

	/**
	 * Sends the credential controller of a lock with the firmware given its firmware image, in a
	 * credential controller configuration session.
	 * 
	 * @return the credential controller version sent
	 */
	@Override
	public String upgradeAccessPointCredentialFirmware(String firmwareVersion, String ccfirmwareVersion) throws FirmwareException {
		String internalSerialNumber = readAttributes(AccessPointAttribute.SERIAL_NUMBER_INTERNAL).get(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);
		if (FIRMWARE.findFirmwareVersionType(firmwareVersion) != SerialNumber.FirmwareVersionType.CURRENT
		        || !HumanInterface.islockHumanInterfaceCredentialControllerType(internalSerialNumber)) {
			throw new FirmwareException("Door " + sargentDoorAgent.getMiddlewareDoorId() + " with firmware " + firmwareVersion + " has no credential controller");
		}
		byte[] image = readFirmware(ccfirmwareVersion);
		credentialControllerConfig(CredentialCtrlConfigItem.CREDENTIALCTRLCONFIGITEM_BEGINCONFIG);
		try {
			downloadFirmware(image, TimeOutType.CC_FW_LOCK_TIMEOUT);
		} catch (RuntimeException e) {
			CCLOGGER.error("Credential controller firmware {} not sent to door {}", ccfirmwareVersion, sargentDoorAgent.getMiddlewareDoorId(), e);
			throw new FirmwareException("Credential controller firmware " + ccfirmwareVersion + " not sent: " + e.getMessage());
		} finally {
			credentialControllerConfig(CredentialCtrlConfigItem.CREDENTIALCTRLCONFIGITEM_ENDCONFIG);
		}
		return ccfirmwareVersion;
	}

	private void credentialControllerConfig(CredentialCtrlConfigItem item) {
		CommandCredentialCtrlConfig command = new CommandCredentialCtrlConfig();
		command.addCredentialCtrlConfigParameterValue(new CredentialCtrlConfigParameterValue(item));
		sargentDoorAgent.sendCommandToLockWaitforOkWithHandshake(command, extendedResponse);
	}

	private byte[] readFirmware(String version) throws FirmwareException {
		String folder = sargentDoorAgent.getDsrProperties().getProperty(FIRMWARE_LOCATION, "firmware");
		try {
			return Files.readAllBytes(Paths.get(folder, version));
		} catch (IOException e) {
			throw new FirmwareException("No firmware image " + version + " in " + folder);
		}
	}

	/**
	 * The image in blocks, each answered with OK (the first may take the lock the time to enter its
	 * boot loader), then the empty block that ends it, which the lock early-acknowledges.
	 */
	private void downloadFirmware(byte[] image, TimeOutType blockTimeout) {
		int bytesPerPacket = sargentDoorAgent.getFirmwareBytePerPacket();
		int pause = FIRMWARE.findFirmwareVersionType(sargentDoorAgent.getFirmwareVersion()) == SerialNumber.FirmwareVersionType.CURRENT
		        ? CommunicationSettings.INSTANCE.getCxFirmwarePacketWaitTimeMilliSecs()
		        : CommunicationSettings.INSTANCE.getLegacyFirmwarePacketWaitTimeMilliSecs();
		int block = 0;
		for (int offset = 0; offset < image.length; offset += bytesPerPacket, block++) {
			byte[] data = Arrays.copyOfRange(image, offset, Math.min(image.length, offset + bytesPerPacket));
			sargentDoorAgent.sendCommandToLockWaitforResponseAndRetryIfTimeOut(firmwareBlock(block, data), block == 0 ? TimeOutType.FW_LOCK_TIMEOUT
			        : blockTimeout, false);
			try {
				Thread.sleep(pause);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		sargentDoorAgent.sendCommandToLockWaitforEarlyAckWithoutHandshake(firmwareBlock(block, new byte[0]), extendedResponse);
		LOGGER.info("{} firmware blocks sent to door {}", block, sargentDoorAgent.getMiddlewareDoorId());
	}

	private CommandDownloadFirmware firmwareBlock(int blockNumber, byte[] data) {
		return new CommandDownloadFirmware(new DownloadFirmwareCommand(blockNumber) {
			@Override
			protected CmdDownloadFirmware getCommand() {
				return CmdDownloadFirmware.DOWNLOADFIRMWARE_DATA;
			}

			@Override
			protected byte[] getData() {
				return data;
			}
		}, sargentDoorAgent.isSendSingleByteInEachfwPkt());
	}

	// ---------------------------------------------------------------- radio

	/**
	 * Has the lock's GS2011 radio fetch the firmware file given (from this server's
	 * certificate folder, GS_2011/) over the air, then reads the radio's version.
	 */
	@Override
	public void upgradeAccessPointRadioFirmwareGs2011(String radioFirmwareVersion, String networkSSID) throws RadioFirmwareException {
		requireRadioUpgrade();
		List<SendExpectConfigurationRecord> script = scripts().getScriptForOTAUpgrade(networkSSID, radioFirmwareVersion, door().getIpAddress());
		runRadioScript(script, AT_OTA_START, RadioFirmwareException::new);
		updateRadioAttributes();
	}

	/**
	 * Has the lock's GS1500 radio fetch the firmware of the version given over the air, then
	 * provisions its network profile again.
	 */
	@Override
	public void upgradeAccessPointRadioFirmwareGs1500(String radioFirmwareVersion, String networkSsid, NetworkProfile profile) throws RadioFirmwareException {
		requireRadioUpgrade();
		try {
			if (!FIRMWARE.isFirmwareApplicableForGs1500(sargentDoorAgent.getFirmwareVersion())) {
				throw new RadioFirmwareException("Firmware " + sargentDoorAgent.getFirmwareVersion() + " cannot upgrade a GS1500 radio");
			}
		} catch (FirmwareException e) {
			throw new RadioFirmwareException(e.getMessage());
		}
		List<SendExpectConfigurationRecord> script = scripts().getScriptForOTAUpgradeFor1500(networkSsid, radioFirmwareVersion, door().getIpAddress(), profile, null,
		        RadioModule.GAINSPAN_1500);
		runRadioScript(script, AT_OTA_START, RadioFirmwareException::new);
		updateRadioAttributes();
	}

	/**
	 * A Redpine radio runs the module's single-binary over-the-air script with its own firmware
	 * file, as the GS2011 does: the send/expect service has no other single-binary upgrade.
	 */
	@Override
	public void upgradeAccessPointRadioFirmwareRedpine(String radioFirmwareVersion, String networkSSID) throws RadioFirmwareException {
		upgradeAccessPointRadioFirmwareGs2011(radioFirmwareVersion, networkSSID);
	}

	/**
	 * Sends the firmware image of the DPAC radio of a legacy lock, then reads the radio's version.
	 */
	@Override
	public void upgradeAccessPointRadioFirmwareUpgradeDpac(DpacRadioFirmwareUpgradeDto upgradeDto, String accessPointId) {
		if (!FIRMWARE.isFirmwareApplicableForDpacFwUpgrade(sargentDoorAgent.getFirmwareVersion())) {
			throw new RadioFirmwareException("Firmware " + sargentDoorAgent.getFirmwareVersion() + " of door " + accessPointId + " cannot upgrade its DPAC radio");
		}
		try {
			downloadFirmware(readFirmware(upgradeDto.getRadioFirmwareVersion()), TimeOutType.FW_R3_TIMEOUT);
		} catch (FirmwareException | DoorCommunicationException e) {
			throw new RadioFirmwareException(e.getMessage());
		}
		sargentDoorAgent.getDoorEventInterface().updateDoorAttributes(accessPointId, readAttributes(AccessPointAttribute.RADIO_FIRMWARE_VERSION), true);
	}

	/**
	 * Reads the log of the lock's last radio script and the radio's state from it.
	 */
	@Override
	public void fetchRadioFirmwareLog(AccessPointCommand command) {
		RADIOLOGGER.info("Radio log of door {} after {}:\n{}", sargentDoorAgent.getMiddlewareDoorId(), command, fetchRadioLogs());
		updateRadioAttributes();
	}

	/**
	 * The log of the radio script the lock ran last: the commands sent and what the radio answered,
	 * line by line.
	 */
	@Override
	public String fetchRadioLogs() {
		Command command = new SimpleCommand() {
			@Override
			public CmdCommand getCommand() {
				return CmdCommand.CMD_NETCOMMCONFIG;
			}

			@Override
			public byte[] toByteArray() {
				return toByteArray(ByteUtils.intToByte(NetcommSendExpect.NETCOMMSENDEXPECT_DUMPLOG.ordinal()));
			}
		};
		command.setSequenceNumber(sargentDoorAgent.generateSequenceNumber());
		ResponseEventObserver<NvramLogRecord> observer = new ResponseEventObserver<>(sargentDoorAgent, command,
		        UpstreamCommand.UPSTREAMCOMMAND_DUMPSENDEXPECTLOGV2, new NvramFieldParser());
		StringBuilder log = new StringBuilder();
		for (NvramLogRecord record : sendAndWait(command, observer, timeout()).getValues()) {
			log.append(new String(record.getResponseArray(), StandardCharsets.US_ASCII));
		}
		return log.toString();
	}

	/**
	 * The network status part of the radio log.
	 */
	@Override
	public String fetchRadioLogsRedpineNetworkStatus() {
		StringBuilder status = new StringBuilder();
		for (Map.Entry<String, String> entry : parseCommandLog(fetchRadioLogs()).entrySet()) {
			if (entry.getKey().toLowerCase().startsWith(AT_NSTAT)) {
				status.append(entry.getValue());
			}
		}
		return status.toString();
	}

	/**
	 * Splits a radio log into the commands sent (lines starting with "at", in any case) and what
	 * the radio answered to each, in order.
	 */
	@Override
	public Map<String, String> parseCommandLog(String radioLogs) {
		Map<String, String> commands = new LinkedHashMap<>();
		String command = null;
		for (String line : radioLogs.split("\\r?\\n")) {
			if (line.trim().toLowerCase().startsWith(AT_PREFIX)) {
				command = line.trim();
				commands.put(command, "");
			} else if (command != null) {
				commands.put(command, commands.get(command) + line + "\n");
			}
		}
		return commands;
	}

	/**
	 * Keeps the expiry date a certificate query reports (the radio's dd/MM/yyyy) as the door's
	 * certificate attribute; a query answered without a date keeps an empty one. Other commands are
	 * passed over.
	 */
	@Override
	public void updateCertificateExpiryDate(String command, String commandResponse, String accessPointId) {
		AccessPointAttribute attribute;
		if (command.startsWith(AT_CERT_CA)) {
			attribute = AccessPointAttribute.RADIO_CA_CERTIFICATE_EXPIRY;
		} else if (command.startsWith(AT_CERT_CLIENT)) {
			attribute = AccessPointAttribute.RADIO_CLIENT_CERTIFICATE_EXPIRY;
		} else {
			return;
		}
		Matcher date = CERTIFICATE_EXPIRY.matcher(commandResponse);
		Map<AccessPointAttribute, String> expiry = new EnumMap<>(AccessPointAttribute.class);
		expiry.put(attribute, date.find() ? date.group() : "");
		sargentDoorAgent.getDoorEventInterface().updateDoorAttributes(accessPointId, expiry);
	}

	@Override
	public void updateRadioCertificate(List<RadioCertificateUpdateDetail> radioCertificates) {
		runRadioScript(scripts().getScriptForCertificateUpdate(radioCertificates), AT_PREFIX, RadioConfigurationException::new);
		updateRadioAttributes();
	}

	/**
	 * Runs the script that queries the radio's version, network and certificates, then reads them
	 * from its log.
	 */
	@Override
	public void fetchRadioFirmwareVersion() throws RadioFirmwareException {
		runRadioScript(scripts().getScriptForRadioFirmwareVersion(), null, RadioFirmwareException::new);
		updateRadioAttributes();
	}

	/**
	 * The version script also asks the radio's network status (at+nstat), the part of the log that
	 * fetchRadioLogsRedpineNetworkStatus reads.
	 */
	@Override
	public void fetchRadioFirmwareVersionRedpine() throws RadioFirmwareException {
		fetchRadioFirmwareVersion();
	}

	/**
	 * Gives the radio a new network profile (or, for HOSTIP, only the server to call) with the
	 * certificates the profile's security takes, then reads back its version and network.
	 */
	@Override
	public void setGainSpanRadioConfiguration(NetworkConfigurationDetailDto dto) throws RadioConfigurationException {
		String hostIp = IPUtils.getHostIpInSameSubnet(door().getIpAddress());
		List<SendExpectConfigurationRecord> script = scripts().getScriptForOTANetworkConfigurationChange(dto.getNetworkProfile(), hostIp, dto.getCertificates(),
		        dto.getNetworkConfigurationsToBeChanged(), radioModule());
		runRadioScript(script, AT_PREFIX, RadioConfigurationException::new);
		fetchRadioFirmwareVersion();
	}

	private SendExpectScriptService scripts() {
		return sargentDoorAgent.getSendExpectScriptService();
	}

	private void requireRadioUpgrade() {
		try {
			if (!FIRMWARE.isValidFirmwareForRadioOverTheAirUpgrade(sargentDoorAgent.getFirmwareVersion())) {
				throw new RadioFirmwareException("Firmware " + sargentDoorAgent.getFirmwareVersion() + " cannot upgrade its radio over the air");
			}
		} catch (FirmwareException e) {
			throw new RadioFirmwareException(e.getMessage());
		}
	}

	private RadioModule radioModule() {
		String internalSerialNumber = readAttributes(AccessPointAttribute.SERIAL_NUMBER_INTERNAL).get(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);
		return internalSerialNumber != null && internalSerialNumber.length() >= RADIO_MODULE_CODE_POSITION + 2
		        && GAINSPAN_1500_CODE.equals(internalSerialNumber.substring(RADIO_MODULE_CODE_POSITION, RADIO_MODULE_CODE_POSITION + 2))
		                ? RadioModule.GAINSPAN_1500 : RadioModule.GAINSPAN_2011;
	}

	/**
	 * Sends the script, one record a command (the lock runs it on its radio once it has the record
	 * that ends it), and checks in the radio's log that the commands starting with failOn (any
	 * case; null: none) succeeded.
	 */
	private void runRadioScript(List<SendExpectConfigurationRecord> script, String failOn, java.util.function.Function<String, RuntimeException> failure) {
		try {
			for (int record = 0; record < script.size(); record++) {
				sargentDoorAgent.sendCommandToLockWaitforOkWithHandshake(new CommandSendExpect(record, script.get(record)), extendedResponse);
			}
			if (failOn != null) {
				for (Map.Entry<String, String> command : parseCommandLog(fetchRadioLogs()).entrySet()) {
					if (command.getKey().toLowerCase().startsWith(failOn) && !scripts().commandExecutionResult(command.getKey(), command.getValue())) {
						throw failure.apply("Radio of door " + sargentDoorAgent.getMiddlewareDoorId() + " failed " + command.getKey() + ": " + command.getValue().trim());
					}
				}
			}
		} catch (DoorCommunicationException e) {
			throw failure.apply(e.getMessage());
		}
	}

	private void updateRadioAttributes() {
		Map<AccessPointAttribute, String> radio = readAttributes(AccessPointAttribute.SERIAL_NUMBER_INTERNAL, AccessPointAttribute.RADIO_FIRMWARE_VERSION);
		radio.remove(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);
		sargentDoorAgent.getDoorEventInterface().updateDoorAttributes(sargentDoorAgent.getMiddlewareDoorId(), radio, true);
	}

	// ---------------------------------------------------------------- board serial number

	/**
	 * Writes the serial number on the board of the lock whose internal serial number is given, and
	 * resets the lock when asked, so that it calls in under the new number.
	 */
	@Override
	public void modifySerialNumber(BoardSerialNumber boardSerialNumber, String internalSerialNumber, List<BoardSerialNumberBitStatus> actionsToBePerformed)
	        throws ChangeSerialNumberException {
		String lockInternalSerialNumber = querySerialNumber(true);
		if (internalSerialNumber != null && !internalSerialNumber.equals(lockInternalSerialNumber)) {
			throw new ChangeSerialNumberException("Door " + sargentDoorAgent.getMiddlewareDoorId() + " holds lock " + lockInternalSerialNumber + ", not "
			        + internalSerialNumber);
		}
		try {
			if (actionsToBePerformed.contains(BoardSerialNumberBitStatus.WRITE_SERIAL_NUMBER)) {
				byte[] serial = boardSerialNumber.getSerialNumber().getBytes(StandardCharsets.US_ASCII);
				sendMfgCommandWaitForOk(new ManufacturingCommand() {
					@Override
					public CmdMfgCommand getCmdMfgCommand() {
						return CmdMfgCommand.CMDMFG_SETSERIALNUMBER;
					}

					@Override
					public byte[] toByteArray() {
						return toByteArray(serial);
					}

					@Override
					public int getLength() {
						return toByteArray().length;
					}
				});
				String written = querySerialNumber(false);
				if (!boardSerialNumber.getSerialNumber().equals(written)) {
					throw new ChangeSerialNumberException("Lock " + lockInternalSerialNumber + " reports serial number " + written + " after the change");
				}
			}
			if (actionsToBePerformed.contains(BoardSerialNumberBitStatus.RESET)) {
				sargentDoorAgent.reset();
			}
		} catch (DoorCommunicationException e) {
			throw new ChangeSerialNumberException(e.getMessage());
		}
	}

	private String querySerialNumber(boolean internal) {
		Command command = new CommandQuerySerialNumber(internal);
		command.setSequenceNumber(sargentDoorAgent.generateSequenceNumber());
		ResponseDataObserver<String> observer = sargentDoorAgent.getResponseObserverFactory().createResponseStringDataObserver(sargentDoorAgent, command,
		        UpstreamCommand.UPSTREAMCOMMAND_QUERYSERIALNUMBER);
		return sendAndWait(command, observer, timeout()).getValue();
	}

	// ---------------------------------------------------------------- prox descriptor table

	/**
	 * The lock's prox descriptor table, each descriptor as DescriptorItemId indexes it; keys stay
	 * in the reader and are not read.
	 */
	@Override
	public ReaderProxDescriptor getProxDescriptorTable(String firmwareVersion) {
		if (FIRMWARE.findFirmwareVersionType(firmwareVersion) != SerialNumber.FirmwareVersionType.CURRENT) {
			throw new UnsupportedOperationException("Firmware " + firmwareVersion + " keeps no prox descriptor table");
		}
		Command command = proxReaderConfig(ProxreaderConfigItem.PROXREADERCONFIGITEM_GETDESCRIPTORS, new byte[0]);
		command.setSequenceNumber(sargentDoorAgent.generateSequenceNumber());
		ResponseEventObserver<ProxDescriptorTableRecord> observer = new ResponseEventObserver<>(sargentDoorAgent, command,
		        UpstreamCommand.UPSTREAMCOMMAND_PROXDESCRIPTOR, new ProxDescriptorTableFieldParser());
		ReaderProxDescriptor table = new ReaderProxDescriptor();
		table.setDoor(sargentDoorAgent.getMiddlewareDoorId());
		for (ProxDescriptorTableRecord record : sendAndWait(command, observer, timeout()).getValues()) {
			String[] descriptor = new String[DescriptorItemId.values().length];
			descriptor[DescriptorItemId.CARD_TYPE.ordinal()] = String.valueOf(record.getCardType().ordinal());
			descriptor[DescriptorItemId.DESCRIPTOR_NUMBER.ordinal()] = String.valueOf(record.getSlotNumber());
			descriptor[DescriptorItemId.KEY_AB_SELECT.ordinal()] = String.valueOf(record.getKeyNumber());
			descriptor[DescriptorItemId.CARD_DATA_TYPE.ordinal()] = String.valueOf(record.getCardDataType().ordinal());
			table.getDescriptors().add(descriptor);
		}
		return table;
	}

	/**
	 * Writes the descriptors into the lock's table, one record a slot, in a prox reader
	 * configuration session; their keys go to the reader with upgradeDescKeys.
	 */
	@Override
	public void setProxDescriptorTable(ReaderProxDescriptor proxDescriptorTable) {
		proxReaderConfig(ProxreaderConfigItem.PROXREADERCONFIGITEM_BEGINCONFIG);
		try {
			for (String[] descriptor : proxDescriptorTable.getDescriptors()) {
				ProxDescriptorTableRecord record = new ProxDescriptorTableRecord();
				record.setRecordNumber(Integer.valueOf(descriptor[DescriptorItemId.DESCRIPTOR_NUMBER.ordinal()]));
				record.setSlotNumber(record.getRecordNumber());
				record.setCardType(ProxReaderCardType.values()[Integer.parseInt(descriptor[DescriptorItemId.CARD_TYPE.ordinal()])]);
				record.setCardDataType(ProxReaderCardDataType.values()[number(descriptor[DescriptorItemId.CARD_DATA_TYPE.ordinal()])]);
				record.setKeyNumber(number(descriptor[DescriptorItemId.KEY_AB_SELECT.ordinal()]));
				sargentDoorAgent.sendCommandToLockWaitforOkWithHandshake(
				        proxReaderConfig(ProxreaderConfigItem.PROXREADERCONFIGITEM_SETDESCRIPTOR, new ProxDescriptorTableFieldParser(record).toByteArray()),
				        extendedResponse);
			}
		} finally {
			proxReaderConfig(ProxreaderConfigItem.PROXREADERCONFIGITEM_ENDCONFIG);
		}
	}

	private static int number(String field) {
		return field == null || field.isEmpty() ? 0 : Integer.parseInt(field);
	}

	private void proxReaderConfig(ProxreaderConfigItem item) {
		sargentDoorAgent.sendCommandToLockWaitforOkWithHandshake(new CommandProxReaderConfig(new ProxReaderConfigParameterValue(item)), extendedResponse);
	}

	private static Command proxReaderConfig(ProxreaderConfigItem item, byte[] data) {
		ByteArrayOutputStream command = new ByteArrayOutputStream();
		command.write(data.length + 3);
		command.write(CmdCommand.CMD_PROXREADERCONFIG.ordinal());
		command.write(item.ordinal());
		command.writeBytes(data);
		return new CommandProxReaderConfig(command.toByteArray());
	}

	// ---------------------------------------------------------------- the reader behind the lock

	@Override
	public void openExternalReaderTunnel(ProxTunnelModeSettings tunnelModeSettings) throws HidReaderServiceException {
		hidReaderService().openExternalTunnel(tunnelModeSettings, null);
	}

	@Override
	public void closeExternalReaderTunnel(ProxTunnelModeSettings tunnelModeSettings) {
		hidReaderService().closeExternalReaderTunnel(tunnelModeSettings);
	}

	/**
	 * Uploads to the reader, through a tunnel opened for the job, what the upgrade names: core
	 * firmware, SAM firmware, configuration SNMP files, assemblies, APDU files, in that order. The
	 * reader's SAM and core revisions must be those the upgrade was planned for.
	 */
	@Override
	public void upgradeReaderFirmwareFiles(ReaderFirmwareUpgradeDto readerFirmwareUpgradeDto) throws HidReaderServiceException {
		ReaderFirmwareInfo planned = readerFirmwareUpgradeDto.getPair().getLeft();
		ReaderFirmwareUpgradeConfig upload = readerFirmwareUpgradeDto.getPair().getRight();
		String accessPointId = sargentDoorAgent.getMiddlewareDoorId();
		ProxTunnelModeSettings mode = ProxTunnelModeSettings.getMode();
		HIDReaderService reader = hidReaderService();
		reader.openExternalTunnel(mode, null);
		try {
			ReaderFirmwareInfo info = reader.loadBasicInformation();
			info.setAccessPointId(accessPointId);
			if (!info.isBootLoaderMode() && (differs(planned.getSamRevision(), info.getSamRevision()) || differs(planned.getCoreRevision(), info.getCoreRevision()))) {
				reader.mismatchInCoreSamValues();
			}
			org.apache.commons.lang3.tuple.Pair<org.apache.commons.lang3.tuple.Pair<Boolean, Boolean>, Boolean> bootLoaders = reader.isSamCoreBLMode();
			if (upload.getCoreFirmwareFile() != null) {
				ReaderFirmwareFileUploadData core = new ReaderFirmwareFileUploadData(accessPointId, upload.getCoreFirmwareFile(), upload.getCoreLoaderFile(),
				        info.isBootLoaderMode() || bootLoaders.getRight());
				if (info.isDotNetArchitecture()) {
					reader.dotNETCoreFirmwareUpgradeSerial(core, Baudrate.BAUDRATE_115200, mode);
				} else {
					reader.coreFirmwareUpgradeSerial(core, Baudrate.BAUDRATE_115200, mode);
				}
			}
			if (upload.getSamFirmwareFile() != null) {
				boolean samBootLoader = bootLoaders.getLeft().getLeft();
				ReaderFirmwareFileUploadData sam = new ReaderFirmwareFileUploadData(accessPointId, upload.getSamFirmwareFile(), upload.getSamLoaderFile(), samBootLoader);
				if (info.isDotNetArchitecture()) {
					reader.dotNETSendSnmpFileSerial(sam, SAM_MESSAGE_HEADER, info, samBootLoader, false);
				} else {
					reader.sendSnmpFileSerial(sam, SAM_MESSAGE_HEADER, info, samBootLoader);
				}
			}
			for (String configFile : upload.getConfigFiles()) {
				reader.sendingConfigBaseSNMPFile(new ReaderFirmwareFileUploadData(accessPointId, configFile, null, false), SAM_MESSAGE_HEADER, info);
			}
			for (String assemblyFile : upload.getAssemblyFiles()) {
				reader.sendAssemblyFile(new AssemblyFileUploadData(assemblyFile), false, accessPointId, info.isPurgeRequired());
			}
			for (String apduFile : upload.getApduFiles()) {
				reader.sendApduFile(apduFile);
			}
		} catch (CommunicationException | R3CommandsException e) {
			throw HidReaderServiceException.sendSnmpFileException(e.getMessage());
		} finally {
			reader.closeExternalReaderTunnel(mode);
		}
	}

	private static boolean differs(String planned, String actual) {
		return planned != null && !planned.equalsIgnoreCase(actual);
	}

	/**
	 * Reads the reader's revisions through a tunnel opened for the job: READER_SAM_REVISION and
	 * READER_CORE_REVISION, those of them asked for.
	 */
	@Override
	public Map<AccessPointAttribute, String> getReaderFirmwareInfo(ArrayList<AccessPointAttribute> attributes) throws HidReaderServiceException {
		ProxTunnelModeSettings mode = ProxTunnelModeSettings.getMode();
		HIDReaderService reader = hidReaderService();
		reader.openExternalTunnel(mode, null);
		ReaderFirmwareInfo info;
		try {
			info = reader.loadBasicInformation();
		} finally {
			reader.closeExternalReaderTunnel(mode);
		}
		Map<AccessPointAttribute, String> revisions = new EnumMap<>(AccessPointAttribute.class);
		if (attributes.contains(AccessPointAttribute.READER_SAM_REVISION)) {
			revisions.put(AccessPointAttribute.READER_SAM_REVISION, info.getSamRevision());
		}
		if (attributes.contains(AccessPointAttribute.READER_CORE_REVISION)) {
			revisions.put(AccessPointAttribute.READER_CORE_REVISION, info.getCoreRevision());
		}
		return revisions;
	}

	/**
	 * Loads the keys of the descriptors into the reader, and for a PIV descriptor its APDU files.
	 */
	@Override
	public void upgradeDescKeys(List<String[]> descriptors, boolean nistPiv) throws HidReaderServiceException {
		hidReaderService().configure(descriptors, nistPiv);
	}

	/**
	 * Made when first needed, since it reads the door, which the core registers after the agent
	 * exists.
	 */
	private HIDReaderService hidReaderService() {
		if (hidReaderService == null) {
			hidReaderService = new HIDReaderService(sargentDoorAgent);
		}
		return hidReaderService;
	}

	// ---------------------------------------------------------------- sending

	private Door door() {
		return sargentDoorAgent.getDoorEventInterface().getAccessPoint(sargentDoorAgent.getMiddlewareDoorId());
	}

	private Map<AccessPointAttribute, String> readAttributes(AccessPointAttribute... attributes) {
		return new HashMap<>(sargentDoorAgent.readAccessPointAttributes(new ArrayList<>(Arrays.asList(attributes))));
	}

	private int timeout() {
		SargentDoorAgentProperties properties = sargentDoorAgent.getSargentDoorAgentProperties();
		return extendedResponse ? properties.getIpr3ResponseTimeoutExtended() : properties.getIpr3ResponseTimeoutNormal();
	}

	/**
	 * Sends a manufacturing command and waits for the OK, which names CMD_MFGCOMMAND.
	 */
	private void sendMfgCommandWaitForOk(ManufacturingCommand manufacturingCommand) {
		sargentDoorAgent.sendCommandToLockWaitforOkWithHandshake(new CommandMfgCommand(manufacturingCommand), extendedResponse);
	}

	/**
	 * Sends a command whose sequence number is set and waits for the observer's reply.
	 */
	private <T extends ResponseObserver> T sendAndWait(Command command, T observer, int timeout) {
		List<Command> commands = new LinkedList<>();
		commands.add(command);
		observer.startObserving();
		sargentDoorAgent.sendToDoorWithoutHandshake(commands);
		if (!sargentDoorAgent.waitForCommand(observer, timeout, commands)) {
			throw new DoorTimeoutCommunicationException(sargentDoorAgent.getMiddlewareDoorId());
		}
		return observer;
	}
}
