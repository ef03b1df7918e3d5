/*
 * Tests the milliohm meter's measurement display, the accordion's first pane, against the stub
 * meter. It checks the readings and units, the settings sent and read back, manual and automatic
 * triggering and the PNG save. It also checks the disconnected state and a sync that the meter
 * never answers. The three tests share one template and meter and set no order. So each one first
 * expands the pane, and the two that cut the link connect again before they end.
 */
package com.telratec.stmeter.app.deviceTemplates.milliohm;

import static com.telratec.stmeter.app.deviceTemplates.milliohm.MilliohmTestSupport.connect;
import static com.telratec.stmeter.app.deviceTemplates.milliohm.MilliohmTestSupport.count;
import static com.telratec.stmeter.app.deviceTemplates.milliohm.MilliohmTestSupport.disconnect;
import static com.telratec.stmeter.app.deviceTemplates.milliohm.MilliohmTestSupport.eventBus;
import static com.telratec.stmeter.app.deviceTemplates.milliohm.MilliohmTestSupport.meter;
import static com.telratec.stmeter.app.deviceTemplates.milliohm.MilliohmTestSupport.node;
import static com.telratec.stmeter.app.deviceTemplates.milliohm.MilliohmTestSupport.openTemplate;
import static com.telratec.stmeter.app.deviceTemplates.milliohm.MilliohmTestSupport.saveAs;
import static com.telratec.stmeter.app.deviceTemplates.milliohm.MilliohmTestSupport.template;
import static com.telratec.stmeter.app.main.AppTestSupport.fx;
import static com.telratec.stmeter.app.main.AppTestSupport.fxRun;
import static com.telratec.stmeter.app.main.AppTestSupport.instrument;
import static com.telratec.stmeter.app.main.AppTestSupport.waitFor;
import static com.telratec.stmeter.app.main.AppTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.SaveEvent;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MeasurementDisplayTest {

	@BeforeAll
	static void open() throws Exception {
		openTemplate();
	}

	@AfterAll
	static void close() {
		// Closes whatever meter the shared field holds, which may be the one the third test put
		// back.
		meter.close();
	}

	@Test
	void showsReadingsSendsSettingsReadsThemBackTriggersAndExportsPNG() throws Exception {
		// expanding the pane reads the meter's settings and takes a reading
		expandMeasurementDisplay();
		waitFor(() -> text("lblMeasValue1Unit").equals("m\u03a9") && !text("lblMeasValue1").isEmpty());
		fxRun(() -> {
			assertEquals("R", text("lblFunction1"));
			assertEquals(12.1, Double.parseDouble(text("lblMeasValue1")), 0.3);
			// The six combo values read from the meter on expansion, in the order settings() joins
			// them.
			assertEquals("R AUTO MED SLOW AUTO ON", settings());
		});

		fxRun(() -> {
			value("cmbFunction", "R-T");
			value("cmbRange", "200m");
			value("cmbSpeed", "SLOW2");
			value("cmbMeasMode", "FAST");
			value("cmbTrigDelay", "0");
			value("cmbDisp", "OFF");
		});
		// Each selection is sent as one command, for example R-T as FUNC:IMP RT and display OFF as
		// DISP:STAT OFF.
		waitFor(() -> meter.received().containsAll(java.util.List.of("FUNC:IMP RT", "FUNC:IMP:RES:RANG 200m", "APER SLOW2",
				"FUNC:MEASMODE FAST", "TRIG:DEL 0", "DISP:STAT OFF")));
		fxRun(() -> ((Button) node("btnSync")).fire());
		// Sync reads back from the meter exactly the values just set.
		fxRun(() -> assertEquals("R-T 200m SLOW2 FAST 0 OFF", settings()));

		// the manual trigger takes one reading: resistance and temperature
		long triggers = count("*TRG");
		// Clears the second value so the wait below can only see the new reading.
		fxRun(() -> ((Label) node("lblMeasValue2")).setText(""));
		fxRun(() -> ((Button) node("btnTrigger")).fire());
		waitFor(() -> !text("lblMeasValue2").isEmpty());
		// One manual trigger sends exactly one *TRG.
		assertEquals(triggers + 1, count("*TRG"));
		fxRun(() -> {
			assertEquals("T", text("lblFunction2"));
			assertEquals("\u00b0C", text("lblMeasValue2Unit"));
			assertEquals(23, Double.parseDouble(text("lblMeasValue2")), 1.5);
		});

		// the automatic trigger takes readings until manual is chosen again
		fxRun(() -> ((RadioButton) node("rbtnAutomatic")).setSelected(true));
		fxRun(() -> assertTrue(node("btnTrigger").isDisabled()));
		// More than five further triggers show that the automatic loop is running.
		waitFor(() -> count("*TRG") > triggers + 5);
		fxRun(() -> ((RadioButton) node("rbtnManual")).setSelected(true));
		// After switching back to manual, waits out any trigger in flight, then checks that the
		// next 300 ms send none.
		Thread.sleep(300);
		long stopped = count("*TRG");
		Thread.sleep(300);
		assertEquals(stopped, count("*TRG"));
		fxRun(() -> assertFalse(node("btnTrigger").isDisabled()));

		// File > Save as writes the display as PNG
		Path png = Paths.get("milliohm-display.png").toAbsolutePath();
		saveAs(() -> eventBus.post(new SaveEvent()), png, 0);
		BufferedImage image = ImageIO.read(png.toFile());
		// The PNG must be as wide as the display root, within 2 px.
		assertEquals(fx(() -> node("root").getLayoutBounds().getWidth()), image.getWidth(), 2);
	}

	@Test
	void withoutTheMeterTheButtonsAreOffAndTheDisplayAsksToConnect() throws Exception {
		expandMeasurementDisplay();
		disconnect();
		fxRun(() -> assertTrue(node("btnBox").isDisabled()));

		// Collapsing and expanding again rebuilds the display while disconnected.
		fxRun(() -> template.accControlViews.getPanes().get(0).setExpanded(false));
		expandMeasurementDisplay();
		fxRun(() -> {
			assertEquals(2, template.stackPaneGraphics.getChildren().size());
			Text message = (Text) ((VBox) template.stackPaneGraphics.getChildren().get(1)).getChildren().get(0);
			assertEquals("Please connect to the device!", message.getText());
			assertTrue(template.stackPaneGraphics.getChildren().get(0).getEffect() instanceof GaussianBlur);
		});

		// connecting again takes the notice away and the buttons on
		connect();
		// After connect(), the connect event is posted by hand.
		fxRun(() -> eventBus.post(new ConnectedToSerialPortEvent()));
		fxRun(() -> {
			assertFalse(node("btnBox").isDisabled());
			assertTrue(template.stackPaneGraphics.getChildren().stream().noneMatch(child -> child instanceof VBox));
		});
	}

	@Test
	void readingTheSettingsEndsWhenTheMeterStopsAnswering() throws Exception {
		expandMeasurementDisplay();
		// the link drops: the queries get no answer, and the progress dialog closes after their wait
		meter.close();
		try {
			fxRun(() -> ((Button) node("btnSync")).fire());
			// By the time the sync call returns, no Progress window is left.
			fxRun(() -> assertNull(window("Progress")));
		} finally {
			// Puts a new stub meter into the shared field and reconnects, so the other tests and
			// the cleanup find a working one.
			MilliohmTestSupport.meter = instrument("ST2515");
			disconnect();
			connect();
			fxRun(() -> eventBus.post(new ConnectedToSerialPortEvent()));
		}
	}

	private static void expandMeasurementDisplay() throws Exception {
		fxRun(() -> template.accControlViews.getPanes().get(0).setExpanded(true));
	}

	private static String text(String id) {
		return ((Label) node(id)).getText();
	}

	@SuppressWarnings("unchecked")
	private static void value(String id, String value) {
		((ComboBox<String>) node(id)).setValue(value);
	}

	private static String settings() {
		// String.valueOf turns an unset combo into "null".
		return String.join(" ", java.util.stream.Stream.of("cmbFunction", "cmbRange", "cmbSpeed", "cmbMeasMode", "cmbTrigDelay", "cmbDisp")
				.map(id -> String.valueOf(((ComboBox<?>) node(id)).getValue())).toArray(String[]::new));
	}
}
