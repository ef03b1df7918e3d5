package com.telratec.stmeter.app.about;

import javafx.fxml.FXML;
import javafx.scene.layout.VBox;

/**
 * The About window: name and version of the application.
 */
public class AboutPresenter {

	@FXML
	VBox root;

	/**
	 * ..tells whether a newer version of the application is published.
	 * This build has no update service to ask (it runs without network), so it knows of no newer
	 * version.
	 * @return a notice about the newer version, "" if there is none.
	 */
	public static String checkForNewVersion() {
		return "";
	}

	@FXML
	void close() {
		root.getScene().getWindow().hide();
	}
}
