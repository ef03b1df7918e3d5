package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Loads measdisp.fxml beside it; the presenter is the fx:controller named there.
 */
public class MeasDispView extends FXMLView {
}
