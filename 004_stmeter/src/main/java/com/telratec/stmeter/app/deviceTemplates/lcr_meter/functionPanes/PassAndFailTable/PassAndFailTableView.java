package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.PassAndFailTable;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Loads passandfailtable.fxml beside it; the presenter is the fx:controller named there.
 */
public class PassAndFailTableView extends FXMLView {
}
