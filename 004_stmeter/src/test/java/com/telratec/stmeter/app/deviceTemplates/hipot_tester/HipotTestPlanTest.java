/*
 * Drives the running application end to end against a stub ST9201S hipot tester. The setup writes
 * a saved test plan, turns on automatic PDF, XLSX and CSV export into a protocols folder, opens
 * the hipot template and waits for its start-up exchange. The tests run in order and share the
 * static instrument, template and plan presenter. The first logs in as admin, adds a step with
 * channel settings, runs the plan and checks the results, the commands sent and the three exported
 * files. The second depends on those results: it checks that refusing to clear them keeps them and
 * sends no start command.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester;

import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanTestSupport.answer;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanTestSupport.header;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanTestSupport.hipotStep;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanTestSupport.login;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanTestSupport.shown;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanTestSupport.waitFor;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanTestSupport.writeConfigFile;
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
import com.google.common.eventbus.EventBus;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan.HPTestPlanTableValue;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan.HPTestPlanView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan.HPTestPlanViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog.HPAddTestDialogView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog.HPAddTestDialogViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.HPTestPlanControlView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.HPTestPlanControlViewPresenter;
import com.telratec.stmeter.events.SetDeviceNameEvent;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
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
class HipotTestPlanTest {

    /**
     * The saved plan has its name line, three steps built by hipotStep (the Insulation step with a
     * 5 GΩ low limit), and a file-name rule with prefix run_, start 1 and increment 1, so the
     * first run exports run_1.*.
     */
    static final String PLAN = "Hipot run;;\n"
            + hipotStep("Withstand", "AC", "1000 V", "1 mA", "0 mA", false)
            + hipotStep("Leads", "AC", "1000 V", "0.4 mA", "0 mA", true)
            + hipotStep("Insulation", "IR", "500 V", "0 G\u03a9", "5 G\u03a9", false)
            + "Filename[HPFilename]\n{\nMode: Prefix + Number;\nPrefix: run_;\nStart: 1;\nIncrement: 1;\n}\n";
    /**
     * Set once in start and read by both ordered tests, so the second test sees what the first one
     * left behind.
     */
    static Instrument hipot;
    static Stage template;
    static HPTestPlanControlViewPresenter plan;
    static Path protocols;

    @BeforeAll
    static void start() throws Exception {
        // Relative to the working directory, then made absolute, because the export path setting
        // is built from it plus a trailing slash.
        protocols = Files.createDirectories(Paths.get("protocols-hipot")).toAbsolutePath();
        // Keys and values alternate. All three formats are exported automatically, with the header
        // file from the test support.
        resetConfig("protocolAutoExport", "true", "protocolAutoExportPath", protocols + "/", "protocolAutoExportPDF", "true",
                "protocolAutoExportXLSX", "true", "protocolAutoExportCSV", "true", "protocolHeaderPath", header().toString());
        // Written before startApp so that the plan file is in place when the template opens.
        writeConfigFile("hipot_last_testplan.tst", PLAN);
        hipot = instrument("ST9201S");
        startApp();
        template = openTemplate(HipotTesterView.class, "ST9201S", hipot);
        // Chooses the device by event, as the main window does when a device is picked.
        fxRun(() -> Injector.instantiateModelOrService(EventBus.class).post(new SetDeviceNameEvent("ST9201S")));
        plan = fx(() -> (HPTestPlanControlViewPresenter) Injector.instantiateModelOrService(HPTestPlanControlView.class).getPresenter());
        // The control pane counts as ready once its root exists and has four children.
        waitFor(() -> plan.getRoot() != null && plan.getRoot().getChildren().size() == 4, 10);
        // Setup ends only after the stub has been asked ":SYST:CCHK?" and no Progress window is
        // open, so the tests do not race the template's start-up exchange.
        waitFor(() -> hipot.received().contains(":SYST:CCHK?") && window("Progress") == null, 15);
    }

    @AfterAll
    static void stop() {
        hipot.close();
    }

    @Test
    @Order(1)
    void addsAStepWithItsChannelsAndRunsThePlan() throws Exception {
        // Logs in as admin before the plan is edited.
        login("admin", true);
        fxRun(() -> ((Button) lookup(template, "btnAdd")).fire());
        Stage dialog = shown("Add Test Step");
        fxRun(() -> assertTrue(lookup(dialog, "btnChannels").isVisible()));
        fxRun(() -> ((Button) lookup(dialog, "btnChannels")).fire());
        Stage channels = shown("Channels");
        // Only CH1 and CH3 are changed, so the string checked below keeps LOW for the other six
        // channels and lists all eight in order.
        fxRun(() -> {
            ((ChoiceBox<String>) lookup(channels, "chbCH1")).setValue("HIGH");
            ((ChoiceBox<String>) lookup(channels, "chbCH3")).setValue("OFF");
            ((Button) lookup(channels, "btnOk")).fire();
        });
        HPAddTestDialogViewPresenter add = fx(() -> (HPAddTestDialogViewPresenter) Injector.instantiateModelOrService(HPAddTestDialogView.class).getPresenter());
        assertEquals("CH1=HIGH,CH2=LOW,CH3=OFF,CH4=LOW,CH5=LOW,CH6=LOW,CH7=LOW,CH8=LOW", add.getChannels());
        fxRun(() -> {
            // The prompt proposes the next step number as the name. The test replaces it with
            // "Cable", a level of 1000 V and a time of 1 s.
            assertEquals("Step 4", ((TextField) lookup(dialog, "txtNameDT")).getPromptText());
            ((TextField) lookup(dialog, "txtNameDT")).setText("Cable");
            ((Spinner<?>) lookup(dialog, "spVoltDT")).getEditor().setText("1000");
            ((Spinner<?>) lookup(dialog, "spTimeDT")).getEditor().setText("1");
            ((Button) lookup(dialog, "btnAddDeviceTest")).fire();
        });
        // The new step is entry 4 of the plan's steps, and its tenth child holds the channel line.
        fxRun(() -> assertEquals("Channel: CH1=HIGH,CH2=LOW,CH3=OFF,CH4=LOW,CH5=LOW,CH6=LOW,CH7=LOW,CH8=LOW",
                ((TreeItem<?>) plan.getTestSteps().get(4)).getChildren().get(9).getValue()));

        fxRun(() -> ((Button) lookup(template, "btnStart")).fire());
        // The run stops at the second row with REPEAT TEST. The test then hands the stub the line
        // ":SYST:OFFSET 1" through handleLine, after which the run is expected to go on to its
        // end.
        waitFor(() -> row(1).getResult().equals("REPEAT TEST"), 20);
        hipot.handleLine(":SYST:OFFSET 1");
        Path csv = protocols.resolve("run_1.csv");
        // An existing run_1.pdf together with an enabled Start button marks the end of the run and
        // its export.
        waitFor(() -> Files.exists(protocols.resolve("run_1.pdf")) && !lookup(template, "btnStart").isDisabled(), 40);

        fxRun(() -> {
            // Only Insulation fails, because its 2 GΩ reading lies under its 5 GΩ low limit.
            assertEquals(List.of("PASS", "PASS", "FAIL", "PASS", "PASS"),
                    rows().stream().map(HPTestPlanTableValue::getResult).collect(Collectors.toList()));
            assertEquals("0.47124 mA", row(0).getMaxValue());
            assertEquals("1000.0 V", row(0).getMaxVoltage());
            assertEquals("0.31416 mA", row(4).getMaxValue());
            assertEquals("2 G\u03a9", row(2).getMinValue());
        });
        // Each reading starts with its time in seconds. With a test time of 1 s, there must be
        // more than three readings and the last must fall between 0.8 and 3 s.
        List<Number[]> series = row(0).getMeasVals();
        assertTrue(series.size() > 3);
        double last = series.get(series.size() - 1)[0].doubleValue();
        assertTrue(last > 0.8 && last < 3, "the readings are taken over the test time of 1 s, the last at " + last + " s");
        // Limits go out in SI units: 0.4 mA is sent as 4.0E-4, and the 5 GΩ low limit is expected
        // as the text of the double 5 / 1e-9 rather than a written-out number.
        assertTrue(hipot.received().containsAll(List.of(":SOUR:SAFE:STEP 1:AC:LEV 1000", ":SOUR:SAFE:STEP 1:AC:LIM:HIGH 4.0E-4",
                ":SOUR:SAFE:STEP 1:IR:LIM:LOW " + 5 / 0.000000001, ":SOUR:SAFE:STEP 1:AC:CHAN 1:HIGH", ":SOUR:SAFE:STEP 1:AC:CHAN 3:OFF")));

        // The CSV must have five lines, each with as many comma-split fields as the first.
        List<String> lines = Files.readAllLines(csv, StandardCharsets.UTF_8);
        assertEquals(5, lines.size());
        for (String line : lines) {
            assertEquals(lines.get(0).split(",").length, line.split(",").length, line);
        }
        // The last line is the added step: plan name, step name, mode, time, voltage, the two
        // limits and the result, each quoted.
        assertTrue(lines.get(4).startsWith("\"Hipot run\",\"Cable\",\"AC\",\"1 s\",\"1000 V\",\"1 mA\",\"0 mA\",\"PASS\""), lines.get(4));
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(protocols.resolve("run_1.xlsx").toFile()))) {
            List<String> cells = new java.util.ArrayList<>();
            // Every cell of the first sheet is read with getStringCellValue, which throws for a
            // numeric cell, so the export must write text cells.
            for (Row row : workbook.getSheetAt(0)) {
                for (Cell cell : row) {
                    cells.add(cell.getStringCellValue());
                }
            }
            assertTrue(cells.containsAll(List.of("Testplan: Hipot run", "Insulation", "FAIL", "Cable", "1000 V")), cells.toString());
        }
        try (PDDocument pdf = PDDocument.load(protocols.resolve("run_1.pdf").toFile())) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("Testplan: Hipot run") && text.contains("Leads") && text.contains("User: admin"), text);
            // The first PDF page must carry exactly one image.
            assertEquals(1, ((PDPage) pdf.getDocumentCatalog().getAllPages().get(0)).getResources().getImages().size());
        }
    }

    @Test
    @Order(2)
    void decliningToClearTheResultsKeepsThemAndDoesNotStart() throws Exception {
        // Counts the start commands so far. After declining, the count must not grow.
        long starts = hipot.received().stream().filter(":SOUR:SAFE:START"::equals).count();
        // the question blocks the button's action, so the button is pressed without waiting
        Platform.runLater(() -> ((Button) lookup(template, "btnStart")).fire());
        // Refuses the question about clearing the earlier results.
        answer("Confirmation", null, ButtonType.NO);
        fxRun(() -> {
            // The earlier FAIL is still there and Stop stays disabled, so no run began.
            assertEquals("FAIL", row(2).getResult());
            assertTrue(lookup(template, "btnStop").isDisabled());
        });
        // Gives any start command time to reach the stub before the counts are compared.
        Thread.sleep(1500);
        assertEquals(starts, hipot.received().stream().filter(":SOUR:SAFE:START"::equals).count());
    }

    /**
     * The rows are read anew on each call from the presenter of the plan view held by the
     * injector.
     */
    private static List<HPTestPlanTableValue> rows() {
        return ((HPTestPlanViewPresenter) Injector.instantiateModelOrService(HPTestPlanView.class).getPresenter()).getTableValues();
    }

    private static HPTestPlanTableValue row(int index) {
        return rows().get(index);
    }
}
