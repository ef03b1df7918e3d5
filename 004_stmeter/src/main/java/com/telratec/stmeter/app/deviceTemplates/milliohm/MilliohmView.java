package com.telratec.stmeter.app.deviceTemplates.milliohm;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Loads milliohm.fxml beside it; the presenter is the fx:controller named there.
 */
public class MilliohmView extends FXMLView {
}
