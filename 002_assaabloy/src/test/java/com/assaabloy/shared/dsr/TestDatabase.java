package com.assaabloy.shared.dsr;

import com.assaabloy.shared.dsr.util.DsrProperties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * A database of its own for one test class, on the server that dsr.properties names, made empty
 * by create() and dropped by close().
 */
public final class TestDatabase implements AutoCloseable {

	private static final DsrProperties PROPERTIES = new DsrProperties();

	public static final String USER = PROPERTIES.getProperty("dsr.jdbc.user");

	public static final String PASSWORD = PROPERTIES.getProperty("dsr.jdbc.password");

	private static final String ADMIN_URL = PROPERTIES.getProperty("dsr.jdbc.url");

	public final String name;

	public final String url;

	private TestDatabase(String name) {
		this.name = name;
		this.url = ADMIN_URL.substring(0, ADMIN_URL.lastIndexOf('/') + 1) + name;
	}

	public static TestDatabase create(String name) {
		TestDatabase database = new TestDatabase("dsr_p_" + name);
		database.drop();
		admin().execute("CREATE DATABASE " + database.name);
		return database;
	}

	private static JdbcTemplate admin() {
		return new JdbcTemplate(new DriverManagerDataSource(ADMIN_URL, USER, PASSWORD));
	}

	/**
	 * The persistence context on this database, as the service starts it.
	 */
	public ClassPathXmlApplicationContext start() {
		System.setProperty("dsr.jdbc.url", url);
		try {
			return new ClassPathXmlApplicationContext("dsr-persistence.xml");
		} finally {
			System.clearProperty("dsr.jdbc.url");
		}
	}

	public JdbcTemplate jdbc() {
		return new JdbcTemplate(new DriverManagerDataSource(url, USER, PASSWORD));
	}

	/**
	 * Runs a tool's main class in a new JVM on the test classpath; returns its exit code, then
	 * what it printed.
	 */
	public static String[] runTool(Class<?> mainClass, String... args) throws IOException, InterruptedException {
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		command[2] = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		command[3] = mainClass.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		process.getOutputStream().close();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(process.waitFor()), output };
	}

	private void drop() {
		admin().execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
	}

	@Override
	public void close() {
		drop();
	}
}
