package com.telratec.stmeter.app.about;

import com.telratec.stmeter.utils.WindowView;

/**
 * Loads about.fxml beside it; the presenter is the fx:controller named there.
 */
public class AboutView extends WindowView {

	public AboutView() {
		super("About");
	}
}
