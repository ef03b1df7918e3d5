/*
 * Starts in German and checks that About doesn't open by itself, that Help opens a window whose
 * root is a text area starting with the German heading, and that About, opened from the menu,
 * shows a Version text.
 */
package com.telratec.stmeter.app.main;

import static com.telratec.stmeter.app.main.AppTestSupport.fx;
import static com.telratec.stmeter.app.main.AppTestSupport.fxRun;
import static com.telratec.stmeter.app.main.AppTestSupport.resetConfig;
import static com.telratec.stmeter.app.main.AppTestSupport.startApp;
import static com.telratec.stmeter.app.main.AppTestSupport.text;
import static com.telratec.stmeter.app.main.AppTestSupport.waitFor;
import static com.telratec.stmeter.app.main.AppTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.TextArea;

import org.junit.jupiter.api.Test;

class HelpAboutTest {

	@Test
	void showsHelpInTheChosenLanguageAndAbout() throws Exception {
		resetConfig("language", "de");
		MainPresenter main = startApp();
		// no newer version known: About does not open by itself
		assertNull(fx(() -> window("About")));

		fxRun(() -> main.menuItemHelp.fire());
		waitFor(() -> window("Help") != null);
		// The Help window's scene root is cast straight to TextArea, so this fails if the text
		// sits inside another layout.
		fxRun(() -> assertTrue(((TextArea) window("Help").getScene().getRoot()).getText().startsWith("Ein Gerät verbinden")));

		fxRun(() -> main.menuItemAbout.fire());
		// About counts only once it is found and showing.
		waitFor(() -> window("About") != null && window("About").isShowing());
		fxRun(() -> assertTrue(text(window("About")).contains("Version")));
	}
}
