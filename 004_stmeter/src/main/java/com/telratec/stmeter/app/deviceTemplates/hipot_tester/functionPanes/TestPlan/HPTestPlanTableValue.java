package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan.TestPlanTableValue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A row of the hipot test plan's result table; a device step also keeps the highest voltage and
 * the readings of its last run.
 */
public class HPTestPlanTableValue extends TestPlanTableValue {

    private String maxVoltage = "-";
    /** the readings: {time in s, voltage in V, value in A or Ω}; the test plan's worker adds them */
    private final List<Number[]> measVals = new CopyOnWriteArrayList<>();

    public HPTestPlanTableValue(String name, String type) {
        super(name, type);
    }

    public String getMaxVoltage() {
        return maxVoltage;
    }

    public void setMaxVoltage(String maxVoltage) {
        this.maxVoltage = maxVoltage;
    }

    public List<Number[]> getMeasVals() {
        return measVals;
    }

    public void addMeasVal(double time, Integer voltage, Double value) {
        measVals.add(new Number[]{time, voltage, value});
    }
}
