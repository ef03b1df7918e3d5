package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps;

import javafx.scene.control.TreeItem;

/**
 * A test plan step that tests on the hipot tester. The step's value is its name; its children
 * show the parameters as "Key: value", the form the .tst file stores and the runner reads.
 */
public class HPTestOnDeviceStep extends TreeItem<String> {

    public TreeItem<String> function;
    public TreeItem<String> time;
    public TreeItem<String> rise;
    public TreeItem<String> fall;
    public TreeItem<String> voltage;
    public TreeItem<String> highLimit;
    public TreeItem<String> lowLimit;
    public TreeItem<String> frequency;
    public TreeItem<String> repeat;
    /** "Channel: CH1=HIGH,CH2=LOW,..." (ST9201S); null when the step has no channels */
    public TreeItem<String> channel;

    /**
     * @param function  "AC", "DC" or "IR"
     * @param time      test time with its unit, e.g. "5 s"; rise and fall likewise
     * @param voltage   e.g. "500 V"
     * @param highLimit limit with its unit, e.g. "1 mA"
     * @param frequency e.g. "50 Hz"
     */
    public HPTestOnDeviceStep(String name, String function, String time, String rise, String fall, String voltage,
            String highLimit, String lowLimit, String frequency, boolean repeat) {
        setItems(name, function, time, rise, fall, voltage, highLimit, lowLimit, frequency, repeat);
    }

    /**
     * @param channels the level of each channel, e.g. "CH1=HIGH,CH2=LOW,..."
     */
    public HPTestOnDeviceStep(String name, String function, String time, String rise, String fall, String voltage,
            String highLimit, String lowLimit, String frequency, boolean repeat, String channels) {
        setItems(name, function, time, rise, fall, voltage, highLimit, lowLimit, frequency, repeat, channels);
    }

    public void setItems(String name, String function, String time, String rise, String fall, String voltage,
            String highLimit, String lowLimit, String frequency, boolean repeat) {
        setValue(name);
        this.function = new TreeItem<>("Function: " + function);
        this.time = new TreeItem<>("Time: " + time);
        this.rise = new TreeItem<>("Rise: " + rise);
        this.fall = new TreeItem<>("Fall: " + fall);
        this.voltage = new TreeItem<>("Voltage: " + voltage);
        this.highLimit = new TreeItem<>("High Limit: " + highLimit);
        this.lowLimit = new TreeItem<>("Low Limit: " + lowLimit);
        this.frequency = new TreeItem<>("Frequency: " + frequency);
        this.repeat = new TreeItem<>("Repeat until passed: " + repeat);
        channel = null;
        getChildren().setAll(this.function, this.time, this.rise, this.fall, this.voltage, this.highLimit, this.lowLimit,
                this.frequency, this.repeat);
    }

    public void setItems(String name, String function, String time, String rise, String fall, String voltage,
            String highLimit, String lowLimit, String frequency, boolean repeat, String channels) {
        setItems(name, function, time, rise, fall, voltage, highLimit, lowLimit, frequency, repeat);
        channel = new TreeItem<>("Channel: " + channels);
        getChildren().add(channel);
    }
}
