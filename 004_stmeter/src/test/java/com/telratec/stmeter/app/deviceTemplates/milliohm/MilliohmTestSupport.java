package com.telratec.stmeter.app.deviceTemplates.milliohm;

import static com.telratec.stmeter.app.main.AppTestSupport.fx;
import static com.telratec.stmeter.app.main.AppTestSupport.fxRun;
import static com.telratec.stmeter.app.main.AppTestSupport.instrument;
import static com.telratec.stmeter.app.main.AppTestSupport.port;
import static com.telratec.stmeter.app.main.AppTestSupport.resetConfig;
import static com.telratec.stmeter.app.main.AppTestSupport.startApp;
import static com.telratec.stmeter.app.main.AppTestSupport.waitFor;
import static com.telratec.stmeter.app.main.AppTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.airhacks.afterburner.injection.Injector;
import com.google.common.eventbus.EventBus;
import com.telratec.stmeter.app.main.AppTestSupport;
import com.telratec.stmeter.events.NotConnectedToSerialPortEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import stubs.instrument.Instrument;

/**
 * What the milliohm meter's tests share. A test begins behind the licence gate: the application
 * starts as the launcher starts it, with no key, so the main window's device area stays disabled.
 * The template is then opened directly, in a window of its own, and connected to the instrument
 * stand-in (an ST2515) as the main window connects (AppTestSupport.openTemplate).
 */
class MilliohmTestSupport {

	static Instrument meter;
	static Stage stage;
	static MilliohmPresenter template;
	static EventBus eventBus;

	static void openTemplate() throws Exception {
		resetConfig();
		startApp();
		waitFor(() -> window("No licence") != null);
		fxRun(() -> assertTrue(((BorderPane) window("Meter").getScene().getRoot()).getCenter().isDisabled()));

		meter = instrument("ST2515");
		stage = AppTestSupport.openTemplate(MilliohmView.class, "ST2515", meter);
		eventBus = fx(() -> Injector.instantiateModelOrService(EventBus.class));
		template = fx(() -> (MilliohmPresenter) Injector.instantiateModelOrService(MilliohmView.class).getPresenter());
	}

	static void connect() {
		assertTrue(SerialPortHandler.getInstance(0).connectOrDisconnectToSerialPort("ST2515", port("ST2515").toString(), 9600).getKey());
	}

	static void disconnect() throws Exception {
		SerialPortHandler.getInstance(0).closeSerialPort();
		fxRun(() -> eventBus.post(new NotConnectedToSerialPortEvent()));
	}

	/**
	 * @return the node with the fx:id in the template's window (call on the JavaFX thread).
	 */
	@SuppressWarnings("unchecked")
	static <T extends Node> T node(String id) {
		return (T) stage.getScene().lookup("#" + id);
	}

	static long count(String command) {
		return meter.received().stream().filter(command::equals).count();
	}

	/**
	 * ..answers a confirmation with Yes or No.
	 */
	static void confirm(ButtonType answer) throws Exception {
		waitFor(() -> window("Confirmation") != null);
		fxRun(() -> ((ButtonBase) ((DialogPane) window("Confirmation").getScene().getRoot()).lookupButton(answer)).fire());
	}

	/**
	 * ..runs save on the JavaFX thread and answers the save dialog it opens (the desktop's own,
	 * driven with xdotool): picks the file type (0 the first, 1 the second), types the path and
	 * presses Enter.
	 */
	static void saveAs(Runnable save, Path file, int fileType) throws Exception {
		Files.deleteIfExists(file);
		List<String> before = javaWindows();
		Platform.runLater(save);
		String dialog = null;
		for (long deadline = System.currentTimeMillis() + 15000; dialog == null; Thread.sleep(100)) {
			assertTrue(System.currentTimeMillis() < deadline, "no save dialog");
			dialog = javaWindows().stream().filter(w -> !before.contains(w)).findFirst().orElse(null);
		}
		xdotool("windowfocus", "--sync", dialog);
		if (fileType == 1) {
			// from the name to the file type box and back
			xdotool("key", "shift+Tab", "shift+Tab", "shift+Tab", "Down", "Tab", "Tab", "Tab");
		}
		xdotool("key", "ctrl+a");
		xdotool("type", "--delay", "10", file.toString());
		xdotool("key", "Return");
		waitFor(() -> Files.exists(file) && Files.size(file) > 0);
	}

	private static List<String> javaWindows() throws IOException, InterruptedException {
		return new ArrayList<>(Arrays.asList(xdotool("search", "--onlyvisible", "--class", "java").split("\n")));
	}

	private static String xdotool(String... arguments) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(List.of("xdotool"));
		command.addAll(Arrays.asList(arguments));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return output.trim();
	}
}
