/*
 * Drives the main window's connect button against instruments on ptys and checks what a connection
 * leaves behind: the status label and button text, the *IDN? query the instrument records, the
 * open serial port, the events posted on the application's event bus, the notification window and
 * the port stored in the config. One application start and one ST9201S serve both tests, so the
 * event list and the port state carry over between them. The first test disconnects again itself,
 * and the second tries only connections that are refused, each asserting at its end that no port
 * is open.
 */
package com.telratec.stmeter.app.main;

import static com.telratec.stmeter.app.main.AppTestSupport.config;
import static com.telratec.stmeter.app.main.AppTestSupport.fx;
import static com.telratec.stmeter.app.main.AppTestSupport.fxRun;
import static com.telratec.stmeter.app.main.AppTestSupport.instrument;
import static com.telratec.stmeter.app.main.AppTestSupport.port;
import static com.telratec.stmeter.app.main.AppTestSupport.resetConfig;
import static com.telratec.stmeter.app.main.AppTestSupport.startApp;
import static com.telratec.stmeter.app.main.AppTestSupport.text;
import static com.telratec.stmeter.app.main.AppTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.airhacks.afterburner.injection.Injector;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.NotConnectedToSerialPortEvent;
import com.telratec.stmeter.events.SetFirmwareEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.instrument.Instrument;

class ConnectTest {

	static MainPresenter main;
	/**
	 * The ST9201S on its own pty, started before the application and closed once after all tests.
	 */
	static Instrument hipot;
	/**
	 * The listener adds on whatever thread posts an event while the test thread reads and clears,
	 * so the list is copy-on-write.
	 */
	static final List<Object> events = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		resetConfig();
		hipot = instrument("ST9201S");
		main = startApp();
		// The injector hands out the EventBus instance the application posts on, so the anonymous
		// listener below receives the application's events.
		EventBus eventBus = fx(() -> Injector.instantiateModelOrService(EventBus.class));
		eventBus.register(new Object() {
			@Subscribe
			public void connected(ConnectedToSerialPortEvent event) {
				events.add(event);
			}

			@Subscribe
			public void notConnected(NotConnectedToSerialPortEvent event) {
				events.add(event);
			}

			@Subscribe
			public void firmware(SetFirmwareEvent event) {
				// Only device and version are kept, as one string, so a test can look for a plain
				// value such as "ST9201 1.0.0".
				events.add(event.getDevice() + " " + event.getVersion());
			}
		});
	}

	@AfterAll
	static void stop() {
		hipot.close();
	}

	@Test
	void connectsIdentifiesTheInstrumentAndDisconnects() throws Exception {
		connect("ST9201S", port("ST9201S").toString());
		fxRun(() -> {
			assertEquals("Connected", main.lblStatus.getText());
			assertEquals("Disconnect", main.btnConnect.getText());
		});
		// The instrument's record of *IDN? shows the application asked it to identify itself while
		// connecting.
		assertTrue(hipot.received().contains("*IDN?"));
		assertTrue(SerialPortHandler.getInstance(0).serialPortOpen);
		// Events can arrive after fxRun returns, so the connected event is waited for instead of
		// checked once.
		waitFor(() -> events.stream().anyMatch(e -> e instanceof ConnectedToSerialPortEvent));
		// An ST9201S was connected, yet the firmware event names "ST9201": this pins what the
		// application reports for it.
		assertTrue(events.contains("ST9201 1.0.0"));
		waitFor(() -> notice("Connection successful", "Connected."));
		assertEquals(port("ST9201S").toString(), config().getProperty("port"));

		// Cleared so the wait below can only match the disconnect's own
		// NotConnectedToSerialPortEvent, not one from the connection.
		events.clear();
		// The same button now reads Disconnect, so firing it again closes the port.
		fxRun(() -> main.btnConnect.fire());
		fxRun(() -> assertEquals("Disconnected", main.lblStatus.getText()));
		assertFalse(SerialPortHandler.getInstance(0).serialPortOpen);
		waitFor(() -> events.stream().anyMatch(e -> e instanceof NotConnectedToSerialPortEvent));
	}

	@Test
	void refusesAnotherInstrumentAPortWithoutOneAndNoDevice() throws Exception {
		// An ST2830 answers on this port but isn't the chosen ST9201S, which gives the "Correct
		// device?" case; try-with-resources closes it before the next case.
		try (Instrument lcr = instrument("ST2830")) {
			connect("ST9201S", port("ST2830").toString());
			fxRun(() -> assertEquals("Disconnected", main.lblStatus.getText()));
			assertFalse(SerialPortHandler.getInstance(0).serialPortOpen);
			waitFor(() -> notice("Connection failed", "Not Connected. Correct device?"));
		}
		// socat links two raw ptys: the application opens one end and nothing answers on the
		// other, which gives the "Correct port?" case.
		Process silent = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port("silent"), "pty,raw,echo=0,link=" + port("silent") + ".x").start();
		try {
			// socat creates the link after start() returns, so the test waits for the file before
			// connecting.
			waitFor(() -> port("silent").toFile().exists());
			connect("ST9201S", port("silent").toString());
			waitFor(() -> notice("Connection failed", "Not Connected. Correct port?"));
		} finally {
			// In finally, so the socat process ends even when an assertion fails.
			silent.destroy();
		}
		// "Choose Device" is the device box's placeholder; the connection is refused although a
		// working ST9201S listens on the port, and no port stays open.
		connect("Choose Device", port("ST9201S").toString());
		waitFor(() -> notice("Connection failed", "Please choose a device!"));
		assertFalse(SerialPortHandler.getInstance(0).serialPortOpen);
	}

	/**
	 * Sets both boxes and fires the button in one JavaFX run, so the click sees the values just
	 * set.
	 */
	private static void connect(String device, String port) throws Exception {
		fxRun(() -> {
			main.cmbDevice.setValue(device);
			main.cmbPort.setValue(port);
			main.btnConnect.fire();
		});
	}

	/**
	 * @return true if a notification with the title and message shows.
	 */
	private static boolean notice(String title, String message) {
		// Both refused cases share the title "Connection failed", so the window's text must
		// contain the message too.
		return Window.getWindows().stream().anyMatch(w -> w instanceof javafx.stage.Stage && title.equals(((javafx.stage.Stage) w).getTitle())
				&& text((javafx.stage.Stage) w).contains(message));
	}
}
