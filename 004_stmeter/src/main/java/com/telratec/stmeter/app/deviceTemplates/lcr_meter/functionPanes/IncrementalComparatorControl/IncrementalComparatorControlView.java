package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorControl;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Loads incrementalcomparatorcontrol.fxml beside it; the presenter is the fx:controller named there.
 */
public class IncrementalComparatorControlView extends FXMLView {
}
