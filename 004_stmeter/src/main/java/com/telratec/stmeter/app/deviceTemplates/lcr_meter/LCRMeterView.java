package com.telratec.stmeter.app.deviceTemplates.lcr_meter;

import com.airhacks.afterburner.injection.Injector;
import com.airhacks.afterburner.views.FXMLView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.correction.CorrectionView;

import javafx.scene.control.MenuItem;

/**
 * Loads lcrmeter.fxml beside it; the presenter is the fx:controller named there. The view also
 * owns the LCR meter's item of the main window's settings menu: the same item on every call, as
 * the main window adds and removes it by identity. It opens the meter's fixture correction.
 */
public class LCRMeterView extends FXMLView {

	private final MenuItem settingsMenuItem = new MenuItem("LCR Meter");

	public LCRMeterView() {
		settingsMenuItem.setOnAction(event -> ((CorrectionView) Injector.instantiateModelOrService(CorrectionView.class)).openInWindow(false));
	}

	public MenuItem getSettingsMenuItem() {
		return settingsMenuItem;
	}
}
