package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.elemag;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Loads loggingcontrolelemag.fxml beside it; the presenter is the fx:controller named there.
 */
public class LoggingControlelemagView extends FXMLView {
}
