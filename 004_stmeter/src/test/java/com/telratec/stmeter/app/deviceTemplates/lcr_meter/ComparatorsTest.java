/*
 * Tests three LCR meter panes in a fixed order on the one template and meter that
 * LcrTestSupport.start opens: the bin comparator, the incremental comparator and the ELEMAG
 * logging. Each test expands its pane and sets controls on the JavaFX thread through node. It
 * starts a run with start, which returns once the pane's start button is enabled again. It then
 * checks the commands the meter received, the result table and, for two panes, a file written
 * through the save dialog after a SaveEvent. The tests share the meter, so the bias voltage set on
 * it is put back to 0 before the first test ends.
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
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.airhacks.afterburner.injection.Injector;
import com.airhacks.afterburner.views.FXMLView;
import com.google.common.eventbus.EventBus;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ComparatorControl.ComparatorControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ElemagLogTable.LogTableElemagView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorControl.IncrementalComparatorControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorTable.IncrementalPassFailTableView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.PassAndFailTable.PassAndFailTableView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.PassAndFailTable.PassAndFailTableViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.elemag.LoggingControlelemagView;
import com.telratec.stmeter.events.SaveEvent;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.controlsfx.control.ToggleSwitch;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The comparator with its bins, the incremental comparator and the ELEMAG logging.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ComparatorsTest {

	@BeforeAll
	static void start() throws Exception {
		// Starts the application and opens the LCR template once for all three tests.
		LcrTestSupport.start();
	}

	@Test
	@Order(1)
	void sortsIntoBinsCountsAndExportsXlsx() throws Exception {
		// The pane is expanded before its controls are used.
		expand(ComparatorControlView.class);
		PassAndFailTableViewPresenter bins = presenter(PassAndFailTableView.class);
		// the measurement display beside the comparator: its settings go into the export
		fxRun(() -> ((ToggleSwitch) node(ComparatorControlView.class, "tglSwMeasDisp")).setSelected(true));
		fxRun(() -> {
			((ChoiceBox<String>) node(ComparatorControlView.class, "cmbMode")).setValue("Absolute Tolerance");
			// In absolute tolerance mode the limits are in plain farad, shown as the unit F.
			assertEquals("F", ((Label) node(ComparatorControlView.class, "lblHighLimitUnit")).getText());
			// bin 1 in farad without a prefix, bin 2 in nanofarad
			addBin("1", "", "0", "");
			// Each bin reaches the meter as low,high with its prefix letter kept: bin 1 from 0 to
			// 1 becomes 'COMP:TOL:BIN1 0,1', and bin 2 from 1500 to 2000 nF becomes '1500n,2000n'.
			addBin("2000", "n", "1500", "n");
		});
		// start returns only when the start button is enabled again, so the commands and table
		// checked below are complete.
		start(ComparatorControlView.class, "btnStart");
		assertTrue(lcr.received().contains("COMP:TOL:BIN1 0,1"));
		assertTrue(lcr.received().contains("COMP:TOL:BIN2 1500n,2000n"));
		fxRun(() -> {
			// The measurement falls into bin 1 (0 to 1 F), so it passes there and bin 1's count is
			// 1; row 2, a bin never set, shows '-' as its high limit.
			assertEquals("PASS (Bin 1)", result());
			assertEquals(1, bins.getTableValues().get(0).getCount());
			assertEquals("-", bins.getTableValues().get(2).getHighLimit());
		});
		// bins cleared in the table are cleared in the meter too: nothing left to pass
		fxRun(() -> ((Button) node(ComparatorControlView.class, "btnClear")).fire());
		// With no bins left, the same measurement has nowhere to pass and is judged FAIL.
		start(ComparatorControlView.class, "btnStart");
		fxRun(() -> assertEquals("FAIL", result()));

		// a capacitance of 1 µF lies outside 1.5 to 2 µF, and biased by 10 V (0.5 µF) outside
		// the bins of 0.9 to 1.1 µF
		fxRun(() -> {
			((Button) node(ComparatorControlView.class, "btnClear")).fire();
			((ComboBox<String>) node(ComparatorControlView.class, "cmbBinNo")).setValue("1");
			// Bin number 1 is chosen again after the clear before the 0.9 to 1.1 µF bin is added.
			addBin("1.1", "\u00b5", "0.9", "\u00b5");
		});
		// The bias is set on the meter itself and put back to 0 right after the run, so the later
		// tests measure without bias.
		lcr.handleLine("BIAS:VOLT 10");
		start(ComparatorControlView.class, "btnStart");
		lcr.handleLine("BIAS:VOLT 0");
		fxRun(() -> assertEquals("FAIL", result()));

		Path xlsx = Paths.get("comparator.xlsx").toAbsolutePath();
		// The SaveEvent is posted without waiting because it opens the save dialog; saveAs then
		// types the path into that dialog.
		later(() -> Injector.instantiateModelOrService(EventBus.class).post(new SaveEvent()));
		saveAs(xlsx);
		// Checked layout: the title in A1, the mode in B6, the bin header in A8, and bin 1 in row
		// 9 with high limit '1.1 µF' in column B and count 0 in column D after the failed run.
		try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(xlsx.toFile()))) {
			XSSFSheet sheet = workbook.getSheetAt(0);
			assertEquals("Comparator", sheet.getRow(0).getCell(0).getStringCellValue());
			assertEquals("Absolute Tolerance", sheet.getRow(5).getCell(1).getStringCellValue());
			assertEquals("Bin", sheet.getRow(7).getCell(0).getStringCellValue());
			assertEquals("1.1 \u00b5F", sheet.getRow(8).getCell(1).getStringCellValue());
			assertEquals(0, sheet.getRow(8).getCell(3).getNumericCellValue());
		}
	}

	@Test
	@Order(2)
	void judgesEachSerialNumberAgainstTheLimitsOfItsOwnRun() throws Exception {
		expand(IncrementalComparatorControlView.class);
		// Serial numbers are the prefix plus a counter: SN-1 for the first run and SN-2 for the
		// second.
		fxRun(() -> {
			((TextField) node(IncrementalComparatorControlView.class, "tfSerialNumPrefix")).setText("SN-");
			limits("1.1", "0.9");
		});
		start(IncrementalComparatorControlView.class, "btnStart");
		// The limits go to the meter in farad in scientific form: the low limit 0.9 µF starts with
		// '9.0' and has exponent E-7, followed by the high limit starting '1.1'.
		assertTrue(lcr.received().stream().anyMatch(c -> c.startsWith("COMP:TOL:BIN1 9.0") && c.contains("E-7,1.1")), "limits in farad");

		// limits the wrong way round: the warning is about this run's limits
		fxRun(() -> limits("0.9", "1.1"));
		// The button is fired without waiting because swapped limits bring up a warning that has
		// to be answered first; answer presses YES and returns the warning's text.
		later(() -> ((Button) node(IncrementalComparatorControlView.class, "btnStart")).fire());
		assertEquals("High limit is smaller then low limit!", answer(ButtonType.YES));
		// Answering YES lets the run go on with the swapped limits, so a second row appears.
		until(() -> rows(IncrementalPassFailTableView.class).size() == 2 && idle(IncrementalComparatorControlView.class));
		// Each row keeps the limits of its own run: SN-1 with 0.9 to 1.1 µF passes, and SN-2 with
		// high 0.9 below low 1.1 fails.
		assertArrayEquals(new String[] { "SN-1", "1.1 \u00b5F", "0.9 \u00b5F", "PASS" }, pick(rows(IncrementalPassFailTableView.class).get(0)));
		assertArrayEquals(new String[] { "SN-2", "0.9 \u00b5F", "1.1 \u00b5F", "FAIL" }, pick(rows(IncrementalPassFailTableView.class).get(1)));
		// Column 1 of a row is the measured value in farad, about 1 µF.
		assertEquals(1.0e-6, Double.parseDouble(rows(IncrementalPassFailTableView.class).get(0)[1]), 0.1e-6);
	}

	@Test
	@Order(3)
	void logsOneMeasurementASerialNumberAndExportsCsv() throws Exception {
		expand(LoggingControlelemagView.class);
		// Serial number 7 is the first; each logged measurement advances it by one, giving 7 and 8
		// for two runs.
		fxRun(() -> ((TextField) node(LoggingControlelemagView.class, "tfSerialNum")).setText("7"));
		start(LoggingControlelemagView.class, "btnStart");
		start(LoggingControlelemagView.class, "btnStart");
		until(() -> rows(LogTableElemagView.class).size() == 2);
		assertEquals("7", rows(LogTableElemagView.class).get(0)[0]);
		assertEquals("8", rows(LogTableElemagView.class).get(1)[0]);

		Path csv = Paths.get("elemag.csv").toAbsolutePath();
		later(() -> Injector.instantiateModelOrService(EventBus.class).post(new SaveEvent()));
		saveAs(csv);
		List<String> lines = Files.readAllLines(csv);
		// The function line comes first and the column header is the third line; the fifth line is
		// the second measurement, serial 8, with time 0.0 and a Cp of about 1 µF.
		assertTrue(lines.get(0).startsWith("Function: Cp-D;"));
		assertEquals("Serial number;Time [s];Cp [F];D []", lines.get(2));
		assertTrue(lines.get(4).startsWith("8;0.0;+0.0000010"), lines.get(4));
	}

	/**
	 * ..presses the pane's start button and waits until its run is over.
	 */
	private static void start(Class<? extends FXMLView> pane, String button) throws Exception {
		// Fires the pane's start button, then waits until it is enabled again.
		fxRun(() -> ((Button) node(pane, button)).fire());
		until(() -> idle(pane));
	}

	private static boolean idle(Class<? extends FXMLView> pane) throws Exception {
		// A pane counts as idle when its start button is enabled; this is read on the JavaFX
		// thread.
		return fx(() -> !node(pane, "btnStart").isDisabled());
	}

	/**
	 * Fills the high and low limits with their prefixes and presses Add Bin; an empty prefix means
	 * plain farad. It must run on the JavaFX thread, as node requires.
	 */
	private static void addBin(String high, String highPrefix, String low, String lowPrefix) {
		((Spinner<?>) node(ComparatorControlView.class, "spHighLimit")).getEditor().setText(high);
		((ChoiceBox<String>) node(ComparatorControlView.class, "chbHighLimitUnit")).setValue(highPrefix);
		((Spinner<?>) node(ComparatorControlView.class, "spLowLimit")).getEditor().setText(low);
		((ChoiceBox<String>) node(ComparatorControlView.class, "chbLowLimitUnit")).setValue(lowPrefix);
		((Button) node(ComparatorControlView.class, "btnAddBin")).fire();
	}

	/**
	 * Sets both limits of the incremental comparator, always in µF, without starting a run; it
	 * must run on the JavaFX thread.
	 */
	private static void limits(String high, String low) {
		((Spinner<?>) node(IncrementalComparatorControlView.class, "spHighLimit")).getEditor().setText(high);
		((ChoiceBox<String>) node(IncrementalComparatorControlView.class, "chbHighLimitUnit")).setValue("\u00b5");
		((Spinner<?>) node(IncrementalComparatorControlView.class, "spLowLimit")).getEditor().setText(low);
		((ChoiceBox<String>) node(IncrementalComparatorControlView.class, "chbLowLimitUnit")).setValue("\u00b5");
	}

	private static String result() {
		// The overall verdict label of the pass/fail table, such as 'PASS (Bin 1)' or 'FAIL'.
		return ((Label) node(PassAndFailTableView.class, "lblResult")).getText();
	}

	@SuppressWarnings("unchecked")
	private static List<String[]> rows(Class<? extends FXMLView> view) throws Exception {
		// Copies the items on the JavaFX thread so the test thread can read them afterwards while
		// the table keeps changing.
		return fx(() -> new ArrayList<>(((TableView<String[]>) node(view, "tableView")).getItems()));
	}

	/**
	 * @return serial number, limits and result of an incremental comparator row.
	 */
	private static String[] pick(String[] row) {
		// Columns 0, 3, 4 and 5 hold serial number, high limit, low limit and result; column 1,
		// the measured value, and column 2 are left out.
		return new String[] { row[0], row[3], row[4], row[5] };
	}
}
