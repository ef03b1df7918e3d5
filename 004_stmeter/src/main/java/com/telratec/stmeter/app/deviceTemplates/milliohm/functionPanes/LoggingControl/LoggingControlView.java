package com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LoggingControl;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Loads loggingcontrol.fxml beside it; the presenter is the fx:controller named there.
 */
public class LoggingControlView extends FXMLView {
}
