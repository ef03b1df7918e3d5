package com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LogTable;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Loads logtable.fxml beside it; the presenter is the fx:controller named there.
 */
public class LogTableView extends FXMLView {
}
