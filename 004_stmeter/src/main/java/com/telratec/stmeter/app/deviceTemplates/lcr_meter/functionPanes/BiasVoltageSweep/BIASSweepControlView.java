package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.BiasVoltageSweep;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Loads biassweepcontrol.fxml beside it; the presenter is the fx:controller named there.
 */
public class BIASSweepControlView extends FXMLView {
}
