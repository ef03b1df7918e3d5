package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorTable;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Loads incrementalpassfailtable.fxml beside it; the presenter is the fx:controller named there.
 */
public class IncrementalPassFailTableView extends FXMLView {
}
