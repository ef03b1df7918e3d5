package com.telratec.stmeter.app.main;

import com.airhacks.afterburner.injection.Injector;
import com.airhacks.afterburner.views.FXMLView;
import com.telratec.stmeter.app.Launcher;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Pair;

import stubs.instrument.Instrument;

/**
 * What the meter application's tests share: the working folder's config, the JavaFX thread, the
 * windows, the instrument stand-in. Main-window tests start the application as the launcher does
 * (startApp). A template test opens its template view in a stage of its own, next to the main
 * view that answers the settings, so the main window's licence gate (which disables the main
 * window's device area) stays as it is.
 */
public class AppTestSupport {

	public static final Path CONFIG = Paths.get("config", "config.properties");
	static Thread launcher;

	/**
	 * ..puts the shipped config/config.properties into the working folder, with the settings given
	 * as key, value, key, value ...
	 */
	public static void resetConfig(String... settings) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("shippedConfig")))) {
			properties.load(in);
		}
		for (int i = 0; i < settings.length; i += 2) {
			properties.setProperty(settings[i], settings[i + 1]);
		}
		Files.createDirectories(CONFIG.getParent());
		try (OutputStream out = Files.newOutputStream(CONFIG)) {
			properties.store(out, null);
		}
	}

	/**
	 * @return the settings as the application stored them.
	 */
	public static Properties config() throws IOException {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(CONFIG)) {
			properties.load(in);
		}
		return properties;
	}

	/**
	 * ..starts the application through its launcher and waits for the main window.
	 * @return the main window's presenter.
	 */
	public static MainPresenter startApp() throws Exception {
		launcher = new Thread(() -> Launcher.main(new String[0]), "launcher");
		launcher.setDaemon(true);
		launcher.start();
		waitFor(() -> window("Meter") != null);
		return fx(() -> (MainPresenter) Injector.instantiateModelOrService(MainView.class).getPresenter());
	}

	/**
	 * ..for a template test, after startApp with no device chosen: shows the template's view in a
	 * window of its own (the main window's device area stays empty and disabled), then connects the
	 * first serial port to the instrument and posts what the main window posts on a connection.
	 * @param device the device as the main window's device box names it, e.g. "ST2826"
	 * @return the template's window.
	 */
	public static Stage openTemplate(Class<? extends FXMLView> template, String device, Instrument instrument) throws Exception {
		MainPresenter main = fx(() -> (MainPresenter) Injector.instantiateModelOrService(MainView.class).getPresenter());
		Stage stage = fx(() -> {
			Stage window = new Stage();
			window.setTitle(device);
			window.setScene(new Scene(Injector.instantiateModelOrService(template).getView()));
			window.show();
			return window;
		});
		MainPresenter.selectedDeviceName = device;
		Pair<Boolean, String> connection = SerialPortHandler.getInstance(0).connectOrDisconnectToSerialPort(device.split("_")[0],
				port(instrument.model()).toString(), 9600);
		if (!connection.getKey()) {
			throw new IllegalStateException("no " + device + " answered: " + connection.getValue());
		}
		fxRun(() -> {
			main.eventBus.post(new ConnectedToSerialPortEvent());
			main.postSetFirmwareEvent(connection.getValue());
		});
		return stage;
	}

	/**
	 * ..starts an instrument stand-in of the model on a pty in the working folder.
	 */
	public static Instrument instrument(String model) throws IOException {
		return Instrument.start(model, port(model));
	}

	/**
	 * @return the path of the pty for the model, to type in the port box.
	 */
	public static Path port(String model) {
		return Paths.get("tty" + model).toAbsolutePath();
	}

	/**
	 * ..runs the call on the JavaFX thread and waits for its result.
	 */
	public static <T> T fx(Callable<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		try {
			return result.get(30, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	public interface FxAction {
		void run() throws Exception;
	}

	public static void fxRun(FxAction action) throws Exception {
		fx(() -> {
			action.run();
			return null;
		});
	}

	/**
	 * ..waits up to 15 s for the condition, checked on the JavaFX thread.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (!ready(condition)) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(50);
		}
	}

	private static boolean ready(Callable<Boolean> condition) throws Exception {
		try {
			return fx(condition);
		} catch (IllegalStateException e) {
			// the JavaFX platform is still starting
			return false;
		}
	}

	/**
	 * @return the showing window with the title, null if there is none (call on the JavaFX thread).
	 */
	public static Stage window(String title) {
		return Window.getWindows().stream().filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()))
				.map(w -> (Stage) w).findFirst().orElse(null);
	}

	/**
	 * @return the node with the fx:id in the window (call on the JavaFX thread).
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Node> T lookup(Stage window, String id) {
		return (T) window.getScene().lookup("#" + id);
	}

	/**
	 * @return the texts of all labels, buttons and text fields in the window, one a line.
	 */
	public static String text(Stage window) {
		return texts(window.getScene().getRoot());
	}

	private static String texts(Node node) {
		String own = node instanceof Labeled ? ((Labeled) node).getText() + "\n"
				: node instanceof TextInputControl ? ((TextInputControl) node).getText() + "\n" : "";
		if (node instanceof Parent) {
			own += ((Parent) node).getChildrenUnmodifiable().stream().map(AppTestSupport::texts).collect(Collectors.joining());
		}
		return own;
	}
}
