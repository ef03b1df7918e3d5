package com.telratec.stmeter.app.deviceTemplates.lcr_meter_ext_source.functionPanes.DCBias;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Loads dcbias.fxml beside it; the presenter is the fx:controller named there.
 */
public class DCBiasView extends FXMLView {
}
