/*
 * Runs a DC bias sweep on the LCR template with an external current source on the second serial
 * port. Setup opens the template and switches its presenter to external-source mode. It then
 * connects port handler 1 to a second Instrument and posts ConnectedToBothDevicesEvent. The one
 * test fills the list of bias currents and checks that a non-numeric entry is refused. It then
 * runs the sweep, checks the inductance table and the commands the source received, and saves the
 * table as CSV.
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
import static com.telratec.stmeter.app.main.AppTestSupport.instrument;
import static com.telratec.stmeter.app.main.AppTestSupport.port;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.airhacks.afterburner.injection.Injector;
import com.google.common.eventbus.EventBus;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter_ext_source.functionPanes.DCBias.DCBiasPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter_ext_source.functionPanes.DCBias.DCBiasView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter_ext_source.functionPanes.DCBiasControl.DCBiasControlView;
import com.telratec.stmeter.events.ConnectedToBothDevicesEvent;
import com.telratec.stmeter.events.SaveEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.instrument.Instrument;

/**
 * The LCR meter with an external DC bias current source (ST2830_ST177x): the source on the second
 * port, the DC bias pane.
 */
class DcBiasSweepTest {

	/**
	 * The current source; its received() lists the commands the sweep sent to it.
	 */
	static Instrument source;

	@BeforeAll
	static void start() throws Exception {
		LcrTestSupport.start();
		source = instrument("ST1778A");
		// what the main window does for ST2830_ST177x: the DC bias pane, the second port
		fxRun(() -> ((LCRMeterPresenter) Injector.instantiateModelOrService(LCRMeterView.class).getPresenter()).setExternal_source(true));
		// Handler 1 is the second port, opened at 9600 baud; the returned pair's key tells whether
		// the connection was made.
		assertTrue(SerialPortHandler.getInstance(1).connectOrDisconnectToSerialPort("ST1778A", port("ST1778A").toString(), 9600).getKey());
		// Posted on the JavaFX thread, as the main window would after connecting both ports.
		fxRun(() -> Injector.instantiateModelOrService(EventBus.class).post(new ConnectedToBothDevicesEvent()));
	}

	@AfterAll
	static void stop() {
		// The port is closed before the Instrument behind it.
		SerialPortHandler.getInstance(1).closeSerialPort();
		source.close();
	}

	@Test
	void sweepsTheBiasCurrentOfTheSourceAndExportsCsv() throws Exception {
		// Ls-Q at 100 kHz is set on the meter itself, and the CSV title then names Ls-Q.
		lcr.handleLine("FUNC:IMP lsq");
		lcr.handleLine("FREQ 100000");
		expand(DCBiasControlView.class);
		fxRun(() -> {
			ListView<String> currents = node(DCBiasControlView.class, "listBIASValues");
			// The list is cleared first so that only 0 and 3 are swept.
			currents.getItems().clear();
			add("0");
			add("3");
		});
		// a current that is no number is refused
		later(() -> add("3 A"));
		// OK dismisses the refusal, and the list stays at 0 and 3.
		answer(ButtonType.OK);
		fxRun(() -> assertEquals(List.of("0", "3"), ((ListView<String>) node(DCBiasControlView.class, "listBIASValues")).getItems()));

		fxRun(() -> ((Button) node(DCBiasControlView.class, "btnStart")).fire());
		DCBiasPresenter table = presenter(DCBiasView.class);
		// The sweep is over when both currents have a row and the start button is enabled again.
		until(() -> fx(() -> table.getTableValues().size() == 2 && !node(DCBiasControlView.class, "btnStart").isDisabled()));
		List<String[]> rows = fx(() -> new ArrayList<>(table.getTableValues()));
		// Currents come back as doubles, so '0' and '3' show as '0.0' and '3.0'.
		assertEquals("0.0", rows.get(0)[0]);
		assertEquals("3.0", rows.get(1)[0]);
		// 3 A halve the inductance of the coil
		double unbiased = Double.parseDouble(rows.get(0)[1]);
		// The unbiased Ls is about 97.5 µH, and 3 A must bring it below 0.55 times that.
		assertEquals(97.5e-6, unbiased, 1e-6);
		assertTrue(Double.parseDouble(rows.get(1)[1]) < 0.55 * unbiased);
		// Each current reaches the source as a PARA:CURR line, alongside *STA and *STO.
		assertTrue(source.received().containsAll(List.of("PARA:CURR 0.0", "PARA:CURR 3.0", "*STA", "*STO")));

		Path csv = Paths.get("dcbias.csv").toAbsolutePath();
		later(() -> Injector.instantiateModelOrService(EventBus.class).post(new SaveEvent()));
		saveAs(csv);
		List<String> lines = Files.readAllLines(csv);
		assertEquals("DC bias sweep: Ls-Q", lines.get(0));
		assertEquals("Current [A];Ls [H];Q []", lines.get(2));
		// Five lines: the title, one more line, the header and one row per current.
		assertEquals(5, lines.size());
	}

	/**
	 * Types a current and presses Add. It must run on the JavaFX thread, as node requires, and it
	 * is called through later when a refusal dialog will open.
	 */
	private static void add(String current) {
		((TextField) node(DCBiasControlView.class, "txtNewValue")).setText(current);
		((Button) node(DCBiasControlView.class, "btnAdd")).fire();
	}
}
