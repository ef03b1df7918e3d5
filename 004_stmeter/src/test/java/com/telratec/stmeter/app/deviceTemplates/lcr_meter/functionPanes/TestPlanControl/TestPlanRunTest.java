/*
 * Runs an LCR-meter test plan through the app against a stub meter, with four ordered tests
 * sharing one app, plan and protocol folder. start writes the config and the plan file, opens the
 * meter template and logs in. The first test edits the export settings. The others start the plan,
 * answer its dialogs through TestPlanTestSupport, and check the result table and the CSV, XLSX and
 * PDF protocols. The bias reset at the end of the second test leaves the repeated step failing
 * again for the fourth.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl;

import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanTestSupport.answer;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanTestSupport.header;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanTestSupport.login;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanTestSupport.pane;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanTestSupport.shown;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanTestSupport.waitFor;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanTestSupport.writeConfigFile;
import static com.telratec.stmeter.app.main.AppTestSupport.config;
import static com.telratec.stmeter.app.main.AppTestSupport.fx;
import static com.telratec.stmeter.app.main.AppTestSupport.fxRun;
import static com.telratec.stmeter.app.main.AppTestSupport.instrument;
import static com.telratec.stmeter.app.main.AppTestSupport.lookup;
import static com.telratec.stmeter.app.main.AppTestSupport.openTemplate;
import static com.telratec.stmeter.app.main.AppTestSupport.resetConfig;
import static com.telratec.stmeter.app.main.AppTestSupport.startApp;
import static com.telratec.stmeter.app.main.AppTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.airhacks.afterburner.injection.Injector;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.LCRMeterView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan.TestPlanTableValue;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan.TestPlanView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan.TestPlanViewPresenter;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.instrument.Instrument;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TestPlanRunTest {

    /**
     * The plan as a .tst file, with eight steps in table order: Order, Serial, Cap ok, Cap low,
     * Wait, Confirm, Biased (row 6) and Filename. Serial cuts the barcode by index ranges, so
     * "AB1234567" gives Lot "AB1" and Nr "234". Filename then names the protocols AB1_234. The
     * meter's reading passes Cap ok (0.9 to 1.2 µF) and fails Cap low (0.5 to 0.8 µF).
     */
    static final String PLAN = "LCR run;;\nOrder[TestProtocolAttribut]\n{\n;\n}\nSerial[TestScanBarCode]\n{\nLot [0-3];\nNr [3-6];\n}\n"
            + step("Cap ok", "1.2", "0.9", false) + step("Cap low", "0.8", "0.5", false)
            + "Wait[TestPause]\n{\nContinue after: 1 s;\n}\nConfirm[TestPause]\n{\n;\n}\n"
            + step("Biased", "0.6", "0.4", true) + "Filename[Filename]\n{\nMode: Barcode;\nBarcode step: Serial;\n}\n";
    static Instrument lcr;
    static Stage template;
    static Path protocols;

    @BeforeAll
    static void start() throws Exception {
        // Made absolute so the config value and the path the settings dialog shows compare as
        // plain strings.
        protocols = Files.createDirectories(Paths.get("protocols-lcr")).toAbsolutePath();
        // Arguments alternate key and value. The export path ends with a separator, the form the
        // first test expects in the dialog and, after saving, in the config.
        resetConfig("protocolAutoExport", "true", "protocolAutoExportPath", protocols + File.separator, "protocolAutoExportPDF", "true",
                "protocolAutoExportXLSX", "true", "protocolAutoExportCSV", "true", "protocolHeaderPath", header().toString());
        writeConfigFile("lcr_last_testplan.tst", PLAN);
        lcr = instrument("ST2830");
        startApp();
        template = openTemplate(LCRMeterView.class, "ST2830", lcr);
        // Reads the presenter on the JavaFX thread from the injector's instance of the control
        // view, the same call pane() uses to look up nodes.
        TestPlanControlViewPresenter plan = fx(() -> (TestPlanControlViewPresenter) Injector.instantiateModelOrService(TestPlanControlView.class)
                .getPresenter());
        // Polls for up to 10 s until the pane's root exists and holds eight children, before it is
        // expanded.
        waitFor(() -> plan.getRoot() != null && plan.getRoot().getChildren().size() == 8, 10);
        fxRun(() -> ((TitledPane) Injector.instantiateModelOrService(TestPlanControlView.class).getView()).setExpanded(true));
        // Logs in as a non-admin user called Tester, the user name that ends each protocol line.
        login("Tester", false);
    }

    @AfterAll
    static void stop() {
        lcr.close();
    }

    @Test
    @Order(1)
    void exportSettingsShowTheProtocolSettingsAndStoreThem() throws Exception {
        // Searches every menu of the main window for the Export Settings item and fires it; get()
        // throws if no menu has one.
        fxRun(() -> ((MenuBar) window("Meter").getScene().lookup(".menu-bar")).getMenus().stream().flatMap(menu -> menu.getItems().stream())
                .filter(item -> "Export Settings".equals(item.getText())).findFirst().get().fire());
        Stage settings = shown("Export Settings");
        waitFor(() -> ((TextField) lookup(settings, "txtAutoExportPath")).getText().equals(protocols + File.separator), 5);
        fxRun(() -> {
            assertTrue(((CheckBox) lookup(settings, "chbAutoExportCSV")).isSelected());
            assertEquals(header().toString(), ((TextField) lookup(settings, "txtHeaderPath")).getText());
            ((TextField) lookup(settings, "txtAutoExportPath")).setText(protocols.toString());
            ((CheckBox) lookup(settings, "chbShowTime")).setSelected(false);
            ((Button) lookup(settings, "btnSave")).fire();
            assertTrue(!settings.isShowing());
        });
        // The path was typed without a trailing separator, yet the config holds it with one.
        assertEquals(protocols + File.separator, config().getProperty("protocolAutoExportPath"));
        assertEquals("false", config().getProperty("protocolShowTime"));
    }

    @Test
    @Order(2)
    void runsThePlanAgainstTheMeterAndExportsItsProtocol() throws Exception {
        // Platform.runLater returns at once, which leaves the test thread free to answer the
        // dialogs the run opens in turn.
        Platform.runLater(() -> ((Button) pane("btnStart")).fire());
        // The order gets 4711, the barcode AB1234567 and the Confirm pause OK; the Wait step goes
        // on by itself after 1 s.
        answer("Protocol field", "4711", ButtonType.OK);
        answer("Barcode", "AB1234567", ButtonType.OK);
        answer("Paused", null, ButtonType.OK);
        // While the Biased reading stays outside 0.4 to 0.6 µF, row 6 shows REPEAT TEST.
        waitFor(() -> rows().get(6).getResult().equals("REPEAT TEST"), 20);
        // After this line reaches the stub, the repeated step goes on to pass (row 6 reads PASS
        // below).
        lcr.handleLine("BIAS:VOLT 10");
        // The start button must also be enabled again, which marks the run as over; the file
        // existing alone is not enough.
        waitFor(() -> Files.exists(protocols.resolve("AB1_234.csv")) && !pane("btnStart").isDisabled(), 20);

        fxRun(() -> {
            assertEquals(List.of("PASS", "PASS", "PASS", "FAIL", "PASS", "PASS", "PASS", "PASS"),
                    rows().stream().map(TestPlanTableValue::getResult).collect(Collectors.toList()));
            // Limits are shown with their unit, so Cap ok's high limit ends in " F".
            assertTrue(rows().get(2).getMaxValue().endsWith(" F"), rows().get(2).getMaxValue());
        });
        // The steps' Cp-D function, 1 kHz and FAST speed reach the meter as these commands,
        // together with the comparator setup.
        assertTrue(lcr.received().containsAll(List.of("COMP ON", "COMP:MODE ATOL", "FUNC:IMP cpd", "FREQ 1KHZ", "APER FAST")));
        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());

        List<String> lines = Files.readAllLines(protocols.resolve("AB1_234.csv"), StandardCharsets.UTF_8);
        // A header line plus one line for each device step: Cap ok, Cap low and Biased.
        assertEquals(4, lines.size());
        for (String line : lines) {
            // Each line must split on commas into as many fields as the header.
            assertEquals(lines.get(0).split(",").length, line.split(",").length, line);
        }
        assertTrue(lines.get(2).startsWith("\"LCR run\",\"Cap low\",\"Cp-D\",\"0.5 s\",\"0.8 \u00b5F\",\"0.5 \u00b5F\",\"FAIL\""), lines.get(2));
        // The Cap low line also holds today's date in yyyy/MM/dd form. It ends with user, order,
        // lot and number.
        assertTrue(lines.get(2).contains(",\"" + today + "\",") && lines.get(2).endsWith(",\"Tester\",\"4711\",\"AB1\",\"234\""), lines.get(2));
        // getStringCellValue throws on numeric cells in POI, so this also requires every exported
        // cell to be text.
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(protocols.resolve("AB1_234.xlsx").toFile()))) {
            List<String> cells = new ArrayList<>();
            for (Row row : workbook.getSheetAt(0)) {
                for (Cell cell : row) {
                    cells.add(cell.getStringCellValue());
                }
            }
            assertTrue(cells.containsAll(List.of("Test Protocol", today, "Order: ", "4711", "Biased", "Cp-D", "FAIL")), cells.toString());
        }
        try (PDDocument pdf = PDDocument.load(protocols.resolve("AB1_234.pdf").toFile())) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("Testplan: LCR run") && text.contains("Date: " + today) && text.contains("Order: 4711")
                    && text.contains("Lot: AB1") && text.contains("Cap low"), text);
            // The first page carries exactly one image, the header picture set in start.
            assertEquals(1, ((PDPage) pdf.getDocumentCatalog().getAllPages().get(0)).getResources().getImages().size());
        }
        // Sets the bias back so that Biased repeats again in later runs, which the fourth test
        // relies on.
        lcr.handleLine("BIAS:VOLT 0");
    }

    @Test
    @Order(3)
    void cancellingAPauseEndsTheRunAfterItAndExportsWhatRan() throws Exception {
        Platform.runLater(() -> ((Button) pane("btnStart")).fire());
        // The later starts first open a Confirmation dialog; Yes goes on with the run.
        answer("Confirmation", null, ButtonType.YES);
        answer("Protocol field", "4712", ButtonType.OK);
        answer("Barcode", "CD9876543", ButtonType.OK);
        // Cancelling the Confirm pause leaves Biased unrun ("-"), yet Filename still names the
        // files CD9_876.
        answer("Paused", null, ButtonType.CANCEL);
        waitFor(() -> Files.exists(protocols.resolve("CD9_876.csv")) && !pane("btnStart").isDisabled(), 20);
        fxRun(() -> assertEquals(List.of("PASS", "PASS", "PASS", "FAIL", "PASS", "PASS", "-", "PASS"),
                rows().stream().map(TestPlanTableValue::getResult).collect(Collectors.toList())));
        List<String> lines = Files.readAllLines(protocols.resolve("CD9_876.csv"), StandardCharsets.UTF_8);
        // Still four lines, even though Biased did not run.
        assertEquals(4, lines.size());
        assertTrue(lines.get(1).endsWith(",\"Tester\",\"4712\",\"CD9\",\"876\""), lines.get(1));
    }

    @Test
    @Order(4)
    void stopDuringARepeatedStepEndsTheRun() throws Exception {
        Platform.runLater(() -> ((Button) pane("btnStart")).fire());
        answer("Confirmation", null, ButtonType.YES);
        answer("Protocol field", "4713", ButtonType.OK);
        answer("Barcode", "EF1234567", ButtonType.OK);
        answer("Paused", null, ButtonType.OK);
        // The same repeating state as in the second test, this time with the bias at 0, so it does
        // not end by passing.
        waitFor(() -> rows().get(6).getResult().equals("REPEAT TEST"), 20);
        fxRun(() -> ((Button) pane("btnStop")).fire());
        // Stopping while the step repeats turns its result to FAIL.
        waitFor(() -> rows().get(6).getResult().equals("FAIL"), 10);
    }

    /**
     * Builds one Cp-D step of 0.5 s at 1 kHz and FAST speed. For example, step("Cap low", "0.8",
     * "0.5", false) gives High Limit: 0.8 µF, Low Limit: 0.5 µF and Repeat until passed: false.
     */
    static String step(String name, String high, String low, boolean repeat) {
        return name + "[TestOnDeviceStep]\n{\nFunction: Cp-D;\nSwap: false;\nTime: 0.5 s;\nHigh Limit: " + high + " \u00b5F;\nLow Limit: " + low
                + " \u00b5F;\nFrequency: 1 kHz;\nSpeed: FAST;\nRepeat until passed: " + repeat + ";\n}\n";
    }

    /**
     * Returns the plan view's live table list. Read it on the JavaFX thread, as the waitFor
     * conditions and fxRun blocks here do.
     */
    @SuppressWarnings("unchecked")
    private static List<TestPlanTableValue> rows() {
        return ((TestPlanViewPresenter<TestPlanTableValue>) Injector.instantiateModelOrService(TestPlanView.class).getPresenter())
                .getTableValues();
    }
}
