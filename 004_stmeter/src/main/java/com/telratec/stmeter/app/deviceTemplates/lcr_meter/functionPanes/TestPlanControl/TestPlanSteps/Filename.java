package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.scene.control.TreeItem;

/**
 * How the protocol's file is named: by the date, a prefix, a prefix and a running number, a
 * scanned barcode or a protocol field.
 */
public class Filename extends TreeItem<String> {

    public String mode;
    public String prefix;
    public int prefixNr;
    public int prefixInc;
    public TestScanBarCode barcode;
    public TestProtocolAttribut attribute;
    public TreeItem<String> modeItem;
    public TreeItem<String> prefixItem;
    public TreeItem<String> prefixNrItem;
    public TreeItem<String> prefixIncItem;
    public TreeItem<String> barcodeItem;
    public TreeItem<String> attributeItem;

    /**
     * @param mode "Date" (the others need their own constructor)
     */
    public Filename(String mode) {
        this.mode = mode;
        setValue("Filename");
        modeItem = new TreeItem<>("Mode: " + mode);
        getChildren().add(modeItem);
    }

    /**
     * @param mode "Prefix", or "Prefix + Number": the number starts at nr and grows by inc each time
     */
    public Filename(String mode, String prefix, int nr, int inc) {
        this(mode);
        this.prefix = prefix;
        prefixItem = new TreeItem<>("Prefix: " + prefix);
        getChildren().add(prefixItem);
        if (mode.equals("Prefix + Number")) {
            prefixNr = nr;
            prefixInc = inc;
            prefixNrItem = new TreeItem<>("Start: " + nr);
            prefixIncItem = new TreeItem<>("Increment: " + inc);
            getChildren().addAll(prefixNrItem, prefixIncItem);
        }
    }

    /**
     * @param mode "Barcode": the parts of the scanned code, joined by "_"
     */
    public Filename(String mode, TestScanBarCode barcode) {
        this(mode);
        this.barcode = barcode;
        barcodeItem = new TreeItem<>("Barcode step: " + (barcode == null ? "" : barcode.getValue()));
        getChildren().add(barcodeItem);
    }

    /**
     * @param mode "Protocol Field": the field's value
     */
    public Filename(String mode, TestProtocolAttribut attribute) {
        this(mode);
        this.attribute = attribute;
        attributeItem = new TreeItem<>("Protocol Field step: " + (attribute == null ? "" : attribute.getValue()));
        getChildren().add(attributeItem);
    }

    /**
     * @param lastPath the folder of the last export; the name does not depend on it
     * @return the file's name without folder and extension. A running number moves on by its
     *         increment each call.
     */
    public String getFilename(String lastPath) {
        switch (mode) {
            case "Prefix":
                return prefix;
            case "Prefix + Number":
                String name = prefix + prefixNr;
                prefixNr += prefixInc;
                prefixNrItem.setValue("Start: " + prefixNr);
                return name;
            case "Barcode":
                StringBuilder code = new StringBuilder();
                for (TreeItem<String> item : barcode.items) {
                    String[] part = item.getValue().split(": ", 2);
                    code.append(code.length() > 0 ? "_" : "").append(part.length > 1 ? part[1] : "");
                }
                return code.toString();
            case "Protocol Field":
                return attribute.standardVal != null ? attribute.standardVal.toString() : attribute.getInputValue();
            default:
                return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        }
    }
}
