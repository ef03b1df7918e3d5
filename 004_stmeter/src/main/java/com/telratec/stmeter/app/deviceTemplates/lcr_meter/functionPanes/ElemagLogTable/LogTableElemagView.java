package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ElemagLogTable;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Loads logtableelemag.fxml beside it; the presenter is the fx:controller named there.
 */
public class LogTableElemagView extends FXMLView {
}
