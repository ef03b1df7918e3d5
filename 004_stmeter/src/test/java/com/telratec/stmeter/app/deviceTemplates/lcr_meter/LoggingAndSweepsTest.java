/*
 * Drives the LCR meter template's logging and sweep panes through their JavaFX controls and checks
 * what reaches the log table they share: its rows, column headers, two charts and the CSV and XLSX
 * exports. The four tests run in declared order and build on each other. Each sweep starts by
 * agreeing to clear the rows the run before left, and the clearing test works on the bias sweep's
 * rows. Helpers read the table and controls on the FX thread and poll until the pane's start
 * button is enabled again.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter;

import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.LcrTestSupport.answer;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.LcrTestSupport.expand;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.LcrTestSupport.later;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.LcrTestSupport.lcr;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.LcrTestSupport.node;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.LcrTestSupport.presenter;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.LcrTestSupport.saveAs;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.LcrTestSupport.until;
import static com.telratec.stmeter.app.main.AppTestSupport.fx;
import static com.telratec.stmeter.app.main.AppTestSupport.fxRun;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.airhacks.afterburner.injection.Injector;
import com.google.common.eventbus.EventBus;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.BiasVoltageSweep.BIASSweepControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.FrequencySweepControl.FrequencySweepControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable.LogAxis;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable.LogTableValue;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable.LogTableView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable.LogTableViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LoggingControl.LoggingControlView;
import com.telratec.stmeter.events.SaveEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.chart.LineChart;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;

import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The panes that fill the shared log table: time logging, frequency sweeps, bias voltage sweep.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoggingAndSweepsTest {

	/**
	 * Presenter of the shared log table, fetched once after start-up and read through rows().
	 */
	static LogTableViewPresenter table;

	@BeforeAll
	static void start() throws Exception {
		LcrTestSupport.start();
		// Fetched after the support start so it belongs to the running template.
		table = presenter(LogTableView.class);
	}

	/**
	 * Test time 2 s with interval 1 s gives samples at 0, 1 and 2 s, so three rows whose modus
	 * holds the time. The first value must lie between 0.9 and 1.1 µF, which is 1 µF ± 0.1 µF.
	 */
	@Test
	@Order(1)
	void logsInTimeToTableAndChartsAndExportsCsvAndXlsx() throws Exception {
		expand(LoggingControlView.class);
		fxRun(() -> {
			((Spinner<?>) node(LoggingControlView.class, "spTestTime")).getEditor().setText("2");
			((Spinner<?>) node(LoggingControlView.class, "spInterval")).getEditor().setText("1");
			((Button) node(LoggingControlView.class, "btnStart")).fire();
		});
		// Rows alone don't show the run is over; the enabled start button is taken as its end.
		until(() -> rows().size() == 3 && !fx(() -> node(LoggingControlView.class, "btnStart").isDisabled()));
		assertEquals(List.of("0.0", "1.0", "2.0"), rows().stream().map(LogTableValue::getModus).collect(Collectors.toList()));
		assertEquals(1.0e-6, Double.parseDouble(rows().get(0).getValue1()), 0.1e-6);
		fxRun(() -> {
			assertEquals(List.of("Time [s]", "Cp [F]", "D []"), headers());
			// Each chart's first series gets one point per row, so three points each.
			assertEquals(3, chart(0).getData().get(0).getData().size());
			assertEquals(3, chart(1).getData().get(0).getData().size());
		});

		Path csv = Paths.get("results.csv").toAbsolutePath();
		// The save event is posted through later, which leaves this thread free to answer the file
		// chooser in saveAs.
		later(() -> Injector.instantiateModelOrService(EventBus.class).post(new SaveEvent()));
		saveAs(csv);
		List<String> lines = Files.readAllLines(csv);
		// The settings line comes first and the column header third. With three data rows after it
		// the file has six lines.
		assertEquals("Function: Cp-D;Range: AUTO;Frequency: 1000 Hz;Level: 1.0 V;Bias: 0.0 V;", lines.get(0));
		assertEquals("Time [s];Cp [F];D []", lines.get(2));
		assertEquals(6, lines.size());
		// The XLSX builder is called directly. Row 0 of its first sheet repeats the settings, with
		// frequency, level and bias in cells 2 to 4.
		Row settings = fx(() -> table.tableToXLSX()).getSheetAt(0).getRow(0);
		assertEquals("Frequency: 1000 Hz", settings.getCell(2).getStringCellValue());
		assertEquals("Level: 1.0 V", settings.getCell(3).getStringCellValue());
		assertEquals("Bias: 0.0 V", settings.getCell(4).getStringCellValue());
	}

	/**
	 * Linear: 1000 to 3000 Hz in steps of 1000 Hz gives 1000, 2000 and 3000 Hz, each sent as a
	 * FREQ command. The logarithmic run then uses start 1, stop 100 and interval 3.
	 */
	@Test
	@Order(2)
	void sweepsTheFrequencyLinearlyAndLogarithmically() throws Exception {
		expand(FrequencySweepControlView.class);
		fxRun(() -> {
			((ChoiceBox<String>) node(FrequencySweepControlView.class, "chbUnit")).setValue("Hz");
			text("spStartFrq", "1000");
			text("spStopFrq", "3000");
			text("spInterval", "1000");
		});
		// This start also clears the logging test's three rows, so the count below belongs to this
		// sweep alone.
		startAndClear(FrequencySweepControlView.class);
		until(() -> rows().size() == 3 && idle(FrequencySweepControlView.class));
		assertEquals(List.of("1000.0", "2000.0", "3000.0"), modes());
		// containsAll ignores order and any commands sent in between.
		assertTrue(lcr.received().containsAll(List.of("FREQ 1000.0HZ", "FREQ 2000.0HZ", "FREQ 3000.0HZ")));
		// the capacitor's reactance falls with the frequency, the inductance takes a larger share
		assertTrue(value(2) > value(0));

		fxRun(() -> {
			((RadioButton) node(FrequencySweepControlView.class, "rdoBtnLog")).setSelected(true);
			text("spStartFrq", "1");
			text("spStopFrq", "100");
			text("spInterval", "3");
		});
		// Commands sent so far. The slice after this index holds only the logarithmic run, so the
		// check below can demand exact order and count.
		int sent = lcr.received().size();
		startAndClear(FrequencySweepControlView.class);
		until(() -> rows().size() >= 3 && idle(FrequencySweepControlView.class));
		// three points in kHz, a decade apart, the stop frequency once and last
		assertEquals(List.of("1000.0", "10000.0", "100000.0"), modes());
		assertEquals(List.of("FREQ 1000.0HZ", "FREQ 10000.0HZ", "FREQ 100000.0HZ"), lcr.received().subList(sent, lcr.received().size())
				.stream().filter(c -> c.startsWith("FREQ ")).collect(Collectors.toList()));
		// Logarithmic mode gives chart 0 a LogAxis as its x axis.
		fxRun(() -> assertTrue(chart(0).getXAxis() instanceof LogAxis));
	}

	/**
	 * Start 0 V, stop 10 V and step 5 V give 0, 5 and 10 V, and the first column header becomes
	 * Voltage.
	 */
	@Test
	@Order(3)
	void sweepsTheBiasVoltage() throws Exception {
		// the meter still measures at the sweep's last frequency; at 1 kHz the capacitance shows
		lcr.handleLine("FREQ 1000");
		expand(BIASSweepControlView.class);
		fxRun(() -> {
			text(BIASSweepControlView.class, "spStartVolt", "0");
			text(BIASSweepControlView.class, "spStopVolt", "10");
			text(BIASSweepControlView.class, "spInterval", "5");
		});
		// Clears the frequency sweep's rows before the bias run fills the table.
		startAndClear(BIASSweepControlView.class);
		until(() -> rows().size() == 3 && idle(BIASSweepControlView.class));
		assertEquals(List.of("0.0", "5.0", "10.0"), modes());
		assertTrue(lcr.received().containsAll(List.of("BIAS:VOLT 0.0V", "BIAS:VOLT 5.0V", "BIAS:VOLT 10.0V")));
		// the ceramic capacitance halves at 10 V
		assertEquals(0.5, value(2) / value(0), 0.02);
		fxRun(() -> assertEquals(List.of("Voltage [V]", "Cp [F]", "D []"), headers()));
	}

	@Test
	@Order(4)
	void keepsTheTableWhenClearingIsRefused() throws Exception {
		// Counts the bias sweep's three rows left by the test before.
		int before = rows().size();
		// answer presses the given button and returns the confirmation's text. Pressing NO must
		// leave the rows untouched.
		later(() -> ((Button) node(BIASSweepControlView.class, "btnClear")).fire());
		assertEquals("Clear Table and Charts?", answer(ButtonType.NO));
		assertEquals(before, rows().size());
		later(() -> ((Button) node(BIASSweepControlView.class, "btnClear")).fire());
		answer(ButtonType.YES);
		until(() -> rows().isEmpty());
		// After a confirmed clear, the start button is enabled again.
		assertFalse(fx(() -> node(BIASSweepControlView.class, "btnStart").isDisabled()));
	}

	/**
	 * ..starts the pane's run and agrees to clear the table the run before filled.
	 */
	private static void startAndClear(Class<? extends com.airhacks.afterburner.views.FXMLView> pane) throws Exception {
		// Fired through later so this thread can answer the clear confirmation that follows.
		later(() -> ((Button) node(pane, "btnStart")).fire());
		answer(ButtonType.YES);
	}

	/**
	 * An enabled start button is what the waits take as the run being over.
	 */
	private static boolean idle(Class<? extends com.airhacks.afterburner.views.FXMLView> pane) throws Exception {
		return !fx(() -> node(pane, "btnStart").isDisabled());
	}

	/**
	 * Shorthand for the frequency sweep pane's spinners.
	 */
	private static void text(String id, String text) {
		text(FrequencySweepControlView.class, id, text);
	}

	/**
	 * Writes the spinner's editor text, as typing would, rather than setting its value factory.
	 */
	private static void text(Class<? extends com.airhacks.afterburner.views.FXMLView> pane, String id, String text) {
		((Spinner<?>) node(pane, id)).getEditor().setText(text);
	}

	@SuppressWarnings("unchecked")
	private static List<LogTableValue> rows() throws Exception {
		// Copied on the FX thread, so the caller iterates a snapshot that a running sweep can't
		// change under it.
		return fx(() -> List.copyOf(table.getTableValues()));
	}

	/**
	 * Modus holds each row's swept quantity as text: seconds, hertz or volts.
	 */
	private static List<String> modes() throws Exception {
		return rows().stream().map(LogTableValue::getModus).collect(Collectors.toList());
	}

	/**
	 * Parses the first measured value of the row; an empty or non-numeric cell throws
	 * NumberFormatException.
	 */
	private static double value(int row) throws Exception {
		return Double.parseDouble(rows().get(row).getValue1());
	}

	/**
	 * Must run on the FX thread. Returns the column titles from left to right.
	 */
	private static List<String> headers() {
		TableView<?> tableView = node(LogTableView.class, "tableView");
		return tableView.getColumns().stream().map(c -> c.getText()).collect(Collectors.toList());
	}

	@SuppressWarnings("unchecked")
	private static LineChart<Number, Number> chart(int index) {
		// Charts are the split pane's items in order. The cast expects every item there to be a
		// LineChart.
		return (LineChart<Number, Number>) ((SplitPane) node(LogTableView.class, "splitPaneCharts")).getItems().get(index);
	}
}
