/*
 * Starts the application with the shipped config and checks the main window as it first appears:
 * its scene root is the presenter's root, the five menus hold their items in order and English is
 * selected. The device box offers the listed models with "Choose Device" showing, the baud rate is
 * 9600, the port box is editable, and the status reads Disconnected beside a Connect button.
 */
package com.telratec.stmeter.app.main;

import static com.telratec.stmeter.app.main.AppTestSupport.fxRun;
import static com.telratec.stmeter.app.main.AppTestSupport.resetConfig;
import static com.telratec.stmeter.app.main.AppTestSupport.startApp;
import static com.telratec.stmeter.app.main.AppTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.Test;

class StartTest {

	@Test
	void opensTheMainWindowWithItsMenusAndDevices() throws Exception {
		resetConfig();
		MainPresenter main = startApp();
		fxRun(() -> {
			assertSame(main.root, window("Meter").getScene().getRoot());
			assertEquals(List.of("Save as...", "Exit"), texts(main.menuFile.getItems()));
			assertEquals(List.of("Language"), texts(main.menuSettings.getItems()));
			assertEquals(List.of("English", "Deutsch"), texts(main.menuLanguage.getItems()));
			assertEquals(List.of("Login", "Logout", "User manager", "Settings"), texts(main.menuUser.getItems()));
			assertEquals(List.of("Help", "About", "Licence"), texts(main.menuHelp.getItems()));
			assertTrue(main.menuItemEnglish.isSelected());
			// containsAll lets the box offer further devices, while the menu lists above, compared
			// with equals, must match exactly and in order.
			assertTrue(main.cmbDevice.getItems().containsAll(List.of("ST2826", "ST2827", "ST2830", "ST2830_ST177x", "ST2515", "ST9201", "ST9201S")));
			assertEquals("Choose Device", main.cmbDevice.getValue());
			assertEquals("9600", main.cmbBaudrate.getValue());
			assertTrue(main.cmbPort.isEditable());
			assertEquals("Disconnected", main.lblStatus.getText());
			assertEquals("Connect", main.btnConnect.getText());
		});
	}

	/**
	 * Menu items aren't nodes, so AppTestSupport.text can't reach them; this maps each item to its
	 * text.
	 */
	private static List<String> texts(List<MenuItem> items) {
		return items.stream().map(MenuItem::getText).collect(Collectors.toList());
	}
}
