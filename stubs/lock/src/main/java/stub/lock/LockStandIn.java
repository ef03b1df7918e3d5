/*
 * Stand-in for an SxPx R3 lock, a device that cannot be had here. It connects to the door module
 * over TCP and answers as a lock does, reading and writing with the door service's own R3 classes
 * (PacketFactory, CommandFactory, the response commands and the field parsers), so the codes and
 * record layouts cannot drift from the module's.
 */
package stub.lock;

import com.assaabloy.shared.dsr.model.internal.config.ConfigConstants;
import com.assaabloy.shared.dsr.model.internal.config.ConfigType;
import com.assaabloy.shared.dsr.sargent.crypto.CryptographerR3;
import com.assaabloy.shared.dsr.sargent.crypto.CryptographerR3AesCtr;
import com.assaabloy.shared.dsr.sargent.crypto.CryptographerR3Cleartext;
import com.assaabloy.shared.dsr.sargent.r3.FIRMWARE;
import com.assaabloy.shared.dsr.sargent.r3.Packet;
import com.assaabloy.shared.dsr.sargent.r3.PacketFactory;
import com.assaabloy.shared.dsr.sargent.r3.PacketImpl;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumberParser;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandAlarmLogDump;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandClearNvram;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandDeclinedLogDump;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandDisconnectSignal;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandEventLogDump;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandFactory;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandGetConfig;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandSetConfig;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandSetDateTime;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandSetSystemConfig;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandSystemInfo;
import com.assaabloy.shared.dsr.sargent.r3.generated.AlarmID;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdMfgCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem;
import com.assaabloy.shared.dsr.sargent.r3.generated.EncryptionScheme;
import com.assaabloy.shared.dsr.sargent.r3.generated.Event;
import com.assaabloy.shared.dsr.sargent.r3.generated.NvramClearOptions;
import com.assaabloy.shared.dsr.sargent.r3.generated.ResponseType;
import com.assaabloy.shared.dsr.sargent.r3.generated.SystemConfigItemLimit;
import com.assaabloy.shared.dsr.sargent.r3.generated.SystemInfo;
import com.assaabloy.shared.dsr.sargent.r3.generated.UnlockMode;
import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamField;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.AlarmLogFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.AlarmLogRecord;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigItemFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValue;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueBoolean;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueByte;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueInt;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueShort;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueString;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.DateTimeFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.DeclinedLogFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.DeclinedRecord;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.EventLogFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.EventLogRecord;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.LogRecord;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.MfgLockStateDataField;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.MfgRawVoltageDataField;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.NvramFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.NvramLogRecord;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.SystemInfoActiveItemsParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.SystemInfoActiveItemsRecord;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.SystemInfoFirmLimitsParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.SystemInfoFirmLimitsRecord;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommand;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeError;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeHasdata;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeOk;
import com.assaabloy.shared.dsr.sargent.r3.response.UpstreamDataField;
import com.assaabloy.shared.dsr.sargent.r3.response.UpstreamDataFieldNoLengthAndFieldType;
import com.assaabloy.shared.dsr.sargent.r3.response.UpstreamDataFieldNormal;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One lock. Its serial number tells how it is powered (character 5: 'P' PoE, 'X' external power,
 * anything else batteries): a battery lock introduces itself as soon as it connects, a powered one
 * waits for the module's handshake. It keeps a clock, its configuration and system limits, its
 * alarm, event and declined logs, a lock state and an NVRAM image, and answers the commands from
 * them. Talks in clear text until given a key; with a key it reads AES packets and follows a key
 * change.
 */
public class LockStandIn implements Closeable {

	/** The record number that ends a log dump. */
	static final int LAST_RECORD = 0xFFFF;
	/** The limits a lock's firmware allows (SYSTEMINFO FIRMLIMITS). */
	static final int[] FIRM_LIMITS = { 5000, 64, 32, 16, 2000, 1000, 1000, 200, 200 };
	/** The battery voltage the lock measures, in hundredths of a volt. */
	static final int BATTERY_VOLTAGE = 600;

	private final String serialNumber;
	private final String internalSerialNumber;
	private final String firmwareVersion;
	private final SerialNumber.Power power;
	private final List<Command> received = new CopyOnWriteArrayList<>();
	private final List<byte[]> receivedBytes = new CopyOnWriteArrayList<>();
	private final Map<ConfigItem, ConfigParameterValue> config = new EnumMap<>(ConfigItem.class);
	private final Map<SystemConfigItemLimit, Integer> limits = new EnumMap<>(SystemConfigItemLimit.class);
	private final List<AlarmLogRecord> alarms = new ArrayList<>();
	private final List<EventLogRecord> events = new ArrayList<>();
	private final List<DeclinedRecord> declined = new ArrayList<>();
	private final CountDownLatch closed = new CountDownLatch(1);
	private CryptographerR3 receiveCryptographer = CryptographerR3Cleartext.clearTextCryptographer();
	private CryptographerR3 sendCryptographer = receiveCryptographer;
	private long clockOffset;
	private UnlockMode lockState = UnlockMode.UNLOCKMODE_LOCK;
	private int recordNumber;
	private int packetNumber;
	private volatile boolean answering = true;
	private CmdCommand dropped;
	private CmdCommand failing;
	private ResponseType failure;
	private volatile boolean verbose;
	private String key;
	private final DoorCommandsLock doorCommands;
	private final LockProvisioning provisioning = new LockProvisioning();
	private Socket socket;
	private OutputStream out;

	/**
	 * @param key the lock's AES key as hex, or null for a lock that talks in clear text
	 */
	public LockStandIn(String serialNumber, String firmwareVersion, String key) {
		this.serialNumber = serialNumber;
		this.internalSerialNumber = "I" + serialNumber;
		this.firmwareVersion = firmwareVersion;
		this.power = SerialNumberParser.parseSerial(serialNumber).getPower();
		this.doorCommands = new DoorCommandsLock(this::send, this::write, internalSerialNumber);
		// A lock with a key still introduces itself in clear text; the module's first AES handshake
		// hands it the session's IV.
		this.key = key;
		if (key != null) {
			receiveCryptographer = new CryptographerR3AesCtr(HexStringUtils.toByteArray(key), new byte[CryptographerR3AesCtr.IV_LENGTH]);
		}
		limits.put(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_USERS, 2400);
		limits.put(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_TIMEZONES, 32);
		limits.put(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_EXCEPTIONS, 16);
		limits.put(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_EXCEPTIONGROUPS, 8);
		config.put(ConfigItem.CONFIGITEM_NVRAMDIRTY, new ConfigParameterValueBoolean(ConfigItem.CONFIGITEM_NVRAMDIRTY, false));
	}

	public void connect(String host, int port) throws IOException {
		connect(host, port, null);
	}

	/**
	 * @param localAddress the address to connect from (another loopback address, such as
	 *            127.0.0.2, plays a lock on another host), or null for any
	 */
	public void connect(String host, int port, String localAddress) throws IOException {
		socket = localAddress == null ? new Socket(host, port) : new Socket(host, port, java.net.InetAddress.getByName(localAddress), 0);
		out = socket.getOutputStream();
		Thread reader = new Thread(this::read, "lock " + serialNumber);
		reader.setDaemon(true);
		reader.start();
		if (power == SerialNumber.Power.BATTERIES) {
			send(serialNumberReply(UpstreamCommand.UPSTREAMCOMMAND_QUERYSERIALNUMBER, serialNumber));
		}
	}

	// ---------------------------------------------------------------- what the lock does on its own

	/**
	 * Logs an alarm and reports it to the module at once.
	 */
	public synchronized void raiseAlarm(AlarmID alarm, int user) {
		AlarmLogRecord record = new AlarmLogRecord(nextRecordNumber(), now(), alarm.ordinal(), user);
		alarms.add(record);
		sendRecord(enhanced() ? UpstreamCommand.UPSTREAMCOMMAND_RMTALARMRECORDV2 : UpstreamCommand.UPSTREAMCOMMAND_RMTALARMRECORD,
		        UpstreamField.UPSTREAMFIELD_ALARMRECORD, new AlarmLogFieldParser(record).toByteArray());
	}

	/**
	 * Logs an event and reports it to the module at once.
	 */
	public synchronized void raiseEvent(Event event, int user) {
		EventLogRecord record = new EventLogRecord(nextRecordNumber(), now(), event.ordinal(), user);
		events.add(record);
		if (event == Event.EVENT_DOORLOCKED || event == Event.EVENT_DOORUNLOCKED) {
			lockState = event == Event.EVENT_DOORLOCKED ? UnlockMode.UNLOCKMODE_LOCK : UnlockMode.UNLOCKMODE_UNLOCK;
		}
		sendRecord(enhanced() ? UpstreamCommand.UPSTREAMCOMMAND_RMTEVENTLOGRECORDV2 : UpstreamCommand.UPSTREAMCOMMAND_RMTEVENTLOGRECORD,
		        UpstreamField.UPSTREAMFIELD_EVENTLOGRECORD, new EventLogFieldParser(record).toByteArray());
	}

	/**
	 * Logs a refused credential and reports it to the module at once; a credential that is not
	 * whole bytes of hex is refused before anything is kept.
	 */
	public synchronized void raiseDeclined(String credential) {
		HexStringUtils.toByteArray(credential);
		DeclinedRecord record = new DeclinedRecord(nextRecordNumber(), now(), 0, 1, credential.length() * 4, credential, 0, "");
		declined.add(record);
		sendRecord(enhanced() ? UpstreamCommand.UPSTREAMCOMMAND_RMTDECLINEDRECORDV2 : UpstreamCommand.UPSTREAMCOMMAND_RMTDECLINEDRECORD,
		        UpstreamField.UPSTREAMFIELD_DECLINEDRECORD, new DeclinedLogFieldParser(record).toByteArray());
	}

	/**
	 * Asks the module for the time.
	 */
	public void askForTime() {
		send(serialNumberReply(UpstreamCommand.UPSTREAMCOMMAND_SETTIME, serialNumber));
	}

	/**
	 * Stops (or resumes) answering, as a lock out of reach.
	 */
	public void setAnswering(boolean answering) {
		this.answering = answering;
	}

	/**
	 * Leaves the next command of this kind unanswered, as if it was lost on the way.
	 */
	public synchronized void drop(CmdCommand command) {
		dropped = command;
	}

	/**
	 * Answers the next command of this kind with the error instead of doing it.
	 */
	public synchronized void failNext(CmdCommand command, ResponseType error) {
		failing = command;
		failure = error;
	}

	// ---------------------------------------------------------------- state, for the console and tests

	public String getSerialNumber() {
		return serialNumber;
	}

	public synchronized Date getClock() {
		return now();
	}

	public synchronized UnlockMode getLockState() {
		return lockState;
	}

	public synchronized ConfigParameterValue getConfig(ConfigItem item) {
		return config.get(item);
	}

	public synchronized Integer getLimit(SystemConfigItemLimit limit) {
		return limits.get(limit);
	}

	public synchronized int getLogCount() {
		return alarms.size() + events.size() + declined.size();
	}

	/**
	 * The AES key the lock talks under, as hex; null in clear text.
	 */
	public synchronized String getKey() {
		return key;
	}

	/**
	 * The commands the lock was sent, in order.
	 */
	public List<Command> getReceived() {
		return Collections.unmodifiableList(received);
	}

	/**
	 * The bytes of each command the lock was sent, in order.
	 */
	public List<byte[]> getReceivedBytes() {
		return Collections.unmodifiableList(receivedBytes);
	}

	/**
	 * The users, time zones and calendars the lock holds.
	 */
	public LockProvisioning getProvisioning() {
		return provisioning;
	}

	/**
	 * The lock's side of the door commands: the reader behind it, its radio, firmware images.
	 */
	public DoorCommandsLock getDoorCommands() {
		return doorCommands;
	}

	public boolean awaitClosed(long millis) throws InterruptedException {
		return closed.await(millis, TimeUnit.MILLISECONDS);
	}

	@Override
	public void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// closed anyway
		}
		closed.countDown();
	}

	// ---------------------------------------------------------------- reading

	private void read() {
		try (InputStream in = socket.getInputStream()) {
			ByteArrayOutputStream pending = new ByteArrayOutputStream();
			byte[] chunk = new byte[2048];
			for (int n; (n = in.read(chunk)) > 0;) {
				if (doorCommands.tunnel(Arrays.copyOf(chunk, n))) {
					continue;
				}
				pending.write(chunk, 0, n);
				byte[] bytes = pending.toByteArray();
				int start = 0;
				while (start < bytes.length) {
					if (Arrays.equals(Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + 5)), CommandDisconnectSignal.DISCONNECT_SEQUENCE)) {
						return;
					}
					if ((bytes[start] & 0xFF) != PacketFactory.SYNC) {
						start++;
						continue;
					}
					int end = PacketFactory.getPacketEnd(bytes, start);
					if (end < 0 || start + end > bytes.length) {
						break;
					}
					handlePacket(Arrays.copyOfRange(bytes, start, start + end));
					start += end;
				}
				pending.reset();
				pending.write(bytes, start, bytes.length - start);
			}
		} catch (IOException e) {
			// the module closed the session
		} finally {
			close();
		}
	}

	/**
	 * Reads a packet as PacketFactory does, keeping each command's bytes: an AESIV packet hands the
	 * lock the module's IV.
	 */
	private synchronized void handlePacket(byte[] packet) {
		int number = packet[4] & 0xFF;
		EncryptionScheme scheme = EncryptionScheme.intToEnum(packet[5] & 0xFF);
		byte[] body = Arrays.copyOfRange(packet, 6, packet.length - 1);
		if (scheme == EncryptionScheme.ENCRYPTIONSCHEME_AESIV && receiveCryptographer instanceof CryptographerR3AesCtr) {
			receiveCryptographer = ((CryptographerR3AesCtr) receiveCryptographer).withIv(Arrays.copyOf(body, CryptographerR3AesCtr.IV_LENGTH));
			sendCryptographer = receiveCryptographer;
			body = Arrays.copyOfRange(body, CryptographerR3AesCtr.IV_LENGTH, body.length);
		}
		if (scheme != EncryptionScheme.ENCRYPTIONSCHEME_NONE) {
			if (!(receiveCryptographer instanceof CryptographerR3AesCtr)) {
				return;
			}
			body = receiveCryptographer.decrypt(body, number);
		}
		// The commands must fill the body exactly and each be readable, or the packet (under another
		// key, say) is dropped whole, as a lock drops it.
		List<byte[]> raws = new ArrayList<>();
		List<Command> commands = new ArrayList<>();
		int position = 0;
		while (position < body.length) {
			int length = body[position] & 0xFF;
			if (length < 2 || position + length > body.length) {
				return;
			}
			byte[] raw = Arrays.copyOfRange(body, position, position + length);
			if (doorCommands.command(raw)) {
				position += length;
				continue;
			}
			try {
				commands.add(CommandFactory.unmarshall(raw, null));
			} catch (RuntimeException e) {
				return;
			}
			raws.add(raw);
			position += length;
		}
		for (int i = 0; i < commands.size(); i++) {
			Command command = commands.get(i);
			byte[] raw = raws.get(i);
			command.setSequenceNumber(number);
			received.add(command);
			receivedBytes.add(raw);
			if (verbose) {
				System.out.println("lock <- " + command);
			}
			if (command.getCommand() == dropped) {
				dropped = null;
			} else if (command.getCommand() == failing) {
				send(new ResponseCommandTypeError(command.getCommand(), failure, -1));
				failing = null;
			} else if (answering) {
				try {
					answer(command, raw);
				} catch (RuntimeException e) {
					// A command the lock cannot carry out is dropped.
				}
			}
		}
	}

	// ---------------------------------------------------------------- answering

	private void answer(Command command, byte[] raw) {
		CmdCommand code = command.getCommand();
		// A log dump asks for the enhanced (V2) records with a last byte of 1.
		boolean v2 = raw[raw.length - 1] == 1;
		ResponseCommand provisioned = provisioning.answer(command, limits.get(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_USERS),
		        limits.get(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_TIMEZONES));
		if (provisioned != null) {
			send(provisioned);
			return;
		}
		switch (code) {
		case CMD_KILLSESSION:
			// The lock ends the session a moment after its OK, unless the module does first.
			send(new ResponseCommandTypeOk(code, -1));
			Thread closing = new Thread(() -> {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				close();
			});
			closing.setDaemon(true);
			closing.start();
			break;
		case CMD_HANDSHAKE:
		case CMD_SETCONFIG:
		case CMD_SETDATETIME:
		case CMD_SYSTEMCONFIG:
		case CMD_CLEARNVRAM:
			apply(command);
			send(new ResponseCommandTypeOk(code, -1));
			break;
		case CMD_RESET:
			// The lock restarts: it answers nothing more, and the module drops the session.
			answering = false;
			break;
		case CMD_QUERYSERIALNUMBER:
			// The internal serial number is asked for with a payload byte of 1.
			boolean internal = raw.length > 2 && raw[2] == 1;
			send(serialNumberReply(UpstreamCommand.UPSTREAMCOMMAND_QUERYSERIALNUMBER, internal ? internalSerialNumber : serialNumber));
			break;
		case CMD_QUERYVERSION:
			send(hasdata(UpstreamCommand.UPSTREAMCOMMAND_QUERYVERSION,
			        new UpstreamDataFieldNormal(UpstreamField.UPSTREAMFIELD_NOTUSED, firmwareVersion.getBytes(StandardCharsets.US_ASCII))));
			break;
		case CMD_QUERYDATETIME:
			send(hasdata(UpstreamCommand.UPSTREAMCOMMAND_QUERYDATETIME,
			        new UpstreamDataFieldNormal(UpstreamField.UPSTREAMFIELD_NOTUSED, new DateTimeFieldParser(now()).toByteArray())));
			break;
		case CMD_GETCONFIG:
			List<ConfigParameterValue> values = new ArrayList<>();
			for (ConfigItem item : ((CommandGetConfig) command).getConfigItems()) {
				values.add(config.containsKey(item) ? config.get(item) : unset(item));
			}
			send(hasdata(UpstreamCommand.UPSTREAMCOMMAND_QUERYCONFIG,
			        new UpstreamDataFieldNoLengthAndFieldType(new ConfigItemFieldParser(values).toByteArray())));
			break;
		case CMD_SYSTEMINFO:
			send(systemInfo(((CommandSystemInfo) command).getSystemInfo()));
			break;
		case CMD_ALARMLOGDUMP:
			CommandAlarmLogDump alarmDump = (CommandAlarmLogDump) command;
			dump(v2 ? UpstreamCommand.UPSTREAMCOMMAND_DUMPALARMLOGV2 : UpstreamCommand.UPSTREAMCOMMAND_DUMPALARMLOG,
			        UpstreamField.UPSTREAMFIELD_ALARMRECORD, alarms, alarmDump.getStartDate(), alarmDump.getEndDate(),
			        r -> new AlarmLogFieldParser(r).toByteArray(), new AlarmLogRecord(LAST_RECORD, now(), 0, 0));
			break;
		case CMD_EVENTLOGDUMP:
			CommandEventLogDump eventDump = (CommandEventLogDump) command;
			dump(v2 ? UpstreamCommand.UPSTREAMCOMMAND_DUMPEVENTLOGV2 : UpstreamCommand.UPSTREAMCOMMAND_DUMPEVENTLOG,
			        UpstreamField.UPSTREAMFIELD_EVENTLOGRECORD, events, eventDump.getStartDate(), eventDump.getEndDate(),
			        r -> new EventLogFieldParser(r).toByteArray(), new EventLogRecord(LAST_RECORD, now(), 0, 0));
			break;
		case CMD_DECLINEDLOGDUMP:
			CommandDeclinedLogDump declinedDump = (CommandDeclinedLogDump) command;
			dump(v2 ? UpstreamCommand.UPSTREAMCOMMAND_DUMPDECLINEDLOGV2 : UpstreamCommand.UPSTREAMCOMMAND_DUMPDECLINEDLOG,
			        UpstreamField.UPSTREAMFIELD_DECLINEDRECORD, declined, declinedDump.getStartDate(), declinedDump.getEndDate(),
			        r -> new DeclinedLogFieldParser(r).toByteArray(), new DeclinedRecord(LAST_RECORD, now(), 0, 0, 0, "", 0, ""));
			break;
		case CMD_MFGCOMMAND:
			answerManufacturing(raw);
			break;
		case CMD_RESPONSE:
		case CMD_EXTENDEDRESPONSE:
			break;
		default:
			// Users, time zones, calendars, filters, alarms and the rest are taken as they come.
			send(new ResponseCommandTypeOk(code, -1));
			break;
		}
	}

	private void apply(Command command) {
		if (command instanceof CommandSetConfig) {
			ConfigParameterValue value = ((CommandSetConfig) command).getConfigParameterValue();
			config.put(value.getConfigItem(), value);
		} else if (command instanceof CommandSetDateTime) {
			clockOffset = ((CommandSetDateTime) command).getDate().getTime() - System.currentTimeMillis();
		} else if (command instanceof CommandSetSystemConfig) {
			CommandSetSystemConfig limit = (CommandSetSystemConfig) command;
			limits.put(limit.getSystemConfigItemLimit(), Integer.valueOf(limit.getValue()));
		} else if (command instanceof CommandClearNvram) {
			List<NvramClearOptions> options = Arrays.asList(((CommandClearNvram) command).getClearOptions());
			if (options.contains(NvramClearOptions.NVRAMCLEAROPTIONS_ALARMLOG)) {
				alarms.clear();
			}
			if (options.contains(NvramClearOptions.NVRAMCLEAROPTIONS_EVENTLOG)) {
				events.clear();
			}
			if (options.contains(NvramClearOptions.NVRAMCLEAROPTIONS_DECLINEDLOG)) {
				declined.clear();
			}
		}
	}

	/**
	 * A manufacturing command's bytes: length, CMD_MFGCOMMAND, its own length, its code, payload.
	 */
	private void answerManufacturing(byte[] raw) {
		CmdMfgCommand mfg = CmdMfgCommand.intToEnum(raw[3] & 0xFF);
		if (mfg == CmdMfgCommand.CMDMFG_REMOTEUNLOCK) {
			lockState = UnlockMode.intToEnum(raw[4] & 0xFF);
			send(new ResponseCommandTypeOk(CmdCommand.CMD_MFGCOMMAND, -1));
		} else if (mfg == CmdMfgCommand.CMDMFG_SETCRYPTKEY && receiveCryptographer instanceof CryptographerR3AesCtr) {
			// The OK already goes under the new key.
			byte[] newKey = Arrays.copyOfRange(raw, 4, raw.length);
			key = HexStringUtils.toHex(newKey);
			receiveCryptographer = new CryptographerR3AesCtr(newKey, receiveCryptographer.getIv());
			sendCryptographer = receiveCryptographer;
			send(new ResponseCommandTypeOk(CmdCommand.CMD_MFGCOMMAND, -1));
		} else if (mfg == CmdMfgCommand.CMDMFG_LOCKSTATE) {
			send(hasdata(UpstreamCommand.UPSTREAMCOMMAND_MFG, new UpstreamDataFieldNoLengthAndFieldType(new MfgLockStateDataField(lockState).toByteArray())));
		} else if (mfg == CmdMfgCommand.CMDMFG_ADCS) {
			send(hasdata(UpstreamCommand.UPSTREAMCOMMAND_MFG, new UpstreamDataFieldNoLengthAndFieldType(
			        new MfgRawVoltageDataField(BATTERY_VOLTAGE, 0).toByteArray())));
		} else if (mfg == CmdMfgCommand.CMDMFG_DUMPNVRAM) {
			byte[] image = nvramImage();
			int record = 0;
			for (int offset = 0; offset < image.length; offset += 32) {
				byte[] part = Arrays.copyOfRange(image, offset, Math.min(image.length, offset + 32));
				send(hasdata(UpstreamCommand.UPSTREAMCOMMAND_DUMPNVRAMRLE, new UpstreamDataFieldNoLengthAndFieldType(
				        new NvramFieldParser(new NvramLogRecord(record++, part)).toByteArray())));
			}
			send(hasdata(UpstreamCommand.UPSTREAMCOMMAND_DUMPNVRAMRLE, new UpstreamDataFieldNoLengthAndFieldType(
			        new NvramFieldParser(new NvramLogRecord(LAST_RECORD, new byte[0])).toByteArray())));
		} else {
			send(new ResponseCommandTypeError(CmdCommand.CMD_MFGCOMMAND, ResponseType.RESPONSETYPE_BADPARAMETER, -1));
		}
	}

	/**
	 * A configuration item the lock was never given reads as zero (false, empty) of its type.
	 */
	private static ConfigParameterValue unset(ConfigItem item) {
		ConfigType type = ConfigConstants.configItems.get(item.name());
		switch (type == null ? ConfigType.U8 : type) {
		case BOOL:
			return new ConfigParameterValueBoolean(item, false);
		case U16:
			return new ConfigParameterValueShort(item, 0);
		case U32:
			return new ConfigParameterValueInt(item, 0);
		case STRING:
			return new ConfigParameterValueString(item, "");
		default:
			return new ConfigParameterValueByte(item, 0);
		}
	}

	private ResponseCommand systemInfo(SystemInfo kind) {
		if (kind == SystemInfo.SYSTEMINFO_FIRMLIMITS) {
			SystemInfoFirmLimitsRecord record = new SystemInfoFirmLimitsRecord();
			record.setTotalUsers(FIRM_LIMITS[0]);
			record.setTotalTimezones(FIRM_LIMITS[1]);
			record.setTotalExceptions(FIRM_LIMITS[2]);
			record.setTotalExceptionGroups(FIRM_LIMITS[3]);
			record.setTotalEventLogs(FIRM_LIMITS[4]);
			record.setTotalDeclineLogs(FIRM_LIMITS[5]);
			record.setTotalAlarmLogs(FIRM_LIMITS[6]);
			record.setTotalNetworkLogs(FIRM_LIMITS[7]);
			record.setTotalCommandLogs(FIRM_LIMITS[8]);
			return hasdata(UpstreamCommand.UPSTREAMCOMMAND_SYSTEMINFOFIRMLIMITS,
			        new UpstreamDataFieldNoLengthAndFieldType(new SystemInfoFirmLimitsParser(record).toByteArray()));
		}
		SystemInfoActiveItemsRecord record = new SystemInfoActiveItemsRecord();
		record.setTotalUsers(limits.get(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_USERS));
		record.setTotalTimezones(limits.get(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_TIMEZONES));
		record.setTotalExceptions(limits.get(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_EXCEPTIONS));
		record.setTotalExceptionGroups(limits.get(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_EXCEPTIONGROUPS));
		// The lock's own communication user is always there.
		record.setActiveUsers(1 + provisioning.getUsers().size());
		record.setActiveTimezones(provisioning.getTimeZones().size());
		record.setActiveCalendars(provisioning.getCalendarCount());
		return hasdata(UpstreamCommand.UPSTREAMCOMMAND_SYSTEMINFOACTIVEITEMS,
		        new UpstreamDataFieldNoLengthAndFieldType(new SystemInfoActiveItemsParser(record).toByteArray()));
	}

	/**
	 * One reply a record in the period, then the record that ends the dump.
	 */
	private <R extends LogRecord> void dump(UpstreamCommand kind, UpstreamField field, List<R> records, Date start, Date end,
	        java.util.function.Function<R, byte[]> bytes, R last) {
		for (R record : records) {
			// The period is given to the minute: its end minute is in it.
			if ((start == null || !record.getDate().before(start)) && (end == null || record.getDate().getTime() < end.getTime() + 60000)) {
				send(hasdata(kind, new UpstreamDataFieldNormal(field, bytes.apply(record))));
			}
		}
		send(hasdata(kind, new UpstreamDataFieldNormal(field, bytes.apply(last))));
	}

	/**
	 * The lock's memory as the NVRAM dump reads it: its serial number, configuration and logs.
	 */
	private byte[] nvramImage() {
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		image.writeBytes(serialNumber.getBytes(StandardCharsets.US_ASCII));
		for (ConfigParameterValue value : config.values()) {
			image.writeBytes(value.toByteArray());
		}
		alarms.forEach(r -> image.writeBytes(new AlarmLogFieldParser(r).toByteArray()));
		events.forEach(r -> image.writeBytes(new EventLogFieldParser(r).toByteArray()));
		declined.forEach(r -> image.writeBytes(new DeclinedLogFieldParser(r).toByteArray()));
		return image.toByteArray();
	}

	// ---------------------------------------------------------------- writing

	private void sendRecord(UpstreamCommand kind, UpstreamField field, byte[] record) {
		send(hasdata(kind, new UpstreamDataFieldNormal(UpstreamField.UPSTREAMFIELD_SERIALNUMBER, serialNumber.getBytes(StandardCharsets.US_ASCII)),
		        new UpstreamDataFieldNormal(field, record)));
	}

	private static ResponseCommand serialNumberReply(UpstreamCommand kind, String serial) {
		return hasdata(kind, new UpstreamDataFieldNormal(UpstreamField.UPSTREAMFIELD_SERIALNUMBER, serial.getBytes(StandardCharsets.US_ASCII)));
	}

	private static ResponseCommand hasdata(UpstreamCommand kind, UpstreamDataField... fields) {
		return new ResponseCommandTypeHasdata(kind, Arrays.asList(fields), -1);
	}

	private synchronized void write(byte[] bytes) {
		try {
			out.write(bytes);
			out.flush();
		} catch (IOException e) {
			close();
		}
	}

	private synchronized void send(Command command) {
		Packet packet = new PacketImpl();
		packet.setAddress(1);
		packet.setPacketNumber(packetNumber++ % 256);
		packet.setEncryptionScheme(sendCryptographer instanceof CryptographerR3AesCtr ? EncryptionScheme.ENCRYPTIONSCHEME_AES
		        : EncryptionScheme.ENCRYPTIONSCHEME_NONE);
		packet.addCommand(command);
		try {
			out.write(PacketFactory.marshallPacket(packet, sendCryptographer));
			out.flush();
		} catch (IOException e) {
			close();
		}
	}

	private boolean enhanced() {
		try {
			return FIRMWARE.isValidFirmwareForEnhanceMode(firmwareVersion) && FIRMWARE.isValidForV2Logs(firmwareVersion);
		} catch (Exception e) {
			return false;
		}
	}

	private Date now() {
		return new Date(System.currentTimeMillis() + clockOffset);
	}

	private int nextRecordNumber() {
		return ++recordNumber;
	}

	// ---------------------------------------------------------------- console

	/**
	 * {@code LockStandIn [--from <local address>] <host> <port> <serial number> [firmware version] [key]},
	 * then commands on standard input: alarm NAME [user], event NAME [user], declined CREDENTIAL,
	 * time, state, provisioning, doorcommands, quiet, answer, quit.
	 */
	public static void main(String[] args) throws Exception {
		String from = args.length > 1 && "--from".equals(args[0]) ? args[1] : null;
		if (from != null) {
			args = Arrays.copyOfRange(args, 2, args.length);
		}
		if (args.length < 3) {
			System.out.println("usage: LockStandIn [--from <local address>] <host> <port> <serial number> [firmware version] [key]");
			return;
		}
		LockStandIn lock = new LockStandIn(args[2], args.length > 3 ? args[3] : "3_0p05n18", args.length > 4 ? args[4] : null);
		lock.verbose = true;
		lock.connect(args[0], Integer.parseInt(args[1]), from);
		System.out.println("lock " + lock.getSerialNumber() + " (" + lock.power + ") connected to " + args[0] + ":" + args[1]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; lock.closed.getCount() > 0 && (line = in.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			try {
				switch (words[0]) {
				case "alarm":
					lock.raiseAlarm(AlarmID.valueOf("ALARMID_" + words[1].toUpperCase()), words.length > 2 ? Integer.parseInt(words[2]) : 0);
					break;
				case "event":
					lock.raiseEvent(Event.valueOf("EVENT_" + words[1].toUpperCase()), words.length > 2 ? Integer.parseInt(words[2]) : 0);
					break;
				case "declined":
					lock.raiseDeclined(words[1]);
					break;
				case "time":
					lock.askForTime();
					break;
				case "provisioning":
					System.out.println(lock.provisioning);
					break;
				case "state":
					System.out.println("clock " + lock.getClock() + ", " + lock.getLockState() + ", " + lock.getLogCount() + " log records, limits "
					        + lock.limits + ", key " + lock.getKey());
					break;
				case "doorcommands":
					System.out.println(lock.getDoorCommands());
					break;
				case "quiet":
					lock.setAnswering(false);
					break;
				case "answer":
					lock.setAnswering(true);
					break;
				case "quit":
					lock.close();
					break;
				case "":
					break;
				default:
					System.out.println("commands: alarm NAME [user], event NAME [user], declined CREDENTIAL, time, state, provisioning, doorcommands, quiet, answer, quit");
				}
			} catch (RuntimeException e) {
				System.out.println("? " + e);
			}
		}
		lock.close();
		System.out.println("lock " + lock.getSerialNumber() + " disconnected");
	}
}
