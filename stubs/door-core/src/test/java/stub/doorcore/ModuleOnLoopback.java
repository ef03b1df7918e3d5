package stub.doorcore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import stub.lock.LockStandIn;

/**
 * The door module started by the core stand-in on a database of its own (dsr_r_NAME, or NAME when
 * it begins with dsr_, on the PostgreSQL of .ci/pg-start) and a loopback port, with short response
 * timeouts, and the locks connected to it.
 */
class ModuleOnLoopback implements AutoCloseable {

	static final String POSTGRES = "jdbc:postgresql://127.0.0.1:55432/";

	final DoorCoreStandIn core = new DoorCoreStandIn();
	final int port;
	final JdbcTemplate jdbc;
	private final String database;
	private final List<LockStandIn> locks = new ArrayList<>();
	private int addresses;
	private final Map<String, String> settings;

	/**
	 * @param firstPort where to look for a free port of the module's (up to 99 above it)
	 */
	ModuleOnLoopback(String name, int firstPort, Map<String, String> settings) throws Exception {
		this.port = freePort(firstPort);
		this.database = name.startsWith("dsr_") ? name : "dsr_r_" + name;
		try (Connection connection = DriverManager.getConnection(POSTGRES + "dsr", "dsr", "dsr"); Statement statement = connection.createStatement()) {
			statement.execute("drop database if exists " + database);
			statement.execute("create database " + database);
		}
		System.setProperty("dsr.jdbc.url", POSTGRES + database);
		System.setProperty("dsr.r3.port", String.valueOf(port));
		System.setProperty("dsr.r3.idle.seconds", "1");
		System.setProperty("ipR3.response.timeout.veryShort", "500");
		System.setProperty("ipR3.response.timeout.short", "1000");
		System.setProperty("ipR3.response.timeout.normal", "1500");
		System.setProperty("ipR3.response.timeout.extended", "3000");
		System.setProperty("ipR3.response.timeout.doubleExtended", "3000");
		System.setProperty("ipR3.handshake.retries", "1");
		this.settings = settings;
		settings.forEach(System::setProperty);
		jdbc = new JdbcTemplate(new DriverManagerDataSource(POSTGRES + database, "dsr", "dsr"));
		core.start();
	}

	/**
	 * A port nothing listens on, nor lingers on from an earlier run.
	 */
	private static int freePort(int from) {
		for (int candidate = from; candidate < from + 100; candidate++) {
			try (ServerSocket socket = new ServerSocket()) {
				socket.setReuseAddress(false);
				socket.bind(new InetSocketAddress("127.0.0.1", candidate));
				return candidate;
			} catch (IOException e) {
				// taken
			}
		}
		throw new IllegalStateException("no free port from " + from);
	}

	/**
	 * A lock connected from the address, or (null) from a loopback address no lock used before:
	 * the module tells locks apart by address, as real locks each have their own.
	 */
	LockStandIn connect(String serialNumber, String firmwareVersion, String key, String fromAddress) throws Exception {
		LockStandIn lock = new LockStandIn(serialNumber, firmwareVersion, key);
		locks.add(lock);
		lock.connect("127.0.0.1", port, fromAddress != null ? fromAddress : "127.0.1." + ++addresses);
		return lock;
	}

	/**
	 * A lock connected and online, its firmware version read by the core.
	 */
	LockStandIn online(String serialNumber, String firmwareVersion) throws Exception {
		LockStandIn lock = connect(serialNumber, firmwareVersion, null, null);
		await(() -> core.isOnline(serialNumber), 10000);
		core.run(c -> null);
		return lock;
	}

	static void await(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

	@Override
	public void close() throws Exception {
		locks.forEach(LockStandIn::close);
		core.close();
		settings.keySet().forEach(System::clearProperty);
		try (Connection connection = DriverManager.getConnection(POSTGRES + "dsr", "dsr", "dsr"); Statement statement = connection.createStatement()) {
			statement.execute("drop database if exists " + database + " with (force)");
		}
	}
}
