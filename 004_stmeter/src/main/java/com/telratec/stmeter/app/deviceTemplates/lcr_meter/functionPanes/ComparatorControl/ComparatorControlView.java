package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ComparatorControl;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Loads comparatorcontrol.fxml beside it; the presenter is the fx:controller named there.
 */
public class ComparatorControlView extends FXMLView {
}
