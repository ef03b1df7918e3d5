/*
 * Drives the hipot tester's Device Settings window end to end against an Instrument that the test
 * both primes and inspects. Setup feeds the tester its settings through handleLine and writes a
 * one-step test plan of 0.5 s. It then starts the app and waits for the first settings read,
 * counted by the ':SYST:CCHK?' queries the Instrument receives. The three tests run in order and
 * share state: the first leaves start delays of 0 s and 0.3 s, the second runs the plan with them,
 * and the third changes the tester behind the window and reopens it.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.DeviceSettings;

import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanTestSupport.hipotStep;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanTestSupport.login;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanTestSupport.notice;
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
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.airhacks.afterburner.injection.Injector;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.HipotTesterView;

import java.util.List;

import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.instrument.Instrument;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceSettingsTest {

    static Instrument hipot;
    static Stage template;
    static DeviceSettingsViewPresenter settings;

    @BeforeAll
    static void start() throws Exception {
        resetConfig();
        // The plan file is written before startApp so it is in place when the template opens; the
        // replace turns the step's 1 s test time into 0.5 s, the step the second test starts.
        writeConfigFile("hipot_last_testplan.tst", "Short;;\n" + hipotStep("Half a second", "DC", "500 V", "1 mA", "0 mA", false)
                .replace("Time: 1 s", "Time: 0.5 s"));
        hipot = instrument("ST9201");
        // The settings reach the tester before the app connects, so only the read made on
        // connecting can bring them into the window, as the first test checks.
        for (String setting : List.of(":SYST:RJUD 1", ":SYST:GCON 0.5", ":SYST:FAIL CONT", ":SYST:SDLY1 0.4", ":SYST:SDLY2 0.4",
                ":SYST:DMODE P/F")) {
            hipot.handleLine(setting);
        }
        startApp();
        template = openTemplate(HipotTesterView.class, "ST9201", hipot);
        // The test reads and sets this presenter's controls directly, always on the JavaFX thread
        // through fx and fxRun.
        settings = fx(() -> (DeviceSettingsViewPresenter) Injector.instantiateModelOrService(DeviceSettingsView.class).getPresenter());
        // Setup is done only once exactly one settings read has reached the tester and its
        // progress window has closed.
        waitFor(() -> reads() == 1 && window("Progress") == null, 15);
    }

    @AfterAll
    static void stop() {
        hipot.close();
    }

    @Test
    @Order(1)
    void readsTheTestersSettingsOnConnectingAndWritesThemBack() throws Exception {
        fxRun(() -> {
            assertTrue(settings.chbAutoRange.isSelected());
            assertTrue(settings.chbRampJudge.isSelected());
            assertFalse(settings.chbGFI.isSelected());
            assertTrue(settings.rdBtnVal.isSelected());
            assertEquals("0.5", settings.spGRCont.getEditor().getText());
            assertEquals("CONT", settings.cmbAfterFail.getValue());
            assertEquals("0.4", settings.spStartDelay.getEditor().getText());
            assertEquals("P/F", settings.cmbDispMode.getValue());
            assertEquals("DATA", settings.cmbArcMode.getValue());
            // 800 is SDLY1 0.4 s plus SDLY2 0.4 s in milliseconds; with 0 s and 0.3 s set below it
            // becomes 300.
            assertEquals(800, settings.getStartDelay());
        });

        login("admin", true);
        open();
        fxRun(() -> {
            settings.chbGFI.setSelected(true);
            settings.cmbArcMode.setValue("LEVEL");
            settings.rdBtnKEY.setSelected(true);
            settings.spStartDelay.getEditor().setText("0");
            settings.spStartDelay2.getEditor().setText("0.3");
            settings.btnSet.fire();
        });
        // received() holds the lines the tester got, and containsAll ignores their order and any
        // other lines.
        assertTrue(hipot.received().containsAll(List.of(":SYST:GFI 1", ":SYST:ARC LEVEL", ":SYST:GCON KEY", ":SYST:SDLY1 0",
                ":SYST:SDLY2 0.3", ":SYST:FAIL CONT", ":SYST:CCHK 0")));
        // Pressing Set closes the window.
        fxRun(() -> assertFalse(window("Device Settings") != null));

        // what the window shows when it opens again is read from the tester
        fxRun(() -> {
            // These changes are made while the window is closed and are never sent, so reopening
            // must replace them with what the tester holds.
            settings.cmbArcMode.setValue("DATA");
            settings.rdBtnOFF.setSelected(true);
            settings.spStartDelay2.getEditor().setText("0");
        });
        open();
        fxRun(() -> {
            assertEquals("LEVEL", settings.cmbArcMode.getValue());
            assertTrue(settings.rdBtnKEY.isSelected());
            assertEquals("0.3", settings.spStartDelay2.getEditor().getText());
            // 0 s plus 0.3 s gives 300 ms, the delay the next test starts the plan with.
            assertEquals(300, settings.getStartDelay());
            window("Device Settings").close();
        });
    }

    @Test
    @Order(2)
    void aStartDelayLongerThanTheTestStopsThePlan() throws Exception {
        // Starts the 0.5 s plan with the delays left by the first test, so this test depends on
        // that one having run.
        fxRun(() -> ((Button) lookup(template, "btnStart")).fire());
        waitFor(() -> notice("Error", "Meas. delay too high for test step!"), 15);
        // The start button is enabled again once the plan has been stopped.
        waitFor(() -> !lookup(template, "btnStart").isDisabled(), 10);
        // The pause gives a late start command time to arrive, so its absence below counts.
        Thread.sleep(1500);
        assertFalse(hipot.received().contains(":SOUR:SAFE:START"));
    }

    @Test
    @Order(3)
    void settingsTurnedOffOnTheTesterShowOffWhenTheWindowOpensAgain() throws Exception {
        // These lines change the tester directly, behind the application, so only a fresh read on
        // opening can show them.
        for (String setting : List.of(":SYST:WRAN 0", ":SYST:RJUD 0", ":SYST:PJDG 5")) {
            hipot.handleLine(setting);
        }
        open();
        fxRun(() -> {
            assertFalse(settings.chbAutoRange.isSelected());
            assertFalse(settings.chbRampJudge.isSelected());
            assertEquals("5", settings.spPreJudge.getEditor().getText());
            window("Device Settings").close();
        });
    }

    /**
     * Each settings read sends one ':SYST:CCHK?', so this count is the number of reads the tester
     * has seen.
     */
    private static long reads() {
        return hipot.received().stream().filter(":SYST:CCHK?"::equals).count();
    }

    /**
     * ..opens Device Settings and waits until it has read the tester's settings.
     */
    private static void open() throws Exception {
        // Counting before pressing makes the wait below require a new read, not just any read so
        // far.
        long before = reads();
        fxRun(() -> ((Button) lookup(template, "btnOpenDeviceSettings")).fire());
        waitFor(() -> reads() == before + 1 && window("Progress") == null && window("Device Settings") != null, 15);
    }
}
