/*
 * Part of the stand-in for an SxPx R3 lock (see LockStandIn): what the lock does for the door
 * module's door commands. It keeps the reader behind the lock and its tunnel, the prox descriptor
 * table, firmware images sent to the lock, its credential controller and its DPAC radio, the
 * Gainspan radio with its send/expect scripts and their log, and the serial number written on its
 * board; it answers from that state, with the door service's own R3 classes.
 */
package stub.lock;

import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdMfgCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.CredentialCtrlConfigItem;
import com.assaabloy.shared.dsr.sargent.r3.generated.NetcommSendExpect;
import com.assaabloy.shared.dsr.sargent.r3.generated.NetcommSexAction;
import com.assaabloy.shared.dsr.sargent.r3.generated.NetcommSexOp;
import com.assaabloy.shared.dsr.sargent.r3.generated.ProxreaderConfigItem;
import com.assaabloy.shared.dsr.sargent.r3.generated.ResponseType;
import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamField;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.NvramFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.NvramLogRecord;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ProxDescriptorTableFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ProxDescriptorTableRecord;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeEarlyAck;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeError;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeHasdata;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeOk;
import com.assaabloy.shared.dsr.sargent.r3.response.UpstreamDataFieldNormal;
import com.assaabloy.shared.dsr.sargent.util.HumanInterface;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The lock's side of the door commands. LockStandIn hands it every command it receives (as bytes)
 * and, while the reader tunnel is open, every chunk it reads.
 * <p>
 * A firmware image (CMD_DOWNLOADFIRMWARE blocks, then an empty block) starts with a line naming
 * what it is for and its version: "R3-FIRMWARE &lt;version&gt;" the lock, "CC-FIRMWARE &lt;version&gt;" the
 * credential controller, "DPAC-FIRMWARE &lt;version&gt;" the DPAC radio; the lock installs it once it has
 * it whole.
 */
public class DoorCommandsLock {

	private static final String CONSOLE_LOOP_MODE = "HID console loop mode\r\n";
	private static final int LOG_BLOCK = 100;
	private static final int LAST_RECORD = 0xFFFF;
	private static final Pattern RADIO_VERSION = Pattern.compile("\\d+\\.\\d+\\.\\d+");
	private static final Pattern HEADER = Pattern.compile("(R3|CC|DPAC)-FIRMWARE (\\S+)");

	private final Consumer<Command> reply;
	private final Consumer<byte[]> write;
	private final ReaderBehindLock reader = new ReaderBehindLock();
	private final boolean credentialController;
	private boolean readerPresent = true;
	private boolean tunnelOpen;
	private final ByteArrayOutputStream tunnelInput = new ByteArrayOutputStream();
	private final Map<Integer, ProxDescriptorTableRecord> descriptors = new TreeMap<>();
	private final ByteArrayOutputStream image = new ByteArrayOutputStream();
	private int nextBlock;
	private String firmwareVersion;
	private String serialNumber;
	private String ccFirmwareVersion = "1.0.4";
	private String dpacVersion = "2.0.1";
	// the Gainspan radio
	private final Map<Integer, byte[]> script = new TreeMap<>();
	private final Map<String, String> otaFiles = new LinkedHashMap<>();
	private final Map<String, String> certificates = new TreeMap<>(Collections.singletonMap("TLS_CA", "31/12/2027"));
	private String radioVersion = "2.5.1";
	private String ssid = "Lab";
	private String security = "WPA2-PSK";
	private String pendingCertificate;
	private String radioLog = "";

	/**
	 * @param reply sends an R3 command to the module
	 * @param write writes bytes to the module as they are (the reader's answers through the tunnel)
	 * @param internalSerialNumber the lock's, which tells whether it has a credential controller
	 */
	public DoorCommandsLock(Consumer<Command> reply, Consumer<byte[]> write, String internalSerialNumber) {
		this.reply = reply;
		this.write = write;
		this.credentialController = HumanInterface.islockHumanInterfaceCredentialControllerType(internalSerialNumber);
	}

	/**
	 * Takes a chunk read while the reader tunnel is open: frames for the reader, or the exclamation
	 * marks that close the tunnel.
	 * 
	 * @return false when the tunnel is closed and the chunk is the lock's
	 */
	public synchronized boolean tunnel(byte[] chunk) {
		if (!tunnelOpen) {
			return false;
		}
		if (new String(chunk, StandardCharsets.US_ASCII).matches("!+")) {
			tunnelOpen = false;
			tunnelInput.reset();
			return true;
		}
		tunnelInput.writeBytes(chunk);
		byte[] input = tunnelInput.toByteArray();
		int length = input.length >= 2 ? ((input[0] & 0xFF) << 8 | (input[1] & 0xFF)) + 4 : Integer.MAX_VALUE;
		if (input.length >= length) {
			tunnelInput.reset();
			tunnelInput.write(input, length, input.length - length);
			write.accept(reader.answer(Arrays.copyOf(input, length)));
		}
		return true;
	}

	/**
	 * Does a command that is the door commands' part of the lock.
	 * 
	 * @param raw the command's bytes: length, code, payload
	 * @return false when the command is for the lock's other parts
	 */
	public synchronized boolean command(byte[] raw) {
		CmdCommand code = CmdCommand.intToEnum(raw[1] & 0xFF);
		byte[] payload = Arrays.copyOfRange(raw, 2, raw.length);
		if (code == CmdCommand.CMD_PROXREADERCONFIG) {
			proxReaderConfig(ProxreaderConfigItem.intToEnum(payload[0] & 0xFF), Arrays.copyOfRange(payload, 1, payload.length));
		} else if (code == CmdCommand.CMD_NETCOMMCONFIG) {
			netcomm(payload);
		} else if (code == CmdCommand.CMD_DOWNLOADFIRMWARE) {
			download((payload[1] & 0xFF) << 8 | (payload[2] & 0xFF), Arrays.copyOfRange(payload, 3, payload.length));
		} else if (code == CmdCommand.CMD_CREDENTIALCTRLCONFIG) {
			credentialController(CredentialCtrlConfigItem.intToEnum(payload[0] & 0xFF));
		} else if (code == CmdCommand.CMD_MFGCOMMAND && payload.length > 1 && CmdMfgCommand.intToEnum(payload[1] & 0xFF) == CmdMfgCommand.CMDMFG_SETSERIALNUMBER) {
			serialNumber = new String(payload, 2, payload.length - 2, StandardCharsets.US_ASCII);
			reply.accept(new ResponseCommandTypeOk(code, -1));
		} else if (code == CmdCommand.CMD_QUERYVERSION && (payload.length == 1 || firmwareVersion != null)) {
			text(UpstreamCommand.UPSTREAMCOMMAND_QUERYVERSION, payload.length == 1 ? dpacVersion : firmwareVersion);
		} else if (code == CmdCommand.CMD_QUERYSERIALNUMBER && payload.length == 0 && serialNumber != null) {
			reply.accept(new ResponseCommandTypeHasdata(UpstreamCommand.UPSTREAMCOMMAND_QUERYSERIALNUMBER, Collections.singletonList(
			        new UpstreamDataFieldNormal(UpstreamField.UPSTREAMFIELD_SERIALNUMBER, serialNumber.getBytes(StandardCharsets.US_ASCII))), -1));
		} else {
			return false;
		}
		return true;
	}

	// ---------------------------------------------------------------- the reader and its tunnel

	private void proxReaderConfig(ProxreaderConfigItem item, byte[] value) {
		switch (item) {
		case PROXREADERCONFIGITEM_OPENTUNNEL:
			// No OK: the reader's console answers, and the tunnel is open.
			write.accept((readerPresent ? CONSOLE_LOOP_MODE : "no reader\r\n").getBytes(StandardCharsets.US_ASCII));
			tunnelOpen = readerPresent;
			return;
		case PROXREADERCONFIGITEM_RESETRELEASE:
			reader.reset();
			break;
		case PROXREADERCONFIGITEM_SETDESCRIPTOR:
			ProxDescriptorTableFieldParser parser = new ProxDescriptorTableFieldParser();
			parser.loadFromByteArray(value);
			descriptors.put(parser.getValue().getSlotNumber(), parser.getValue());
			break;
		case PROXREADERCONFIGITEM_GETDESCRIPTORS:
			for (ProxDescriptorTableRecord record : descriptors.values()) {
				reply.accept(descriptorRecord(record));
			}
			ProxDescriptorTableRecord last = new ProxDescriptorTableRecord();
			last.setRecordNumber(LAST_RECORD);
			reply.accept(descriptorRecord(last));
			return;
		default:
			break;
		}
		reply.accept(new ResponseCommandTypeOk(CmdCommand.CMD_PROXREADERCONFIG, -1));
	}

	private static Command descriptorRecord(ProxDescriptorTableRecord record) {
		return new ResponseCommandTypeHasdata(UpstreamCommand.UPSTREAMCOMMAND_PROXDESCRIPTOR, Collections.singletonList(
		        new UpstreamDataFieldNormal(UpstreamField.UPSTREAMFIELD_NOTUSED, new ProxDescriptorTableFieldParser(record).toByteArray())), -1);
	}

	// ---------------------------------------------------------------- firmware images

	private void download(int block, byte[] data) {
		if (block == 0) {
			image.reset();
			nextBlock = 0;
		}
		if (block == nextBlock - 1 && data.length > 0) {
			// sent again after a lost answer
			reply.accept(new ResponseCommandTypeOk(CmdCommand.CMD_DOWNLOADFIRMWARE, -1));
			return;
		}
		if (block != nextBlock) {
			reply.accept(new ResponseCommandTypeError(CmdCommand.CMD_DOWNLOADFIRMWARE, ResponseType.RESPONSETYPE_FIRMWAREERROR, -1));
			return;
		}
		nextBlock++;
		if (data.length > 0) {
			image.writeBytes(data);
			reply.accept(new ResponseCommandTypeOk(CmdCommand.CMD_DOWNLOADFIRMWARE, -1));
			return;
		}
		reply.accept(new ResponseCommandTypeEarlyAck(CmdCommand.CMD_DOWNLOADFIRMWARE, -1));
		String header = new String(image.toByteArray(), 0, Math.min(image.size(), 64), StandardCharsets.US_ASCII).split("\n")[0];
		Matcher installed = HEADER.matcher(header);
		if (installed.lookingAt()) {
			if ("R3".equals(installed.group(1))) {
				firmwareVersion = installed.group(2);
			} else if ("CC".equals(installed.group(1))) {
				ccFirmwareVersion = installed.group(2);
			} else {
				dpacVersion = installed.group(2);
			}
		}
	}

	private void credentialController(CredentialCtrlConfigItem item) {
		if (!credentialController) {
			reply.accept(new ResponseCommandTypeError(CmdCommand.CMD_CREDENTIALCTRLCONFIG, ResponseType.RESPONSETYPE_NOHARDWARE, -1));
		} else if (item == CredentialCtrlConfigItem.CREDENTIALCTRLCONFIGITEM_GETFIRMWAREVERSION) {
			text(UpstreamCommand.UPSTREAMCOMMAND_CREDENTIALCTRLCONFIG, ccFirmwareVersion);
		} else if (item == CredentialCtrlConfigItem.CREDENTIALCTRLCONFIGITEM_GETHARDWAREVERSION) {
			text(UpstreamCommand.UPSTREAMCOMMAND_CREDENTIALCTRLCONFIG, "B");
		} else if (item == CredentialCtrlConfigItem.CREDENTIALCTRLCONFIGITEM_GETSERIALNUMBER) {
			text(UpstreamCommand.UPSTREAMCOMMAND_CREDENTIALCTRLCONFIG, "CC000123");
		} else {
			reply.accept(new ResponseCommandTypeOk(CmdCommand.CMD_CREDENTIALCTRLCONFIG, -1));
		}
	}

	private void text(UpstreamCommand kind, String text) {
		reply.accept(new ResponseCommandTypeHasdata(kind,
		        Collections.singletonList(new UpstreamDataFieldNormal(UpstreamField.UPSTREAMFIELD_NOTUSED, text.getBytes(StandardCharsets.US_ASCII))), -1));
	}

	// ---------------------------------------------------------------- the radio

	/**
	 * A send/expect record is kept by its number; the record whose pre-action is DONE runs the
	 * script. A log request is answered with the log of the last run, in blocks.
	 */
	private void netcomm(byte[] payload) {
		if (NetcommSendExpect.intToEnum(payload[0] & 0xFF) == NetcommSendExpect.NETCOMMSENDEXPECT_DUMPLOG) {
			byte[] log = radioLog.getBytes(StandardCharsets.US_ASCII);
			int record = 0;
			for (int offset = 0; offset < log.length; offset += LOG_BLOCK) {
				logRecord(new NvramLogRecord(record++, Arrays.copyOfRange(log, offset, Math.min(log.length, offset + LOG_BLOCK))));
			}
			logRecord(new NvramLogRecord(LAST_RECORD, new byte[0]));
			return;
		}
		Map<NetcommSexOp, byte[]> record = records(payload);
		script.put(((record.get(NetcommSexOp.NETCOMMSEXOP_RECORD)[1] & 0xFF) << 8) | (record.get(NetcommSexOp.NETCOMMSEXOP_RECORD)[0] & 0xFF), payload);
		reply.accept(new ResponseCommandTypeOk(CmdCommand.CMD_NETCOMMCONFIG, -1));
		if (action(record, NetcommSexOp.NETCOMMSEXOP_PRE_ACTION) == NetcommSexAction.NETCOMMSEXACTION_DONE) {
			runScript();
		}
	}

	private void logRecord(NvramLogRecord record) {
		reply.accept(new ResponseCommandTypeHasdata(UpstreamCommand.UPSTREAMCOMMAND_DUMPSENDEXPECTLOGV2, Collections.singletonList(
		        new UpstreamDataFieldNormal(UpstreamField.UPSTREAMFIELD_NETWORKLOG_RECORD, new NvramFieldParser(record).toByteArray())), -1));
	}

	/**
	 * The parts of a send/expect record: after the ADD code, each part is its length (two bytes,
	 * low byte first), its NetcommSexOp code and its value; strings end with a zero byte.
	 */
	private static Map<NetcommSexOp, byte[]> records(byte[] payload) {
		Map<NetcommSexOp, byte[]> parts = new LinkedHashMap<>();
		for (int position = 1; position + 3 <= payload.length;) {
			int length = (payload[position] & 0xFF) | (payload[position + 1] & 0xFF) << 8;
			parts.put(NetcommSexOp.values()[payload[position + 2] & 0xFF], Arrays.copyOfRange(payload, position + 3, position + length));
			position += length;
		}
		return parts;
	}

	private static NetcommSexAction action(Map<NetcommSexOp, byte[]> record, NetcommSexOp op) {
		return record.containsKey(op) ? NetcommSexAction.values()[record.get(op)[0] & 0xFF] : NetcommSexAction.NETCOMMSEXACTION_NONE;
	}

	private static String string(Map<NetcommSexOp, byte[]> record, NetcommSexOp op) {
		byte[] value = record.get(op);
		return value == null ? null : new String(value, 0, value.length - 1, StandardCharsets.US_ASCII);
	}

	/**
	 * Runs the records in order on the radio, logging each command sent and the radio's answer; an
	 * answer holding the first expected string takes its action, else the second's, else the
	 * timeout's. ABORT and DONE end the run.
	 */
	private void runScript() {
		StringBuilder log = new StringBuilder();
		for (byte[] payload : script.values()) {
			Map<NetcommSexOp, byte[]> record = records(payload);
			NetcommSexAction preAction = action(record, NetcommSexOp.NETCOMMSEXOP_PRE_ACTION);
			if (preAction == NetcommSexAction.NETCOMMSEXACTION_DONE) {
				break;
			}
			String send = string(record, NetcommSexOp.NETCOMMSEXOP_SEND);
			String answer;
			if (preAction == NetcommSexAction.NETCOMMSEXACTION_INTERFACE_UP) {
				answer = "Serial2WiFi APP\r\n";
			} else if (preAction == NetcommSexAction.NETCOMMSEXACTION_SEND_FILE) {
				log.append("--NoATcommand--\r\n");
				answer = "";
			} else if (send == null) {
				answer = pendingCertificate != null ? "OK\r\n" : "";
				pendingCertificate = null;
			} else {
				log.append(send).append("\r\n");
				answer = radio(send);
			}
			log.append(answer);
			String expect1 = string(record, NetcommSexOp.NETCOMMSEXOP_EXPECT1_STRING);
			String expect2 = string(record, NetcommSexOp.NETCOMMSEXOP_EXPECT2_STRING);
			NetcommSexAction next = expect1 != null && answer.contains(expect1) ? action(record, NetcommSexOp.NETCOMMSEXOP_EXPECT1_ACTION)
			        : expect2 != null && answer.contains(expect2) ? action(record, NetcommSexOp.NETCOMMSEXOP_EXPECT2_ACTION)
			                : action(record, NetcommSexOp.NETCOMMSEXOP_TIMEOUT_ACTION);
			if (next == NetcommSexAction.NETCOMMSEXACTION_ABORT) {
				log.append("--script aborted--\r\n");
				break;
			}
		}
		script.clear();
		radioLog = log.toString();
	}

	/**
	 * The radio's answer to an AT command.
	 */
	private String radio(String command) {
		String lower = command.toLowerCase();
		String value = command.contains("=") ? command.substring(command.indexOf('=') + 1) : "";
		if (lower.startsWith("at+ver=")) {
			return "S2W APP VERSION=" + radioVersion + "\r\nOK\r\n";
		} else if (lower.startsWith("at+nstat")) {
			return "WSTATE=CONNECTED MODE=INFRA\r\nBSSID=00:1d:7e:aa:bb:cc SSID=\"" + ssid + "\" CHANNEL=6\r\nSECURITY:" + security + "\r\nRSSI=-61\r\nOK\r\n";
		} else if (lower.startsWith("at+certinfoget=")) {
			String expiry = certificates.get(value);
			return expiry == null ? "ERROR\r\n" : value + " VALID TO " + expiry + "\r\nOK\r\n";
		} else if (lower.startsWith("at+tcertdel=")) {
			return certificates.remove(value) != null ? "OK\r\n" : "ERROR\r\n";
		} else if (lower.startsWith("at+tcertadd=")) {
			pendingCertificate = value.split(",")[0];
			certificates.put(pendingCertificate, "31/12/2030");
			return "OK\r\n";
		} else if (lower.startsWith("at+sotafwupconf=")) {
			String[] setting = value.split(",", 2);
			otaFiles.put(setting[0], setting.length > 1 ? setting[1] : "");
			return "OK\r\n";
		} else if (lower.startsWith("at+sotafwupstart")) {
			String url = otaFiles.getOrDefault(value.isEmpty() ? "7" : value, "");
			// The version is in the file's path on the server, after the radio's folder (GS_...).
			Matcher version = RADIO_VERSION.matcher(url.substring(url.indexOf("GS_") + 1));
			if (!version.find()) {
				return "ERROR\r\n";
			}
			radioVersion = version.group();
			otaFiles.clear();
			return "OK\r\nFW-UP-SUCCESS\r\n";
		} else if (lower.startsWith("at+wauto=")) {
			ssid = value.substring(value.indexOf(',') + 1);
			return "OK\r\n";
		} else if (lower.startsWith("at+wsec=")) {
			security = "1".equals(value) ? "WEP" : "3".equals(value) ? "WPA2-ENTERPRISE" : "WPA2-PSK";
			return "OK\r\n";
		} else if (lower.startsWith("at+") || lower.startsWith("at&")) {
			return "OK\r\n";
		}
		return "ERROR\r\n";
	}

	// ---------------------------------------------------------------- state, for the console and tests

	public synchronized ReaderBehindLock getReader() {
		return reader;
	}

	public synchronized boolean isTunnelOpen() {
		return tunnelOpen;
	}

	/**
	 * Without a reader, the lock's console answers the tunnel's opening with something else.
	 */
	public synchronized void setReaderPresent(boolean readerPresent) {
		this.readerPresent = readerPresent;
	}

	public synchronized Map<Integer, ProxDescriptorTableRecord> getDescriptors() {
		return new TreeMap<>(descriptors);
	}

	/**
	 * The lock's firmware once an image was installed, else null.
	 */
	public synchronized String getFirmwareVersion() {
		return firmwareVersion;
	}

	/**
	 * The serial number written on the board, else null.
	 */
	public synchronized String getSerialNumber() {
		return serialNumber;
	}

	public synchronized String getCcFirmwareVersion() {
		return ccFirmwareVersion;
	}

	public synchronized String getDpacVersion() {
		return dpacVersion;
	}

	public synchronized String getRadioVersion() {
		return radioVersion;
	}

	public synchronized String getSsid() {
		return ssid;
	}

	public synchronized Map<String, String> getCertificates() {
		return new TreeMap<>(certificates);
	}

	public synchronized String getRadioLog() {
		return radioLog;
	}

	@Override
	public synchronized String toString() {
		return reader + "; tunnel " + (tunnelOpen ? "open" : "closed") + ", descriptors " + descriptors.keySet() + ", firmware "
		        + (firmwareVersion == null ? "as shipped" : firmwareVersion) + ", credential controller " + (credentialController ? ccFirmwareVersion : "none")
		        + ", DPAC " + dpacVersion + ", radio " + radioVersion + " on " + ssid + " (" + security + "), certificates " + certificates
		        + (serialNumber == null ? "" : ", board serial number " + serialNumber);
	}
}
