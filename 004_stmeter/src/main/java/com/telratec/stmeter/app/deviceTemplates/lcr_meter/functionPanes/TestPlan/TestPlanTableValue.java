package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan;

/**
 * One row of the test plan's result table: a step, its type, its result and the smallest and
 * largest value measured ("-" until run and measured).
 */
public class TestPlanTableValue {

    private final String name;
    private final String type;
    private String result = "-";
    private String minValue = "-";
    private String maxValue = "-";

    public TestPlanTableValue(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMinValue() {
        return minValue;
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }
}
