/*
 * Saves hipot test plans to a brace-delimited text format, reads them back, and exports the
 * results of a run to PDF, XLSX or CSV. The test steps come from the children of the control
 * presenter's tree root. The measured results come from the view presenter's table values, which
 * are looked up by each step's position in that list. The last directory, the header image path
 * and the date, time and user flags are requested over the EventBus and arrive through
 * receivePropertie; the directory is written back with StorePropertiesEvent. Because loadLastPlan
 * starts true, the first load and save use the fixed config file, and later calls open a file
 * chooser.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.Uitls;

import com.github.plushaze.traynotification.animations.Animations;
import com.github.plushaze.traynotification.notification.Notifications;
import com.github.plushaze.traynotification.notification.TrayNotification;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan.HPTestPlanViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog.HPBarcodeField;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.HPTestPlanControlViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPFilename;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPTestOnDeviceStep;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPTestPause;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPTestProtocolAttribut;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPTestScanBarCode;
import com.telratec.stmeter.events.ChangeUserEvent;
import com.telratec.stmeter.events.LoadPropertiesEvent;
import com.telratec.stmeter.events.ReturnLoadedPropertiesEvent;
import com.telratec.stmeter.events.StorePropertiesEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDJpeg;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * One instance subscribes to the bus and keeps the settings it receives and the plan name between
 * calls, so the exporters depend on fields filled earlier by saveFile and receivePropertie.
 */
public class SaveAndLoadUtils {
    /**
     * The tree root's value is the plan name and its children are the steps. saveTestPlan and the
     * exporters read from it, and loadTestPlan fills it.
     */
    HPTestPlanControlViewPresenter testPlanControlViewPresenter;

    /**
     * Its getTableValues() rows hold result, minimum and maximum, and the exporters index them
     * with the position of a step in getTestSteps().
     */
    HPTestPlanViewPresenter testPlanViewPresenter;
    /**
     * Used to request and store properties, and to deliver the replies that this object subscribes
     * to.
     */
    EventBus eventBus;

    /**
     * The user's home directory until a "lastPath" property arrives. It sets the start folder of
     * every chooser and is passed to HPFilename.getFilename for the default export name.
     */
    private String lastPath = System.getProperty("user.home");
    /**
     * A relative path, so it resolves against the process working directory; saveTestPlan writes
     * the auto-saved plan here.
     */
    private String lastTestPlan = "config/hipot_last_testplan.tst";
    /**
     * True at start so that the first load reads the config file and saves go there. loadTestPlan
     * clears it after its first attempt.
     */
    private boolean loadLastPlan = true;
    /**
     * Stays false until a load completes, so the first successful load does not overwrite the
     * remembered directory; later loads store their folder.
     */
    public boolean lastPlanLoaded = false;
    /**
     * When true, saveTestPlan writes to the config file with a plan-name header and shows no
     * chooser.
     */
    public boolean saveToConfig = false;

    /**
     * These three flags come from properties and add the optional date, time and user lines or
     * columns in all three export formats.
     */
    private boolean protocolShowDate = false;
    private boolean protocolShowTime = false;
    private boolean protocolShowUser = false;
    /**
     * Path of the JPEG drawn at the top of every PDF page. While it is empty the header file
     * cannot be opened and the PDF export fails.
     */
    private String protocolHeaderPath = "";
    /**
     * Replaced by the constructor argument and by each ChangeUserEvent; printed in the User field
     * of exports.
     */
    private String currentUser = "admin";
    /**
     * Set from the tree root only in saveFile, so calling an exporter directly prints an empty or
     * earlier plan name.
     */
    private String testPlanName = "";


    /**
     * Keeps the two presenters and the bus, subscribes, then asks for the protocol settings.
     */
    public SaveAndLoadUtils(HPTestPlanControlViewPresenter testPlanControlViewPresenter, EventBus eventBus,
                            HPTestPlanViewPresenter testPlanViewPresenter, String currentUser)
    {
        this.testPlanControlViewPresenter = testPlanControlViewPresenter;
        this.testPlanViewPresenter = testPlanViewPresenter;
        this.eventBus = eventBus;
        this.currentUser = currentUser;
        // Registration has to come before the request, or the replies posted back to this object
        // would have no subscriber to reach.
        eventBus.register(this);
        requestProtocolProperties();
    }

    /**
     * Each step is written as its name plus "[SimpleClassName]", then a "{" line, one "value;"
     * line per field and a "}" line. loadTestPlan relies on those brackets and separators, and it
     * reads each field as "Key: value" text.
     */
    public void saveTestPlan()
    {
        // Refreshes lastPath and the flags before the chooser's start folder is set.
        requestProtocolProperties();
        File file;

        // Both flags send the plan to the fixed config file; otherwise the user picks a .tst file,
        // starting with the plan name as file name.
        if(saveToConfig || loadLastPlan)
            file = new File(lastTestPlan);
        else
        {
            FileChooser fileChooser = new FileChooser();
            configureFileChooser(fileChooser);
            fileChooser.setTitle("Save Test Plan");
            fileChooser.setInitialFileName(testPlanControlViewPresenter.getRoot().getValue().toString());
            file = fileChooser.showSaveDialog(new Stage());
        }
        // A cancelled chooser returns null, and nothing is written.
        if(file !=  null){

            OutputStreamWriter fop = null;

            try{
                StringBuilder stringBuilder = new StringBuilder();

                // Only the config file starts with "planName;;". loadTestPlan strips this header
                // in config mode, and user files get the plan name from their file name.
                if(saveToConfig || loadLastPlan)
                    stringBuilder.append(testPlanControlViewPresenter.getRoot().getValue().toString() + ";;\n");

                // Children of any other type are skipped and are not saved.
                for (Object testStepTemp : testPlanControlViewPresenter.getRoot().getChildren())
                {
                    if(testStepTemp instanceof HPTestOnDeviceStep)
                    {
                        HPTestOnDeviceStep testStep = (HPTestOnDeviceStep) testStepTemp;
                        // Example block: "Step 1[HPTestOnDeviceStep]", "{", "Function: ...;", and
                        // so on through "Repeat ...;", then "}". After reading, the loader ignores
                        // line breaks and finds fields only by ";", so names and values must not
                        // contain "[", "]", "{", "}" or ";".
                        stringBuilder.append(testStep.getValue())
                                .append("[" + testStep.getClass().getSimpleName() + "]").append('\n')
                                .append("{\n")
                                .append((String) testStep.function.getValue()).append(";\n")
                                .append((String) testStep.time.getValue()).append(";\n")
                                .append((String) testStep.rise.getValue()).append(";\n")
                                .append((String) testStep.fall.getValue()).append(";\n")
                                .append((String) testStep.voltage.getValue()).append(";\n")
                                .append((String) testStep.highLimit.getValue()).append(";\n")
                                .append((String) testStep.lowLimit.getValue()).append(";\n")
                                .append((String) testStep.frequency.getValue()).append(";\n")
                                .append((String) testStep.repeat.getValue()).append(";\n");
                        // The channel line is written only for device names containing "ST9201S"
                        // and a step with a channel. Without it, the loader builds the step with
                        // the constructor that has no channel.
                        if (testPlanControlViewPresenter.getDeviceName().contains("ST9201S")
                                && testStep.channel != null){
                            stringBuilder.append((String) testStep.channel.getValue()).append(";\n");
                        }
                        stringBuilder.append("}\n");
                    }
                    else if(testStepTemp instanceof HPTestPause)
                    {
                        HPTestPause testStep = (HPTestPause) testStepTemp;
                        // A pause with no continueAfter item writes just ";", and the loader turns
                        // that into an empty continue-after value.
                        stringBuilder.append(testStep.getValue())
                                .append("[" + testStep.getClass().getSimpleName() + "]").append('\n')
                                .append("{\n")
                                .append(testStep.continueAfter == null ? "" : (String) testStep.
                                        continueAfter.getValue()).append(";\n")
                                .append("}\n");
                    }
                    else if(testStepTemp instanceof HPTestProtocolAttribut)
                    {
                        HPTestProtocolAttribut testStep = (HPTestProtocolAttribut) testStepTemp;
                        // A null standardVal also writes an empty ";" line, which loads back as an
                        // empty standard value.
                        stringBuilder.append(testStep.getValue())
                                .append("[" + testStep.getClass().getSimpleName() + "]").append('\n')
                                .append("{\n")
                                .append(testStep.standardVal == null ? "" : (String) testStep.
                                        standardVal.getValue()).append(";\n")
                                .append("}\n");
                    }
                    else if(testStepTemp instanceof HPTestScanBarCode)
                    {
                        HPTestScanBarCode testStep = (HPTestScanBarCode) testStepTemp;
                        stringBuilder.append(testStep.getValue())
                                .append("[" + testStep.getClass().getSimpleName() + "]").append('\n')
                                .append("{\n");
                        // Every barcode field item's text goes on its own line, and the loader
                        // needs a "[start-stop]" part in each of these lines.
                        for (Object item : testStep.items)
                        {
                            stringBuilder.append(((TreeItem)item).getValue()).append(";\n");
                        }
                        stringBuilder.append("}\n");
                    }
                    else if(testStepTemp instanceof HPFilename)
                    {
                        HPFilename testStep = (HPFilename) testStepTemp;
                        stringBuilder.append(testStep.getValue())
                                .append("[" + testStep.getClass().getSimpleName() + "]").append('\n')
                                .append("{\n");
                        // Only the mode line is always present. The optional lines are identified
                        // by their "Key: " prefix when loaded, so lines that are missing do no
                        // harm.
                        stringBuilder.append(testStep.modeItem.getValue()).append(";\n");
                        if(testStep.prefixItem != null)
                            stringBuilder.append(testStep.prefixItem.getValue()).append(";\n");
                        if(testStep.prefixNrItem != null)
                            stringBuilder.append(testStep.prefixNrItem.getValue()).append(";\n");
                        if(testStep.prefixIncItem != null)
                            stringBuilder.append(testStep.prefixIncItem.getValue()).append(";\n");
                        if(testStep.barcodeItem != null)
                            stringBuilder.append(testStep.barcodeItem.getValue()).append(";\n");
                        if(testStep.attributeItem != null)
                            stringBuilder.append(testStep.attributeItem.getValue()).append(";\n");
                        stringBuilder.append("}\n");
                    }
                }
                if (!file.exists())
                    file.createNewFile();

                stringBuilder.toString();

                // The file is encoded as UTF-8, and loadTestPlan decodes it as UTF-8 too.
                fop = new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8").newEncoder());
                stringBuilder.toString().getBytes();
                fop.write(stringBuilder.toString());

                //set last path
                if(!saveToConfig && !loadLastPlan)
                    eventBus.post(new StorePropertiesEvent("lastPath", file.getParent()));
            } catch (IOException e) {
                // A write error is only printed to the console, and the finally block still
                // flushes and closes whatever was opened.
                e.printStackTrace();
            }
            finally {
                try {

                    // fop stays null when opening the stream failed.
                    if (fop != null) {
                        fop.flush();
                        fop.close();
                    }
                } catch (IOException ex) {
                    // A failure to close is shown to the user as a tray error for three seconds.
                    TrayNotification tray = new TrayNotification();
                    tray.setTray("Error",ex.getMessage(), Notifications.ERROR);
                    tray.setAnimation(Animations.FADE);
                    tray.showAndDismiss(Duration.seconds(3));
                    ex.printStackTrace();
                }
            }
        }
    }
    /**
     * Reads a plan file and adds one tree step per recognised block, in file order, to the control
     * presenter.
     */
    public void loadTestPlan()
    {
        requestProtocolProperties();
        File file;

        // The chooser appears only after the first attempt. That first attempt reads the fixed
        // config file without asking the user.
        if(!loadLastPlan)
        {
            FileChooser fileChooser = new FileChooser();
            configureFileChooser(fileChooser);
            fileChooser.setTitle("Load Test Plan");
            file = fileChooser.showOpenDialog(new Stage());
        }
        else
        {
            file = new File("config/hipot_last_testplan.tst");
        }
        if(file !=  null){

            // For user files the name without ".tst" becomes the plan name; for example,
            // "bench.tst" gives "bench".
            String fileName = file.getName().replace(".tst","");
            StringBuilder stringBuilder = new StringBuilder();

            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8").newDecoder())))
            {
                String sCurrentLine;

                // readLine drops the line breaks, so the whole file becomes one string and parsing
                // depends only on the ";", "{", "}", "[" and "]" separators.
                while ((sCurrentLine = br.readLine()) != null)
                    stringBuilder.append(sCurrentLine);

                String[] steps;

                if(loadLastPlan)
                {
                    // This is cleared once the file has been opened and read. If the config file
                    // is missing or cannot be parsed, the catch below clears it instead.
                    loadLastPlan = false;
                    // The text before the first ";;" is the plan name stored by saveTestPlan in
                    // config mode.
                    testPlanControlViewPresenter.setTestPlanRoot(stringBuilder.toString().split(";;")[0]);
                    stringBuilder = new StringBuilder(stringBuilder.toString().replace(stringBuilder.
                            toString().split(";;")[0] + ";;",""));
                    // Splitting on "}" gives one chunk per step. For example,
                    // "P[HPTestPause]{Continue after: 5;" is one chunk, and the empty text after
                    // the last "}" is another.
                    steps = stringBuilder.toString().split("}");
                }
                else
                {
                    testPlanControlViewPresenter.setTestPlanRoot(fileName);
                    steps = stringBuilder.toString().split("}");
                }

                for (String step : steps)
                {
                    // Chunks without "[", such as the trailing empty one, are ignored.
                    if(step.split("\\[").length > 1)
                    {
                        // The type tag is the text between the first "[" and the next "]",
                        // compared with the saved simple class name.
                        if(step.split("\\[")[1].split("]")[0].equals("HPTestOnDeviceStep"))
                        {
                            String name;
                            String function = "";
                            String time = "";
                            String rise = "";
                            String fall = "";
                            String voltage = "";
                            String highLimit = "";
                            String lowLimit = "";
                            String frequency = "";
                            String channel = "";
                            boolean repeat = false;

                            // Element 0 holds the name and tag and element 1 holds the fields. The
                            // regex removes each bracketed group, so "Step 1[HPTestOnDeviceStep]"
                            // becomes "Step 1".
                            String[] nameAndRest = step.split("\\{");
                            name = nameAndRest[0].replaceAll("(?<=)(\\[.*?\\])(?=)","");
                            // Each field piece has the form "Key: value", and splitting on ": "
                            // separates the key from the value.
                            String[] params = nameAndRest[1].split(";");

                            for (String param : params)
                            {
                                if(!param.equals("{"))
                                {
                                    String[] paramAndVal = param.split(": ");

                                    // Unknown keys, including empty pieces, are ignored, so their
                                    // values keep the empty defaults. Any exception here ends the
                                    // loop in the outer catch, and the steps already added stay in
                                    // the tree.
                                    switch (paramAndVal[0])
                                    {
                                        case "Function":
                                            function = paramAndVal[1];
                                            break;
                                        case "Time":
                                            time = paramAndVal[1];
                                            break;
                                        case "High Limit":
                                            highLimit = paramAndVal[1];
                                            break;
                                        case "Low Limit":
                                            lowLimit = paramAndVal[1];
                                            break;
                                        case "Frequency":
                                            frequency = paramAndVal[1];
                                            break;
                                        case "Voltage":
                                            voltage = paramAndVal[1];
                                            break;
                                        case "Rise":
                                            rise = paramAndVal[1];
                                            break;
                                        case "Fall":
                                            fall = paramAndVal[1];
                                            break;
                                        case "Repeat until passed":
                                            // Only "true", in any letter case, sets repeat; any
                                            // other text gives false.
                                            repeat = Boolean.parseBoolean(paramAndVal[1]);
                                            break;
                                        case "Channel":
                                            channel = paramAndVal[1];
                                            break;
                                    }
                                }
                            }
                            // An empty channel means the file had no channel line, so the
                            // constructor without a channel is used.
                            if (channel.equals(""))
                                testPlanControlViewPresenter.addTableValueForStep(new HPTestOnDeviceStep
                                        (name, function, time, rise, fall, voltage, highLimit, lowLimit,
                                                frequency, repeat));
                            else
                                testPlanControlViewPresenter.addTableValueForStep(new HPTestOnDeviceStep
                                        (name, function, time, rise, fall, voltage, highLimit, lowLimit,
                                                frequency, repeat, channel));
                        }
                        else if(step.split("\\[")[1].split("]")[0].equals("HPTestPause"))
                        {
                            String name;
                            String contAfter;

                            // A pause has one field, so the whole rest of the chunk is split at ":
                            // " without a split on ";" first.
                            String[] nameAndRest = step.split("\\{");
                            name = nameAndRest[0].replaceAll("(?<=)(\\[.*?\\])(?=)","");
                            String[] paramAndVal = nameAndRest[1].split(": ");
                            // The regex keeps only digits and dots, so "Continue after: 12.5;"
                            // gives "12.5". An empty block "{;" splits to just ";", does not match
                            // the key and gives "".
                            if(paramAndVal[0].equals("Continue after"))
                                contAfter = paramAndVal[1].replaceAll("[^\\d.]", "");
                            else
                                contAfter = "";
                            testPlanControlViewPresenter.addTableValueForStep(new HPTestPause(name, contAfter));
                        }
                        else if(step.split("\\[")[1].split("]")[0].equals("HPTestProtocolAttribut"))
                        {
                            // Same single-field parsing as the pause, but the value is kept as
                            // text and only the trailing ";" is removed.
                            String name;
                            String stVal = "";

                            String[] nameAndRest = step.split("\\{");
                            name = nameAndRest[0].replaceAll("(?<=)(\\[.*?\\])(?=)","");
                            String[] paramAndVal = nameAndRest[1].split(": ");
                            if(paramAndVal[0].equals("Standard value"))
                                stVal = paramAndVal[1].replace(";","");

                            testPlanControlViewPresenter.addTableValueForStep
                                    (new HPTestProtocolAttribut(name, stVal));
                        }
                        else if(step.split("\\[")[1].split("]")[0].equals("HPTestScanBarCode"))
                        {
                            String name;
                            String startIndex;
                            String stopIndex;

                            String[] nameAndRest = step.split("\\{");
                            name = nameAndRest[0].replaceAll("(?<=)(\\[.*?\\])(?=)","");
                            // Each piece must contain "[start-stop]". For example, "Serial [0-5]"
                            // gives start "0", stop "5" and the field name "Serial" once the space
                            // and bracket group are cut off.
                            String[] params = nameAndRest[1].split(";");

                            // These fields are handed to the new scan step and are built from the
                            // saved item texts in file order.
                            ObservableList<HPBarcodeField> fields =
                                    FXCollections.observableArrayList(new ArrayList());
                            for (String param : params)
                            {
                                startIndex = param.split("\\[")[1].split("-")[0];
                                stopIndex = param.split("\\[")[1].split("-")[1].replace("]","");
                                fields.add(new HPBarcodeField(param.replaceAll("(?<=)(\\s\\[.*?\\])(?=)",
                                        ""), startIndex, stopIndex));
                            }

                            testPlanControlViewPresenter.addTableValueForStep(new HPTestScanBarCode(name, fields));
                        }
                        else if(step.split("\\[")[1].split("]")[0].equals("HPFilename"))
                        {
                            // Unlike the other values, the numeric prefix start and increment are
                            // parsed later, only in "Prefix + Number" mode.
                            String name;
                            String mode = "";
                            String prefix = "";
                            String prefixNr = "";
                            String prefixInc = "";
                            String barcode = "";
                            String attribut = "";

                            String[] nameAndRest = step.split("\\{");
                            name = nameAndRest[0].replaceAll("(?<=)(\\[.*?\\])(?=)","");
                            String[] params = nameAndRest[1].split(";");

                            for (String param : params)
                            {
                                if(!param.equals("{"))
                                {
                                    String[] paramAndVal = param.split(": ");

                                    switch (paramAndVal[0])
                                    {
                                        case "Mode":
                                            mode = paramAndVal[1];
                                            break;
                                        case "Prefix":
                                            prefix = paramAndVal[1];
                                            break;
                                        case "Start":
                                            prefixNr = paramAndVal[1];
                                            break;
                                        case "Increment":
                                            prefixInc = paramAndVal[1];
                                            break;
                                        case "Barcode step":
                                            barcode = paramAndVal[1];
                                            break;
                                        case "Protocol Field step":
                                            attribut = paramAndVal[1];
                                            break;
                                    }
                                }
                            }

                            // The mode decides which HPFilename constructor is used. A mode that
                            // matches none of the five strings adds no step.
                            if(mode.equals("Date"))
                                testPlanControlViewPresenter.addTableValueForStep(new HPFilename(mode));

                            else if(mode.equals("Prefix"))
                                testPlanControlViewPresenter.addTableValueForStep(new HPFilename(mode, prefix, 0, 0));

                            else if(mode.equals("Prefix + Number"))
                                testPlanControlViewPresenter.addTableValueForStep(new HPFilename(mode, prefix,
                                                Integer.parseInt(prefixNr), Integer.parseInt(prefixInc)));

                            else if(mode.equals("Barcode"))
                            {
                                // Links to an existing scan step whose name equals the saved name.
                                // If several match, the last one wins; if none match, null is
                                // passed.
                                HPTestScanBarCode barcodeStep = null;
                                for (Object item : testPlanControlViewPresenter.getTestSteps())
                                {

                                    if(item instanceof HPTestScanBarCode
                                            && ((HPTestScanBarCode)item).getValue().equals(barcode))
                                    {
                                        barcodeStep = ((HPTestScanBarCode)item);
                                    }
                                }
                                testPlanControlViewPresenter.addTableValueForStep(
                                        new HPFilename(mode, barcodeStep));
                            }
                            else if(mode.equals("Protocol Field"))
                            {
                                // The same lookup by name, for protocol attribute steps.
                                HPTestProtocolAttribut attributStep = null;
                                for (Object item : testPlanControlViewPresenter.getTestSteps())
                                {

                                    if(item instanceof HPTestProtocolAttribut
                                            && ((HPTestProtocolAttribut)item).getValue().equals(attribut))
                                    {
                                        attributStep = ((HPTestProtocolAttribut)item);
                                    }
                                }
                                testPlanControlViewPresenter.addTableValueForStep(
                                        new HPFilename(mode, attributStep));
                            }
                        }
                    }
                }
                // Refreshes the tree view once, after all steps have been added.
                testPlanControlViewPresenter.refreshTreeView();
                br.close();
                // The first completed load, usually the startup config load, does not store a
                // directory; every later load stores its file's folder.
                if(lastPlanLoaded)
                    eventBus.post(new StorePropertiesEvent("lastPath", file.getParent()));

                lastPlanLoaded = true;
            }
            catch (Exception ex)
            {
                // Any failure shows a tray message with the exception text for three seconds.
                // Steps parsed before the failure remain in the tree.
                loadLastPlan = false;
                TrayNotification tray = new TrayNotification();
                tray.setTray("Error",ex.getMessage(), Notifications.ERROR);
                tray.setAnimation(Animations.FADE);
                tray.showAndDismiss(Duration.seconds(3));
            }
        }
    }
    /**
     * Callers set their own title afterwards, which replaces the title set here. The start folder
     * is lastPath and only .tst files are offered.
     */
    public void configureFileChooser(FileChooser fileChooser)
    {
        fileChooser.setTitle("Test Plan");
        fileChooser.setInitialDirectory(new File(lastPath));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Test Plan", "*.tst")
        );
    }


    /**
     * This method opens the SaveFileDialog
     * As soon as the user picks a location and filename the
     * saveFile method will be called
     */
    public void showSaveDialog() {
        FileChooser fileChooser = new FileChooser();

        //Set extension filter
        FileChooser.ExtensionFilter extFilterXLSX =
                new FileChooser.ExtensionFilter("XLSX files (*.xlsx)", "*.xlsx");
        FileChooser.ExtensionFilter extFilterPDF =
                new FileChooser.ExtensionFilter("PDF (*.pdf)", "*.pdf");
        FileChooser.ExtensionFilter extFilterCSV =
                new FileChooser.ExtensionFilter("CSV (*.csv)", "*.csv");
        // The export format is chosen through these filters; saveFile later receives the chosen
        // filter's extension list as text.
        fileChooser.getExtensionFilters().addAll(extFilterPDF, extFilterXLSX, extFilterCSV);

        //Prepare dialog
        String filename = "results";

        fileChooser.setInitialDirectory(new File(lastPath));
        // The default name is "results" unless the plan has a file-name step. If there are
        // several, the last one decides.
        for (Object item : testPlanControlViewPresenter.getTestSteps())
        {
            if(item instanceof HPFilename)
                filename = ((HPFilename)item).getFilename(lastPath);
        }

        fileChooser.setInitialFileName(filename);

        Stage fileChooserStage = new Stage();
        // The dialog stage gets the application icon from the classpath resource
        // "/images/icon.png".
        fileChooserStage.getIcons().add(new Image(
                getClass().getResourceAsStream("/images/icon.png")));
        //Show save dialog
        File file = fileChooser.showSaveDialog(fileChooserStage);

        if (file != null) {
            // The list's toString gives text like "[*.pdf]", and saveFile compares exactly against
            // these strings.
            saveFile(file, fileChooser.getSelectedExtensionFilter().getExtensions().toString());

        }
    }

    /**
     * This method is used to save the file to a given location
     * @param file the location to save the file
     */
    public void saveFile(File file, String filetype) {
        // Stores the plan name for the three exporters, which read testPlanName instead of the
        // tree root.
        testPlanName = testPlanControlViewPresenter.getRoot().getValue().toString();
        FileOutputStream fop = null;
        try {
            // Opening the stream creates or empties the file. Only XLSX writes through this
            // stream; the PDF and CSV writers reopen the file by path, and for them the stream is
            // only closed.
            fop = new FileOutputStream(file);
            // if file doesnt exists, then create it
            if (!file.exists()) {
                file.createNewFile();
            }

        } catch (IOException ex) {
            ex.printStackTrace();

            TrayNotification tray = new TrayNotification();
            tray.setTray("Error", ex.getMessage(), Notifications.ERROR);
            tray.setAnimation(Animations.FADE);
            tray.showAndDismiss(Duration.seconds(3));
            // If the file cannot be opened, there is no export and the directory is not stored.
            return;
        }
        // If the text matches none of the three forms, nothing is written but the emptied file
        // remains.
        if (filetype.equals("[*.xlsx]")) {
            try {
                tableToXLSX().write(fop);

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (filetype.equals("[*.pdf]")) {

            savePDF(file);
        } else if (filetype.equals("[*.csv]")) {

            saveToCSV(file);
        }
        try {
            fop.flush();
            fop.close();
        } catch (IOException ex) {
            ex.printStackTrace();

            TrayNotification tray = new TrayNotification();
            tray.setTray("Error", ex.getMessage(), Notifications.ERROR);
            tray.setAnimation(Animations.FADE);
            tray.showAndDismiss(Duration.seconds(3));
        } finally {

            // The directory is stored even when writing the export failed.
            lastPath = file.getParentFile().getPath();
            // The local lastPath is updated and also posted, so choosers opened later start in
            // this folder.
            eventBus.post(new StorePropertiesEvent("lastPath", lastPath));

            try {
                if (fop != null) {
                    fop.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();

                TrayNotification tray = new TrayNotification();
                tray.setTray("Error", ex.getMessage(), Notifications.ERROR);
                tray.setAnimation(Animations.FADE);
                tray.showAndDismiss(Duration.seconds(3));
            }
        }
    }

    /**
     * Writes one header row, then one row per device test step. Each value is wrapped in double
     * quotes and separated by commas.
     */
    public void saveToCSV(File saveFile) {
        try (OutputStreamWriter csvWriter = new OutputStreamWriter(new FileOutputStream(saveFile),
                    StandardCharsets.UTF_8)) {

            // The date and time are taken once, so every row shows the same export moment. "hh:mm
            // a" is 12-hour time with an AM/PM marker, so 14:05 prints as "02:05 PM".
            Date dt = new Date();
            Date dTime = new Date();
            SimpleDateFormat ft =
                    new SimpleDateFormat ("yyyy/MM/dd");
            SimpleDateFormat fTime =
                    new SimpleDateFormat ("hh:mm a");

            //set headers for file protocol
            csvWriter.append("\"Testplan\"");
            csvWriter.append(",");
            csvWriter.append("\"Test step\"");
            csvWriter.append(",");
            csvWriter.append("\"Function\"");
            csvWriter.append(",");
            csvWriter.append("\"Time\"");
            csvWriter.append(",");
            csvWriter.append("\"Voltage\"");
            csvWriter.append(",");
            csvWriter.append("\"High Limit\"");
            csvWriter.append(",");
            csvWriter.append("\"Low Limit\"");
            csvWriter.append(",");
            csvWriter.append("\"Result\"");
            csvWriter.append(",");
            csvWriter.append("\"Min. Measurement Value\"");
            csvWriter.append(",");
            csvWriter.append("\"Max. Measurement Value\"");

            if (protocolShowDate)
            {
                csvWriter.append(",");
                csvWriter.append("\"Date\"");
            }
            if (protocolShowTime)
            {
                csvWriter.append(",");
                csvWriter.append("\"Time\"");
            }
            if (protocolShowUser)
            {
                csvWriter.append(",");
                csvWriter.append("\"User\"");
            }

            // Adds one extra column for each protocol attribute and each barcode item, in step
            // order. The value loop below walks the same list in the same order, so values line up
            // with their headers.
            for (Object treeItem : testPlanControlViewPresenter.getTestSteps())
            {
                if(treeItem instanceof HPTestProtocolAttribut)
                {
                    csvWriter.append(",");
                    csvWriter.append("\"" + ((HPTestProtocolAttribut) treeItem).getValue() + "\"");
                }
                else if(treeItem instanceof HPTestScanBarCode)
                {
                    for (TreeItem barcodeItem : ((HPTestScanBarCode) treeItem).items) {
                        // The " [..]" part is removed and the text is cut at ": ", so "A: B [0-5]"
                        // gives the header "A".
                        String[] itemStr = barcodeItem.getValue().toString()
                                .replaceAll("(?<=)(\\s\\[.*?\\])(?=)", "").split(": ");
                        csvWriter.append(",");
                        csvWriter.append("\"" + itemStr[0] + "\"");
                    }
                }
            }

            csvWriter.append("\n");

            // i counts every step, not just device steps. With steps [pause, device], the device
            // row reads table value 1.
            int i = 0;

            for (Object treeItem : testPlanControlViewPresenter.getTestSteps()) {
                if (treeItem instanceof HPTestOnDeviceStep) {
                    csvWriter.append("\"" + testPlanName + "\"");
                    csvWriter.append(",");
                    csvWriter.append("\"" + ((HPTestOnDeviceStep) treeItem).getValue().toString() + "\"");
                    // Each field's text has the form "Key: value", and element 1 is the value
                    // placed in the column.
                    String[] function = ((String)((HPTestOnDeviceStep) treeItem).
                            function.getValue()).split(": ");
                    csvWriter.append(",");
                    csvWriter.append("\"" + function[1] + "\"");
                    csvWriter.append(",");
                    csvWriter.append("\"" + ((String)((HPTestOnDeviceStep) treeItem).
                            time.getValue()).split(": ")[1] + "\"");
                    csvWriter.append(",");
                    csvWriter.append("\"" + ((String)((HPTestOnDeviceStep) treeItem).
                            voltage.getValue()).split(": ")[1] + "\"");
                    csvWriter.append(",");
                    csvWriter.append("\"" + ((String)((HPTestOnDeviceStep) treeItem).
                            highLimit.getValue()).split(": ")[1] + "\"");
                    csvWriter.append(",");
                    csvWriter.append("\"" + ((String)((HPTestOnDeviceStep) treeItem).
                            lowLimit.getValue()).split(": ")[1] + "\"");
                    csvWriter.append(",");
                    csvWriter.append("\"" + testPlanViewPresenter.getTableValues().get(i).getResult() + "\"");
                    csvWriter.append(",");
                    csvWriter.append("\"" + testPlanViewPresenter.getTableValues().get(i).getMinValue() + "\"");
                    csvWriter.append(",");
                    csvWriter.append("\"" + testPlanViewPresenter.getTableValues().get(i).getMaxValue() + "\"");

                    if (protocolShowDate)
                    {
                        csvWriter.append(",");
                        csvWriter.append("\"" + ft.format(dt) + "\"");
                    }
                    if (protocolShowTime)
                    {
                        csvWriter.append(",");
                        csvWriter.append("\"" + fTime.format(dTime) + "\"");
                    }
                    if (protocolShowUser)
                    {
                        csvWriter.append(",");
                        csvWriter.append("\"" + currentUser + "\"");
                    }

                    for (Object treeItemAttr : testPlanControlViewPresenter.getTestSteps())
                    {
                        if(treeItemAttr instanceof HPTestProtocolAttribut)
                        {
                            csvWriter.append(",");
                            HPTestProtocolAttribut attribut = (HPTestProtocolAttribut) treeItemAttr;
                            // A preset standard value is used after its "Key: " prefix; without
                            // one, the value typed in by the user is written.
                            csvWriter.append("\"" + (attribut.standardVal != null ? ((String) attribut.standardVal.getValue())
                                    .split(": ")[1] : attribut.getInputValue()) + "\"");
                        }
                        else if(treeItemAttr instanceof HPTestScanBarCode)
                        {
                            for (TreeItem barcodeItem :
                                    ((HPTestScanBarCode) treeItemAttr).items) {
                                String[] itemStr = barcodeItem.getValue().toString()
                                        .replaceAll("(?<=)(\\s\\[.*?\\])(?=)", "").split(": ");
                                csvWriter.append(",");
                                // An item without ": " gets an empty quoted cell, so the columns
                                // stay aligned.
                                if (itemStr.length > 1)
                                    csvWriter.append("\"" + itemStr[1] + "\"");
                                else
                                    csvWriter.append("\"\"");
                            }
                        }
                    }
                    csvWriter.append("\n");
                }
                i++;
            }
            csvWriter.flush();
            csvWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used to save the test plan results into a PDF File.
     * Every page gets the protocol header image on top.
     *
     * @param file
     */
    private void savePDF(File file) {
        // Builds A4 pages with a header image, a plan summary and one bordered table per device
        // step, then adds page numbers.
        Date dt = new Date();
        Date dTime = new Date();
        SimpleDateFormat ft =
                new SimpleDateFormat ("yyyy/MM/dd");
        SimpleDateFormat fTime =
                new SimpleDateFormat ("hh:mm a");

        ArrayList<PDPage> pages = new ArrayList<>();

        try (PDDocument doc = new PDDocument()) {

            PDPage page = new PDPage(PDPage.PAGE_SIZE_A4);
            // shift is the y position, measured up from the bottom of the page, where the next
            // table's top line is drawn; it goes down by 15 for each summary line.
            int shift = 680;
            doc.addPage(page);
            PDXObjectImage image;
            PDFont font = PDType1Font.HELVETICA_BOLD;

            PDPageContentStream pContent = new PDPageContentStream(doc, page);

            // The header JPEG is read from protocolHeaderPath for each page. If it cannot be read,
            // the IOException skips to the catch and no PDF is saved.
            try (FileInputStream headerIn = new FileInputStream(new File(protocolHeaderPath))) {
                image = new PDJpeg(doc, headerIn);
            }
            // The image is drawn 580 by 100 points at y 720, so it fills the top of the A4 page,
            // which is about 842 points tall.
            pContent.drawXObject(image, 10, 720, 580, 100);
            pContent.beginText();
            pContent.setFont(font, 10);
            pContent.moveTextPositionByAmount(50, 690);

            pContent.moveTextPositionByAmount(0, -15);
            pContent.drawString("Testplan: " + testPlanName);
            shift -= 15;

            if (protocolShowDate)
            {
                pContent.moveTextPositionByAmount(0, -15);
                pContent.drawString("Date: " + ft.format(dt));
                shift -= 15;
            }
            if (protocolShowTime)
            {
                pContent.moveTextPositionByAmount(0, -15);
                pContent.drawString("Time: " + fTime.format(dTime));
                shift -= 15;
            }
            if (protocolShowUser)
            {
                pContent.moveTextPositionByAmount(0, -15);
                // Showing text moves the text position forward, so the user name appears right
                // after the label on the same line.
                pContent.drawString("User: ");
                pContent.drawString(currentUser);
                shift -= 15;
            }

            for (Object treeItem : testPlanControlViewPresenter.getTestSteps())
            {
                if(treeItem instanceof HPTestProtocolAttribut)
                {
                    pContent.moveTextPositionByAmount(0, -15);
                    // Like the CSV export, this uses the preset standard value after ": ", or the
                    // value typed in by the user otherwise.
                    if(((HPTestProtocolAttribut) treeItem).standardVal != null)
                        pContent.drawString(((HPTestProtocolAttribut) treeItem).getValue() + ": "
                                + ((String)(((HPTestProtocolAttribut) treeItem).
                                standardVal.getValue())).split(": ")[1]);
                    else
                        pContent.drawString(((HPTestProtocolAttribut) treeItem).getValue() + ": "
                                        + ((HPTestProtocolAttribut) treeItem).getInputValue());
                    shift -=15;
                }
                else if(treeItem instanceof HPTestScanBarCode)
                {
                    for (TreeItem barcodeItem :
                            ((HPTestScanBarCode) treeItem).items) {
                        pContent.moveTextPositionByAmount(0, -15);
                        // Each barcode item is printed on its own line, with its " [..]" part
                        // removed.
                        pContent.drawString(barcodeItem.getValue().toString()
                                .replaceAll("(?<=)(\\s\\[.*?\\])(?=)", ""));
                        shift -= 15;
                    }
                }
            }

            pContent.moveTextPositionByAmount(0, -45);
            shift -= 39.75;

            boolean gotChannelItem = false;

            // The channel item is taken out of each device step's children so that it does not
            // appear as a table row. The flag becomes true as soon as any device step exists.
            for (Object treeItem : testPlanControlViewPresenter.getTestSteps())   {
                if (treeItem instanceof HPTestOnDeviceStep) {
                    HPTestOnDeviceStep test = (HPTestOnDeviceStep) treeItem;
                    test.getChildren().remove(test.channel);
                    gotChannelItem = true;
                }
            }

            int j = 0;

            for (Object treeItem : testPlanControlViewPresenter.getTestSteps())   {

                if (treeItem instanceof HPTestOnDeviceStep) {
                    HPTestOnDeviceStep test = (HPTestOnDeviceStep) treeItem;
                    // Below 275 a new page is started: the current page's stream is closed, and
                    // the new page gets the header image, text at (50, 685) and shift reset to
                    // 680.
                    if (shift < 275) {
                        pContent.endText();
                        pContent.close();

                        pages.add(page);
                        page = new PDPage(PDPage.PAGE_SIZE_A4);

                        doc.addPage(page);
                        shift = 680;
                        pContent = new PDPageContentStream(doc, page);
                        try (FileInputStream headerIn = new FileInputStream(new File(protocolHeaderPath))) {
                            image = new PDJpeg(doc, headerIn);
                        }
                        pContent.drawXObject(image, 10, 720, 580, 100);
                        pContent.beginText();
                        pContent.setFont(font, 10);
                        pContent.moveTextPositionByAmount(50, 685);
                    }

                    // There is one row per child item plus three rows for the maximum, minimum and
                    // result. For example, 9 children give 12 rows, and the table is 240 points
                    // tall.
                    String[][] data = new String[test.getChildren().size() + 3][2];
                    int i = 0;

                    for (Object parameter : test.getChildren())
                    {
                        String[] paraTemp = ((TreeItem)parameter).getValue()
                                .toString().split(": ");

                        data[i][0] = paraTemp[0] + ":";
                        if(paraTemp.length >1)
                            data[i][1] = paraTemp[1];

                        i++;
                    }

                    // j counts every step, as in the CSV export, so the table value for a step is
                    // looked up by the step's position.
                    data[i][0] = "Max.Value: "; data[i++][1] = testPlanViewPresenter.
                            getTableValues().get(j).getMaxValue();
                    data[i][0] = "Min.Value: "; data[i++][1] = testPlanViewPresenter.
                            getTableValues().get(j).getMinValue();
                    data[i][0] = "Result: "; data[i][1] = testPlanViewPresenter.
                            getTableValues().get(j).getResult();

                    // The channel item is appended back at the end of the step's children, after
                    // the table data was taken from them.
                    if(gotChannelItem && test.channel != null)
                        test.getChildren().add(test.channel);

                    pContent.drawString(test.getValue().toString());
                    pContent.moveTextPositionByAmount(0, -15);
                    // The text object is ended because drawTable draws lines and opens its own
                    // text objects.
                    pContent.endText();

                    drawTable(page, pContent, shift, 50,  data);
                    // After the loop, i is the index of the Result row, for example 11 for 9
                    // children, so shift moves down 275 points.
                    shift -= 25 * i;

                    pContent.beginText();
                    // Inside a new text object positions start from the page origin, so the next
                    // heading goes at (50, shift + 5).
                    pContent.moveTextPositionByAmount(50, shift + 5);
                }
                j++;
            }

            // The last page is added here, since page breaks add only the pages they finish.
            pages.add(page);

            addPagesNR(pages, doc);

            // Ends the last page's text object and closes its stream before the document is
            // written.
            pContent.endText();
            pContent.close();
            doc.save(file);
        } catch (IOException | COSVisitorException ex) {
            ex.printStackTrace();

            TrayNotification tray = new TrayNotification();
            tray.setTray("Error",ex.getMessage(), Notifications.ERROR);
            tray.setAnimation(Animations.FADE);
            tray.showAndDismiss(Duration.seconds(3));
        }
    }

    /**
     * Opens an extra stream in append mode on each page and writes "n/total" near the bottom
     * centre, for example "2/3".
     */
    private void addPagesNR(ArrayList<PDPage> pages, PDDocument doc)
    {
        int i = 1;
        for (PDPage page : pages)
        {
            try(PDPageContentStream pContent = new PDPageContentStream(doc, page,
                    true, true))
            {
                pContent.beginText();
                pContent.moveTextPositionByAmount(280, 20);
                pContent.drawString(i + "/" + pages.size());
                pContent.endText();
                i++;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Draws a grid of 20-point rows below y, then writes each cell's text 5 points in from its
     * left edge and 15 points below its row top. The caller's text object must be ended first.
     */
    public static void drawTable(PDPage page, PDPageContentStream contentStream, float y, float margin,
                                 String[][] content) throws IOException {


        final int rows = content.length;
        // The column count comes from the first row, so every row is assumed to have the same
        // length.
        final int cols = content[0].length;

        final float rowHeight = 20f;
        // On A4, about 595 points wide, a margin of 50 gives a table 495 points wide and two
        // columns of 247.5 points.
        final float tableWidth = page.findMediaBox().getWidth() - (2 * margin);
        final float tableHeight = (rowHeight * rows);
        final float colWidth = tableWidth/(float)cols;
        final float cellMargin = 5f;

        //draw the rows
        float nexty = y;
        // Draws rows + 1 horizontal lines, so the top and bottom edges are included; the vertical
        // lines below work the same way.
        for (int i = 0; i <= rows; i++) {
            contentStream.drawLine(margin, nexty, margin+tableWidth, nexty);
            nexty -= rowHeight;
        }

        //draw the columns
        float nextx = margin;
        for (int i = 0; i <= cols; i++) {
            contentStream.drawLine(nextx, y, nextx, y-tableHeight);
            nextx += colWidth;
        }

        //now add the text
        contentStream.setFont( PDType1Font.HELVETICA_BOLD , 10 );

        float textx = margin+cellMargin;
        float texty = y-15;
        for(int i = 0; i < content.length; i++){
            for(int j = 0 ; j < content[i].length; j++){

                contentStream.beginText();
                contentStream.moveTextPositionByAmount(textx,texty);

                // Cells ending in either ohm character, which the standard Helvetica font cannot
                // encode, are drawn without it. An omega is then added as "W" in the Symbol font,
                // and Helvetica is set again afterwards.
                if(content[i][j].substring(content[i][j].length()-1).equals("Ω")
                        || content[i][j].substring(content[i][j].length()-1).equals("\u2126"))
                {
                    contentStream.drawString(content[i][j].substring(0,
                            content[i][j].length()-1));
                    contentStream.setFont( PDType1Font.SYMBOL , 10 );
                    contentStream.drawString("W");
                    contentStream.setFont( PDType1Font.HELVETICA_BOLD , 10 );

                }
                else
                    contentStream.drawString(content[i][j]);
                contentStream.endText();
                textx += colWidth;
            }
            texty-=rowHeight;
            textx = margin+cellMargin;
        }
    }

    /**
     * Builds one sheet with a header block, then one bordered block per device step. Labels go in
     * column 1 and values in column 3; column 2 is an empty cell with its own border style.
     */
    public XSSFWorkbook tableToXLSX() {
        XSSFWorkbook myWorkBook = new XSSFWorkbook();

        XSSFSheet mySheet = myWorkBook.createSheet();
        CreationHelper createHelper = myWorkBook.getCreationHelper();
        HashMap<String, XSSFCellStyle> styles = defineCellStyles(myWorkBook);

        // As in the CSV export, the date and time are taken once for the whole export.
        Date dt = new Date();
        Date dTime = new Date();
        SimpleDateFormat ft =
                new SimpleDateFormat ("yyyy/MM/dd");
        SimpleDateFormat fTime =
                new SimpleDateFormat ("hh:mm a");

        int rownum = mySheet.getLastRowNum() + 1;
        int cellnum = 1;
        Row row = mySheet.createRow(rownum++);
        Cell cell = row.createCell(cellnum);

        cell.setCellValue(createHelper.createRichTextString("Testplan: " + testPlanName));


        // Leaves two empty rows between the title and the date, time and user lines.
        rownum+=2;
        if (protocolShowDate)    {
            row = mySheet.createRow(rownum++);
            cell = row.createCell(cellnum);
            cell.setCellValue("Date: ");
            cell = row.createCell(cellnum + 1);
            cell.setCellValue(ft.format(dt));
        }
        if (protocolShowTime)    {
            row = mySheet.createRow(rownum++);
            cell = row.createCell(cellnum);
            cell.setCellValue("Time: ");
            cell = row.createCell(cellnum + 1);
            cell.setCellValue(fTime.format(dTime));
        }
        if (protocolShowUser)    {
            row = mySheet.createRow(rownum++);
            cell = row.createCell(cellnum);
            cell.setCellValue("User: ");
            cell = row.createCell(cellnum + 1);
            cell.setCellValue(currentUser);
        }

        for (Object treeItem : testPlanControlViewPresenter.getTestSteps()) {
            if (treeItem instanceof HPTestProtocolAttribut) {
                row = mySheet.createRow(rownum++);
                cell = row.createCell(cellnum);
                // A preset standard value is used after its "Key: " prefix; otherwise the value
                // typed in by the user goes in the second cell.
                if (((HPTestProtocolAttribut) treeItem).standardVal != null) {
                    cell.setCellValue(((HPTestProtocolAttribut) treeItem).getValue() + ": ");
                    cell = row.createCell(cellnum + 1);
                    cell.setCellValue(((String) ((HPTestProtocolAttribut) treeItem).
                            standardVal.getValue()).split(": ")[1]);
                } else {
                    cell.setCellValue(((HPTestProtocolAttribut) treeItem).getValue() + ": ");
                    cell = row.createCell(cellnum + 1);
                    cell.setCellValue(((HPTestProtocolAttribut) treeItem).getInputValue());
                }
            } else if (treeItem instanceof HPTestScanBarCode) {
                for (TreeItem barcodeItem : ((HPTestScanBarCode) treeItem).items) {
                    row = mySheet.createRow(rownum++);
                    cell = row.createCell(cellnum);
                    String[] itemStr = barcodeItem.getValue().toString()
                            .replaceAll("(?<=)(\\s\\[.*?\\])(?=)", "").split(": ");
                    // Barcode items are split into label and value like the CSV export; an item
                    // without ": " fills only the label cell.
                    cell.setCellValue(itemStr[0] + ": ");
                    if (itemStr.length > 1) {
                        cell = row.createCell(cellnum + 1);
                        cell.setCellValue(itemStr[1]);
                    }
                }
            }
        }

        rownum += 2;

        int i = 0;
        for (Object treeItem : testPlanControlViewPresenter.getTestSteps())   {
            if (treeItem instanceof HPTestOnDeviceStep) {
                // An empty second element lets printExportAttributes, which needs two elements,
                // print the step name as the block's heading row with medium borders.
                String[] nameDummy = new String[2];

                nameDummy[0] = ((HPTestOnDeviceStep) treeItem).
                        getValue().toString(); nameDummy[1] = "";

                printExportAttributes(mySheet, nameDummy, styles.get("all_medium_ex_right"),
                        styles.get("all_medium_mid"), styles.get("all_medium_ex_left"), rownum++, cellnum);

                String[] function = ((String)((HPTestOnDeviceStep) treeItem).
                        function.getValue()).split(": ");

                printExportAttributes(mySheet, function, styles.get("all_thin_ex_right"),
                        styles.get("all_thin_mid"), styles.get("all_thin_ex_left"), rownum++, cellnum);
                printExportAttributes(mySheet, ((String)((HPTestOnDeviceStep) treeItem).
                        highLimit.getValue()).split(": "), styles.get("all_thin_ex_right"),
                        styles.get("all_thin_mid"), styles.get("all_thin_ex_left"), rownum++, cellnum);
                printExportAttributes(mySheet, ((String)((HPTestOnDeviceStep) treeItem).
                        lowLimit.getValue()).split(": "), styles.get("all_thin_ex_right"),
                        styles.get("all_thin_mid"), styles.get("all_thin_ex_left"), rownum++, cellnum);
                printExportAttributes(mySheet, ((String)((HPTestOnDeviceStep) treeItem).
                        time.getValue()).split(": "), styles.get("all_thin_ex_right"),
                        styles.get("all_thin_mid"), styles.get("all_thin_ex_left"), rownum++, cellnum);
                printExportAttributes(mySheet, ((String)((HPTestOnDeviceStep) treeItem).
                        voltage.getValue()).split(": "), styles.get("all_thin_ex_right"),
                        styles.get("all_thin_mid"), styles.get("all_thin_ex_left"), rownum++, cellnum);

                // The frequency row is added only when the function text contains "AC".
                if(((String)((HPTestOnDeviceStep) treeItem).function.getValue()).contains("AC"))
                    printExportAttributes(mySheet, ((String)((HPTestOnDeviceStep) treeItem).
                        frequency.getValue()).split(": "), styles.get("all_thin_ex_right"),
                        styles.get("all_thin_mid"), styles.get("all_thin_ex_left"), rownum++, cellnum);

                String[] maxVal = new String[]{"Max. Value", testPlanViewPresenter.
                        getTableValues().get(i).getMaxValue()};
                printExportAttributes(mySheet, maxVal, styles.get("all_thin_ex_right"),
                        styles.get("all_thin_mid"), styles.get("all_thin_ex_left"), rownum++, cellnum);
                String[] minVal = new String[]{"Min. Value", testPlanViewPresenter.
                        getTableValues().get(i).getMinValue()};
                printExportAttributes(mySheet, minVal, styles.get("all_thin_ex_right"),
                        styles.get("all_thin_mid"), styles.get("all_thin_ex_left"), rownum++, cellnum);
                String[] passFail = new String[]{"Result", testPlanViewPresenter.
                        getTableValues().get(i).getResult()};
                // The result row uses styles with a medium bottom border, which closes the block.
                printExportAttributes(mySheet, passFail, styles.get("top_thin_bot_med_ex_right"),
                        styles.get("top_thin_bot_med_mid"),
                        styles.get("top_thin_bot_med_ex_left"),
                        rownum++, cellnum);
            }
            // Runs for every step type, so each non-device step also adds two empty rows; i
            // follows the position in the step list.
            rownum += 2;
            i++;
        }

        // Only the label and value columns are resized to fit their contents.
        myWorkBook.getSheetAt(0).autoSizeColumn(1);
        myWorkBook.getSheetAt(0).autoSizeColumn(3);

        return myWorkBook;
    }

    /**
     * Border code 2 is medium and 1 is thin. The "ex_right" styles have no right border and are
     * used for the left cell, "ex_left" has no left border and is used for the right cell, and
     * "mid" has only top and bottom, so a row looks like one box.
     */
    private HashMap<String, XSSFCellStyle> defineCellStyles(XSSFWorkbook myWorkBook)
    {
        HashMap<String, XSSFCellStyle> styles = new HashMap<>();
        XSSFCellStyle all_medium = myWorkBook.createCellStyle();
        all_medium.setBorderBottom((short) 2);
        all_medium.setBorderTop((short) 2);
        all_medium.setBorderRight((short) 2);
        all_medium.setBorderLeft((short) 2);
        styles.put("all_medium", all_medium);

        XSSFCellStyle all_medium_ex_right = myWorkBook.createCellStyle();
        all_medium_ex_right.setBorderBottom((short) 2);
        all_medium_ex_right.setBorderTop((short) 2);
        all_medium_ex_right.setBorderLeft((short) 2);
        styles.put("all_medium_ex_right", all_medium_ex_right);

        XSSFCellStyle all_medium_ex_left = myWorkBook.createCellStyle();
        all_medium_ex_left.setBorderBottom((short) 2);
        all_medium_ex_left.setBorderTop((short) 2);
        all_medium_ex_left.setBorderRight((short) 2);
        styles.put("all_medium_ex_left", all_medium_ex_left);

        XSSFCellStyle all_medium_mid = myWorkBook.createCellStyle();
        all_medium_mid.setBorderBottom((short) 2);
        all_medium_mid.setBorderTop((short) 2);
        styles.put("all_medium_mid", all_medium_mid);

        XSSFCellStyle all_thin_mid = myWorkBook.createCellStyle();
        all_thin_mid.setBorderBottom((short) 1);
        all_thin_mid.setBorderTop((short) 1);
        styles.put("all_thin_mid", all_thin_mid);

        XSSFCellStyle all_thin_ex_right = myWorkBook.createCellStyle();
        all_thin_ex_right.setBorderBottom((short) 1);
        all_thin_ex_right.setBorderTop((short) 1);
        all_thin_ex_right.setBorderLeft((short) 2);
        styles.put("all_thin_ex_right", all_thin_ex_right);

        XSSFCellStyle all_thin_ex_left = myWorkBook.createCellStyle();
        all_thin_ex_left.setBorderBottom((short) 1);
        all_thin_ex_left.setBorderTop((short) 1);
        all_thin_ex_left.setBorderRight((short) 2);
        styles.put("all_thin_ex_left", all_thin_ex_left);

        XSSFCellStyle top_thin_bot_med_mid = myWorkBook.createCellStyle();
        top_thin_bot_med_mid.setBorderBottom((short) 2);
        top_thin_bot_med_mid.setBorderTop((short) 1);
        styles.put("top_thin_bot_med_mid", top_thin_bot_med_mid);

        XSSFCellStyle top_thin_bot_med_ex_right = myWorkBook.createCellStyle();
        top_thin_bot_med_ex_right.setBorderBottom((short) 2);
        top_thin_bot_med_ex_right.setBorderTop((short) 1);
        top_thin_bot_med_ex_right.setBorderLeft((short) 2);
        styles.put("top_thin_bot_med_ex_right", top_thin_bot_med_ex_right);

        XSSFCellStyle top_thin_bot_med_ex_left = myWorkBook.createCellStyle();
        top_thin_bot_med_ex_left.setBorderBottom((short) 2);
        top_thin_bot_med_ex_left.setBorderTop((short) 1);
        top_thin_bot_med_ex_left.setBorderRight((short) 2);
        styles.put("top_thin_bot_med_ex_left", top_thin_bot_med_ex_left);

        return styles;
    }

    /**
     * Writes the label in cellnum, an empty styled cell next to it, and the value two cells to the
     * right. Elements after index 1 are not used.
     */
    private void printExportAttributes(XSSFSheet mySheet, String[] attributes,
                                              XSSFCellStyle style_all_ex_right,
                                              XSSFCellStyle style_all_mid,
                                              XSSFCellStyle style_all_ex_left,
                                              int rownum, int cellnum)
    {
        // A value without ": " splits into a single element and its row is skipped, but the caller
        // has already counted the row, so an empty row stays.
        if(attributes.length < 2)
            return;

        // The local increment does not reach the caller, which chooses each row number itself.
        Row row = mySheet.createRow(rownum++);
        Cell cell = row.createCell(cellnum++);
        cell.setCellStyle(style_all_ex_right);
        cell.setCellValue(attributes[0]);
        cell = row.createCell(cellnum++);
        cell.setCellStyle(style_all_mid);
        cell = row.createCell(cellnum);
        cell.setCellStyle(style_all_ex_left);
        cell.setCellValue(attributes[1]);
    }


    /**
     * Posts seven keys tagged with this class name. receivePropertie handles five of them; replies
     * for the two auto-export keys match no branch there and are not stored.
     */
    public void requestProtocolProperties()
    {
        eventBus.post(new LoadPropertiesEvent("lastPath", getClass().getName()));
        eventBus.post(new LoadPropertiesEvent("protocolHeaderPath", getClass().getName()));
        eventBus.post(new LoadPropertiesEvent("protocolShowDate", getClass().getName()));
        eventBus.post(new LoadPropertiesEvent("protocolShowTime", getClass().getName()));
        eventBus.post(new LoadPropertiesEvent("protocolShowUser", getClass().getName()));
        eventBus.post(new LoadPropertiesEvent("protocolAutoExportPath", getClass().getName()));
        eventBus.post(new LoadPropertiesEvent("protocolAutoExport", getClass().getName()));
    }

    /***
     * Receives requested properties
     * @param event
     */
    @Subscribe
    public void receivePropertie(ReturnLoadedPropertiesEvent event)
    {
        // Only replies tagged with this class's name are used, so requests from other components
        // do not change these fields.
        if(event.requester == getClass().getName())
        {
            if(event.key.equals("lastPath"))
                lastPath = event.value;
            else if(event.key.equals("protocolHeaderPath"))
                protocolHeaderPath = event.value;
            else if(event.key.equals("protocolShowDate"))
                protocolShowDate = Boolean.parseBoolean(event.value);
            else if(event.key.equals("protocolShowTime"))
                protocolShowTime = Boolean.parseBoolean(event.value);
            else if(event.key.equals("protocolShowUser"))
                protocolShowUser = Boolean.parseBoolean(event.value);
        }
    }

    /***
     * Receives new current user
     * @param event
     */
    @Subscribe
    public void getUser(ChangeUserEvent event)
    {
        // The new name appears in the User field of every export made after this.
        currentUser = event.user;
    }
}
