/*
 * Connects an ST9201 through the main window and fires the File menu's Exit item, then checks that
 * the launcher thread from startApp ends within 15 s and the serial port is closed.
 */
package com.telratec.stmeter.app.main;

import static com.telratec.stmeter.app.main.AppTestSupport.fxRun;
import static com.telratec.stmeter.app.main.AppTestSupport.instrument;
import static com.telratec.stmeter.app.main.AppTestSupport.port;
import static com.telratec.stmeter.app.main.AppTestSupport.resetConfig;
import static com.telratec.stmeter.app.main.AppTestSupport.startApp;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telratec.stmeter.utils.SerialPortHandler;

import org.junit.jupiter.api.Test;

import stubs.instrument.Instrument;

class ExitTest {

	@Test
	void exitClosesThePortAndEndsTheApplication() throws Exception {
		resetConfig();
		try (Instrument hipot = instrument("ST9201")) {
			MainPresenter main = startApp();
			fxRun(() -> {
				main.cmbDevice.setValue("ST9201");
				main.cmbPort.setValue(port("ST9201").toString());
				main.btnConnect.fire();
			});
			// Checked straight after fxRun, so the connect handler must have opened the port by
			// the time it returns.
			assertTrue(SerialPortHandler.getInstance(0).serialPortOpen);
			fxRun(() -> main.menuItemClose.fire());
			// The timeout makes a hanging exit fail the assertion below instead of blocking the
			// test run.
			AppTestSupport.launcher.join(15000);
			assertFalse(AppTestSupport.launcher.isAlive());
			assertFalse(SerialPortHandler.getInstance(0).serialPortOpen);
		}
	}
}
