/*
 * Logs users in and out through the main window of one application started for both tests. The
 * first test has a wrong admin password refused, logs the admin in, has them add a non-admin user
 * op whose entry reaches the config, then logs op in, for whom the user manager is disabled. The
 * second logs out and in again, then locks through the padlock's Lock window and unlocks it, each
 * lock clearing the user until the next login.
 */
package com.telratec.stmeter.app.main;

import static com.telratec.stmeter.app.main.AppTestSupport.config;
import static com.telratec.stmeter.app.main.AppTestSupport.fx;
import static com.telratec.stmeter.app.main.AppTestSupport.fxRun;
import static com.telratec.stmeter.app.main.AppTestSupport.lookup;
import static com.telratec.stmeter.app.main.AppTestSupport.resetConfig;
import static com.telratec.stmeter.app.main.AppTestSupport.startApp;
import static com.telratec.stmeter.app.main.AppTestSupport.waitFor;
import static com.telratec.stmeter.app.main.AppTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserLoginTest {

	/**
	 * Shared by both tests and never reset, so the login state one test leaves is where the other
	 * starts.
	 */
	static MainPresenter main;

	@BeforeAll
	static void start() throws Exception {
		resetConfig();
		main = startApp();
	}

	@Test
	void loginChecksThePasswordAndTheAdminManagesUsers() throws Exception {
		// Whatever the label shows before this login, a refused login must leave it unchanged.
		String before = fx(() -> main.lblUser.getText());
		fxRun(() -> main.menuItemLogin.fire());
		login("admin", "wrong");
		fxRun(() -> {
			// The Login window stays open after a wrong password, so the message is read from it
			// and the next login() finds it still showing.
			assertEquals("Wrong user name or password.", ((Label) lookup(window("Login"), "lblMessage")).getText());
			assertEquals(before, main.lblUser.getText());
		});
		login("admin", "admin");
		fxRun(() -> {
			assertFalse(showing("Login"));
			assertEquals("admin", main.lblUser.getText());
			assertFalse(main.menuItemUserManager.isDisable());
		});
		// The last logged-in user is stored as lastUser.
		assertEquals("admin", config().getProperty("lastUser"));

		fxRun(() -> main.menuItemUserManager.fire());
		waitFor(() -> showing("User manager"));
		fxRun(() -> {
			Stage manager = window("User manager");
			((TextField) lookup(manager, "txtUser")).setText("op");
			((PasswordField) lookup(manager, "pwdPassword")).setText("secret");
			((CheckBox) lookup(manager, "chbAdmin")).setSelected(false);
			((Button) lookup(manager, "btnSave")).fire();
			ListView<String> users = lookup(manager, "listUsers");
			assertEquals("[admin, op]", users.getItems().toString());
			// admin is the logged-in user; removing it is refused, since the list is unchanged
			// afterwards.
			users.getSelectionModel().select("admin");
			((Button) lookup(manager, "btnRemove")).fire();
			assertEquals("[admin, op]", users.getItems().toString());
			((Button) lookup(manager, "btnClose")).fire();
		});
		// The users property holds op's entry after a ";" separator, with the name followed by
		// ":".
		assertTrue(config().getProperty("users").contains(";op:"));

		fxRun(() -> main.menuItemLogin.fire());
		login("op", "secret");
		fxRun(() -> {
			assertEquals("op", main.lblUser.getText());
			// op was saved with chbAdmin cleared, so the user manager item is disabled for them.
			assertTrue(main.menuItemUserManager.isDisable());
		});
	}

	@Test
	void logoutAndThePadlockLockUntilTheNextLogin() throws Exception {
		fxRun(() -> main.menuItemLogout.fire());
		fxRun(() -> {
			assertTrue(main.appLocked.get());
			assertEquals("No user login", main.lblUser.getText());
		});
		login("admin", "admin");
		fxRun(() -> assertFalse(main.appLocked.get()));

		// The padlock label's mouse handler is called directly with a null event, so the handler
		// must not read its event.
		fxRun(() -> main.lblLock.getOnMouseClicked().handle(null));
		waitFor(() -> showing("Lock"));
		fxRun(() -> ((Button) lookup(window("Lock"), "btnToggle")).fire());
		fxRun(() -> {
			assertTrue(main.appLocked.get());
			assertEquals("No user login", main.lblUser.getText());
			// Locking through the padlock also disables the main window's centre.
			assertTrue(main.root.getCenter().isDisabled());
		});
		fxRun(() -> main.lblLock.getOnMouseClicked().handle(null));
		waitFor(() -> showing("Lock"));
		fxRun(() -> {
			Button toggle = lookup(window("Lock"), "btnToggle");
			// While locked the same toggle reads Unlock; firing it leads to the Login window that
			// the next login() waits for.
			assertEquals("Unlock", toggle.getText());
			toggle.fire();
		});
		login("admin", "admin");
		fxRun(() -> {
			assertFalse(main.appLocked.get());
			assertEquals("admin", main.lblUser.getText());
		});
	}

	/**
	 * Waits for the Login window first, then fills both fields and clicks in one JavaFX run.
	 */
	private static void login(String user, String password) throws Exception {
		waitFor(() -> showing("Login"));
		fxRun(() -> {
			Stage login = window("Login");
			((TextField) lookup(login, "txtUser")).setText(user);
			((PasswordField) lookup(login, "pwdPassword")).setText(password);
			((Button) lookup(login, "btnLogin")).fire();
		});
	}

	private static boolean showing(String title) {
		// Null from window() means no window has that title; otherwise it must also be showing.
		return window(title) != null && window(title).isShowing();
	}
}
