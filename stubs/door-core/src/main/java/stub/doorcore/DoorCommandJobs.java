/*
 * Part of the door-core stand-in (the host program that loads door modules, not in the tree): its
 * typed commands that run a door's door commands: access, device specific commands, firmware of
 * the lock, its credential controller and radio, radio scripts, serial number, prox descriptors,
 * and the reader behind the lock.
 */
package stub.doorcore;

import com.assaabloy.shared.dsr.hid.ProxTunnelModeSettings;
import com.assaabloy.shared.dsr.model.dto.DpacRadioFirmwareUpgradeDto;
import com.assaabloy.shared.dsr.model.dto.NetworkConfigurationDetailDto;
import com.assaabloy.shared.dsr.model.dto.RadioCertificateUpdateDetail;
import com.assaabloy.shared.dsr.model.dto.ReaderFirmwareUpgradeDto;
import com.assaabloy.shared.dsr.model.external.ReaderFirmwareInfo;
import com.assaabloy.shared.dsr.model.external.ReaderFirmwareUpgradeConfig;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumberBitStatus;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.NetworkConfigurationsToBeChanged;
import com.assaabloy.shared.dsr.model.internal.NetworkProfile;
import com.assaabloy.shared.dsr.model.internal.command.DeviceSpecificCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.readerconfig.ReaderProxDescriptor;
import com.assaabloy.shared.dsr.modules.DoorAgent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Reads the door-command commands' words and runs them on a door's agent.
 */
final class DoorCommandJobs {

	static final String HELP = String.join("\n",
	        "grant DOOR [MS] | deny DOOR [MS]   unlock or lock the door (for MS milliseconds, then back)",
	        "devicecommand DOOR FILE            send the lock commands of an XML file (SETCONFIG, SYSTEMCONFIG)",
	        "extended DOOR                      the door's commands wait with the extended timeout from now on",
	        "firmware DOOR VERSION              send the lock the firmware image VERSION (folder dsr.firmware.location)",
	        "ccfirmware DOOR VERSION            send the lock's credential controller the firmware image VERSION",
	        "dpacfirmware DOOR VERSION          send the legacy lock's DPAC radio the firmware image VERSION",
	        "radioversion DOOR [redpine] | radiolog DOOR  run the radio's version script / show the log of its last script",
	        "radioupgrade DOOR gs2011|gs1500|redpine VERSION SSID  have the radio fetch its firmware over the air",
	        "radioconfig DOOR SSID SECURITY PASSKEY HOST PORT | radioconfig DOOR host HOST PORT  give the radio a network profile",
	        "radiocerts DOOR ALIAS:SIZE:SLOT... load certificates into the radio from the lock's slots",
	        "serialnumber DOOR SERIAL [reset]   write the lock's board serial number (then reset the lock)",
	        "descriptors DOOR | setdescriptors DOOR SLOT:CARDTYPE:DATATYPE:KEYAB...  read or write the prox descriptor table",
	        "tunnel DOOR open|close [MODE]      open or close the tunnel to the reader behind the lock (MODE NORMAL, TOGGLE, EXCLA)",
	        "reader DOOR                        read the reader's SAM and core revisions",
	        "readerupgrade DOOR PART=FILE[,LOADER]...  upload to the reader (PART core, sam, config, assembly, apdu)",
	        "readerkeys DOOR [nist] CARDTYPE:NUMBER:KEY16:KEYAB:KEYA:KEYB:DATATYPE...  load descriptor keys (and PIV APDU files) into the reader");

	static final Set<String> COMMANDS = Set.of("grant", "deny", "devicecommand", "extended", "firmware", "ccfirmware", "dpacfirmware", "radioversion",
	        "radiolog", "radioupgrade", "radioconfig", "radiocerts", "serialnumber", "descriptors", "setdescriptors", "tunnel", "reader", "readerupgrade",
	        "readerkeys");

	private DoorCommandJobs() {
	}

	/**
	 * Runs the command on the door's agent and says what was done.
	 */
	static String execute(DoorCoreStandIn core, String doorId, String command, List<String> words) {
		try {
			return run(core, doorId, command, words);
		} catch (Exception e) {
			throw DoorCommandJobs.<RuntimeException> unchecked(e);
		}
	}

	private static String run(DoorCoreStandIn core, String doorId, String command, List<String> words) throws Exception {
		DoorAgent agent = core.agent(doorId);
		Door door = core.findDoor(doorId);
		switch (command) {
		case "grant":
		case "deny":
			boolean grant = "grant".equals(command);
			if (words.isEmpty()) {
				if (grant) {
					agent.grant();
				} else {
					agent.deny();
				}
				return grant ? "door unlocked" : "door locked";
			}
			if (grant) {
				agent.grant(Long.valueOf(words.get(0)));
			} else {
				agent.deny(Long.valueOf(words.get(0)));
			}
			return (grant ? "door unlocked" : "door locked") + " for " + words.get(0) + " ms";
		case "devicecommand":
			String xml = new String(Files.readAllBytes(Paths.get(words.get(0))), StandardCharsets.UTF_8);
			return "sent: " + agent.deviceSpecificCommand(new DeviceSpecificCommand(xml));
		case "extended":
			agent.enableExtendedResponse();
			return "extended response timeout on";
		case "firmware":
			return "firmware " + agent.upgradeAccessPointFirmware(words.get(0)) + " sent to the lock";
		case "ccfirmware":
			return "credential controller firmware " + agent.upgradeAccessPointCredentialFirmware(door.getDoorFirmware(), words.get(0)) + " sent";
		case "dpacfirmware":
			DpacRadioFirmwareUpgradeDto dpac = new DpacRadioFirmwareUpgradeDto();
			dpac.setRadioFirmwareVersion(words.get(0));
			agent.upgradeAccessPointRadioFirmwareUpgradeDpac(dpac, door.getId());
			return "DPAC radio firmware " + words.get(0) + " sent";
		case "radioversion":
			if (!words.isEmpty() && "redpine".equals(words.get(0))) {
				agent.fetchRadioFirmwareVersionRedpine();
				return "radio " + radio(core, doorId) + ", network status: " + agent.fetchRadioLogsRedpineNetworkStatus().trim();
			}
			agent.fetchRadioFirmwareVersion();
			return "radio " + radio(core, doorId);
		case "radiolog":
			agent.fetchRadioFirmwareLog(new AccessPointCommand());
			return agent.fetchRadioLogs().trim();
		case "radioupgrade":
			if ("gs1500".equals(words.get(0))) {
				NetworkProfile profile = profile(words.get(2), "WPA_2_PERSONAL_AES", "", door.getIpAddress(), "26000");
				agent.upgradeAccessPointRadioFirmwareGs1500(words.get(1), words.get(2), profile);
			} else if ("redpine".equals(words.get(0))) {
				agent.upgradeAccessPointRadioFirmwareRedpine(words.get(1), words.get(2));
			} else {
				agent.upgradeAccessPointRadioFirmwareGs2011(words.get(1), words.get(2));
			}
			return "radio upgraded: " + radio(core, doorId);
		case "radioconfig":
			NetworkConfigurationDetailDto configuration = new NetworkConfigurationDetailDto();
			if ("host".equals(words.get(0))) {
				configuration.setNetworkProfile(profile(null, null, null, words.get(1), words.get(2)));
				configuration.setNetworkConfigurationsToBeChanged(NetworkConfigurationsToBeChanged.HOSTIP);
			} else {
				configuration.setNetworkProfile(profile(words.get(0), words.get(1), words.get(2), words.get(3), words.get(4)));
			}
			agent.setGainSpanRadioConfiguration(configuration);
			return "radio configured: " + radio(core, doorId);
		case "radiocerts":
			List<RadioCertificateUpdateDetail> certificates = new ArrayList<>();
			for (String word : words) {
				String[] parts = word.split(":");
				RadioCertificateUpdateDetail certificate = new RadioCertificateUpdateDetail();
				certificate.setAliasInRadio(parts[0]);
				certificate.setSize(Integer.parseInt(parts[1]));
				certificate.setControllerSlot(Integer.parseInt(parts[2]));
				certificates.add(certificate);
			}
			agent.updateRadioCertificate(certificates);
			return "radio certificates loaded: " + radio(core, doorId);
		case "serialnumber":
			List<BoardSerialNumberBitStatus> actions = new ArrayList<>(Arrays.asList(BoardSerialNumberBitStatus.WRITE_SERIAL_NUMBER));
			if (words.contains("reset")) {
				actions.add(BoardSerialNumberBitStatus.RESET);
			}
			agent.modifySerialNumber(new BoardSerialNumber(words.get(0)), door.getAttribute(AccessPointAttribute.SERIAL_NUMBER_INTERNAL), actions);
			return "serial number " + words.get(0) + " written" + (actions.contains(BoardSerialNumberBitStatus.RESET) ? ", lock reset" : "");
		case "descriptors":
			StringBuilder table = new StringBuilder("slot:cardtype:datatype:keyab");
			for (String[] descriptor : agent.getProxDescriptorTable(door.getDoorFirmware()).getDescriptors()) {
				table.append('\n').append(descriptor[1]).append(':').append(descriptor[0]).append(':').append(descriptor[6]).append(':').append(descriptor[3]);
			}
			return table.toString();
		case "setdescriptors":
			ReaderProxDescriptor descriptors = new ReaderProxDescriptor();
			for (String word : words) {
				String[] parts = word.split(":");
				descriptors.getDescriptors().add(new String[] { parts[1], parts[0], null, parts[3], null, null, parts[2] });
			}
			agent.setProxDescriptorTable(descriptors);
			return words.size() + " descriptors written";
		case "tunnel":
			ProxTunnelModeSettings mode = words.size() > 1 ? ProxTunnelModeSettings.valueOf(words.get(1).toUpperCase()) : ProxTunnelModeSettings.getMode();
			if ("open".equals(words.get(0))) {
				agent.openExternalReaderTunnel(mode);
				return "reader tunnel open (" + mode + ")";
			}
			agent.closeExternalReaderTunnel(mode);
			return "reader tunnel closed";
		case "reader":
			return new TreeMap<>(agent.getReaderFirmwareInfo(
			        new ArrayList<>(Arrays.asList(AccessPointAttribute.READER_SAM_REVISION, AccessPointAttribute.READER_CORE_REVISION)))).toString();
		case "readerupgrade":
			ReaderFirmwareInfo planned = new ReaderFirmwareInfo();
			planned.setAccessPointId(door.getId());
			ReaderFirmwareUpgradeConfig upload = new ReaderFirmwareUpgradeConfig();
			for (String word : words) {
				String[] part = word.split("=", 2);
				String[] files = part[1].split(",");
				if ("core".equals(part[0])) {
					upload.setCoreFirmwareFile(files[0]);
					upload.setCoreLoaderFile(files.length > 1 ? files[1] : null);
				} else if ("sam".equals(part[0])) {
					upload.setSamFirmwareFile(files[0]);
					upload.setSamLoaderFile(files.length > 1 ? files[1] : null);
				} else {
					("config".equals(part[0]) ? upload.getConfigFiles() : "assembly".equals(part[0]) ? upload.getAssemblyFiles() : upload.getApduFiles())
					        .add(files[0]);
				}
			}
			agent.upgradeReaderFirmwareFiles(new ReaderFirmwareUpgradeDto(planned, upload));
			return "reader upgraded: SAM " + core.findDoor(doorId).getAttribute(AccessPointAttribute.READER_SAM_REVISION) + ", core "
			        + core.findDoor(doorId).getAttribute(AccessPointAttribute.READER_CORE_REVISION) + ", " + core.getReaderFirmwareDetailsStatusForAccessPoint(doorId);
		default:
			boolean nist = !words.isEmpty() && "nist".equals(words.get(0));
			List<String[]> keys = new ArrayList<>();
			for (String word : words.subList(nist ? 1 : 0, words.size())) {
				keys.add(word.split(":", -1));
			}
			agent.upgradeDescKeys(keys, nist);
			return keys.size() + " descriptor keys loaded";
		}
	}

	private static NetworkProfile profile(String ssid, String security, String passKey, String host, String port) {
		NetworkProfile profile = new NetworkProfile();
		profile.setSsid(ssid);
		profile.setSecurityType(security == null ? null : NetworkProfile.SecurityType.valueOf(security.toUpperCase()));
		profile.setPassKey(passKey);
		profile.setIpAddr(host);
		profile.setPort(Integer.parseInt(port));
		return profile;
	}

	/**
	 * What the module read of the door's radio.
	 */
	private static String radio(DoorCoreStandIn core, String doorId) {
		Map<AccessPointAttribute, String> radio = new TreeMap<>();
		Door door = core.findDoor(doorId);
		for (AccessPointAttribute attribute : Arrays.asList(AccessPointAttribute.RADIO_FIRMWARE_VERSION, AccessPointAttribute.NETWORK_SSID,
		        AccessPointAttribute.NETWORK_SECURITY_TYPE, AccessPointAttribute.NETWORK_RSSI, AccessPointAttribute.RADIO_CA_CERTIFICATE_EXPIRY,
		        AccessPointAttribute.RADIO_CLIENT_CERTIFICATE_EXPIRY)) {
			if (door.getAttribute(attribute) != null) {
				radio.put(attribute, door.getAttribute(attribute));
			}
		}
		return radio.toString();
	}

	@SuppressWarnings("unchecked")
	private static <E extends Exception> RuntimeException unchecked(Exception e) throws E {
		throw (E) e;
	}
}
