/*
 * Runs a bias-voltage sweep on a meter connected over a serial port. The start voltage, stop
 * voltage and step come from three spinners. A daemon Task sets each bias value, reads back the
 * voltage the device actually applied, triggers a measurement, and then hands the reading to the
 * log table, and to the measurement-display window if it is open, on the FX thread. The shared
 * `enabled` flag lets stopLogging end the loop between steps. Control settings are saved by
 * posting StorePropertiesEvent on every change and restored through LoadPropertiesEvent requests,
 * whose replies are matched by this class's name.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.BiasVoltageSweep;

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
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.controlsfx.control.ToggleSwitch;

public class BIASSweepControlPresenter implements Initializable {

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
	Spinner spStopVolt;
	@FXML
	Spinner spStartVolt;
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
	Label lblStartVolt;
	@FXML
	Label lblStopVolt;
	@FXML
	Label lblIntervall;

	@Inject
	LogTableView logTableView;
	@Inject
	EventBus eventBus;

	private MeasDispView measDispView = new MeasDispView();
	/**
	 * The display view is built when this presenter is constructed, so the toggle and the sweep
	 * always talk to the same presenter instance.
	 */
	private MeasDispViewPresenter measDispViewPresenter = ((MeasDispViewPresenter) measDispView.getPresenter());
	private LogTableViewPresenter logTableViewPresenter;
	/**
	 * The handler's value list is the shared reply buffer. Each command below resets or clears it,
	 * then polls it for the device's answer.
	 */
	private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
	/**
	 * Written on the FX thread in start and stop, and read by the sweep loop before each step.
	 * Setting it to false ends the sweep after the step in progress.
	 */
	private boolean enabled = false;
	private Stage stageMeasDisp;
	/**
	 * Used when FUNC:IMP? gets no reply. Otherwise getFunction replaces it, and fetchValues checks
	 * it for "lan" or "lbn".
	 */
	private String functionStr = "cpd";

	@PostConstruct
	public void init() {
	}

	public void initialize(URL url, ResourceBundle rb) {
		logTableViewPresenter = ((LogTableViewPresenter) logTableView.getPresenter());
		// Registration comes before requestStoredParameters, so the replies to those requests can
		// reach receiveStoredParameters.
		eventBus.register(this);
		btnStart.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/start.png"))));
		btnStop.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/stop.png"))));
		btnStop.setDisable(true);
		btnClear.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/clear.png"))));
		btnClear.setDisable(true);
		chbUnit.setItems(FXCollections.observableArrayList("V"));
		chbUnit.setValue(chbUnit.getItems().get(0));
		// The start and stop values range from -10 to 10 in steps of 0.1, with defaults of 0 and
		// 10. The interval ranges from 0.1 to 10 with a default of 1.
		SpinnerValueFactory<Double> valueFactoryStartVolt =
				new SpinnerValueFactory.DoubleSpinnerValueFactory(-10, 10, 0, 0.1);
		spStartVolt.setValueFactory(valueFactoryStartVolt);
		SpinnerValueFactory<Double> valueFactoryStopVolt =
				new SpinnerValueFactory.DoubleSpinnerValueFactory(-10, 10, 10, 0.1);
		spStopVolt.setValueFactory(valueFactoryStopVolt);
		SpinnerValueFactory<Double> valueFactoryInterval =
				new SpinnerValueFactory.DoubleSpinnerValueFactory(0.1, 10, 1, 0.1);
		spInterval.setValueFactory(valueFactoryInterval);
		chbUnitHeaders.selectedProperty()
				.addListener((observable, oldValue, newValue) -> logTableViewPresenter.setNoUnitHeader((Boolean) newValue));
		tglSwMeasDisp.selectedProperty().addListener((observable, oldValue, newValue) -> {
			// Switching off while the window is showing closes it. Any other change, including
			// switching off with no window showing, opens the window and disables the display's
			// bias control.
			if (!((Boolean) newValue) && stageMeasDisp.isShowing()) {
				stageMeasDisp.close();
				measDispViewPresenter.setDisableBIAS(false);
			}
			else {
				stageMeasDisp = measDispViewPresenter.openInWindow(measDispView, tglSwMeasDisp);
				measDispViewPresenter.setDisableBIAS(true);
			}
		});
		titledPane.expandedProperty().addListener((observable, oldValue, newValue) -> {
			// Collapsing the pane closes an open display window. Expanding it fires the toggle,
			// which flips the toggle's current state.
			if (!((Boolean) newValue)) {
				if (stageMeasDisp != null) {
					tglSwMeasDisp.setSelected(false);
					stageMeasDisp.close();
					measDispViewPresenter.setWasClosed();
				}
			}
			else {
				tglSwMeasDisp.fire();
			}
		});
		// Deferred to a later FX pulse. The buttons stay disabled until a
		// ConnectedToSerialPortEvent arrives.
		Platform.runLater(() -> {
			if (!spHandler.serialPortOpen) btnBox.setDisable(true);
		});
		changeLang(new ChangeLanguageEvent());
		initStoreParameters();
		requestStoredParameters();
	}

	private void initStoreParameters() {
		chbUnit.setOnAction((e) -> {
			eventBus.post(new StorePropertiesEvent("voltSweep_chbUnit",
					chbUnit.getSelectionModel().getSelectedItem().toString()));
		});
		// The text listeners fire on every edit, including when receiveStoredParameters sets the
		// text, so restored values are stored again.
		spStartVolt.getEditor().textProperty().addListener((e) -> {
			eventBus.post(new StorePropertiesEvent("voltSweep_spStartVolt", spStartVolt.getEditor().getText()));
		});
		spStopVolt.getEditor().textProperty().addListener((e) -> {
			eventBus.post(new StorePropertiesEvent("voltSweep_spStopVolt", spStopVolt.getEditor().getText()));
		});
		spInterval.getEditor().textProperty().addListener((e) -> {
			eventBus.post(new StorePropertiesEvent("voltSweep_spInterval", spInterval.getEditor().getText()));
		});
		chbUnitHeaders.setOnAction((e) -> {
			eventBus.post(new StorePropertiesEvent("voltSweep_chbUnitHeaders", chbUnitHeaders.isSelected() + ""));
		});
	}

	/**
	 * The requester string must match in receiveStoredParameters. The logging_grpMode key has no
	 * case there, so its reply changes nothing in this class.
	 */
	private void requestStoredParameters() {
		eventBus.post(new LoadPropertiesEvent("voltSweep_chbUnit", getClass().toString()));
		eventBus.post(new LoadPropertiesEvent("voltSweep_spStartVolt", getClass().toString()));
		eventBus.post(new LoadPropertiesEvent("voltSweep_spStopVolt", getClass().toString()));
		eventBus.post(new LoadPropertiesEvent("voltSweep_spInterval", getClass().toString()));
		eventBus.post(new LoadPropertiesEvent("voltSweep_chbUnitHeaders", getClass().toString()));
		eventBus.post(new LoadPropertiesEvent("logging_grpMode", getClass().toString()));
	}

	@FXML
	private void startLogging() {
		// Runs on the FX thread and can block it for 100 ms plus up to about 3 s while it waits
		// for the function reply.
		getFunction();
		Task fetchMeasValues = startLoggingTask();
		// This binding is released only in clearTableView.
		pgInd.progressProperty().bind(fetchMeasValues.progressProperty());
		btnStart.setDisable(true);
		btnStop.setDisable(false);
		btnClear.setDisable(true);
		tglSwMeasDisp.setDisable(true);
	}

	@FXML
	public void stopLogging() {
		enabled = false;
		// Returns the trigger source to internal after the sweep used bus triggering.
		spHandler.sendSerialPort("TRIG:SOUR INT");
		btnStart.setDisable(false);
		btnStop.setDisable(true);
		btnClear.setDisable(false);
		tglSwMeasDisp.setDisable(false);
	}

	@FXML
	private void clearTableView() {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Clear Table and Charts?",
				new ButtonType[] { ButtonType.YES, ButtonType.NO });
		alert.showAndWait();
		if (alert.getResult() == ButtonType.YES) {
			logTableViewPresenter.clearTableView();
			btnClear.setDisable(true);
		}
		// The progress indicator is reset whether or not the user confirmed the clear.
		pgInd.progressProperty().unbind();
		pgInd.setProgress(0.0);
	}

	/**
	 * Values are parsed from the editor text rather than the spinner value, so typed text that was
	 * never committed is used. For example, "0,5" becomes 0.5. Since "V" is the only unit offered,
	 * the multiplier is 1.
	 */
	public Task startLoggingTask() {
		spHandler.resetValues();
		int minMult;
		if (chbUnit.getSelectionModel().getSelectedItem().equals("V")) minMult = 1;
		else minMult = 1000;
		// values are read from the editor text, accepting a comma as decimal separator
		double interval = Double.parseDouble(spInterval.getEditor().getText()
				.replace(",", ".")) * minMult;
		double startVolt = Double.parseDouble(spStartVolt.getEditor().getText()
				.replace(",", ".")) * minMult;
		double stopVolt = Double.parseDouble(spStopVolt.getEditor().getText()
				.replace(",", ".")) * minMult;
		// If earlier results remain, the user is asked to clear them before the new sweep adds
		// rows.
		if (logTableViewPresenter.getTableValues().size() != 0) {
			clearTableView();
		}
		// Bus triggering means the device measures only when fetchValues sends an explicit
		// trigger.
		spHandler.sendSerialPort("TRIG:SOUR BUS");
		enabled = true;
		Task fetchMeasValues = null;
		Thread fetchThread = null;
		logTableViewPresenter.initLineCharts();
		logTableViewPresenter.setMeasDispFunctionAndUnits();
		fetchMeasValues = autoFetchMeasValuesLinear(interval, startVolt, stopVolt);
		fetchThread = new Thread(fetchMeasValues);
		fetchThread.setDaemon(true);
		fetchThread.start();
		return fetchMeasValues;
	}

	/**
	 * Steps from start toward stop by voltInterval, choosing the direction by which end is larger.
	 * Each comparison uses the value rounded to 3 decimals, which absorbs floating-point drift:
	 * ten steps of 0.1 from 0 give 0.9999999999999999, which rounds to 1.0 and is still measured
	 * when stop is 1. With start 0, stop 1 and step 0.3, the values 0, 0.3, 0.6 and 0.9 are
	 * measured, and 1.2 ends the loop.
	 */
	public Task autoFetchMeasValuesLinear(double voltInterval, double startVolt,
			double stopVolt) {
		Task fetchMeasValues = new Task() {

			@Override
			protected Object call() {
				try {
					double voltVal = startVolt;
					if (startVolt > stopVolt) {
						while (enabled && UnitCalc.round(voltVal, 3) >= stopVolt) {
							fetchValues(voltVal);
							voltVal -= voltInterval;
							updateProgress(startVolt - voltVal, startVolt - stopVolt);
						}
					}
					else {
						while (enabled && UnitCalc.round(voltVal, 3) <= stopVolt) {
							fetchValues(voltVal);
							voltVal += voltInterval;
							updateProgress(voltVal - startVolt, stopVolt - startVolt);
						}
					}
					// stopLogging changes controls, so it is queued onto the FX thread.
					Platform.runLater(() -> stopLogging());
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				return true;
			}
		};
		return fetchMeasValues;
	}

	public Task autoFetchMeasValuesLog(double count, double startVolt, double stopVolt) {
		Task fetchMeasValues = new Task() {

			@Override
			protected Object call() {
				try {
					double voltVal = startVolt;
					// Uses a geometric ratio so that count points span start to stop. With start
					// 1, stop 100 and count 3, dec is 10, and the points are 1, 10 and 100. A
					// computed value past stop is clamped to stop once, tracked by lastStep.
					double dec = Math.pow(stopVolt / startVolt, 1.0 / (count - 1));
					int i = 1;
					boolean lastStep = false;
					while (enabled && voltVal <= stopVolt) {
						fetchValues(voltVal);
						updateProgress(i, count);
						voltVal = startVolt * Math.pow(dec, i);
						i++;
						if (voltVal != stopVolt && voltVal > stopVolt && !lastStep) {
							voltVal = stopVolt;
							lastStep = true;
						}
					}
					stopLogging();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				return true;
			}

		};
		return fetchMeasValues;
	}

	/**
	 * Switches the device to its measurement page, pauses 100 ms, then asks for the impedance
	 * function. The buffer is reset afterwards so this reply is not read as a measurement.
	 */
	private void getFunction() {
		try {
			spHandler.sendSerialPort("DISP:PAGE MEAS");
			Thread.sleep(100);
			spHandler.sendSerialPort("FUNC:IMP?");
			waitForResult();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (spHandler.getValues().size() > 0) functionStr = spHandler.getValues().get(0);
		spHandler.resetValues();
	}

	/**
	 * Polls up to 3000 times with 1 ms sleeps and returns the number of polls, or 0 if
	 * interrupted.
	 */
	private int waitForResult() {
		try {
			int i = 0;
			while (spHandler.getValues().size() == 0 && i < 3000) {
				Thread.sleep(1);
				i++;
			}
			return i;
		}
		catch (InterruptedException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Sets the bias, rounded to 3 decimals, so 0.30000000000000004 is sent as "BIAS:VOLT 0.3V". It
	 * then reads back the applied voltage, triggers a measurement and waits up to 5000 polls for a
	 * reply. It returns the poll count plus 22, or 0 on an exception.
	 */
	public int fetchValues(double voltage) {
		try {
			spHandler.sendSerialPort("BIAS:VOLT " + UnitCalc.round(voltage, 3) + "V");
			final double volt = getActualVoltAndTriggerValFormDevice(voltage);
			if (MainPresenter.getSelectedDeviceName().equals("ST2826")
					|| MainPresenter.getSelectedDeviceName().contains("ST2827")) {
				spHandler.sendSerialPort("TRIG");
				Thread.sleep(100);
				spHandler.sendSerialPort("FETC?");
			}
			else if (functionStr.contains("lan") || functionStr.contains("lbn")) {
				spHandler.sendSerialPort("TRIG");
				Thread.sleep(100);
				spHandler.getValues().clear();
				Thread.sleep(250);
				spHandler.sendSerialPort("FETC?");
			}
			else {
				// The remaining case sends a single trigger command and expects the reading
				// without a separate fetch.
				spHandler.sendSerialPort("*TRG");
			}
			int i = 0;
			while (spHandler.getValues().size() == 0 && i < 5000) {
				Thread.sleep(1);
				i++;
			}
			// Blocks until the FX thread has read the buffer, so the next step cannot overwrite a
			// reply before it is used. The table records the read-back voltage, not the requested
			// one.
			runAndWait(() -> {
				if (stageMeasDisp != null && stageMeasDisp.isShowing()) {
					((MeasDispViewPresenter) measDispView.getPresenter()).readAndSetMeasDispValues(false);
				}
				logTableViewPresenter.readAndSetTableValues(volt, false);
			});
			return i + 22;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	/**
	 * Waits up to 1000 polls for the BIAS:VOLT? answer and parses it with spaces removed. If no
	 * reply arrives or parsing fails, the exception path returns the requested voltage, rounded.
	 * The 200 ms pause gives the device time to settle before the trigger.
	 */
	private double getActualVoltAndTriggerValFormDevice(double voltage) {
		try {
			spHandler.resetValues();
			spHandler.sendSerialPort("BIAS:VOLT?");
			int i = 0;
			while (spHandler.getValues().size() == 0 && i < 1000) {
				Thread.sleep(1);
				i++;
			}
			voltage = Double.parseDouble(spHandler.getValues().get(0).replace(" ", ""));
			spHandler.resetValues();
			Thread.sleep(200);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			spHandler.resetValues();
		}
		return UnitCalc.round(voltage, 3);
	}

	private static void runAndWait(Runnable action) {
		if (action == null) throw new NullPointerException("action");
		// Running directly when already on the FX thread avoids waiting on a latch that only this
		// same thread could release.
		if (Platform.isFxApplicationThread()) {
			action.run();
			return;
		}
		final CountDownLatch doneLatch = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				action.run();
			}
			finally {
				// Counting down in finally releases the waiting thread even if the action throws.
				doneLatch.countDown();
			}
		});
		try {
			doneLatch.await();
		}
		catch (InterruptedException e) {
			// Do nothing
		}
	}

	@Subscribe
	public void handleSaveEvent(SaveEvent saveEvent) {
		// Only the expanded pane in a window opens the save dialog, so other panes receiving the
		// same event do not.
		if (titledPane.isExpanded() && (titledPane.getScene().getWindow() != null)) {
			logTableViewPresenter.showSaveDialog(measDispViewPresenter);
		}
	}

	@Subscribe
	public void receiveConnectedToSerialPortEvent(ConnectedToSerialPortEvent event) {
		System.out.println("Connected!");
		btnBox.setDisable(false);
		// The start button is hidden briefly and shown again, with a 10 ms sleep on the thread
		// that posted the event.
		btnStart.setVisible(false);
		try {
			Thread.sleep(10);
		}
		catch (InterruptedException e) {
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
		ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");
		lblStartVolt.setText(bundle.getString("startVolt"));
		lblStopVolt.setText(bundle.getString("stopVolt"));
		lblUnit.setText(bundle.getString("unit"));
		chbUnitHeaders.setText(bundle.getString("unitHeaders"));
		tglSwMeasDisp.setText(bundle.getString("measDisp"));
	}

	@Subscribe
	private void receiveStoredParameters(ReturnLoadedPropertiesEvent event) {
		if (event.requester.equals(getClass().toString())) {
			switch (event.key) {
			case "voltSweep_chbUnit":
				chbUnit.setValue(event.value);
				break;
			case "voltSweep_spStartVolt":
				// Only the editor text is set here. startLoggingTask parses that text, so the
				// restored value is used even before the spinner commits it.
				spStartVolt.getEditor().setText(event.value);
				break;
			case "voltSweep_spStopVolt":
				spStopVolt.getEditor().setText(event.value);
				break;
			case "voltSweep_spInterval":
				spInterval.getEditor().setText(event.value);
				break;
			case "voltSweep_chbUnitHeaders":
				chbUnitHeaders.setSelected(Boolean.parseBoolean(event.value));
				break;
			}
		}
	}
}
