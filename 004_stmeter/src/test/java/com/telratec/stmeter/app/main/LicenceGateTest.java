/*
 * Starts with a stored key the application refuses and follows the gate through the main window:
 * the No licence notice, a centre that stays disabled even after a device is chosen, and the
 * Licence window showing the stored key and rejecting a newly entered one without storing it. A
 * logout followed by an admin login then unlocks the application while the centre stays disabled.
 */
package com.telratec.stmeter.app.main;

import static com.telratec.stmeter.app.main.AppTestSupport.config;
import static com.telratec.stmeter.app.main.AppTestSupport.fx;
import static com.telratec.stmeter.app.main.AppTestSupport.fxRun;
import static com.telratec.stmeter.app.main.AppTestSupport.lookup;
import static com.telratec.stmeter.app.main.AppTestSupport.resetConfig;
import static com.telratec.stmeter.app.main.AppTestSupport.startApp;
import static com.telratec.stmeter.app.main.AppTestSupport.text;
import static com.telratec.stmeter.app.main.AppTestSupport.waitFor;
import static com.telratec.stmeter.app.main.AppTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

class LicenceGateTest {

	@Test
	void noKeyOpensTheDeviceArea() throws Exception {
		// The stored key is one the application rejects, so the gate closes at start.
		resetConfig("key", "ABCD-EFGH-1234");
		MainPresenter main = startApp();
		// Waits until the notice window exists and shows the refusal text.
		waitFor(() -> window("No licence") != null && text(window("No licence")).contains("No valid licence"));
		fxRun(() -> assertTrue(main.root.getCenter().isDisabled()));

		// the chosen device's template stays disabled
		fxRun(() -> main.cmbDevice.setValue("ST9201"));
		// Choosing a device puts its template in the centre, which must still be disabled.
		fxRun(() -> assertTrue(main.root.getCenter().isDisabled()));

		// the Licence window shows the stored key and refuses an entered one
		fxRun(() -> main.menuItemLicence.fire());
		waitFor(() -> window("Licence") != null && window("Licence").isShowing());
		fxRun(() -> {
			TextField key = lookup(window("Licence"), "txtKey");
			assertEquals("ABCD-EFGH-1234", key.getText());
			key.setText("1111-2222-3333-4444");
			((Button) lookup(window("Licence"), "btnActivate")).fire();
			// Read in the same JavaFX run as the click, so the button's handler sets the message
			// before it returns.
			assertEquals("This licence key is not valid.", ((Label) lookup(window("Licence"), "lblMessage")).getText());
			assertTrue(main.root.getCenter().isDisabled());
			((Button) lookup(window("Licence"), "btnClose")).fire();
		});
		// The refused key is not written: the config still holds the one given to resetConfig.
		assertEquals("ABCD-EFGH-1234", config().getProperty("key"));

		// logging out and in again unlocks the application but not the device area
		fxRun(() -> main.menuItemLogout.fire());
		waitFor(() -> window("Login") != null && window("Login").isShowing());
		fxRun(() -> {
			((TextField) lookup(window("Login"), "txtUser")).setText("admin");
			((PasswordField) lookup(window("Login"), "pwdPassword")).setText("admin");
			((Button) lookup(window("Login"), "btnLogin")).fire();
		});
		fxRun(() -> {
			assertEquals("admin", main.lblUser.getText());
			assertFalse(main.appLocked.get());
			assertTrue(main.root.getCenter().isDisabled());
		});
		// About still has not opened by itself.
		assertNull(fx(() -> window("About")));
	}
}
