/*
 * Exercises the LCR meter's measurement display pane against the instrument object lcr. It covers
 * reading the instrument's settings into the controls, single and continuous triggering, PNG
 * export, and what happens when the link or the serial port goes away. The three tests share one
 * application and run in declared order. The second closes lcr and the third closes serial port 0,
 * so each depends on what ran before. handleLine applies a command to lcr directly, without the
 * application sending it.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter;

import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.LcrTestSupport.expand;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.LcrTestSupport.lcr;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.LcrTestSupport.later;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.LcrTestSupport.node;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.LcrTestSupport.saveAs;
import static com.telratec.stmeter.app.deviceTemplates.lcr_meter.LcrTestSupport.until;
import static com.telratec.stmeter.app.main.AppTestSupport.fx;
import static com.telratec.stmeter.app.main.AppTestSupport.fxRun;
import static com.telratec.stmeter.app.main.AppTestSupport.waitFor;
import static com.telratec.stmeter.app.main.AppTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.airhacks.afterburner.injection.Injector;
import com.google.common.eventbus.EventBus;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDispControl.MeasDispControlView;
import com.telratec.stmeter.events.NotConnectedToSerialPortEvent;
import com.telratec.stmeter.events.SaveEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MeasurementDisplayTest {

	@BeforeAll
	static void start() throws Exception {
		LcrTestSupport.start();
	}

	/**
	 * Expected defaults are Cp-D, AUTO range and MED speed at 1000 Hz, and Cp-D at 1 kHz reads in
	 * µF. After reading back Ls-Q at 100 kHz the unit becomes µH.
	 */
	@Test
	@Order(1)
	void readsTheSettingsBackTriggersOnceAndContinuouslyAndExportsPng() throws Exception {
		expand(MeasDispControlView.class);
		fxRun(() -> {
			assertEquals("Cp-D", this.<ComboBox<String>>display("cmbFunction").getValue());
			assertEquals("AUTO", this.<ComboBox<String>>display("cmbRange").getValue());
			assertEquals("MED", this.<ComboBox<String>>display("cmbSpeed").getValue());
			assertEquals("1000", this.<Spinner<Double>>display("spFrequency").getEditor().getText());
			assertEquals("Cp", this.<Label>display("lblFunction1").getText());
		});
		trigger();
		// Polls until the unit label shows the reading that the trigger brought.
		waitFor(() -> this.<Label>display("lblMeasValue1Unit").getText().equals("\u00b5F"));

		// the instrument's settings change at its front panel; Read settings brings them over
		lcr.handleLine("FUNC:IMP lsq");
		lcr.handleLine("FREQ 100000");
		fxRun(() -> ((Button) node(MeasDispControlView.class, "btnSync")).fire());
		fxRun(() -> {
			assertEquals("Ls-Q", this.<ComboBox<String>>display("cmbFunction").getValue());
			assertEquals("100000", this.<Spinner<Double>>display("spFrequency").getEditor().getText());
		});
		trigger();
		waitFor(() -> this.<Label>display("lblMeasValue1Unit").getText().equals("\u00b5H"));
		// The reading at 100 kHz, kept to compare with the one at 50 kHz.
		double unbiased = fx(this::shown);

		// a single trigger measures again, at the frequency now set
		lcr.handleLine("FREQ 50000");
		trigger();
		// Any change of the shown value ends the wait; its direction is checked next.
		waitFor(() -> shown() != unbiased);
		assertTrue(fx(this::shown) < unbiased, "the capacitance takes more of the reading at a lower frequency");

		// continuous triggering
		int triggers = count("*TRG");
		// Automatic mode must send TRIG:SOUR INT and more than five *TRG commands beyond the count
		// before.
		fxRun(() -> ((RadioButton) node(MeasDispControlView.class, "rbtnAutomatic")).setSelected(true));
		until(() -> count("*TRG") > triggers + 5);
		assertTrue(lcr.received().contains("TRIG:SOUR INT"));
		fxRun(() -> ((RadioButton) node(MeasDispControlView.class, "rbtnManual")).setSelected(true));
		int stopped = count("*TRG");
		// Within 300 ms of the switch to manual, at most one more *TRG may appear.
		Thread.sleep(300);
		assertTrue(count("*TRG") <= stopped + 1);
		// lastIndexOf compares the newest of each command: BUS sent after INT means bus triggering
		// was restored.
		assertTrue(lcr.received().lastIndexOf("TRIG:SOUR BUS") > lcr.received().lastIndexOf("TRIG:SOUR INT"));

		// File > Save as... writes the display as PNG
		Path png = Paths.get("measurement_display.png").toAbsolutePath();
		later(() -> bus().post(new SaveEvent()));
		saveAs(png);
		// ImageIO.read returns null when no reader recognises the file, so a non-null result means
		// a readable image.
		assertNotNull(ImageIO.read(png.toFile()));
	}

	@Test
	@Order(2)
	void readingTheSettingsEndsWhenTheInstrumentStopsAnswering() throws Exception {
		// the link drops: the queries get no answer, and the progress dialog closes after their wait
		lcr.close();
		// When fxRun returns, no window titled Progress may remain.
		fxRun(() -> ((Button) node(MeasDispControlView.class, "btnSync")).fire());
		fxRun(() -> assertNull(window("Progress")));
	}

	@Test
	@Order(3)
	void asksToConnectWhenTheInstrumentIsGone() throws Exception {
		// Closing port 0 and posting the event put the template in its disconnected state, which
		// disables the container of the read-settings controls.
		SerialPortHandler.getInstance(0).closeSerialPort();
		fxRun(() -> {
			bus().post(new NotConnectedToSerialPortEvent());
			assertTrue(((Button) node(MeasDispControlView.class, "btnSync")).getParent().isDisabled());
			// the pane's read-settings action, as the Read button would run it once enabled
			((com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDispControl.MeasDispControlViewPresenter) Injector
					.instantiateModelOrService(MeasDispControlView.class).getPresenter()).handleGetParameters();
			// The graphics stack gains a second child carrying the connect prompt; lookup("Text")
			// finds its Text node by the CSS type selector.
			StackPane graphics = ((LCRMeterPresenter) Injector.instantiateModelOrService(LCRMeterView.class).getPresenter()).stackPaneGraphics;
			assertEquals(2, graphics.getChildren().size());
			assertEquals("Please connect to the device!", ((Text) graphics.getChildren().get(1).lookup("Text")).getText());
		});
	}

	private static EventBus bus() {
		return Injector.instantiateModelOrService(EventBus.class);
	}

	/**
	 * Generic lookup in the display view; a wrong type argument fails at the cast in the caller.
	 */
	private <T extends javafx.scene.Node> T display(String id) {
		return node(MeasDispView.class, id);
	}

	/**
	 * Parses the main reading label, which must hold a bare number without unit.
	 */
	private double shown() {
		return Double.parseDouble(this.<Label>display("lblMeasValue1").getText());
	}

	private static void trigger() throws Exception {
		fxRun(() -> ((Button) node(MeasDispControlView.class, "btnTrigger")).fire());
	}

	/**
	 * Counts exact matches only, so a command with arguments never counts as *TRG.
	 */
	private static int count(String command) {
		return (int) lcr.received().stream().filter(command::equals).count();
	}
}
