package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.PassAndFailTable;

/**
 * A bin of the comparator: its number, its limits as entered ("1.5 mF", "10 %"; "-" while the bin
 * is unset) and how many measurements fell into it.
 */
public class PassAndFailTableValue {

    private final String bin;
    private String highLimit = "-";
    private String lowLimit = "-";
    private int count;

    public PassAndFailTableValue(String bin) {
        this.bin = bin;
    }

    public String getBin() {
        return bin;
    }

    public String getHighLimit() {
        return highLimit;
    }

    public String getLowLimit() {
        return lowLimit;
    }

    public int getCount() {
        return count;
    }

    void setLimits(String highLimit, String lowLimit) {
        this.highLimit = highLimit;
        this.lowLimit = lowLimit;
    }

    void countUp() {
        count++;
    }
}
