/*
 * Stand-in for the door-service core, the host program that loads door modules (not in the tree).
 * It loads the SxPx door module's Spring context, hands the module the core's interfaces in plain
 * form (doors and logs kept with the project's DoorDAOImpl and LogEntryDAOImpl, endpoints and
 * published events in memory), calls init and start, and reads typed commands on standard input
 * that run the door agent's jobs on a connected door.
 */
package stub.doorcore;

import com.assaabloy.shared.dsr.dao.DoorDAO;
import com.assaabloy.shared.dsr.dao.LogEntryDAO;
import com.assaabloy.shared.dsr.messaging.DsrEventMessage;
import com.assaabloy.shared.dsr.model.dto.AccessPointDeviceSpecificCommandsDto;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DoorOrigin;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.model.internal.FirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointFilters;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointSystemConfig;
import com.assaabloy.shared.dsr.model.internal.config.ConfigConstants;
import com.assaabloy.shared.dsr.model.internal.config.ConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.SystemConfig;
import com.assaabloy.shared.dsr.model.internal.endpoint.CryptoAlgorithm;
import com.assaabloy.shared.dsr.model.internal.endpoint.EndpointParam;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.modules.CommunicationEndpointInterface;
import com.assaabloy.shared.dsr.modules.DoorAgent;
import com.assaabloy.shared.dsr.modules.DoorAgentFactory;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.modules.DoorModule;
import com.assaabloy.shared.dsr.modules.DoorRepository;
import com.assaabloy.shared.dsr.modules.DoorRestState;
import com.assaabloy.shared.dsr.sargent.r3.generated.SystemConfigItemLimit;
import com.assaabloy.shared.dsr.util.DsrProperties;
import com.assaabloy.stg.commons.collections.Pair;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

import javax.sql.DataSource;

import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The core as far as the door module needs one. Door jobs (typed or asked for by the module, such as
 * setting a lock's time) run one after another on a worker thread, never on the module's I/O
 * threads, which must stay free to read the lock's answers.
 */
public class DoorCoreStandIn implements DoorEventInterface, CommunicationEndpointInterface, DoorRepository, Closeable {

	private static final String CONTEXT = "classpath:dsr-sargent-context.xml";

	private final GenericXmlApplicationContext context = new GenericXmlApplicationContext();
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "door core");
		thread.setDaemon(true);
		return thread;
	});
	private final Map<String, EndpointParam> endpoints = new ConcurrentHashMap<>();
	private final Map<String, EndpointParam> previousEndpoints = new ConcurrentHashMap<>();
	private final Map<String, String> keysBySerialNumber = new ConcurrentHashMap<>();
	private final Map<String, Map<Integer, AccessPointSystemConfig>> systemLimits = new ConcurrentHashMap<>();
	private final Map<String, Map<Integer, Pair<String, String>>> firmwareLimits = new ConcurrentHashMap<>();
	private final Map<String, List<String>> readerStatus = new ConcurrentHashMap<>();
	private final List<DsrEventMessage> published = new CopyOnWriteArrayList<>();
	private final Set<String> online = ConcurrentHashMap.newKeySet();
	private DoorModule module;
	private DoorAgentFactory agentFactory;
	private DoorDAO doorDao;
	private LogEntryDAO logEntryDao;

	/**
	 * Loads the module's context (the database and the listener come from its settings, or system
	 * properties of the same names), hands in the core's interfaces and starts the module.
	 */
	public void start() {
		context.getBeanFactory().registerSingleton("doorRepository", this);
		context.load(CONTEXT);
		context.refresh();
		doorDao = context.getBean("doorDAO", DoorDAO.class);
		logEntryDao = context.getBean("logEntryDAO", LogEntryDAO.class);
		module = context.getBean(DoorModule.class);
		module.setDoorEventInterface(this);
		module.setCommunicationEndpointInterface(this);
		module.setProperties(context.getBean(DsrProperties.class));
		module.init();
		agentFactory = module.getDoorAgentFactories().get(0);
		// The core keeps the door types of its modules.
		JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
		for (DoorType doorType : agentFactory.getDoorTypes()) {
			jdbc.update("insert into assaabloy_core_doortype (dsr_doortypeid) select ? where not exists"
			        + " (select 1 from assaabloy_core_doortype where dsr_doortypeid = ?)", doorType.getDoorTypeId(), doorType.getDoorTypeId());
		}
		module.start();
		say("module " + module.getModuleName() + " started: " + module.getModuleDescription());
	}

	@Override
	public void close() {
		if (module != null) {
			module.stop();
		}
		worker.shutdownNow();
		context.close();
	}

	// ---------------------------------------------------------------- DoorEventInterface

	@Override
	public synchronized Door registerDoorUnlessKnown(String doorTypeId, String serialNumber, DoorOrigin origin) {
		Door door = doorDao.getUniqueByEqRestriction("serialNumber", serialNumber);
		if (door == null) {
			door = new Door();
			door.setId(UUID.randomUUID().toString());
			door.setSerialNumber(serialNumber);
			DoorType doorType = new DoorType();
			doorType.setDoorTypeId(doorTypeId);
			door.setDoorType(doorType);
			// This core takes every lock that calls in.
			door.setConfirmed(true);
			doorDao.save(door);
			say("door " + door.getId() + " registered for lock " + serialNumber + " (" + origin + ")");
		}
		return door;
	}

	/**
	 * The address comes as MINA prints it ("/a.b.c.d:port"); the door keeps the bare address.
	 */
	@Override
	public void updateIpAddress(String accessPointId, String ipAddress) {
		String address = ipAddress.replaceFirst("^.*/", "").replaceFirst(":\\d+$", "");
		Door door = doorDao.getById(accessPointId);
		door.setIpAddress(address);
		doorDao.update(door);
	}

	@Override
	public Door getDoorByIpAddress(String ipAddress) {
		return doorDao.getDoorByIpAddress(ipAddress);
	}

	@Override
	public void setDoorDisconnected(String accessPointId) {
		Door door = doorDao.getById(accessPointId);
		door.setConnected(false);
		doorDao.update(door);
		online.remove(accessPointId);
		say("door " + accessPointId + " offline");
	}

	@Override
	public void setTimeInAccessPoint(String accessPointId) {
		worker.submit(() -> {
			agent(accessPointId).setDateTime(new Date());
			say("time set on door " + accessPointId + " as its lock asked");
			return null;
		});
	}

	/**
	 * The door with its system-config rows: the limits the core keeps for it, each with the most
	 * the lock's firmware allows.
	 */
	@Override
	public Door getAccessPoint(String accessPointId) {
		Door door = doorDao.getById(accessPointId);
		Map<Integer, Pair<String, String>> maxima = firmwareLimits.getOrDefault(accessPointId, Collections.emptyMap());
		for (AccessPointSystemConfig limit : getSystemLimits(accessPointId).values()) {
			limit.setSysConfigMaxValue(maxima.containsKey(limit.getCode()) ? maxima.get(limit.getCode()).getLeft() : null);
			door.getDoorSystemConfig().add(limit);
		}
		return door;
	}

	@Override
	public void updateDoorAttributes(String accessPointId, Map<AccessPointAttribute, String> attributes) {
		updateDoorAttributes(accessPointId, attributes, false);
	}

	@Override
	public void updateDoorAttributes(String accessPointId, Map<AccessPointAttribute, String> attributes, boolean sendEvent) {
		Door door = doorDao.getById(accessPointId);
		door.getAttributes().putAll(attributes);
		doorDao.update(door);
		if (sendEvent) {
			say("door " + accessPointId + " " + attributes);
		}
	}

	@Override
	public void saveLogs(DsrEventMessage message, String accessPointId) {
		logEntryDao.save(message.getLogEntry());
	}

	/**
	 * Publishes the event (here: prints it). A COMMUNICATION_START entry means the door is online;
	 * its firmware version and the firmware's limits are then read, as the core does for every door
	 * that comes online.
	 */
	@Override
	public synchronized void sendEvent(DsrEventMessage message, String accessPointId) {
		published.add(message);
		LogEntry entry = message.getLogEntry();
		say("event " + entry.getCode() + " of door " + accessPointId);
		if (entry.getCode() == LogCode.COMMUNICATION_START && !online.contains(accessPointId)) {
			Door door = doorDao.getById(accessPointId);
			door.setConnected(true);
			doorDao.update(door);
			say("door " + accessPointId + " (lock " + door.getSerialNumber() + ") online");
			worker.submit(() -> {
				try {
					readAttributes(accessPointId, Arrays.asList(AccessPointAttribute.FIRMWARE_VERSION));
					firmwareLimits.put(accessPointId, agent(accessPointId).readAccessPointInfo());
				} catch (RuntimeException e) {
					say("reading door " + accessPointId + " failed: " + e);
				}
			});
			// Online once its first read is queued, so jobs asked for afterwards run after it.
			online.add(accessPointId);
		}
	}

	@Override
	public void updateOneTimeAuthUseCount(String accessPointId, String userId) {
		say("one-time user " + userId + " of door " + accessPointId + " used once");
	}

	@Override
	public void reloadAndSendResponseTypePinExitsEvent(String accessPointId, String reason, boolean reload) {
		say("door " + accessPointId + " refused a PIN that exists: " + reason);
	}

	@Override
	public void updateFirmwareUpgradeStatusForAccessPoint(String accessPointId, FirmwareUpgradeStatus status) {
		say("firmware upgrade of door " + accessPointId + ": " + status);
	}

	@Override
	public List<String> getReaderFirmwareDetailsStatusForAccessPoint(String accessPointId) {
		return readerStatus.getOrDefault(accessPointId, Collections.emptyList());
	}

	@Override
	public void updateReaderFirmwareDetailsStatusForAccessPoint(String accessPointId, String status) {
		readerStatus.put(accessPointId, Arrays.asList(status.split("\n")));
	}

	// ---------------------------------------------------------------- CommunicationEndpointInterface

	/**
	 * Clear text, unless the lock was given a key before it called in ("lockkey") or a key change
	 * ("key") set one.
	 */
	@Override
	public EndpointParam getCommunicationEndpoint(String accessPointId) {
		return endpoints.computeIfAbsent(accessPointId, id -> endpoint(keysBySerialNumber.get(doorDao.getById(id).getSerialNumber())));
	}

	@Override
	public EndpointParam getCommunicationPreviousEndpoint(String accessPointId) {
		return previousEndpoints.computeIfAbsent(accessPointId, id -> endpoint(null));
	}

	/**
	 * Tells the core which key a lock was set up with, before it calls in.
	 */
	public void setLockKey(String serialNumber, String key) {
		keysBySerialNumber.put(serialNumber, key);
	}

	private static EndpointParam endpoint(String key) {
		EndpointParam endpoint = new EndpointParam();
		endpoint.setAesEnabled(key != null);
		endpoint.setCryptoAlgorithm(key == null ? CryptoAlgorithm.CLEARTEXT : CryptoAlgorithm.AES_CTR_R_3);
		endpoint.setSharedSecretKey(key);
		return endpoint;
	}

	// ---------------------------------------------------------------- DoorRepository

	@Override
	public Door getDoorById(String accessPointId) {
		return doorDao.getById(accessPointId);
	}

	@Override
	public String getUserLimit(String accessPointId) {
		return doorDao.getById(accessPointId).getUserLimit();
	}

	// ---------------------------------------------------------------- jobs

	/**
	 * The agent of an online door, named by door id or lock serial number.
	 */
	public DoorAgent agent(String door) {
		Door found = findDoor(door);
		return agentFactory.getDoorAgent(found.getId(), found.getDoorType());
	}

	public DoorAgentFactory getAgentFactory() {
		return agentFactory;
	}

	/**
	 * Runs a job on the worker thread and waits for it.
	 */
	public <T> T run(Function<DoorCore, T> job) throws Exception {
		Future<T> result = worker.submit(() -> job.apply(new DoorCore()));
		try {
			return result.get();
		} catch (ExecutionException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	/**
	 * Handles to the core for a job.
	 */
	public class DoorCore {
		public DoorAgent agent(String door) {
			return DoorCoreStandIn.this.agent(door);
		}

		public Door door(String door) {
			return findDoor(door);
		}
	}

	public Door findDoor(String door) {
		Door found = doorDao.getUniqueByEqRestriction("serialNumber", door);
		return found != null ? found : doorDao.getById(door);
	}

	public List<DsrEventMessage> getPublished() {
		return published;
	}

	public boolean isOnline(String door) {
		Door found = doorDao.getUniqueByEqRestriction("serialNumber", door);
		return online.contains(found == null ? door : found.getId());
	}

	public List<LogEntry> getStoredLogs(String door) {
		return logEntryDao.getAllLogsForDoor(findDoor(door).getId());
	}

	private Map<AccessPointAttribute, String> readAttributes(String accessPointId, List<AccessPointAttribute> attributes) {
		Map<AccessPointAttribute, String> values = agent(accessPointId).readAccessPointAttributes(new ArrayList<>(attributes));
		updateDoorAttributes(accessPointId, values);
		return values;
	}

	/**
	 * The limits configured for a door: the last ones the "limits" command pushed, else the
	 * lock's defaults.
	 */
	public Map<Integer, AccessPointSystemConfig> getSystemLimits(String accessPointId) {
		return systemLimits.computeIfAbsent(accessPointId, id -> {
			Map<Integer, AccessPointSystemConfig> limits = new HashMap<>();
			limits.put(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_USERS.ordinal(), limit(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_USERS, "2400"));
			limits.put(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_TIMEZONES.ordinal(), limit(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_TIMEZONES, "32"));
			limits.put(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_EXCEPTIONS.ordinal(), limit(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_EXCEPTIONS, "16"));
			limits.put(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_EXCEPTIONGROUPS.ordinal(),
			        limit(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_EXCEPTIONGROUPS, "8"));
			return limits;
		});
	}

	private static AccessPointSystemConfig limit(SystemConfigItemLimit item, String value) {
		SystemConfig systemConfig = new SystemConfig();
		systemConfig.setConfigCode(item.ordinal());
		systemConfig.setConfigName(item.name());
		AccessPointSystemConfig limit = new AccessPointSystemConfig();
		limit.setSystemConfig(systemConfig);
		limit.setSystemConfigValue(value);
		return limit;
	}

	// ---------------------------------------------------------------- typed commands

	static final String HELP = String.join("\n",
	        "doors                              the doors and whether they are online",
	        "time DOOR                          read the lock's clock",
	        "settime DOOR [yyyy-MM-dd HH:mm:ss] set the lock's clock (now when no time is given)",
	        "dst DOOR                           send the daylight saving rules of this server's zone",
	        "logs DOOR                          read the lock's logs (then cleared on the lock) and store them",
	        "clearlogs DOOR                     clear the lock's logs",
	        "nvram DOOR [FOLDER]                save the lock's NVRAM image",
	        "lock DOOR | unlock DOOR            lock or unlock the door remotely",
	        "config DOOR ITEM=VALUE...          set configuration items (names as in ConfigItem, CONFIGITEM_ may be left out)",
	        "limits DOOR LIMIT=VALUE...         set system limits (USERS, TIMEZONES, EXCEPTIONS, EXCEPTIONGROUPS ...)",
	        "filters DOOR recording|reporting BITS  set the event filters",
	        "lockkey SERIAL HEX32               the AES key a lock was set up with (before it calls in)",
	        "key DOOR HEX32                     change the lock's AES key",
	        "integrity DOOR                     compare the lock's counts and limits with the module's",
	        "attributes DOOR [ATTRIBUTE...]     read attributes (FIRMWARE_VERSION SERIAL_NUMBER LOCK_STATE DOOR_STATE ...)",
	        "info DOOR                          read the firmware's limits",
	        "reset DOOR | kill DOOR | callback DOOR  reset the lock, end its session, or tell it to call back later",
	        "purge DOOR                         forget the door in the module",
	        ProvisioningCommands.HELP,
	        DoorCommandJobs.HELP,
	        "quit");

	/**
	 * Runs one typed command and returns what it prints.
	 */
	public String execute(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		String command = words[0];
		if (command.isEmpty()) {
			return "";
		}
		if ("lockkey".equals(command) && words.length == 3) {
			setLockKey(words[1], words[2]);
			return "lock " + words[1] + " talks under key " + words[2];
		}
		if ("doors".equals(command)) {
			StringBuilder result = new StringBuilder();
			for (Door door : doorDao.getAllAsList()) {
				result.append(door.getId()).append(' ').append(door.getSerialNumber()).append(online.contains(door.getId()) ? " online" : " offline")
				        .append('\n');
			}
			return result.toString().trim();
		}
		if (words.length < 2) {
			return HELP;
		}
		String door = findDoor(words[1]).getId();
		if ("purge".equals(command)) {
			// An offline door is purged too; the module closes an online door's session silently.
			return run(core -> {
				agentFactory.purgeAccessPointCompletely(door);
				if (online.contains(door)) {
					setDoorDisconnected(door);
				}
				return "door purged from the module";
			});
		}
		List<String> rest = Arrays.asList(words).subList(2, words.length);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return run(core -> {
			DoorAgent agent = core.agent(door);
			if (DoorCommandJobs.COMMANDS.contains(command)) {
				return DoorCommandJobs.execute(this, door, command, rest);
			}
			if (ProvisioningCommands.COMMANDS.contains(command)) {
				return ProvisioningCommands.execute(agent, core.door(door).getDoorFirmware(), command, rest);
			}
			switch (command) {
			case "time":
				return "lock time " + format.format(agent.getDateTime());
			case "settime":
				Date time = now(rest, format);
				agent.setDateTime(time);
				return "lock time set to " + format.format(time);
			case "dst":
				agent.setDayLightSavingConfiguration();
				return "daylight saving rules sent";
			case "logs":
				List<LogEntry> logs = agent.getLogs(null, new Date());
				StringBuilder result = new StringBuilder(logs.size() + " log entries read and stored, lock logs cleared");
				for (LogEntry entry : logs) {
					logEntryDao.save(entry);
					result.append('\n').append(format.format(entry.getTimeStamp().getTime())).append(' ').append(entry.getFamily()).append(' ')
					        .append(entry.getCode());
				}
				return result.toString();
			case "clearlogs":
				agent.clearLogs();
				return "lock logs cleared";
			case "nvram":
				agent.extractAndSaveNvramImageForAccessPoint(rest.isEmpty() ? null : rest.get(0), null);
				return "NVRAM image saved";
			case "lock":
				agent.setDoorRestState(DoorRestState.DOORSTATE_CLOSED_LOCKED);
				return "lock command sent";
			case "unlock":
				agent.setDoorRestState(DoorRestState.DOORSTATE_CLOSED_UNLOCKED);
				return "unlock command sent";
			case "config":
				agent.setLockConfiguration(configItems(rest));
				return rest.size() + " configuration items set";
			case "limits":
				AccessPointDeviceSpecificCommandsDto limits = systemConfig(door, rest);
				agent.setLockConfiguration(limits);
				return rest.size() + " system limits set";
			case "filters":
				agent.setLockConfiguration(filters(rest));
				return "filters set";
			case "key":
				EndpointParam newEndpoint = endpoint(rest.get(0));
				agent.updateEndpointParams(newEndpoint);
				previousEndpoints.put(door, getCommunicationEndpoint(door));
				endpoints.put(door, newEndpoint);
				return "key changed";
			case "integrity":
				agent.performIntegrityCheck(getSystemLimits(door));
				return "integrity check passed";
			case "attributes":
				List<AccessPointAttribute> attributes = new ArrayList<>();
				for (String name : rest.isEmpty() ? Arrays.asList("FIRMWARE_VERSION", "SERIAL_NUMBER", "SERIAL_NUMBER_INTERNAL", "LOCK_STATE", "DOOR_STATE")
				        : rest) {
					attributes.add(AccessPointAttribute.valueOf(name.toUpperCase()));
				}
				return new TreeMap<>(readAttributes(door, attributes)).toString();
			case "info":
				return new TreeMap<>(agent.readAccessPointInfo()).toString();
			case "reset":
				agent.reset();
				return "lock reset";
			case "kill":
				agent.killSession();
				return "session ended";
			case "callback":
				agent.sendCallbackLaterAndKillSession();
				return "lock told to call back later";
			default:
				return HELP;
			}
		});
	}

	private static Date now(List<String> rest, SimpleDateFormat format) {
		try {
			return rest.isEmpty() ? new Date() : format.parse(String.join(" ", rest));
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException("time as yyyy-MM-dd HH:mm:ss", e);
		}
	}

	private static AccessPointDeviceSpecificCommandsDto configItems(List<String> settings) {
		Set<AccessPointConfigItem> items = new HashSet<>();
		for (String setting : settings) {
			String[] nameValue = setting.split("=", 2);
			String name = nameValue[0].toUpperCase().startsWith("CONFIGITEM_") ? nameValue[0].toUpperCase() : "CONFIGITEM_" + nameValue[0].toUpperCase();
			AccessPointConfigItem item = new AccessPointConfigItem();
			item.setConfigItem(new ConfigItem(name, ConfigConstants.configItems.get(name), null));
			item.setValue(nameValue[1]);
			items.add(item);
		}
		AccessPointDeviceSpecificCommandsDto dto = new AccessPointDeviceSpecificCommandsDto();
		dto.setAccessPointConfigItems(items);
		return dto;
	}

	private AccessPointDeviceSpecificCommandsDto systemConfig(String accessPointId, List<String> settings) {
		Set<AccessPointSystemConfig> limits = new HashSet<>();
		Map<Integer, AccessPointSystemConfig> configured = getSystemLimits(accessPointId);
		for (String setting : settings) {
			String[] nameValue = setting.split("=", 2);
			SystemConfigItemLimit item = SystemConfigItemLimit.valueOf("SYSTEMCONFIGITEMLIMIT_" + nameValue[0].toUpperCase());
			AccessPointSystemConfig limit = limit(item, nameValue[1]);
			limits.add(limit);
			configured.put(item.ordinal(), limit);
		}
		AccessPointDeviceSpecificCommandsDto dto = new AccessPointDeviceSpecificCommandsDto();
		dto.setAccessPointSystemConfig(limits);
		return dto;
	}

	private static AccessPointDeviceSpecificCommandsDto filters(List<String> settings) {
		AccessPointFilters filters = new AccessPointFilters();
		filters.setTarget("reporting".equalsIgnoreCase(settings.get(0)) ? 1 : 0);
		filters.setFiltersBitString(settings.get(1));
		AccessPointDeviceSpecificCommandsDto dto = new AccessPointDeviceSpecificCommandsDto();
		dto.setAccessPointFilterConfig(Collections.singleton(filters));
		return dto;
	}

	private static void say(String message) {
		System.out.println("core: " + message);
	}

	/**
	 * Starts the module with the settings of dsr.properties and dsr-sargent.properties (system
	 * properties override them), then reads typed commands until "quit" or the end of input.
	 */
	public static void main(String[] args) throws Exception {
		DoorCoreStandIn core = new DoorCoreStandIn();
		try {
			core.start();
		} catch (RuntimeException e) {
			// the module could not start (its port in use): stop what did start, then end
			e.printStackTrace();
			core.close();
			System.exit(1);
		}
		System.out.println("type help for the commands");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !"quit".equals(line.trim());) {
			try {
				System.out.println(core.execute(line));
			} catch (Exception e) {
				System.out.println("failed: " + e);
			}
		}
		core.close();
		System.exit(0);
	}
}
