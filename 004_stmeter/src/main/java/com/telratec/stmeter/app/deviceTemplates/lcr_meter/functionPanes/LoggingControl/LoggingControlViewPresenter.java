/*
 * Runs the logging pane for an LCR meter over a shared serial handler and feeds timed readings
 * into the log table and an optional measurement window. The start button starts a background
 * thread that queries the meter's function. Back on the FX thread, it reads the spinners and
 * starts a fetch Task on a daemon thread, and that Task triggers and fetches a reading every
 * interval until the test time runs out or logging is stopped. The fields enabled and
 * currentFetchTask decide which task keeps looping. Event-bus handlers react to save, connection
 * and language changes, and save and reload the control settings, with replies matched by class
 * name.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LoggingControl;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable.LogTableView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable.LogTableViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispViewPresenter;
import com.telratec.stmeter.app.main.MainPresenter;
import com.telratec.stmeter.events.ChangeLanguageEvent;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.LoadPropertiesEvent;
import com.telratec.stmeter.events.NotConnectedToSerialPortEvent;
import com.telratec.stmeter.events.ReturnLoadedPropertiesEvent;
import com.telratec.stmeter.events.SaveEvent;
import com.telratec.stmeter.events.StorePropertiesEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.controlsfx.control.ToggleSwitch;

public class LoggingControlViewPresenter implements Initializable {
	@FXML Button btnStart;
	@FXML Button btnStop;
	@FXML Button btnClear;
	@FXML RadioButton rdBtnAbsoluteTime;
	@FXML RadioButton rdBtnRelativeTime;
	@FXML ToggleGroup toggleGrpTime;
	@FXML Spinner<Double> spInterval;
	@FXML Spinner<Double> spTestTime;
	@FXML ChoiceBox chbTimeUnit;
	@FXML ProgressIndicator pgInd;
	@FXML CheckBox chbUnitHeaders;
	@FXML ToggleSwitch tglSwMeasDisp;
	@FXML TitledPane titledPane;
	@FXML HBox btnBox;

	@FXML Label lblTestTime;
	@FXML Label lblFetchInterval;
	@FXML Label lblTimeUnit;

	/**
	 * Created once here; the same view and presenter serve both the pop-up window and the save
	 * dialog.
	 */
	private MeasDispView measDispView = new MeasDispView();
	private MeasDispViewPresenter measDispViewPresenter = (MeasDispViewPresenter) measDispView.getPresenter();

	@Inject EventBus eventBus;
	@Inject LogTableView loggingControlView;
	LogTableViewPresenter logTableViewPresenter;

	/**
	 * All commands and replies in this class go through this handler and its values list, which is
	 * polled for answers.
	 */
	private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
	/**
	 * Set true by startLogging(double,double) and false by stopLogging; the fetch loop checks it
	 * once per pass, so a stop takes effect after the current fetch and sleep.
	 */
	private boolean enabled = false;
	/**
	 * Kept in step with the time toggle group by a listener in initialize and passed with every
	 * table update.
	 */
	private boolean absoluteTime = false;
	/**
	 * Only the task stored here keeps looping and may stop logging when it ends, so a newer run
	 * makes an older task exit on its next check.
	 */
	private volatile Task currentFetchTask;
	Stage stageMeasDisp;

	/**
	 * Replaced by the first reply to FUNC:IMP? and kept unchanged when no reply arrives;
	 * fetchValues picks its trigger sequence from it.
	 */
	private String functionStr = "cpd";

	int initialValueTestTime = 10;
	int initialValueInterval = 1;

	@FXML
	private void startLogging() {
		// Runs off the FX thread because getFunction sleeps and polls for up to about 3 seconds;
		// the widgets are only touched inside runLater.
		Thread functionThread = new Thread(() -> {
			getFunction();

			Platform.runLater(() -> {
				// Get input values
				int minMult = chbTimeUnit.getValue().equals("Seconds") ? 1 : 60;
				// Reads the editor text, so typed but uncommitted input counts, and turns a
				// decimal comma into a dot. The interval is raised to the spinner minimum before
				// scaling: "0,05" in Minutes becomes max(0.05, 0.1) × 60 = 6 s.
				double intervalSeconds = Math.max(Double.parseDouble(spInterval.getEditor().getText().replace(",", ".")),
						((SpinnerValueFactory.DoubleSpinnerValueFactory) spInterval.getValueFactory()).getMin()) * minMult;
				// The test time is not clamped here, unlike the interval.
				double testTimeSeconds = Double.parseDouble(spTestTime.getEditor().getText().replace(",", ".")) * minMult;

				Task fetchMeasValues = startLogging(intervalSeconds, testTimeSeconds);
				pgInd.progressProperty().bind(fetchMeasValues.progressProperty());
				btnStart.setDisable(true);
				btnStop.setDisable(false);
				btnClear.setDisable(true);

				tglSwMeasDisp.setDisable(true);
			});
		});
		functionThread.setDaemon(true);
		functionThread.start();
	}

	@FXML
	public void stopLogging() {
		enabled = false;
		// Puts the meter back on internal triggering; the button states below reverse those set
		// when logging started.
		spHandler.sendSerialPort("TRIG:SOUR INT");

		btnStart.setDisable(false);
		btnStop.setDisable(true);
		btnClear.setDisable(false);

		tglSwMeasDisp.setDisable(false);
	}

	@FXML
	private void clearTableView() {
		// The dialog blocks until answered, and the table is cleared only on YES.
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Clear Table and Charts?", ButtonType.YES, ButtonType.NO);
		alert.showAndWait();

		if (alert.getResult() == ButtonType.YES) {
			logTableViewPresenter.clearTableView();
			btnClear.setDisable(true);
		}

		// The progress property must be unbound first, because setting a bound JavaFX property
		// throws; the indicator is reset even when the user answers NO.
		pgInd.progressProperty().unbind();
		pgInd.setProgress(0.0);
	}

	private void getFunction() {
		// Changes the page of the device to the 'MEAS'-page to be able to read the measured values
		try {
			spHandler.sendSerialPort("DISP:PAGE MEAS");
			// Gives the meter 100 ms to switch pages before it is asked for its function.
			Thread.sleep(100);
			spHandler.sendSerialPort("FUNC:IMP?");
			waitForResult();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Takes only the first reply value. Resetting afterwards leaves the values list empty, so
		// the fetch loop's polling waits for a fresh reply.
		if(spHandler.getValues().size() > 0)
			functionStr = (String) spHandler.getValues().get(0);

		spHandler.resetValues();
	}

	/**
	 * Polls every millisecond, for at most 3000 tries, until a reply appears. It returns the
	 * number of tries made, or 0 if interrupted.
	 */
	private int waitForResult() {
		try {
			int i;
			for (i = 0; spHandler.getValues().size() == 0 && i < 3000; i++) {
				Thread.sleep(1);
			}

			return i;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Called on the FX thread. A non-empty table triggers the modal clear dialog before anything
	 * is sent to the meter.
	 */
	public Task startLogging(double intervalSeconds, double testTimeSeconds) {
		spHandler.resetValues();

		// If the logTable still has values in it (if it is not empty) clear this potential values before adding new values
		if (logTableViewPresenter.getTableValues().size() != 0) {
			clearTableView();
		}

		logTableViewPresenter.setMeasDispFunctionAndUnits();

		// With bus triggering, the meter measures only when fetchValues sends TRIG or *TRG.
		spHandler.sendSerialPort("TRIG:SOUR BUS");

		enabled = true;

		Task fetchMeasValues = autoFetchMeasValues(intervalSeconds, testTimeSeconds);
		// Stored before the thread starts, so the task's identity check passes from its first
		// iteration.
		currentFetchTask = fetchMeasValues;

		Thread fetchThread = new Thread(fetchMeasValues);
		fetchThread.setDaemon(true);
		fetchThread.start();
		return fetchMeasValues;
	}

	public Task autoFetchMeasValues(double intervalSeconds, double testTimeSeconds) {
		return new Task() {
			@Override protected Object call() {
				try {
					double testTimeRemaining = testTimeSeconds;
					long waitingInterval = (long) (intervalSeconds * 1000);

					// The loop runs while the remaining time is zero or more. With a test time of
					// 10 and an interval of 1, it fetches at elapsed 0, 1, …, 10, which is 11
					// readings.
					while (enabled && currentFetchTask == this && testTimeRemaining >= 0) {
						int offset = fetchValues(testTimeSeconds - testTimeRemaining);

						// Do not update progress when it is first launched
						if (testTimeRemaining != testTimeSeconds) {
							// Progress is elapsed over total, for example 3/10 after three
							// intervals.
							updateProgress(testTimeSeconds - testTimeRemaining, testTimeSeconds);
						}

						testTimeRemaining -= intervalSeconds;

						// If the additional processing time is larger than the set interval, no waiting is done
						if (waitingInterval - offset > 0) {
							Thread.sleep(waitingInterval - offset);
						}
					}

					// Sets the progress bar to complete
					updateProgress(1, 1);
					// This runs after both a timeout and a manual stop. Only the current task
					// calls stopLogging, so a superseded task can't reset the buttons of a newer
					// run.
					Platform.runLater(() -> {
						if (currentFetchTask == this) {
							stopLogging();
						}
					});
				} catch(Exception ex) {
					ex.printStackTrace();
				}

				return true;
			}
		};
	}

	public int fetchValues(double currentTime) {
		try {
			// ST2826 gets TRIG and then FETC?. Other models get the same pair, with extra waits,
			// only when the function text contains one of the listed substrings, and a bare *TRG
			// otherwise.
			if(MainPresenter.getSelectedDeviceName().equals("ST2826")) {
				spHandler.sendSerialPort("TRIG");
				Thread.sleep(100);
				spHandler.sendSerialPort("FETC?");
			} else {
				if(functionStr.contains("lan") || functionStr.contains("lbn") || functionStr.contains("latn") || functionStr.contains("lbtn")) {
					spHandler.sendSerialPort("TRIG");
					Thread.sleep(100);
					// Throws away anything that arrived in the 100 ms after TRIG, so the wait
					// below looks for the answer to FETC?.
					spHandler.getValues().clear();
					Thread.sleep(200);
					spHandler.sendSerialPort("FETC?");
				} else {
					spHandler.sendSerialPort("*TRG");
				}
			}
			int i;
			// Up to 1000 one-millisecond polls, so i roughly counts the milliseconds spent waiting
			// for the reply.
			for (i = 0; spHandler.getValues().size() == 0 && i < 1000; i++) {
				Thread.sleep(1);
			}

			// Update the main measurement displayed values and the values of the logTable if they are visible
			Platform.runLater(() -> {
				// Read the values in the measDisp
				if (stageMeasDisp != null && stageMeasDisp.isShowing()) {
					((MeasDispViewPresenter) measDispView.getPresenter()).readAndSetMeasDispValues(false);
				}
				// currentTime is the elapsed seconds of this reading, counted from the start of
				// the test.
				logTableViewPresenter.readAndSetTableValues(currentTime, absoluteTime);
			});

			return i + 22;	// Compensates for the overhead caused by the time of the commands between fetchValues calls
		} catch(Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	@Subscribe public void handleSaveEvent(SaveEvent saveEvent) {
		// Only an expanded pane shown in a window answers the global save event.
		if (titledPane.isExpanded() && titledPane.getScene().getWindow() != null) {
			logTableViewPresenter.showSaveDialog(measDispViewPresenter);
		}
	}

	@Subscribe public void receiveConnectedToSerialPortEvent(ConnectedToSerialPortEvent event) {
		// Guava delivers the event on the posting thread, so the 10 ms sleep below blocks that
		// thread.
		System.out.println("Connected!");
		btnBox.setDisable(false);

		btnStart.setVisible(false);
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		btnStart.setVisible(true);
	}

	@Subscribe private void receiveNotConnectedToSerialPortEvent(NotConnectedToSerialPortEvent event) {
		System.out.println("Not Connected!");
		btnBox.setDisable(true);
	}

	@Subscribe
	public void changeLang(ChangeLanguageEvent event) {
		// Uses the default locale. A missing key throws MissingResourceException and leaves the
		// later labels unchanged.
		ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");

		lblTestTime.setText(bundle.getString("testTime"));
		lblFetchInterval.setText(bundle.getString("intervall"));
		lblTimeUnit.setText(bundle.getString("timeUnit"));

		chbUnitHeaders.setText(bundle.getString("unitHeaders"));
		tglSwMeasDisp.setText(bundle.getString("measDisp"));
		rdBtnAbsoluteTime.setText(bundle.getString("absoluteTime"));
		rdBtnRelativeTime.setText(bundle.getString("relativeTime"));
	}

	private void initStoreParameters() {
		// Each change posts its current value under a fixed key. The spinner text listeners post
		// on every edit of the editor text, including each keystroke.
		chbTimeUnit.setOnAction(e -> eventBus.post(new StorePropertiesEvent("logging_chbTimeUnit", chbTimeUnit.getValue().toString())));
		spTestTime.getEditor().textProperty().addListener(e -> eventBus.post(new StorePropertiesEvent("logging_spTestTime", spTestTime.getEditor().getText())));
		spInterval.getEditor().textProperty().addListener(e -> eventBus.post(new StorePropertiesEvent("logging_spInterval", spInterval.getEditor().getText())));
		chbUnitHeaders.setOnAction(e -> eventBus.post(new StorePropertiesEvent("logging_chbUnitHeaders", chbUnitHeaders.isSelected() + "")));
		// The toggle group is stored as the selected button's label text, which changeLang sets
		// from the resource bundle.
		toggleGrpTime.selectedToggleProperty().addListener(e -> eventBus.post(new StorePropertiesEvent("logging_toggleGrpTime", ((RadioButton) toggleGrpTime.getSelectedToggle()).getText())));
	}

	private void requestStoredParameters() {
		// The requester string is the class name, so receiveStoredParameters ignores replies meant
		// for other presenters.
		eventBus.post(new LoadPropertiesEvent("logging_chbTimeUnit", this.getClass().toString()));
		eventBus.post(new LoadPropertiesEvent("logging_spTestTime", this.getClass().toString()));
		eventBus.post(new LoadPropertiesEvent("logging_spInterval", this.getClass().toString()));
		eventBus.post(new LoadPropertiesEvent("logging_chbUnitHeaders", this.getClass().toString()));
		eventBus.post(new LoadPropertiesEvent("logging_toggleGrpTime", this.getClass().toString()));
	}

	@Subscribe private void receiveStoredParameters(ReturnLoadedPropertiesEvent event) {
		// The store listeners are already registered when values are set here, so each loaded
		// value may be posted back under the same key.
		if (event.requester.equals(this.getClass().toString())) {
			switch (event.key) {
				case "logging_chbTimeUnit":
					chbTimeUnit.setValue(event.value);
					break;
				case "logging_spTestTime":
					spTestTime.getEditor().setText(event.value);
					break;
				case "logging_spInterval":
					spInterval.getEditor().setText(event.value);
					break;
				case "logging_chbUnitHeaders":
					chbUnitHeaders.setSelected(Boolean.parseBoolean(event.value));
					break;
				case "logging_toggleGrpTime":
					// Any stored value other than the relative button's current label selects
					// absolute time.
					if (event.value.equals(rdBtnRelativeTime.getText())) {
						toggleGrpTime.selectToggle(rdBtnRelativeTime);
					} else {
						toggleGrpTime.selectToggle(rdBtnAbsoluteTime);
					}
					break;
			}
		}
	}

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		// The presenter is fetched before registering, so event handlers that use it find it set.
		logTableViewPresenter = (LogTableViewPresenter) loggingControlView.getPresenter();
		eventBus.register(this);

		// Link the picture for the start-button and set its layout.
		btnStart.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/start.png"))));

		// Link the picture for the stop-button and set its layout.
		btnStop.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/stop.png"))));
		btnStop.setDisable(true);

		// Link the picture for the clear-button and set its layout.
		btnClear.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/images/clear.png"))));
		btnClear.setDisable(true);

		// Sets the choice box (choiceBox.setValue() sets initial value)
		chbTimeUnit.setItems(FXCollections.observableArrayList("Seconds", "Minutes"));
		// Seconds is the default until a stored value arrives.
		chbTimeUnit.setValue(chbTimeUnit.getItems().get(0));

		// Sets the double spinners (the third parameter sets the initial value)
		SpinnerValueFactory<Double> valueFactoryTestTime = new SpinnerValueFactory.DoubleSpinnerValueFactory(1, Double.MAX_VALUE, initialValueTestTime, 0.1);
		spTestTime.setValueFactory(valueFactoryTestTime);
		SpinnerValueFactory<Double> valueFactoryInterval = new SpinnerValueFactory.DoubleSpinnerValueFactory(0.1, Double.MAX_VALUE, initialValueInterval, 0.1);
		spInterval.setValueFactory(valueFactoryInterval);

		// Track whether absolute time is selected
		toggleGrpTime.selectedToggleProperty().addListener((obs, oldToggle, newToggle) -> {
			absoluteTime = (newToggle == rdBtnAbsoluteTime);
		});

		// check to include no unit headers in export
		chbUnitHeaders.selectedProperty().addListener((obs, oldVal, newVal) -> {
			logTableViewPresenter.setNoUnitHeader(newVal);
		});

		// Listener toggle switch measDisp
		tglSwMeasDisp.selectedProperty().addListener((obs, oldVal, newVal) -> {
			// Turning the switch off closes a showing window. Every other change opens a new
			// window and keeps its stage for later checks.
			if (!newVal && stageMeasDisp.isShowing()) {
				stageMeasDisp.close();
			} else {
				stageMeasDisp = measDispViewPresenter.openInWindow(measDispView, tglSwMeasDisp);
			}
		});

		// If title pane is closed / collapsed
		titledPane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> {
			// Collapsing switches the toggle off, closes the window and tells its presenter it was
			// closed. Expanding fires the switch, which flips it and so runs the listener above.
			if (!isNowExpanded) {
				if (stageMeasDisp != null) {
					tglSwMeasDisp.setSelected(false);
					stageMeasDisp.close();
					measDispViewPresenter.setWasClosed();
				}
			} else {
				tglSwMeasDisp.fire();
			}
		});

		// Run later since this is called from initialize(). Disables buttons until connected to serialport
		Platform.runLater(() -> {
			// Deferred to the next pulse, so the initial disabled state reflects the port after
			// loading; the connection events change it later.
			if (!spHandler.serialPortOpen) {
				btnBox.setDisable(true);
			}
		});

		// Applies the bundle labels at once instead of waiting for a language event.
		changeLang(new ChangeLanguageEvent());

		// Listeners are attached before the stored values are requested; loaded values are set
		// through the same controls, so they can be posted back under the same key.
		initStoreParameters();
		requestStoredParameters();
	}
}
