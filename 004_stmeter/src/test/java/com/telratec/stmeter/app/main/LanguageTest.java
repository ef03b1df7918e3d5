/*
 * Selecting the German or English menu item relabels the main window's menus, connect button,
 * status and device placeholder at once and stores the language as "language" in the config. A new
 * MainView built after the switch starts in the stored language.
 */
package com.telratec.stmeter.app.main;

import static com.telratec.stmeter.app.main.AppTestSupport.config;
import static com.telratec.stmeter.app.main.AppTestSupport.fx;
import static com.telratec.stmeter.app.main.AppTestSupport.fxRun;
import static com.telratec.stmeter.app.main.AppTestSupport.resetConfig;
import static com.telratec.stmeter.app.main.AppTestSupport.startApp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LanguageTest {

	@Test
	void switchesToGermanAndBackAndRemembersIt() throws Exception {
		resetConfig();
		MainPresenter main = startApp();
		// setSelected without fire is enough: the switch follows the menu item's selection.
		fxRun(() -> main.menuItemDeutsch.setSelected(true));
		fxRun(() -> {
			assertEquals("Datei", main.menuFile.getText());
			assertEquals("Beenden", main.menuItemClose.getText());
			assertEquals("Sprache", main.menuLanguage.getText());
			assertEquals("Benutzerverwaltung", main.menuItemUserManager.getText());
			assertEquals("Verbinden", main.btnConnect.getText());
			assertEquals("Getrennt", main.lblStatus.getText());
			assertEquals("Gerät wählen", main.cmbDevice.getValue());
		});
		assertEquals("de", config().getProperty("language"));

		// the next start is in German
		MainPresenter next = fx(() -> (MainPresenter) new MainView().getPresenter());
		// next was built after the switch to German, so its German labels show the stored language
		// is read when a MainView is built.
		fxRun(() -> {
			assertTrue(next.menuItemDeutsch.isSelected());
			assertEquals("Datei", next.menuFile.getText());
		});

		fxRun(() -> main.menuItemEnglish.setSelected(true));
		fxRun(() -> {
			assertEquals("File", main.menuFile.getText());
			// The placeholder follows the language: "Gerät wählen" becomes "Choose Device" again.
			assertEquals("Choose Device", main.cmbDevice.getValue());
		});
		assertEquals("en", config().getProperty("language"));
		// the placeholder of the device box is not a device to remember
		assertEquals("", config().getProperty("device"));
	}
}
