/*
 * Drives the LCR meter's test plan editor end to end. It covers the admin gate on the edit
 * buttons, the Add Test Step dialog for five step types, and editing, moving and removing steps.
 * It also checks the plan's automatic save to lcr_last_testplan.tst and saving and loading through
 * file dialogs, including a load that fails. One application and one presenter serve all four
 * tests, which run in declared order, and each later test works on the plan the one before left.
 * Controls are set on the FX thread through fxRun, and waitFor polls for results that arrive
 * later.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl;

import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanTestSupport.fileDialog;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanTestSupport.login;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanTestSupport.pane;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanTestSupport.notice;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanTestSupport.readConfigFile;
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
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.airhacks.afterburner.injection.Injector;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.LCRMeterView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan.TestPlanTableValue;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan.TestPlanView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan.TestPlanViewPresenter;
import com.telratec.stmeter.app.main.MainPresenter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.instrument.Instrument;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TestPlanEditTest {

    static MainPresenter main;
    static Instrument lcr;
    static Stage template;
    /**
     * Presenter of the plan tree that every test edits.
     */
    static TestPlanControlViewPresenter plan;

    @BeforeAll
    static void start() throws Exception {
        resetConfig();
        // The last-plan file holds only the header line of an empty plan named Edit, so start-up
        // loads a known plan.
        writeConfigFile("lcr_last_testplan.tst", "Edit;;\n");
        lcr = instrument("ST2830");
        main = startApp();
        template = openTemplate(LCRMeterView.class, "ST2830", lcr);
        plan = fx(() -> (TestPlanControlViewPresenter) Injector.instantiateModelOrService(TestPlanControlView.class).getPresenter());
        // The plan loads after the presenter exists. The wait ends when the root shows the name
        // Edit.
        waitFor(() -> plan.getRoot() != null && plan.getRoot().getValue().equals("Edit"), 10);
    }

    @AfterAll
    static void stop() {
        lcr.close();
    }

    /**
     * The gate is closed before any login. An operator login disables all four edit buttons and an
     * admin login enables them.
     */
    @Test
    @Order(1)
    void editingIsForAdministratorsOnly() throws Exception {
        assertTrue(fx(TestPlanTestSupport::gateClosed));
        login("operator", false);
        waitFor(() -> editButtons().stream().allMatch(Button::isDisabled), 5);
        login("admin", true);
        waitFor(() -> editButtons().stream().noneMatch(Button::isDisabled), 5);
        login("operator", false);
        waitFor(() -> editButtons().stream().allMatch(Button::isDisabled), 5);
    }

    /**
     * Adds one step of each type and checks the table's type column and the autosaved file. It
     * then edits three steps, moves Wait down, removes Label, and has a new presenter load the
     * result.
     */
    @Test
    @Order(2)
    void buildsEditsSavesAndLoadsAPlanWithEachStepType() throws Exception {
        login("admin", true);
        Stage device = add("tabDeviceTest");
        fxRun(() -> {
            text(device, "txtNameDT", "C1");
            ((ComboBox<String>) lookup(device, "cmbFunctionDT")).setValue("Cp-D");
            spinner(device, "spTimeDT", "2");
            spinner(device, "spHighLimitDT", "1.2");
            ((ChoiceBox<String>) lookup(device, "chbHighLimitUnitDT")).setValue("\u00b5");
            // Typed with a comma, yet saved as 0.9, so the comma is read as the decimal separator.
            spinner(device, "spLowLimitDT", "0,9");
            ((ChoiceBox<String>) lookup(device, "chbLowLimitUnitDT")).setValue("\u00b5");
            ((ComboBox<String>) lookup(device, "cmbSpeedDT")).setValue("FAST");
            ((CheckBox) lookup(device, "chbRepeatDT")).setSelected(true);
            ((Button) lookup(device, "btnAddDeviceTest")).fire();
        });
        Stage pause = add("tabPause");
        fxRun(() -> {
            text(pause, "txtNameTPP", "Wait");
            ((CheckBox) lookup(pause, "chbContinueTPP")).setSelected(true);
            ((Button) lookup(pause, "btnAddPause")).fire();
        });
        Stage field = add("tabProtocolField");
        fxRun(() -> {
            text(field, "txtNamePF", "Order");
            ((CheckBox) lookup(field, "chbStandardValPF")).setSelected(true);
            text(field, "txtStandardValPF", "4711");
            ((Button) lookup(field, "btnAddProtField")).fire();
        });
        Stage barcode = add("tabBarcode");
        fxRun(() -> {
            text(barcode, "txtStepNameBC", "Label");
            text(barcode, "txtNameBC", "Lot");
            ((Spinner<Integer>) lookup(barcode, "spStopIndexBC")).getValueFactory().setValue(3);
            ((Button) lookup(barcode, "btnAddFieldBC")).fire();
            // The second field starts where the first stopped: Lot stops at 3 and Nr at 8, saved
            // as Lot [0-3] and Nr [3-8].
            text(barcode, "txtNameBC", "Nr");
            ((Spinner<Integer>) lookup(barcode, "spStopIndexBC")).getValueFactory().setValue(8);
            ((Button) lookup(barcode, "btnAddFieldBC")).fire();
            ((Button) lookup(barcode, "btnAddBarcode")).fire();
        });
        Stage filename = add("tabFilename");
        fxRun(() -> {
            ((ComboBox<String>) lookup(filename, "cmbGenModeFN")).setValue("Prefix + Number");
            // Prefix cap_ with start 7 and increment 2.
            text(filename, "txtPrefixFN", "cap_");
            ((Spinner<Integer>) lookup(filename, "spNumberFN")).getValueFactory().setValue(7);
            ((Spinner<Integer>) lookup(filename, "spNumberIncFN")).getValueFactory().setValue(2);
            ((Button) lookup(filename, "btnAddFilename")).fire();
        });
        fxRun(() -> {
            // The dialog closes after the last add.
            assertFalse(filename.isShowing());
            assertEquals(List.of("Device: Cp-D", "Pause", "Attribute", "Scan Barcode", "Filename"),
                    rows().stream().map(TestPlanTableValue::getType).collect(Collectors.toList()));
        });
        // No save was pressed: the header line stays first and each step follows as name[type]
        // with its settings in braces. The frequency of 1 kHz was never set here.
        assertEquals("Edit;;\n"
                + "C1[TestOnDeviceStep]\n{\nFunction: Cp-D;\nSwap: false;\nTime: 2 s;\nHigh Limit: 1.2 \u00b5F;\nLow Limit: 0.9 \u00b5F;\n"
                + "Frequency: 1 kHz;\nSpeed: FAST;\nRepeat until passed: true;\n}\n"
                + "Wait[TestPause]\n{\nnull;\n}\n"
                + "Order[TestProtocolAttribut]\n{\nStandard value: 4711;\n}\n"
                + "Label[TestScanBarCode]\n{\nLot [0-3];\nNr [3-8];\n}\n"
                + "Filename[Filename]\n{\nMode: Prefix + Number;\nPrefix: cap_;\nStart: 7;\nIncrement: 2;\n}\n",
                readConfigFile("lcr_last_testplan.tst"));

        // edit: the dialog shows the step as it is
        Stage editDevice = edit("C1");
        fxRun(() -> {
            assertEquals("C1", ((TextField) lookup(editDevice, "txtNameDT")).getText());
            assertEquals("\u00b5", ((ChoiceBox<String>) lookup(editDevice, "chbHighLimitUnitDT")).getValue());
            assertEquals("0.9", ((Spinner<?>) lookup(editDevice, "spLowLimitDT")).getEditor().getText());
            assertTrue(((TabPane) lookup(editDevice, "tabPane")).getTabs().get(1).isDisable());
            spinner(editDevice, "spTimeDT", "3");
            ((Button) lookup(editDevice, "btnAddDeviceTest")).fire();
        });
        Stage editField = edit("Order");
        fxRun(() -> {
            assertEquals("4711", ((TextField) lookup(editField, "txtStandardValPF")).getText());
            text(editField, "txtStandardValPF", "4712");
            ((Button) lookup(editField, "btnAddProtField")).fire();
        });
        Stage editFilename = edit("Filename");
        fxRun(() -> {
            text(editFilename, "txtPrefixFN", "ind_");
            ((Button) lookup(editFilename, "btnAddFilename")).fire();
        });
        // Before this the order is C1, Wait, Order, Label, Filename. Moving Wait down swaps it
        // with Order, and removing Label leaves C1, Order, Wait, Filename in tree and table alike.
        select("Wait");
        fxRun(() -> ((Button) pane("btnDown")).fire());
        select("Label");
        fxRun(() -> ((Button) pane("btnRemove")).fire());
        List<String> steps = List.of("C1", "Order", "Wait", "Filename");
        fxRun(() -> {
            assertEquals(steps, names(plan.getRoot()));
            assertEquals(steps, rows().stream().map(TestPlanTableValue::getName).collect(Collectors.toList()));
        });
        String saved = readConfigFile("lcr_last_testplan.tst");
        // The three edits reach the autosaved file, which is passed as the failure message.
        assertTrue(saved.contains("Time: 3 s;") && saved.contains("Standard value: 4712;") && saved.contains("Prefix: ind_;") && !saved.contains("Label"), saved);

        // the next start loads the plan saved last
        TestPlanControlViewPresenter next = fx(() -> (TestPlanControlViewPresenter) new TestPlanControlView().getPresenter());
        // A new view builds its own presenter, which loads the autosaved plan; four children mark
        // the load as done.
        waitFor(() -> next.getRoot() != null && next.getRoot().getChildren().size() == 4, 10);
        fxRun(() -> {
            assertEquals("Edit", next.getRoot().getValue());
            assertEquals(steps, names(next.getRoot()));
            for (int i = 0; i < steps.size(); i++) {
                // Each step's child items, its detail lines, must match between the two trees as
                // well.
                assertEquals(names((TreeItem<?>) plan.getRoot().getChildren().get(i)), names((TreeItem<?>) next.getRoot().getChildren().get(i)));
            }
        });
    }

    @Test
    @Order(3)
    void savesAndLoadsThePlanThroughTheFileDialogs() throws Exception {
        // Deleting any earlier file first lets the existence check below prove that this save
        // wrote it.
        Path plans = Files.createDirectories(Paths.get("plans")).toAbsolutePath();
        Path file = plans.resolve("Saved.tst");
        Files.deleteIfExists(file);
        fileDialog(() -> ((Button) pane("btnSaveTestPlan")).fire(), file, false);
        waitFor(() -> Files.exists(file) && Files.size(file) > 0, 10);
        String saved = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // The dialog save writes the steps only: the autosave text without its Edit;; header.
        assertEquals(readConfigFile("lcr_last_testplan.tst").replace("Edit;;\n", ""), saved);
        // The chosen directory becomes lastPath in the config.
        waitFor(() -> plans.toString().equals(config().getProperty("lastPath")), 5);

        // Loading names the root after the file without its extension, Saved.
        fileDialog(() -> ((Button) pane("btnLoadTestPlan")).fire(), file, true);
        waitFor(() -> plan.getRoot().getValue().equals("Saved"), 10);
        fxRun(() -> {
            assertEquals(List.of("C1", "Order", "Wait", "Filename"), names(plan.getRoot()));
            // C1's third detail line, after Function and Swap, shows the edited time.
            assertEquals("Time: 3 s", names((TreeItem<?>) plan.getRoot().getChildren().get(0)).get(2));
        });
    }

    @Test
    @Order(4)
    void aBrokenStepEndsTheLoadAndKeepsTheStepsBeforeIt() throws Exception {
        // The file holds Order with an empty settings line, then Filename whose start is not a
        // number, then Wait.
        writeConfigFile("lcr_last_testplan.tst", "Broken;;\nOrder[TestProtocolAttribut]\n{\n;\n}\n"
                + "Filename[Filename]\n{\nMode: Prefix + Number;\nPrefix: x;\nStart: one;\nIncrement: 1;\n}\n"
                + "Wait[TestPause]\n{\nContinue after: 2 s;\n}\n");
        TestPlanControlViewPresenter next = fx(() -> (TestPlanControlViewPresenter) new TestPlanControlView().getPresenter());
        // The load stops at Filename and shows the number parser's message in an Error notice.
        // Only Order, read before it, stays in the tree.
        waitFor(() -> notice("Error", "For input string: \"one\""), 10);
        fxRun(() -> {
            assertEquals("Broken", next.getRoot().getValue());
            assertEquals(List.of("Order"), names(next.getRoot()));
        });
        // the later tests' applications start with a plan that loads
        writeConfigFile("lcr_last_testplan.tst", "Edit;;\n");
    }

    /**
     * The four buttons the admin gate switches.
     */
    private static List<Button> editButtons() {
        return List.of("btnAdd", "btnRemove", "btnNewTestPlan", "btnSaveTestPlan").stream()
                .map(id -> (Button) pane(id)).collect(Collectors.toList());
    }

    /**
     * ..opens the Add Test Step dialog on the tab.
     */
    private static Stage add(String tab) throws Exception {
        // Fires Add, waits for the dialog titled Add Test Step and selects the tab with the given
        // id; get() fails the test when no tab has that id.
        fxRun(() -> ((Button) pane("btnAdd")).fire());
        Stage dialog = shown("Add Test Step");
        fxRun(() -> {
            TabPane tabs = lookup(dialog, "tabPane");
            tabs.getSelectionModel().select(tabs.getTabs().stream().filter(t -> t.getId().equals(tab)).findFirst().get());
        });
        return dialog;
    }

    /**
     * Edit opens the same dialog, titled Add Test Step, filled from the selected step.
     */
    private static Stage edit(String step) throws Exception {
        select(step);
        fxRun(() -> ((Button) pane("btnEdit")).fire());
        return shown("Add Test Step");
    }

    /**
     * Selects the first top-level item whose value equals the step name; get() throws when none
     * does.
     */
    private static void select(String step) throws Exception {
        fxRun(() -> plan.treeView.getSelectionModel().select(plan.getRoot().getChildren().stream()
                .filter(item -> ((TreeItem<?>) item).getValue().equals(step)).findFirst().get()));
    }

    private static void text(Stage dialog, String id, String text) {
        ((TextField) lookup(dialog, id)).setText(text);
    }

    /**
     * Sets the editor text, as typing would.
     */
    private static void spinner(Stage dialog, String id, String text) {
        ((Spinner<?>) lookup(dialog, id)).getEditor().setText(text);
    }

    @SuppressWarnings("unchecked")
    private static List<TestPlanTableValue> rows() {
        // Rows of the plan table, read from the injected view's presenter.
        return ((TestPlanViewPresenter<TestPlanTableValue>) Injector.instantiateModelOrService(TestPlanView.class).getPresenter())
                .getTableValues();
    }

    /**
     * Child values as text; String.valueOf turns a null value into "null".
     */
    private static List<String> names(TreeItem<?> item) {
        return item.getChildren().stream().map(child -> String.valueOf(child.getValue())).collect(Collectors.toList());
    }
}
