/*
 * Runs a frequency sweep on an LCR meter over the serial port and logs one reading per frequency
 * into the log table, and optionally into a separate measurement window. initialize wires the
 * controls, saves each setting through StorePropertiesEvent and asks for saved values with
 * LoadPropertiesEvent; the replies come back through receiveStoredParameters on the shared
 * EventBus. startLogging builds a linear or logarithmic Task and runs it on a daemon thread. The
 * task loops while enabled is true and currentFetchTask still points to it, so stopLogging or a
 * newer sweep ends it. Worker results reach the UI through runAndWait or Platform.runLater.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.FrequencySweepControl;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.UnitCalc;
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
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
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

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.controlsfx.control.ToggleSwitch;

/**
 * <p>
 * This class is the presenter of the FrequencySweepControlView module. It
 * handles the control logic in this module.
 * </p>
 */

public class FrequencySweepControlViewPresenter implements Initializable {

	/*
	 * Declarations
	 */
	@FXML
	Button btnStart;
	@FXML
	Button btnStop;
	@FXML
	Button btnClear;
	@FXML
	ToggleSwitch tglSwMeasDisp;
	@FXML
	ChoiceBox chbUnit;
	@FXML
	Spinner spInterval;
	@FXML
	Spinner spStopFrq;
	@FXML
	Spinner spStartFrq;
	@FXML
	CheckBox chbUnitHeaders;
	@FXML
	ProgressIndicator pgInd;
	@FXML
	TitledPane titledPane;
	@FXML
	HBox btnBox;
	@FXML
	Label lblUnit;
	@FXML
	Label lblStartFrq;
	@FXML
	Label lblStopFrq;
	@FXML
	Label lblIntervall;
	@FXML
	RadioButton rdoBtnLinear;
	@FXML
	RadioButton rdoBtnLog;

	@Inject
	LogTableView loggingControlView;

	@Inject
	EventBus eventBus;

	private MeasDispView measDispView = new MeasDispView();
	/**
	 * The presenter is taken from the display view created in the line above, so both refer to the
	 * same window content for the whole life of this object.
	 */
	private MeasDispViewPresenter measDispViewPresenter = (MeasDispViewPresenter) measDispView.getPresenter();
	private LogTableViewPresenter logTableViewPresenter;
	/**
	 * This serial handler is shared. Its list of received values is polled by every fetch method,
	 * and resetValues empties it before a command whose reply is needed.
	 */
	private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
	/**
	 * Set true by startLoggingTask and false by stopLogging. The worker thread reads it in its
	 * loop condition, so clearing it ends the sweep at the next point.
	 */
	private boolean enabled = false;
	/**
	 * Identifies the live sweep. A task whose reference no longer matches stops looping and skips
	 * its closing stopLogging call.
	 */
	private volatile Task currentFetchTask;
	private Stage stageMeasDisp;
	ToggleGroup grpMode;
	/**
	 * Holds the last reply to FUNC:IMP?, starting as "cpd". fetchValues looks for "lan" or "lbn"
	 * in it to pick a trigger sequence.
	 */
	private String functionStr = "cpd";

	public FrequencySweepControlViewPresenter() {
	}

	@PostConstruct
	public void init() {
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// This must be assigned before the listeners below run, because they call into the log
		// table presenter.
		logTableViewPresenter = (LogTableViewPresenter) loggingControlView.getPresenter();

		// Registering makes the @Subscribe methods receive save, connection, language and
		// stored-property events.
		eventBus.register(this);

		// connect Buttons Graphics
		btnStart.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/start.png"))));
		btnStop.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/stop.png"))));
		btnStop.setDisable(true);
		btnClear.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/clear.png"))));
		btnClear.setDisable(true);

		chbUnit.setItems(FXCollections.observableArrayList("kHz", "Hz"));
		// Item 0 is "kHz", so by default startLoggingTask multiplies the spinner values by 1000.
		chbUnit.setValue(chbUnit.getItems().get(0));

		// The start frequency has a minimum of 1.0, starts at 1.0 and steps by 0.1, in whatever
		// unit chbUnit shows.
		SpinnerValueFactory<Double> valueFactoryStartFrq = new SpinnerValueFactory.DoubleSpinnerValueFactory(1.0,
				Double.MAX_VALUE, 1.0, 0.1);
		spStartFrq.setValueFactory(valueFactoryStartFrq);

		SpinnerValueFactory<Double> valueFactoryStopFrq = new SpinnerValueFactory.DoubleSpinnerValueFactory(1.0,
				Double.MAX_VALUE, 10.0, 0.1);
		spStopFrq.setValueFactory(valueFactoryStopFrq);

		SpinnerValueFactory<Double> valueFactoryInterval = new SpinnerValueFactory.DoubleSpinnerValueFactory(0.1,
				Double.MAX_VALUE, 1.0, 0.1);
		spInterval.setValueFactory(valueFactoryInterval);

		chbUnitHeaders.selectedProperty()
				.addListener((ChangeListener) (observable, oldValue, newValue) -> logTableViewPresenter.setNoUnitHeader(
						(boolean) newValue)
				);

		// init Meas Disp Window
		tglSwMeasDisp.selectedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
			// Turning the switch off closes the window only when it is showing, and gives the
			// frequency control back to the display. Every other change opens a new window through
			// openInWindow and disables the frequency control there.
			if ((boolean) newValue == false && stageMeasDisp.isShowing()) {
				stageMeasDisp.close();
				measDispViewPresenter.setDisableFrq(false);
			} else {
				stageMeasDisp = measDispViewPresenter.openInWindow(measDispView, tglSwMeasDisp);
				measDispViewPresenter.setDisableFrq(true);
			}
		});
		// Collapsing the pane deselects the switch, closes any window and marks it as closed.
		// Expanding fires the switch, which flips its selection and so runs the listener above.
		titledPane.expandedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
			if ((boolean) newValue == false) {
				if (stageMeasDisp != null) {
					tglSwMeasDisp.setSelected(false);
					stageMeasDisp.close();
					measDispViewPresenter.setWasClosed();
				}
			} else {
				tglSwMeasDisp.fire();
			}
		});

		// Setup ToggleGroup
		grpMode = new ToggleGroup();
		rdoBtnLinear.setToggleGroup(grpMode);
		rdoBtnLog.setToggleGroup(grpMode);
		// A mode change first relabels the interval field. Log mode selects kHz and turns the
		// interval into a point count: minimum 10, default 201, step 10. Linear mode restores the
		// 0.1 step.
		grpMode.selectedToggleProperty()
				.addListener(((ChangeListener) (observable, oldValue, newValue) -> {
					changeLang(new ChangeLanguageEvent());
					if (newValue.equals(rdoBtnLog)) {
						chbUnit.getSelectionModel().select(0);
						spInterval.setValueFactory(
								new SpinnerValueFactory.DoubleSpinnerValueFactory(10.0, Double.MAX_VALUE, 201.0, 10.0));
					} else {
						spInterval.setValueFactory(
								new SpinnerValueFactory.DoubleSpinnerValueFactory(0.1, Double.MAX_VALUE, 1.0, 0.1));
					}
				}));

		/* disable buttons if SerialPort is not open */
		Platform.runLater(() -> {
			// Deferred until after initialization. The button row stays disabled while the port is
			// closed, until receiveConnectedToSerialPortEvent enables it.
			if (spHandler.serialPortOpen == false) {
				btnBox.setDisable(true);
			}
		});

		changeLang(new ChangeLanguageEvent());
		// Listeners are attached before the load requests go out. Any value restored through
		// receiveStoredParameters then also fires a store event with that same value.
		initStoreParameters();
		requestStoredParameters();

	}

	private void initStoreParameters() {
		// Each setting is saved under its own key as soon as it changes. Spinners are saved as raw
		// editor text, not as their committed value.
		chbUnit.setOnAction((e) -> {
			eventBus.post(new StorePropertiesEvent("frqSweep_chbUnit",
					chbUnit.getSelectionModel().getSelectedItem().toString()));
		});

		spStartFrq.getEditor().textProperty()
				.addListener((InvalidationListener) (e) -> {
					eventBus.post(new StorePropertiesEvent("frqSweep_spStartFrq", spStartFrq.getEditor().getText()));
				});

		spStopFrq.getEditor().textProperty()
				.addListener((InvalidationListener) (e) -> {
					eventBus.post(new StorePropertiesEvent("frqSweep_spStopFrq", spStopFrq.getEditor().getText()));
				});

		spInterval.getEditor().textProperty()
				.addListener((InvalidationListener) (e) -> {
					eventBus.post(new StorePropertiesEvent("frqSweep_spInterval", spInterval.getEditor().getText()));
				});

		chbUnitHeaders.setOnAction((e) -> {
			eventBus.post(new StorePropertiesEvent("frqSweep_chbUnitHeaders", chbUnitHeaders.isSelected() + ""));
		});

		grpMode.selectedToggleProperty()
				.addListener((InvalidationListener) (e) -> {
					// The mode is saved as the radio button's visible text, and
					// receiveStoredParameters compares it against rdoBtnLog's text.
					eventBus.post(new StorePropertiesEvent("logging_grpMode", ((RadioButton) grpMode.getSelectedToggle()).getText()));
				});
	}

	private void requestStoredParameters() {
		// The requester is this class's name string, which receiveStoredParameters uses to ignore
		// replies meant for other panels.
		eventBus.post(new LoadPropertiesEvent("frqSweep_chbUnit", this.getClass().toString()));
		eventBus.post(new LoadPropertiesEvent("frqSweep_spStartFrq", this.getClass().toString()));
		eventBus.post(new LoadPropertiesEvent("frqSweep_spStopFrq", this.getClass().toString()));
		eventBus.post(new LoadPropertiesEvent("frqSweep_spInterval", this.getClass().toString()));
		eventBus.post(new LoadPropertiesEvent("frqSweep_chbUnitHeaders", this.getClass().toString()));
		eventBus.post(new LoadPropertiesEvent("logging_grpMode", this.getClass().toString()));
	}

	// Start Logging
	@FXML
	private void startLogging() {
		// startLoggingTask has already started the thread. Binding makes the indicator follow the
		// task's updateProgress calls.
		Task fetchMeasValues = startLoggingTask();
		pgInd.progressProperty().bind(fetchMeasValues.progressProperty());

		btnStart.setDisable(true);
		btnStop.setDisable(false);
		btnClear.setDisable(true);
		tglSwMeasDisp.setDisable(true);
	}

	// stop Logging
	@FXML
	public void stopLogging() {
		// Clearing the flag ends the worker loop at its next check. TRIG:SOUR INT puts the device
		// back on its internal trigger.
		enabled = false;

		/* switch to interne ´Trigger source */
		spHandler.sendSerialPort("TRIG:SOUR INT");

		btnStart.setDisable(false);
		btnStop.setDisable(true);
		btnClear.setDisable(false);
		tglSwMeasDisp.setDisable(false);
	}

	// clear Logging Table
	@FXML
	private void clearTableView() {
		// The progress indicator is reset whether or not the user confirms.
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Clear Table and Charts?", ButtonType.YES, ButtonType.NO);
		alert.showAndWait();
		if (alert.getResult() == ButtonType.YES) {
			logTableViewPresenter.clearTableView();
			btnClear.setDisable(true);
		}
		pgInd.progressProperty().unbind();
		pgInd.setProgress(0);
	}

	public Task startLoggingTask() {
		/* clear all stakes serialLib entries */
		spHandler.resetValues();

		// "Hz" gives 1 and anything else, meaning "kHz", gives 1000. Editor text has commas turned
		// into dots before parsing, so "2,5" in kHz becomes 2500.0 Hz.
		int minMult;
		if (chbUnit.getSelectionModel().getSelectedItem().equals("Hz")) {
			minMult = 1;
		} else {
			minMult = 1000;
		}
		double interval = Double.parseDouble(spInterval.getEditor().getText().replace(",", ".")) * minMult;
		double startFrq = Double.parseDouble(spStartFrq.getEditor().getText().replace(",", ".")) * minMult;
		double stopFrq = Double.parseDouble(spStopFrq.getEditor().getText().replace(",", ".")) * minMult;

		// A sweep that starts with existing rows first asks whether to clear them.
		if (logTableViewPresenter.getTableValues().size() != 0) {
			clearTableView();
		}

		/* switch to manual trigger mode */
		spHandler.sendSerialPort("TRIG:SOUR BUS");

		enabled = true;
		Task fetchMeasValues = null;
		Thread fetchThread = null;

		if (grpMode.getSelectedToggle().equals(rdoBtnLinear)) {
			logTableViewPresenter.initLineCharts();
			logTableViewPresenter.setMeasDispFunctionAndUnits();

			fetchMeasValues = autoFetchMeasValuesLinear(interval, startFrq, stopFrq);
		} else {
			logTableViewPresenter.initChartsWithLogAxis(startFrq, stopFrq);
			logTableViewPresenter.setMeasDispFunctionAndUnits();
			// The cast applies to interval before the division, so in kHz mode a point count of
			// 201 becomes (int)201000 / 1000 = 201.
			fetchMeasValues = autoFetchMeasValuesLog((int) interval / minMult, startFrq, stopFrq);
		}

		// The field is set before the thread starts, so the task's first loop check finds itself
		// current.
		currentFetchTask = fetchMeasValues;
		fetchThread = new Thread(fetchMeasValues);
		fetchThread.setDaemon(true);
		fetchThread.start();
		return fetchMeasValues;
	}

	public Task autoFetchMeasValuesLinear(double interval, double startFrq, double stopFrq) {
		return new Task() {
			@Override
			protected Object call() {
				try {
					// Reads the measurement function from the device off the FX thread.
					getFunction();
					double frqVal = startFrq;

					if (startFrq > stopFrq) {
						// When start is above stop the sweep runs downward. The frequency is
						// rounded to three decimals before the comparison, so accumulated floating
						// error does not drop the last point. For example, 10000 to 1000 Hz in
						// 1000 Hz steps gives ten points.
						while (enabled && currentFetchTask == this && UnitCalc.round(frqVal, 3) >= stopFrq) {
							fetchValues(frqVal);
							frqVal -= interval;
							// Progress is the distance covered over the whole span. After the
							// first point of 10000 to 1000 Hz it is 1000/9000.
							updateProgress(startFrq - frqVal, (startFrq - stopFrq));
						}
					} else {
						while (enabled && currentFetchTask == this && UnitCalc.round(frqVal, 3) <= stopFrq) {
							fetchValues(frqVal);
							frqVal += interval;
							updateProgress(frqVal - startFrq, (stopFrq - startFrq));
						}
					}
					// When the loop ends, stopLogging runs on the FX thread only if this task is
					// still current, so a replaced task leaves the buttons alone.
					Platform.runLater(() -> {
						if (currentFetchTask == this) {
							stopLogging();
						}
					});

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return true;
			}
		};
	}

	public Task autoFetchMeasValuesLog(double nrOfVal, double startLog, double stopLog) {
		return new Task() {
			@Override
			protected Object call() {
				try {
					// Reads the measurement function from the device off the FX thread.
					getFunction();

					double logVal = startLog;
					// The ratio spaces nrOfVal points geometrically from start to stop. For 1000
					// to 100000 Hz with 3 points, the growth is 10, giving 1000, 10000 and 100000.
					double growth = Math.pow(stopLog / startLog, 1.0 / (nrOfVal - 1.0));
					int i = 1;

					while (enabled && currentFetchTask == this && i <= nrOfVal && logVal <= stopLog) {
						fetchValues(logVal);
						updateProgress(i, (nrOfVal));
						// Each point is computed from startLog, not by multiplying the previous
						// one, so rounding errors do not compound.
						logVal = startLog * Math.pow(growth, i);
						i++;

						// If rounding puts the last point just past stopLog, it is pulled back to
						// stopLog so the end frequency is still measured; the count of points ends
						// the loop after it.
						if (logVal > stopLog) {
							logVal = stopLog;
						}
					}
					Platform.runLater(() -> {
						if (currentFetchTask == this) {
							stopLogging();
						}
					});

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return true;
			}
		};
	}

	/*
	 * Get measurement function from Device
	 */
	private void getFunction() {
		try {
			// The pauses space the commands. Only a reply that arrives within waitForResult's
			// window replaces functionStr; otherwise the previous value stays.
			Thread.sleep(100);
			spHandler.sendSerialPort("DISP:PAGE MEAS");
			Thread.sleep(100);
			spHandler.sendSerialPort("FUNC:IMP?");
			waitForResult();

		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (spHandler.getValues().size() > 0) {
			functionStr = spHandler.getValues().get(0);
		}

		/* clear all stakes serialLib entries */
		spHandler.resetValues();
	}

	/*
	 * wait for Return Value from Serial Port
	 * 1ms * 5000 = 5s timeout
	 */
	private int waitForResult() {
		int i;
		try {
			// Polls every millisecond up to 5000 times until a value arrives. Returns the number
			// of loops, or 0 when interrupted.
			for (i = 0; spHandler.getValues().size() == 0 && i < 5000; i++) {
				Thread.sleep(1);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			return 0;
		}
		return i;
	}

	public int fetchValues(double frequency) {
		try {

			// Set the frequency of the DUT.
			spHandler.sendSerialPort("FREQ " + UnitCalc.round(frequency, 3) + "HZ");
			Thread.sleep(100);

			// The table row records the frequency read back from the device, not the one
			// requested.
			final double frq = getActualFrqAndTriggerValFormDevice(frequency);

			// Trigger measurement and get measuring values
			if (MainPresenter.getSelectedDeviceName().equals("ST2826") == true) {
				spHandler.sendSerialPort("TRIG");
				Thread.sleep(100);

				spHandler.sendSerialPort("FETC?");
			} else {

				if (functionStr.contains("lan") || functionStr.contains("lbn")) {

					spHandler.sendSerialPort("TRIG");
					Thread.sleep(100);
					spHandler.getValues().clear();
					Thread.sleep(250);
					spHandler.sendSerialPort("FETC?");

				} else {
					spHandler.sendSerialPort("*TRG");
				}
			}

			// Wait for returned values from device
			int i;
			// Waits up to about 3000 ms. If nothing has arrived, FETC? is sent again with up to
			// 1000 ms more.
			for (i = 0; spHandler.getValues().size() == 0 && i < 3000; i++) {
				Thread.sleep(1);
			}

			if (spHandler.getValues().size() == 0) {
				spHandler.sendSerialPort("FETC?");

				for (i = 0; spHandler.getValues().size() == 0 && i < 1000; i++) {
					Thread.sleep(1);
				}
			}

			// The worker blocks here until the table, and the display if it is showing, have read
			// the reply on the FX thread, and only then moves on to the next frequency.
			runAndWait(() -> {
				if (stageMeasDisp != null) {
					if (stageMeasDisp.isShowing()) {
						MeasDispViewPresenter mdp = ((MeasDispViewPresenter) measDispView.getPresenter());
						mdp.readAndSetMeasDispValues(false);
					}
				}
				logTableViewPresenter.readAndSetTableValues(frq, false);
			});

			// Returns the last wait-loop count plus 22, or 0 after an exception.
			return i + 22;

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	private double getActualFrqAndTriggerValFormDevice(double frequency) {
		try {

			// get actual frequency from device
			spHandler.resetValues();
			spHandler.sendSerialPort("FREQ?");
			int i;
			for (i = 0; spHandler.getValues().size() == 0 && i < 1000; i++) {
				Thread.sleep(1);
			}
			frequency = Double.parseDouble(spHandler.getValues().get(0).replace(" ", ""));
			spHandler.resetValues();
			Thread.sleep(200);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return (UnitCalc.round(frequency, 3));
	}

	/* Run the action on the JavaFX thread and wait until it has finished */
	private static void runAndWait(Runnable action) {
		if (action == null)
			throw new NullPointerException("action");

		// run synchronously on JavaFX thread
		if (Platform.isFxApplicationThread()) {
			action.run();
			return;
		}

		// queue on JavaFX thread and wait for completion
		final CountDownLatch doneLatch = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				action.run();
			} finally {
				// The count-down is in finally, so the waiter is released even if the action
				// throws.
				doneLatch.countDown();
			}
		});

		try {
			// An interrupt makes this return without waiting for the action to finish.
			doneLatch.await();
		} catch (InterruptedException e) {
			// ignore exception
		}
	}

	@Subscribe
	public void handleSaveEvent(SaveEvent saveEvent) {
		// Only an expanded pane that is in a window opens the save dialog, passing the display
		// presenter along with it.
		if (titledPane.isExpanded() && titledPane.getScene().getWindow() != null) {
			logTableViewPresenter.showSaveDialog(measDispViewPresenter);
		}
	}

	@Subscribe
	public void receiveConnectedToSerialPortEvent(ConnectedToSerialPortEvent event) {
		System.out.println("Connected!");

		// Enables the button row, then hides the start button and shows it again after a 10 ms
		// sleep on the posting thread.
		btnBox.setDisable(false);
		btnStart.setVisible(false);
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		btnStart.setVisible(true);
	}

	@Subscribe
	private void receiveNotConnectedToSerialPortEvent(NotConnectedToSerialPortEvent event) {
		System.out.println("Not Connected!");
		btnBox.setDisable(true);
	}

	@Subscribe
	public void changeLang(ChangeLanguageEvent event) {
		// Labels come from the MainView bundle. The interval label reads as a step count in log
		// mode and as an interval otherwise.
		ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");

		lblStartFrq.setText(bundle.getString("startFrq"));
		lblStopFrq.setText(bundle.getString("stopFrq"));

		if (grpMode.getSelectedToggle().equals(rdoBtnLog)) {
			lblIntervall.setText(bundle.getString("nrOfSteps"));
		} else {
			lblIntervall.setText(bundle.getString("intervall"));
		}

		lblUnit.setText(bundle.getString("unit"));

		chbUnitHeaders.setText(bundle.getString("unitHeaders"));
		tglSwMeasDisp.setText(bundle.getString("measDisp"));
	}

	@Subscribe
	private void receiveStoredParameters(ReturnLoadedPropertiesEvent event) {
		// Only replies tagged with this class's name are applied. Spinner values go into the
		// editor text, which startLoggingTask parses directly.
		if (event.requester.equals(this.getClass().toString())) {
			switch (event.key) {
				case "frqSweep_chbUnit":
					chbUnit.setValue(event.value);
					break;
				case "frqSweep_spStartFrq":
					spStartFrq.getEditor().setText(event.value);
					break;
				case "frqSweep_spStopFrq":
					spStopFrq.getEditor().setText(event.value);
					break;
				case "frqSweep_spInterval":
					spInterval.getEditor().setText(event.value);
					break;
				case "frqSweep_chbUnitHeaders":
					chbUnitHeaders.setSelected(Boolean.parseBoolean(event.value));
					break;
				case "logging_grpMode":
					// Any stored text other than the log button's text selects linear mode.
					if (event.value.equals(rdoBtnLog.getText()))
						grpMode.selectToggle(rdoBtnLog);
					else
						grpMode.selectToggle(rdoBtnLinear);
					break;
				default:
					break;
			}
		}
	}

}
