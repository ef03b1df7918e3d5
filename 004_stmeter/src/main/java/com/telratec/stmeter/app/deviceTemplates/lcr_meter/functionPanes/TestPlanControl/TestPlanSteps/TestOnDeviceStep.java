package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps;

import javafx.scene.control.TreeItem;

/**
 * A test plan step that measures on the LCR meter. The step's value is its name; its children
 * show the parameters as "Key: value", the form the .tst file stores and the runner reads.
 */
public class TestOnDeviceStep extends TreeItem<String> {

    public TreeItem<String> function;
    public TreeItem<String> swap;
    public TreeItem<String> time;
    public TreeItem<String> highLimit;
    public TreeItem<String> lowLimit;
    public TreeItem<String> frequency;
    public TreeItem<String> speed;
    public TreeItem<String> repeat;

    /**
     * @param function  display name of the function, e.g. "Cp-D"
     * @param time      measuring time with its unit, e.g. "5 s"
     * @param highLimit limit with prefix and unit, e.g. "1.1 µF"
     * @param frequency frequency with its unit, e.g. "1 kHz"
     * @param speed     aperture, e.g. "SLOW"
     */
    public TestOnDeviceStep(String name, String function, boolean swap, String time, String highLimit, String lowLimit,
            String frequency, String speed, boolean repeat) {
        setItems(name, function, swap, time, highLimit, lowLimit, frequency, speed, repeat);
    }

    public void setItems(String name, String function, boolean swap, String time, String highLimit, String lowLimit,
            String frequency, String speed, boolean repeat) {
        setValue(name);
        this.function = new TreeItem<>("Function: " + function);
        this.swap = new TreeItem<>("Swap: " + swap);
        this.time = new TreeItem<>("Time: " + time);
        this.highLimit = new TreeItem<>("High Limit: " + highLimit);
        this.lowLimit = new TreeItem<>("Low Limit: " + lowLimit);
        this.frequency = new TreeItem<>("Frequency: " + frequency);
        this.speed = new TreeItem<>("Speed: " + speed);
        this.repeat = new TreeItem<>("Repeat until passed: " + repeat);
        getChildren().setAll(this.function, this.swap, this.time, this.highLimit, this.lowLimit, this.frequency, this.speed,
                this.repeat);
    }
}
