package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorTable;

import com.telratec.stmeter.utils.SerialPortHandler;

/**
 * Presenter of the PASS/FAIL table of the incremental comparator. So far it holds what the LCR
 * meter template calls; the pane's own issue completes it.
 */
public class IncrementalPassFailTablePresenter {

    private final SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
    /** Code of the meter's measurement function, e.g. "cpd". */
    private String funcStr = "cpd";

    public void setFuncStr(String funcStr) {
        this.funcStr = funcStr;
    }

    /**
     * ..asks the connected meter for its measurement function (FUNC:IMP?), waiting up to 2 s.
     */
    public void initMeasurementFunction() {
        if (!spHandler.serialPortOpen) {
            return;
        }
        spHandler.resetValues();
        spHandler.sendSerialPort("FUNC:IMP?");
        try {
            for (int i = 0; spHandler.getValues().isEmpty() && i < 2000; i++) {
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!spHandler.getValues().isEmpty()) {
            setFuncStr(spHandler.getValues().get(0));
        }
        spHandler.resetValues();
    }
}
