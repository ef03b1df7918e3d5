package com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.MeasDispControl;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Loads measdispcontrol.fxml beside it; the presenter is the fx:controller named there.
 */
public class MeasDispControlView extends FXMLView {
}
