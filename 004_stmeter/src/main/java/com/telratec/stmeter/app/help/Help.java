/*
 * Opens a non-modal window showing a read-only, wrapping text area filled with a help text read
 * from a resource beside this class. The German text is shown when the default locale's language
 * is German.
 */
package com.telratec.stmeter.app.help;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * The help window: how to use the application, in German if that is the language chosen.
 */
public class Help {

	public Help() {
		// Only the language code is compared, so a locale such as de_AT or de_CH also gets
		// help_de.txt.
		String name = Locale.getDefault().getLanguage().equals("de") ? "help_de.txt" : "help.txt";
		TextArea text = new TextArea(read(name));
		text.setEditable(false);
		text.setWrapText(true);
		Stage stage = new Stage();
		stage.setTitle("Help");
		stage.getIcons().add(new Image(getClass().getResourceAsStream("/images/icon.png")));
		stage.setScene(new Scene(text, 600, 450));
		stage.show();
	}

	private String read(String name) {
		// Without a leading slash, the name is looked up in this class's package, and the text is
		// decoded as UTF-8.
		try (InputStream in = getClass().getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
