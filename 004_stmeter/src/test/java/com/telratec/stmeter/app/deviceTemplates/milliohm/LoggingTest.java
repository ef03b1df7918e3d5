/*
 * Tests the milliohm meter's logging pane against the stub meter, in two ordered tests that share
 * one template and its log table. The first test logs for a set time at a fixed interval and saves
 * the rows as CSV and XLSX. It then declines a clear and logs at the maximum sample rate with
 * absolute times and units. The second starts a long timed run and stops it early. Controls come
 * from the accordion's second pane and the rows from the table in the graphics area.
 */
package com.telratec.stmeter.app.deviceTemplates.milliohm;

import static com.telratec.stmeter.app.deviceTemplates.milliohm.MilliohmTestSupport.confirm;
import static com.telratec.stmeter.app.deviceTemplates.milliohm.MilliohmTestSupport.count;
import static com.telratec.stmeter.app.deviceTemplates.milliohm.MilliohmTestSupport.eventBus;
import static com.telratec.stmeter.app.deviceTemplates.milliohm.MilliohmTestSupport.meter;
import static com.telratec.stmeter.app.deviceTemplates.milliohm.MilliohmTestSupport.openTemplate;
import static com.telratec.stmeter.app.deviceTemplates.milliohm.MilliohmTestSupport.saveAs;
import static com.telratec.stmeter.app.deviceTemplates.milliohm.MilliohmTestSupport.template;
import static com.telratec.stmeter.app.main.AppTestSupport.config;
import static com.telratec.stmeter.app.main.AppTestSupport.fx;
import static com.telratec.stmeter.app.main.AppTestSupport.fxRun;
import static com.telratec.stmeter.app.main.AppTestSupport.waitFor;
import static com.telratec.stmeter.app.main.AppTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LogTable.LogTableValue;
import com.telratec.stmeter.events.SaveEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The second test keeps the 0.5 s interval from the first and starts with rows left in the table.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoggingTest {

	@BeforeAll
	static void open() throws Exception {
		openTemplate();
		// expanding the pane shows the log table and opens the measurement display's window
		fxRun(() -> template.accControlViews.getPanes().get(1).setExpanded(true));
		waitFor(() -> window("Measurement Display") != null && window("Measurement Display").isShowing());
	}

	@AfterAll
	static void close() {
		meter.close();
	}

	@Test
	@Order(1)
	void logsTimedAndAtTheMaxSampleRateAndExportsCSVAndXLSX() throws Exception {
		// Typing into the spinner editors sets a 3 s test time and a 0.5 s interval; the test time
		// is stored in the config at once.
		fxRun(() -> {
			((Spinner<?>) node("spTestTime")).getEditor().setText("3");
			((Spinner<?>) node("spInterval")).getEditor().setText("0.5");
		});
		assertEquals("3", config().getProperty("logging_spTestTime"));

		// timed: a trigger each half second for three seconds, the progress growing meanwhile
		fxRun(() -> fire("btnStart"));
		// Catches the run partway, so progress is seen to grow rather than jump straight to done.
		waitFor(() -> progress() > 0.1 && progress() < 0.9);
		waitFor(() -> !node("btnStart").isDisabled());
		List<LogTableValue> rows = rows();
		// 3 s at 0.5 s gives about six triggers; the range of 5 to 8 rows allows for timer jitter.
		assertTrue(rows.size() >= 5 && rows.size() <= 8, rows.size() + " rows");
		assertTrue(count("TRIG") >= rows.size());
		fxRun(() -> {
			assertEquals(1, progress());
			assertEquals("Time [s]", table().getColumns().get(0).getText());
			assertEquals("R [\u03a9]", table().getColumns().get(1).getText());
		});
		double time = -1;
		for (LogTableValue row : rows) {
			// In timed mode the first column is seconds since start. Each value must be larger
			// than the last and below 3.3 (the 3 s test time plus slack).
			assertTrue(Double.parseDouble(row.getModus()) > time && Double.parseDouble(row.getModus()) < 3.3, row.getModus());
			time = Double.parseDouble(row.getModus());
			assertEquals(0.0121, Double.parseDouble(row.getValue1()), 0.0003);
		}

		Path csv = Paths.get("milliohm-log.csv").toAbsolutePath();
		// Saves through the same SaveEvent the File menu posts. The last argument is 0 for this
		// CSV save and 1 for the XLSX save.
		saveAs(() -> eventBus.post(new SaveEvent()), csv, 0);
		List<String> lines = Files.readAllLines(csv);
		assertEquals("Function: R;Range: AUTO;", lines.get(0));
		assertTrue(lines.get(2).startsWith("Time [s];R [\u03a9];"), lines.get(2));
		assertEquals(rows.size() + 3, lines.size());
		assertEquals(rows.get(0).getModus() + ";" + rows.get(0).getValue1() + ";", lines.get(3));

		Path xlsx = Paths.get("milliohm-log.xlsx").toAbsolutePath();
		saveAs(() -> eventBus.post(new SaveEvent()), xlsx, 1);
		try (XSSFWorkbook workbook = new XSSFWorkbook(xlsx.toFile())) {
			XSSFSheet sheet = workbook.getSheetAt(0);
			assertEquals("Range: AUTO", sheet.getRow(0).getCell(1).getStringCellValue());
			assertEquals("R [\u03a9]", sheet.getRow(3).getCell(1).getStringCellValue());
			// Row 3 holds the headers and data starts at row 4, so the last row index is 3 plus
			// the row count.
			assertEquals(3 + rows.size(), sheet.getLastRowNum());
			assertEquals(rows.get(rows.size() - 1).getValue1(), sheet.getRow(3 + rows.size()).getCell(1).getStringCellValue());
		}

		// clearing asks first: No keeps the rows
		Platform.runLater(() -> fire("btnClear"));
		// Answering No keeps every row.
		confirm(ButtonType.NO);
		assertEquals(rows.size(), rows().size());

		// max sample rate: the meter runs free and sends every reading, absolute times, units in the cells
		fxRun(() -> {
			((CheckBox) node("chbMaxSampleRateLogging")).setSelected(true);
			assertTrue(node("spTestTime").isDisabled() && node("spInterval").isDisabled());
			((RadioButton) node("rdBtnAbsoluteTime")).setSelected(true);
			((CheckBox) node("chbUnitHeaders")).setSelected(true);
		});
		// Counts TRIG before the free run. The count must not change during it, because the meter
		// then sends readings without a trigger.
		long triggers = count("TRIG");
		Platform.runLater(() -> fire("btnStart"));
		// The start asks first because rows remain; Yes goes on.
		confirm(ButtonType.YES);
		waitFor(() -> table().getItems().size() >= 20);
		fxRun(() -> fire("btnStop"));
		// After Stop, waits 300 ms for readings in flight, then checks that another 500 ms adds no
		// rows.
		Thread.sleep(300);
		int logged = rows().size();
		Thread.sleep(500);
		assertEquals(logged, rows().size());
		assertEquals(triggers, count("TRIG"));
		assertTrue(meter.received().containsAll(List.of("FETCH:AUTO ON", "TRIG:SOUR INT")));
		for (LogTableValue row : rows()) {
			// Absolute times run to the second, and unit headers put the unit in each value, as in
			// +12.1 mΩ.
			assertTrue(row.getModus().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), row.getModus());
			assertTrue(row.getValue1().matches("\\+12\\.\\d+ m\u03a9"), row.getValue1());
		}
	}

	@Test
	@Order(2)
	void stopEndsARunEarly() throws Exception {
		// Back to timed mode with 30 s, keeping the 0.5 s interval.
		fxRun(() -> {
			((CheckBox) node("chbMaxSampleRateLogging")).setSelected(false);
			((Spinner<?>) node("spTestTime")).getEditor().setText("30");
		});
		Platform.runLater(() -> fire("btnStart"));
		confirm(ButtonType.YES);
		waitFor(() -> table().getItems().size() >= 2);
		fxRun(() -> fire("btnStop"));
		waitFor(() -> progress() == 1);
		fxRun(() -> assertTrue(!node("btnStart").isDisabled() && node("btnStop").isDisabled()));
		// A full 30 s run at 0.5 s would log about 60 rows; fewer than 10 shows that Stop ended it
		// early.
		assertTrue(rows().size() < 10);
	}

	private static Node node(String id) {
		return template.accControlViews.getPanes().get(1).lookup("#" + id);
	}

	private static void fire(String id) {
		((ButtonBase) node(id)).fire();
	}

	private static double progress() {
		return ((ProgressIndicator) node("pgInd")).getProgress();
	}

	@SuppressWarnings("unchecked")
	private static TableView<LogTableValue> table() {
		return (TableView<LogTableValue>) template.stackPaneGraphics.lookup("#tableView");
	}

	private static List<LogTableValue> rows() throws Exception {
		// The copy is taken on the JavaFX thread, so the test can iterate it while logging keeps
		// adding rows.
		return fx(() -> List.copyOf(table().getItems()));
	}
}
