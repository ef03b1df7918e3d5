package com.telratec.stmeter.app.deviceTemplates.lcr_meter;

import static com.telratec.stmeter.app.main.AppTestSupport.fx;
import static com.telratec.stmeter.app.main.AppTestSupport.fxRun;
import static com.telratec.stmeter.app.main.AppTestSupport.instrument;
import static com.telratec.stmeter.app.main.AppTestSupport.openTemplate;
import static com.telratec.stmeter.app.main.AppTestSupport.resetConfig;
import static com.telratec.stmeter.app.main.AppTestSupport.startApp;
import static com.telratec.stmeter.app.main.AppTestSupport.waitFor;
import static com.telratec.stmeter.app.main.AppTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.airhacks.afterburner.injection.Injector;
import com.airhacks.afterburner.views.FXMLView;
import com.telratec.stmeter.app.main.MainPresenter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import stubs.instrument.Instrument;

/**
 * What the LCR meter's tests share: the application started behind its licence gate, the LCR
 * template opened directly beside it and connected to an ST2830 stand-in, its panes, the
 * confirmations and the save dialogs (typed into with xdotool, as a user would).
 */
class LcrTestSupport {

	static MainPresenter main;
	static Instrument lcr;
	static Stage template;

	static void start() throws Exception {
		resetConfig();
		lcr = instrument("ST2830");
		main = startApp();
		// the licence gate holds: no key, the main window's device area is disabled
		assertTrue(fx(() -> ((BorderPane) window("Meter").getScene().getRoot()).getCenter().isDisabled()));
		template = openTemplate(LCRMeterView.class, "ST2830", lcr);
	}

	static <T> T view(Class<T> type) throws Exception {
		return fx(() -> Injector.instantiateModelOrService(type));
	}

	static <P> P presenter(Class<? extends FXMLView> type) throws Exception {
		return fx(() -> {
			@SuppressWarnings("unchecked")
			P presenter = (P) Injector.instantiateModelOrService(type).getPresenter();
			return presenter;
		});
	}

	/**
	 * ..expands the pane of the view in the template's accordion.
	 */
	static void expand(Class<? extends FXMLView> pane) throws Exception {
		fxRun(() -> ((TitledPane) Injector.instantiateModelOrService(pane).getView()).setExpanded(true));
	}

	/**
	 * @return the node with the fx:id in the view (call on the JavaFX thread).
	 */
	@SuppressWarnings("unchecked")
	static <T extends Node> T node(Class<? extends FXMLView> view, String id) {
		Node root = Injector.instantiateModelOrService(view).getView();
		Node content = root instanceof TitledPane ? ((TitledPane) root).getContent() : root;
		return (T) content.lookup("#" + id);
	}

	/**
	 * ..runs the action on the JavaFX thread without waiting: for actions that open a dialog.
	 */
	static void later(Runnable action) {
		Platform.runLater(action);
	}

	/**
	 * ..presses the button of the confirmation or warning that shows.
	 * @return the dialog's text.
	 */
	static String answer(ButtonType button) throws Exception {
		waitFor(() -> dialog(button) != null);
		return fx(() -> {
			DialogPane pane = dialog(button);
			String text = pane.getContentText();
			((javafx.scene.control.Button) pane.lookupButton(button)).fire();
			return text;
		});
	}

	private static DialogPane dialog(ButtonType button) {
		return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
				.map(w -> (DialogPane) w.getScene().getRoot()).filter(pane -> pane.lookupButton(button) != null).findFirst().orElse(null);
	}

	/**
	 * No window manager: the save dialog (untitled or titled "Save...", the only such large window)
	 * gets the keyboard focus by hand.
	 */
	private static final String FOCUS_DIALOG = "for w in $(xdotool search --name ''); do n=$(xdotool getwindowname $w);"
			+ " g=$(xdotool getwindowgeometry $w | sed -n 's/.*Geometry: //p'); x=${g%x*}; y=${g#*x};"
			+ " if [[ ( -z $n || $n == Save* ) && $x -gt 300 && $y -gt 300 && $x -lt 1280 ]]; then xdotool windowfocus $w; fi; done;";

	/**
	 * ..types the file's path into the save dialog that opens and confirms it, keeping the
	 * dialog's first file type; waits until the file is written.
	 */
	static void saveAs(Path file) throws Exception {
		Files.deleteIfExists(file);
		for (int attempt = 0; attempt < 3 && !written(file); attempt++) {
			Thread.sleep(1500);
			new ProcessBuilder("bash", "-c", FOCUS_DIALOG + " xdotool key ctrl+a; xdotool type --delay 5 '" + file.toAbsolutePath()
					+ "'; xdotool key Return").inheritIO().start().waitFor();
			for (int i = 0; i < 40 && !written(file); i++) {
				Thread.sleep(100);
			}
		}
		until(() -> written(file));
		for (long size = -1; size != Files.size(file); Thread.sleep(300)) {
			size = Files.size(file);
		}
	}

	private static boolean written(Path file) throws Exception {
		return Files.exists(file) && Files.size(file) > 0;
	}

	/**
	 * ..waits for the condition, checked off the JavaFX thread (for the instrument's commands).
	 */
	static void until(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(50);
		}
	}
}
