/*
 * Saves and reloads LCR-meter test plans as delimited text files, and exports a plan's measured
 * results as PDF, XLSX or CSV protocols. The tree held by TestPlanControlViewPresenter supplies
 * the steps. saveTestPlan turns its root's children into text blocks, and loadTestPlan parses
 * those blocks back into new step objects through addTableValueForStep. The exports pair each
 * TestOnDeviceStep with the TestPlanTableValue found at the step's position in
 * TestPlanViewPresenter's table values. Settings such as the last folder, the PDF header image and
 * the date, time and user flags come back on the event bus as replies to
 * requestProtocolProperties, and ChangeUserEvent updates the user name. Until the first load
 * attempt, loadLastPlan makes both saving and loading use a fixed config file instead of a file
 * dialog.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl;

import com.github.plushaze.traynotification.animations.Animations;
import com.github.plushaze.traynotification.notification.Notifications;
import com.github.plushaze.traynotification.notification.TrayNotification;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan.TestPlanTableValue;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan.TestPlanViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.AddTestDialog.BarcodeField;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.Filename;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.TestOnDeviceStep;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.TestPause;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.TestProtocolAttribut;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.TestScanBarCode;
import com.telratec.stmeter.events.ChangeUserEvent;
import com.telratec.stmeter.events.LoadPropertiesEvent;
import com.telratec.stmeter.events.ReturnLoadedPropertiesEvent;
import com.telratec.stmeter.events.StorePropertiesEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;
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
 * The constructor registers the instance on the event bus, so one object both posts property
 * requests and receives the replies to them.
 */
public class SaveAndLoadUtils {
    /**
     * Source of the measured results. getTableValues() is indexed by step position, and every
     * export casts its entries to TestPlanTableValue.
     */
    TestPlanViewPresenter testPlanViewPresenter;
    /**
     * Owns the test plan tree. The root's value is the plan name, and the root's children are the
     * steps that are saved, loaded and exported.
     */
    TestPlanControlViewPresenter testPlanControlViewPresenter;
    /**
     * Carries LoadPropertiesEvent and StorePropertiesEvent posts. This object is registered on it
     * in the constructor.
     */
    EventBus eventBus;
    /**
     * Folder shown first in file dialogs. It starts at the user's home folder and is replaced by a
     * lastPath property reply or by the parent folder of each file that saveFile writes.
     */
    private String lastPath=System.getProperty("user.home");
    /**
     * Relative path, so it resolves against the process's working directory. saveTestPlan uses it
     * while saveToConfig or loadLastPlan is set. loadTestPlan spells out the same path literally,
     * so both must change together.
     */
    private String lastTestPlan="config/lcr_last_testplan.tst";
    /**
     * True until the first call of loadTestPlan, which clears it whether or not the file can be
     * read. While it is set, saving and loading use the config file, and loading expects the plan
     * name ended by ';;' at the start of the text.
     */
    private boolean loadLastPlan=true;
    /**
     * Set after each successful load. Because it is still false during the first successful load,
     * that load does not store its folder as lastPath; every later successful load does.
     */
    public boolean lastPlanLoaded=false;
    /**
     * When true, saveTestPlan writes to the config file and puts the plan name followed by ';;' on
     * the first line. This is the header that loadTestPlan strips while loadLastPlan is set.
     */
    public boolean saveToConfig=false;
    /**
     * Flags from the protocolShowDate, protocolShowTime and protocolShowUser properties. Each one
     * adds a date, time or user entry to the CSV, PDF and XLSX exports.
     */
    private boolean protocolShowDate=false;
    private boolean protocolShowTime=false;
    private boolean protocolShowUser=false;
    /**
     * Path of the JPEG image that savePDF draws at the top of every page. If it cannot be opened,
     * the IOException ends the PDF export with a tray error.
     */
    private String protocolHeaderPath="";
    /**
     * Name printed in the user entry of the exports. The constructor sets it, and each
     * ChangeUserEvent replaces it.
     */
    private String currentUser="";
    /**
     * Root value captured by saveFile and read by saveToCSV and savePDF. Calling saveToCSV without
     * saveFile leaves whatever value an earlier export set, or null.
     */
    private String testPlanName;

    /**
     * The time of the export, which the PDF and XLSX exports print; saveFile sets it. The CSV
     * export takes the current time itself.
     */
    Date dt = new Date();
    /**
     * saveFile sets this to the same Date object as dt, so the date and the time printed in one
     * PDF or XLSX export come from one instant.
     */
    Date dTime = new Date();
    /**
     * Year/month/day format for the Date entry. SimpleDateFormat keeps mutable state, so these
     * shared instances must not be used by exports running on different threads at the same time.
     */
    SimpleDateFormat ft =new SimpleDateFormat ("yyyy/MM/dd");
    /**
     * 12-hour clock with an AM/PM marker that depends on the locale, e.g. 14:05 becomes '02:05
     * PM'.
     */
    SimpleDateFormat fTime =new SimpleDateFormat ("hh:mm a");

    /**
     * Registers before posting the requests, so the replies to the requests made here can reach
     * receivePropertie. Until those replies arrive, the fields keep their defaults.
     */
    public SaveAndLoadUtils(TestPlanControlViewPresenter testPlanControlViewPresenter, EventBus eventBus, TestPlanViewPresenter testPlanViewPresenter, String currentUser) {
        this.testPlanControlViewPresenter = testPlanControlViewPresenter;
        this.testPlanViewPresenter = testPlanViewPresenter;
        this.eventBus = eventBus;
        this.currentUser=currentUser;
        eventBus.register(this);
        requestProtocolProperties();
    }

    /**
     * Writes each child of the tree root as a block: the step's value, its simple class name in
     * brackets, then one field value per line ending in ';', enclosed in '{' and '}'. Children of
     * other types are skipped, and only the fields listed here are written, so a new step type or
     * field needs matching code here and in loadTestPlan. Errors while writing or closing show a
     * three-second tray notification.
     */
    public void saveTestPlan(){
        // Asks again for lastPath and the protocol flags, so the dialog can start in the most
        // recently stored folder once the reply is handled.
        requestProtocolProperties();
        File file = null;
        // While no load has been attempted yet, or saveToConfig is on, no dialog is shown and the
        // plan goes to the fixed config file.
        if (saveToConfig || loadLastPlan){
            file=new File(lastTestPlan);
        }
        else {
            FileChooser fileChooser = new FileChooser();
            configureFileChooser(fileChooser);
            fileChooser.setTitle("Save Test Plan");
            // Proposes the plan name as the file name. loadTestPlan later takes the file name
            // without '.tst' as the plan name, so the name survives a save and load.
            fileChooser.setInitialFileName(testPlanControlViewPresenter.getRoot().getValue().toString());
            // A cancelled dialog returns null, and the method then does nothing further.
            file = fileChooser.showSaveDialog(new Stage());
        }
        if (file!=null){
            FileOutputStream fop = null;
            try {
                StringBuilder stringBuilder=new StringBuilder();
                // Header read back only by loadTestPlan's config branch. For example, a root named
                // P gives the line 'P;;'.
                if (saveToConfig){
                    stringBuilder.append(testPlanControlViewPresenter.getRoot().getValue().toString()+";;\n");
                }
                for (Object testStepTemp:testPlanControlViewPresenter.getRoot().getChildren()){
                    if (testStepTemp instanceof TestOnDeviceStep){
                        TestOnDeviceStep testStep=(TestOnDeviceStep) testStepTemp;
                        // The bracketed simple class name is the type tag that loadTestPlan
                        // dispatches on, so renaming a step class makes existing files unreadable
                        // for that type.
                        stringBuilder.append(testStep.getValue()).append("["+testStep.getClass().getSimpleName()+"]").append('\n');
                        stringBuilder.append("{\n");
                        // Each value is written as the tree item shows it, as 'Label: value'. The
                        // reader splits on ': ' and matches by label, so the order of these lines
                        // does not matter to it.
                        stringBuilder.append((String)testStep.function.getValue()).append(";\n");
                        stringBuilder.append((String)testStep.swap.getValue()).append(";\n");
                        stringBuilder.append((String)testStep.time.getValue()).append(";\n");
                        stringBuilder.append((String)testStep.highLimit.getValue()).append(";\n");
                        stringBuilder.append((String)testStep.lowLimit.getValue()).append(";\n");
                        stringBuilder.append((String)testStep.frequency.getValue()).append(";\n");
                        stringBuilder.append((String)testStep.speed.getValue()).append(";\n");
                        stringBuilder.append((String)testStep.repeat.getValue()).append(";\n");
                        stringBuilder.append("}\n");
                    } else if (testStepTemp instanceof TestPause){
                        TestPause testStep=(TestPause) testStepTemp;
                        stringBuilder.append(testStep.getValue()).append("["+testStep.getClass().getSimpleName()+"]").append('\n');
                        stringBuilder.append("{\n");
                        // A missing continueAfter item is written as an empty entry, so the block
                        // still holds one line.
                        stringBuilder.append(testStep.continueAfter==null?"":(String)testStep.continueAfter.getValue()).append(";\n");
                        stringBuilder.append("}\n");
                    } else if (testStepTemp instanceof TestProtocolAttribut){
                        TestProtocolAttribut testStep=(TestProtocolAttribut) testStepTemp;
                        stringBuilder.append(testStep.getValue()).append("["+testStep.getClass().getSimpleName()+"]").append('\n');
                        stringBuilder.append("{\n");
                        // A missing standardVal is written as an empty entry, which the reader
                        // leaves as an empty standard value.
                        stringBuilder.append(testStep.standardVal==null?"":(String)testStep.standardVal.getValue()).append(";\n");
                        stringBuilder.append("}\n");
                    } else if (testStepTemp instanceof TestScanBarCode){
                        TestScanBarCode testStep=(TestScanBarCode) testStepTemp;
                        stringBuilder.append(testStep.getValue()).append("["+testStep.getClass().getSimpleName()+"]").append('\n');
                        stringBuilder.append("{\n");
                        // loadTestPlan reads each of these lines in the form 'label [start-stop]',
                        // so barcode item values must keep that shape to be loadable.
                        for (Object item:testStep.items){
                            stringBuilder.append(((TreeItem<String>)item).getValue()).append(";\n");
                        }
                        stringBuilder.append("}\n");
                    }  else if (testStepTemp instanceof Filename){
                        Filename testStep=(Filename) testStepTemp;
                        stringBuilder.append(testStep.getValue()).append("["+testStep.getClass().getSimpleName()+"]").append('\n');
                        stringBuilder.append("{\n");
                        // Only the items that exist for the chosen mode are written. The reader
                        // identifies entries by their labels, so absent ones keep their defaults.
                        stringBuilder.append(testStep.modeItem.getValue()).append(";\n");
                        if (testStep.prefixItem!=null){
                            stringBuilder.append(testStep.prefixItem.getValue()).append(";\n");
                        }
                        if (testStep.prefixNrItem!=null){
                            stringBuilder.append(testStep.prefixNrItem.getValue()).append(";\n");
                        }
                        if (testStep.prefixIncItem!=null){
                            stringBuilder.append(testStep.prefixIncItem.getValue()).append(";\n");
                        }
                        if (testStep.barcodeItem!=null){
                            stringBuilder.append(testStep.barcodeItem.getValue()).append(";\n");
                        }
                        if (testStep.attributeItem!=null){
                            stringBuilder.append(testStep.attributeItem.getValue()).append(";\n");
                        }
                        stringBuilder.append("}\n");
                    }
                }
                if (!file.exists()) {
                    file.createNewFile();
                }
                String content = stringBuilder.toString();
                fop = new FileOutputStream(file);
                // Encoded as UTF-8, the same charset loadTestPlan decodes with.
                byte[] contentInBytes = content.getBytes(StandardCharsets.UTF_8);
                fop.write(contentInBytes);
                // Only a file picked in the dialog updates the stored lastPath; writes to the
                // config file leave it unchanged.
                if (!saveToConfig && !loadLastPlan) {eventBus.post(new StorePropertiesEvent("lastPath",file.getParent()));};

            } catch (IOException ex) {
                TrayNotification tray=new TrayNotification();
                tray.setTray("Error",ex.getMessage(), Notifications.ERROR);
                tray.setAnimation(Animations.FADE);
                tray.showAndDismiss(Duration.seconds(3));
                ex.printStackTrace();
            } finally{
                try {
                    if (fop != null) {
                        fop.flush();
                        fop.close();
                    }
                } catch (IOException ex) {
                    TrayNotification tray=new TrayNotification();
                    tray.setTray("Error",ex.getMessage(), Notifications.ERROR);
                    tray.setAnimation(Animations.FADE);
                    tray.showAndDismiss(Duration.seconds(3));
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads a plan written by saveTestPlan, renames the root, and appends a new step for each
     * recognised block through addTableValueForStep. Lines are joined without separators, so the
     * parser relies only on '[', ']', '{', '}', ';' and ': ' inside the text, and a value
     * containing '}' or ';' splits its block. Any exception (missing file, malformed block, bad
     * number) stops parsing at that point and shows a tray error; steps added before the failure
     * stay in the tree.
     */
    public void loadTestPlan(){
        requestProtocolProperties();
        File file=null;
        // Before the first load the config file is read without asking; after that the user picks
        // a file.
        if (!loadLastPlan) {
            FileChooser fileChooser = new FileChooser();
            configureFileChooser(fileChooser);
            fileChooser.setTitle("Load Test Plan");
            file = fileChooser.showOpenDialog(new Stage());
        } else {
            // Same path as lastTestPlan, written out literally.
            file= new File("config/lcr_last_testplan.tst");
        }
        if (file!=null){
            // Removes every '.tst' from the file name to get the plan name used in the dialog
            // branch, e.g. 'Coil.tst' gives 'Coil'.
            String fileName = file.getName().replace(".tst", "");
            BufferedReader br;
            String[] steps = new String[0];
            String[] nameAndRest,params;
            String name;
            StringBuilder stringBuilder = new StringBuilder();
            try (FileInputStream fr = new FileInputStream(file)) {
                br = new BufferedReader(new InputStreamReader(fr, StandardCharsets.UTF_8));
                String sCurrentLine;
                // readLine drops the line breaks, so the saved lines 'A[TestPause]', '{', 'X;',
                // '}' become 'A[TestPause]{X;}'.
                while((sCurrentLine=br.readLine())!=null){
                    stringBuilder.append(sCurrentLine);
                }
                if (loadLastPlan){
                    // Cleared before parsing, so even a failure later in this file makes the next
                    // load and save use the dialog.
                    loadLastPlan=false;
                    // The text before the first ';;' becomes the plan name. Removing that name
                    // plus ';;' and splitting on '}' leaves one chunk per step. For example,
                    // 'P;;A[TestPause]{X;}' gives root 'P' and the single chunk 'A[TestPause]{X;'.
                    testPlanControlViewPresenter.setTestPlanRoot(stringBuilder.toString().split(";;")[0]);
                    steps = stringBuilder.toString().replace(stringBuilder.toString().split(";;")[0]+";;","").split("}");
                } else {
                    testPlanControlViewPresenter.setTestPlanRoot(fileName);
                    // Without a header, the whole text is step blocks; split drops the empty
                    // string after the last '}'.
                    steps = stringBuilder.toString().split("}");
                }
                for (String step : steps) {
                    // Chunks without '[' carry no type tag and are skipped. The text between the
                    // first '[' and the next ']' selects the branch, and unknown tags are skipped
                    // as well.
                    if (step.split("\\[").length > 1) {
                        if (step.split("\\[")[1].split("]")[0].equals("TestOnDeviceStep")) {
                            String function = "";
                            boolean swap = false;
                            String time = "";
                            String highLimit = "";
                            String lowLimit = "";
                            String frequency = "";
                            String speed = "";
                            boolean repeat = false;
                            nameAndRest = step.split("\\{");
                            // Removes every bracketed group, so 'A[TestOnDeviceStep]' becomes the
                            // name 'A'; brackets inside the name itself would be removed too.
                            name = nameAndRest[0].replaceAll("(?<=)(\\[.*?\\])(?=)", "");
                            // Entries are matched by label, and unknown labels are ignored.
                            // Booleans are true only for 'true' in any case. A known label with an
                            // empty value, such as 'Time: ', splits into one element because split
                            // drops trailing empty strings, so reading paramAndVal[1] throws and
                            // the load stops.
                            params = nameAndRest[1].split(";");
                            String[] paramAndVal;
                            for (String param : params) {
                                if (!param.equals("{")) {
                                    paramAndVal = param.split(": ");
                                    switch (paramAndVal[0]) {
                                        case "Function":
                                            function = paramAndVal[1];
                                            break;
                                        case "Swap":
                                            swap = Boolean.parseBoolean(paramAndVal[1]);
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
                                        case "Speed":
                                            speed = paramAndVal[1];
                                            break;
                                        case "Repeat until passed":
                                            repeat = Boolean.parseBoolean(paramAndVal[1]);
                                            break;
                                    }
                                }
                            }
                            testPlanControlViewPresenter.addTableValueForStep(new TestOnDeviceStep(name, function, swap, time, highLimit, lowLimit, frequency, speed, repeat));
                        } else if (step.split("\\[")[1].split("]")[0].equals("TestPause")) {
                            nameAndRest = step.split("\\{");
                            name = nameAndRest[0].replaceAll("(?<=)(\\[.*?\\])(?=)", "");
                            String contAfter = "";
                            // Only the first entry is examined. Everything except digits and dots
                            // is removed from its value, e.g. 'Continue after: 2.5;' gives '2.5'.
                            // Without that label the pause keeps an empty value.
                            String[] paramAndVal = nameAndRest[1].split(": ");
                            if (paramAndVal[0].equals("Continue after")) {
                                contAfter = paramAndVal[1].replaceAll("[^\\d.]", "");
                            }
                            testPlanControlViewPresenter.addTableValueForStep(new TestPause(name, contAfter));
                        } else if (step.split("\\[")[1].split("]")[0].equals("TestProtocolAttribut")) {
                            nameAndRest = step.split("\\{");
                            name = nameAndRest[0].replaceAll("(?<=)(\\[.*?\\])(?=)", "");
                            String stVal = "";
                            String[] paramAndVal = nameAndRest[1].split(": ");
                            if (paramAndVal[0].equals("Standard value")) {
                                // The ';' after the value is removed, e.g. 'Standard value: 10;'
                                // gives '10'. Without that label the standard value stays empty.
                                stVal = paramAndVal[1].replace(";", "");
                            }
                            testPlanControlViewPresenter.addTableValueForStep(new TestProtocolAttribut(name, stVal));
                        } else if (step.split("\\[")[1].split("]")[0].equals("TestScanBarCode")) {
                            nameAndRest = step.split("\\{");
                            name = nameAndRest[0].replaceAll("(?<=)(\\[.*?\\])(?=)", "");
                            // Each entry must look like 'label [start-stop]'. For example, 'Serial
                            // [0-8]' gives start '0', stop '8', and, after the whitespace and
                            // bracket group are removed, the field name 'Serial'. An entry without
                            // '[' or '-' throws and stops the load.
                            params = nameAndRest[1].split(";");
                            ObservableList<BarcodeField> fields = FXCollections.observableArrayList(new ArrayList());
                            for (String param : params) {
                                String startIndex = param.split("\\[")[1].split("-")[0];
                                String stopIndex = param.split("\\[")[1].split("-")[1].replace("]", "");
                                fields.add(new BarcodeField(param.replaceAll("(?<=)(\\s\\[.*?\\])(?=)", ""), startIndex, stopIndex));
                            }
                            testPlanControlViewPresenter.addTableValueForStep(new TestScanBarCode(name, fields));
                        } else if (step.split("\\[")[1].split("]")[0].equals("Filename")) {
                            // The block's own name is not read; a Filename step is rebuilt from
                            // its labelled entries alone.
                            nameAndRest = step.split("\\{");
                            String mode = "";
                            String prefix = "";
                            String prefixNr = "";
                            String prefixInc = "";
                            String barcode = "";
                            String attribut = "";
                            params = nameAndRest[1].split(";");
                            String[] paramAndVal;
                            for (String param : params) {
                                if (!param.equals("{")) {
                                    paramAndVal = param.split(": ");
                                    switch (paramAndVal[0]) {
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
                            // The mode decides which entries are used, and an unknown or missing
                            // mode adds nothing. 'Prefix + Number' parses Start and Increment as
                            // integers, so a non-numeric value throws and stops the load.
                            if (mode.equals("Date")) {
                                testPlanControlViewPresenter.addTableValueForStep(new Filename(mode));
                            } else if (mode.equals("Prefix")) {
                                testPlanControlViewPresenter.addTableValueForStep(new Filename(mode, prefix, 0, 0));
                            } else if (mode.equals("Prefix + Number")) {
                                testPlanControlViewPresenter.addTableValueForStep(new Filename(mode, prefix, Integer.parseInt(prefixNr), Integer.parseInt(prefixInc)));
                            } else if (mode.equals("Barcode")) {
                                // The linked step is found by its displayed value among the steps
                                // loaded so far, so it must come earlier in the file. The last
                                // match wins, and with no match the Filename step is built with
                                // null.
                                TestScanBarCode barcodeStep = null;
                                for (Object item : testPlanControlViewPresenter.getTestSteps()) {
                                    if (item instanceof TestScanBarCode) {
                                        if (((TestScanBarCode) item).getValue().equals(barcode)) {
                                            barcodeStep = (TestScanBarCode) item;
                                        }
                                    }
                                }
                                testPlanControlViewPresenter.addTableValueForStep(new Filename(mode, barcodeStep));
                            } else if (mode.equals("Protocol Field")) {
                                // The same lookup as the barcode case, applied to protocol
                                // attribute steps: earlier in the file, last match wins, null if
                                // none.
                                TestProtocolAttribut attributStep = null;
                                for (Object item : testPlanControlViewPresenter.getTestSteps()) {
                                    if (item instanceof TestProtocolAttribut) {
                                        if (((TestProtocolAttribut) item).getValue().equals(attribut)) {
                                            attributStep = (TestProtocolAttribut) item;
                                        }
                                    }
                                }
                                testPlanControlViewPresenter.addTableValueForStep(new Filename(mode, attributStep));
                            }
                        }
                    }
                }
                // Refreshes the tree once, after all steps are added.
                testPlanControlViewPresenter.treeView.refresh();
                fr.close();
                // Skips the first successful load, so only loads after it record their folder as
                // lastPath.
                if (lastPlanLoaded){eventBus.post(new StorePropertiesEvent("lastPath",file.getParent()));};
                lastPlanLoaded=true;
            }catch(Exception ex){
                // A failed load also ends the config phase, so later saves and loads use file
                // dialogs. lastPlanLoaded stays unchanged.
                loadLastPlan=false;
                ex.printStackTrace();
                TrayNotification tray=new TrayNotification();
                tray.setTray("Error",ex.getMessage(), Notifications.ERROR);
                tray.setAnimation(Animations.FADE);
                tray.showAndDismiss(Duration.seconds(3));
            }
        }
    }

    /**
     * Opens in lastPath and offers only *.tst files. Both callers replace this title with their
     * own.
     */
    private void configureFileChooser(FileChooser fileChooser) {
        fileChooser.setTitle("Test Plan");
        fileChooser.setInitialDirectory(new File(lastPath));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Test Plan", "*.tst"));
    }

    //############################################################
    //SAVE FILE DIALOGUE
    //############################################################

    public void showSaveDialog(){
        // Offers PDF first, then XLSX. The proposed name comes from the last Filename step in the
        // list, or 'results' when there is none.
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilterXLSX =
                new FileChooser.ExtensionFilter("XLSX files (*.xlsx)", "*.xlsx");
        FileChooser.ExtensionFilter extFilterPDF =
                new FileChooser.ExtensionFilter("PDF (*.pdf)", "*.pdf");
        fileChooser.getExtensionFilters().addAll(extFilterPDF,extFilterXLSX);
        String filename="results";
        fileChooser.setInitialDirectory(new File(lastPath));
        for (Object item:testPlanControlViewPresenter.getTestSteps()){
            if (item instanceof Filename){
                // getFilename receives lastPath. With several Filename steps, only the last one's
                // result is kept.
                filename=((Filename)item).getFilename(lastPath);
            }
        }
        fileChooser.setInitialFileName(filename);
        File file = fileChooser.showSaveDialog(new Stage());
        if (file!=null){
            // getExtensions() is a list, so its toString gives text such as '[*.pdf]', the exact
            // form that saveFile compares against.
            saveFile(file,fileChooser.getSelectedExtensionFilter().getExtensions().toString());
        }
    }

    /**
     * Records the plan name and one timestamp, creates or empties the target, then dispatches on
     * filetype. '[*.xlsx]' writes the workbook through the stream opened here, while '[*.pdf]' and
     * '[*.csv]' write the file by path themselves; any other filetype leaves the emptied file. If
     * the file cannot be opened the method returns early; otherwise its folder becomes lastPath
     * and is stored even if writing failed.
     */
    public void saveFile(File file,String filetype) {
        testPlanName=testPlanControlViewPresenter.getRoot().getValue().toString();
        dt = new Date();
        dTime = dt;
        FileOutputStream fop = null;
        try {
            // Opening the stream creates or empties the file before any content exists, so an
            // export that fails leaves an empty or partial file.
            fop = new FileOutputStream(file);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException ex){
            ex.printStackTrace();
            TrayNotification tray=new TrayNotification();
            tray.setTray("Error",ex.getMessage(), Notifications.ERROR);
            tray.setAnimation(Animations.FADE);
            tray.showAndDismiss(Duration.seconds(3));
            return;
        }
        if (filetype.equals("[*.xlsx]")){
            try {
                // tableToXLSX builds the whole workbook in memory before it is written.
                XSSFWorkbook myWorkBook = tableToXLSX();
                myWorkBook.write(fop);
            } catch (IOException e){
                e.printStackTrace();
                TrayNotification tray=new TrayNotification();
                tray.setTray("Error",e.getMessage(), Notifications.ERROR);
                tray.setAnimation(Animations.FADE);
                tray.showAndDismiss(Duration.seconds(3));
            }
        } else if (filetype.equals("[*.pdf]")){
            // savePDF and saveToCSV open the file again by path, while fop, still open and empty,
            // is only flushed and closed below.
            savePDF(file);
        } else if (filetype.equals("[*.csv]")){
            saveToCSV(file);
        }

        try {
            fop.flush();
            fop.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            TrayNotification tray=new TrayNotification();
            tray.setTray("Error",ex.getMessage(), Notifications.ERROR);
            tray.setAnimation(Animations.FADE);
            tray.showAndDismiss(Duration.seconds(3));
        } finally {
            // Runs even if flushing or closing failed. The chosen path must have a parent folder,
            // or getParentFile() returns null.
            lastPath=file.getParentFile().getPath();
            eventBus.post(new StorePropertiesEvent("lastPath",lastPath));
            try {
                if (fop != null) {
                    fop.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Platform.runLater posts this notification to the JavaFX application thread.
                Platform.runLater(()-> {
                    TrayNotification tray2 = new TrayNotification();
                    tray2.setTray("Error", ex.getMessage(), Notifications.ERROR);
                    tray2.setAnimation(Animations.FADE);
                    tray2.showAndDismiss(Duration.seconds(3));
                });
            }
        }
    }

    /**
     * Writes one header row and one row per TestOnDeviceStep, with every value double-quoted and
     * comma-separated. The columns are nine fixed ones, then optional Date, Time and User, then
     * one per protocol attribute and per barcode field in step order. Values come from the part
     * after ': ' of each tree value; result, minimum and maximum come from the table value at the
     * step's index in getTestSteps(). Any exception, including a value without ': ', shows a tray
     * error and leaves the file as written so far.
     */
    public void saveToCSV(File saveFile) {
        try (FileWriter csvWriter=new FileWriter(saveFile)) {
            // These local copies shadow the fields, so the CSV uses the current time rather than
            // saveFile's timestamp. With protocolShowTime on, the header has two 'Time' columns:
            // the step time and the clock.
            Date dt = new Date();
            Date dTime = new Date();
            SimpleDateFormat ft =new SimpleDateFormat ("yyyy/MM/dd");
            SimpleDateFormat fTime =new SimpleDateFormat ("hh:mm a");

            csvWriter.append("\"Testplan\"");
            csvWriter.append(",");
            csvWriter.append("\"Test step\"");
            csvWriter.append(",");
            csvWriter.append("\"Function\"");
            csvWriter.append(",");
            csvWriter.append("\"Time\"");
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
            if (protocolShowDate){
                csvWriter.append(",");
                csvWriter.append("\"Date\"");
            }
            if (protocolShowTime){
                csvWriter.append(",");
                csvWriter.append("\"Time\"");
            }
            if (protocolShowUser){
                csvWriter.append(",");
                csvWriter.append("\"User\"");
            }
            // These columns must follow the same order as the per-row loop below, which walks the
            // same list in the same way.
            for (Object treeItem:testPlanControlViewPresenter.getTestSteps()){
                if (treeItem instanceof TestProtocolAttribut){
                    csvWriter.append(",");
                    csvWriter.append("\""+((TestProtocolAttribut)treeItem).getValue()+"\"");
                } else if (treeItem instanceof TestScanBarCode){
                    for (TreeItem barcodeItem:((TestScanBarCode)treeItem).items){
                        // Drops the ' [start-stop]' range and keeps the text before ': ' as the
                        // column title, e.g. 'Serial [0-8]: X' gives 'Serial'.
                        String[] itemStr=barcodeItem.getValue().toString().replaceAll("(?<=)(\\s\\[.*?\\])(?=)","").split(": ");
                        csvWriter.append(",");
                        csvWriter.append("\""+itemStr[0]+"\"");
                    }
                }
            }
            csvWriter.append("\n");
            // i counts every step, device or not, so get(i) reads the table value at the step's
            // position in the full list. The table needs an entry at each device step's position.
            int i=0;
            for (Object treeItem:testPlanControlViewPresenter.getTestSteps()){
                if (treeItem instanceof TestOnDeviceStep){
                    csvWriter.append("\""+testPlanName+"\"");
                    csvWriter.append(",");
                    csvWriter.append("\""+((TestOnDeviceStep)treeItem).getValue().toString()+"\"");
                    // Values are stored as 'Label: value', and index 1 is the value part, e.g.
                    // 'Function: X' gives 'X'.
                    String[] function=((String)((TestOnDeviceStep)treeItem).function.getValue()).split(": ");
                    csvWriter.append(",");
                    csvWriter.append("\""+function[1]+"\"");
                    csvWriter.append(",");
                    csvWriter.append("\""+((String)((TestOnDeviceStep)treeItem).time.getValue()).split(": ")[1]+"\"");
                    csvWriter.append(",");
                    csvWriter.append("\""+((String)((TestOnDeviceStep)treeItem).highLimit.getValue()).split(": ")[1]+"\"");
                    csvWriter.append(",");
                    csvWriter.append("\""+((String)((TestOnDeviceStep)treeItem).lowLimit.getValue()).split(": ")[1]+"\"");
                    csvWriter.append(",");
                    csvWriter.append("\""+((TestPlanTableValue)testPlanViewPresenter.getTableValues().get(i)).getResult()+"\"");
                    csvWriter.append(",");
                    csvWriter.append("\""+((TestPlanTableValue)testPlanViewPresenter.getTableValues().get(i)).getMinValue()+"\"");
                    csvWriter.append(",");
                    csvWriter.append("\""+((TestPlanTableValue)testPlanViewPresenter.getTableValues().get(i)).getMaxValue()+"\"");
                    if (protocolShowDate){
                        csvWriter.append(",");
                        csvWriter.append("\""+ft.format(dt)+"\"");
                    }
                    if (protocolShowTime){
                        csvWriter.append(",");
                        csvWriter.append("\""+fTime.format(dTime)+"\"");
                    }
                    if (protocolShowUser){
                        csvWriter.append(",");
                        csvWriter.append("\""+currentUser+"\"");
                    }
                    for (Object treeItemAttr:testPlanControlViewPresenter.getTestSteps()){
                        if (treeItemAttr instanceof TestProtocolAttribut){
                            csvWriter.append(",");
                            TestProtocolAttribut attribut=(TestProtocolAttribut)treeItemAttr;
                            // Uses the value part of standardVal when it is set, and
                            // getInputValue() otherwise.
                            csvWriter.append("\""+(attribut.standardVal!=null?((String)attribut.standardVal.getValue()).split(": ")[1]:attribut.getInputValue())+"\"");
                        } else if (treeItemAttr instanceof TestScanBarCode){
                            for (TreeItem barcodeItem:((TestScanBarCode)treeItemAttr).items) {
                                String[] itemStr = barcodeItem.getValue().toString().replaceAll("(?<=)(\\s\\[.*?\\])(?=)", "").split(": ");
                                csvWriter.append(",");
                                // A barcode field with no ': ' part gives an empty quoted cell, so
                                // the row keeps the same number of columns as the header.
                                if (itemStr.length>1){
                                    csvWriter.append("\"" + itemStr[1] + "\"");
                                } else {
                                    csvWriter.append("\"" + "" + "\"");
                                }
                            }
                        }
                    }
                    csvWriter.append("\n");
                }
                i++;
            }
            csvWriter.flush();
            csvWriter.close();
        }catch (Exception e){
            e.printStackTrace();
            TrayNotification tray=new TrayNotification();
            tray.setTray("Error",e.getMessage(), Notifications.ERROR);
            tray.setAnimation(Animations.FADE);
            tray.showAndDismiss(Duration.seconds(3));
        }
    }

    /**
     * Draws an A4 protocol. The header image appears on every page. Below it come text lines with
     * the plan name, the optional date, time and user, attribute values and barcode fields. Then,
     * for each TestOnDeviceStep, come its name and a two-column table of its parameter items plus
     * max, min and result. shift tracks where the next table's top edge goes and decides page
     * breaks. Each finished page is collected so addPagesNR can number them. Only IOException and
     * COSVisitorException are caught and reported.
     */
    private void savePDF(File file) {
        // Pages in order, added as each one is finished. addPagesNR uses the list's size as the
        // page total.
        ArrayList<PDPage> pages = new ArrayList<PDPage>();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDPage.PAGE_SIZE_A4);
            // Lowered by 15 for each text line drawn, in parallel with the text cursor. It is the
            // y coordinate that page breaks and table placement use.
            int shift = 680;
            // Add a new page to the document
            doc.addPage(page);

            PDFont font = PDType1Font.HELVETICA_BOLD;
            PDPageContentStream pContent = new PDPageContentStream(doc, page);

            //draw image
            PDXObjectImage image;
            // PDJpeg needs JPEG data. The stream is closed once PDJpeg has been built from it.
            try (FileInputStream headerIn = new FileInputStream(new File(protocolHeaderPath))) {
                image = new PDJpeg(doc, headerIn);
            }
            // Drawn at x 10, y 720 and scaled to 580 by 100 points, so it reaches y 820, near the
            // top of an A4 page about 842 points high.
            pContent.drawXObject(image, 10, 720, 580, 100);

            pContent.beginText();
            pContent.setFont(font, 10);
            // Text starts at (50, 690), and the extra -15 places the first line, the plan name, at
            // y 675.
            pContent.moveTextPositionByAmount(50, 690);
            pContent.moveTextPositionByAmount(0, -15);
            pContent.drawString("Testplan: " + testPlanName);
            shift -= 15;
            if (protocolShowDate) {

                pContent.moveTextPositionByAmount(0, -15);
                pContent.drawString("Date: " + ft.format(dt));
                shift -= 15;
            }
            if (protocolShowTime) {

                pContent.moveTextPositionByAmount(0, -15);
                pContent.drawString("Time: " + fTime.format(dTime));
                shift -= 15;
            }
            if (protocolShowUser) {

                pContent.moveTextPositionByAmount(0, -15);
                // The second drawString continues where the first ended, giving 'User: ' and the
                // name on one line.
                pContent.drawString("User: ");
                pContent.drawString(currentUser);
                shift -= 15;
            }
            for (Object treeItem : testPlanControlViewPresenter.getRoot().getChildren()) {
                if (treeItem instanceof TestProtocolAttribut) {

                    pContent.moveTextPositionByAmount(0, -15);
                    // Each attribute line shows 'name: value', using the value part of standardVal
                    // when it is set and getInputValue() otherwise.
                    if (((TestProtocolAttribut) treeItem).standardVal != null){
                        pContent.drawString(((TestProtocolAttribut) treeItem).getValue() + ": " + ((String) ((TestProtocolAttribut) treeItem).standardVal.getValue()).split(": ")[1]);
                    } else {
                        pContent.drawString(((TestProtocolAttribut) treeItem).getValue() + ": " + ((TestProtocolAttribut) treeItem).getInputValue());
                    }
                    shift -= 15;
                } else if (treeItem instanceof TestScanBarCode) {
                    for (TreeItem barcodeItem : ((TestScanBarCode) treeItem).items) {

                        pContent.moveTextPositionByAmount(0, -15);
                        // Each barcode field line is the item value without its ' [start-stop]'
                        // range.
                        pContent.drawString(barcodeItem.getValue().toString().replaceAll("(?<=)(\\s\\[.*?\\])(?=)", ""));
                        shift -= 15;
                    }
                }
            }
            // Leaves a gap before the first step. shift is an int, so 'shift -= 2.65*15' subtracts
            // 39.75 and truncates, e.g. 665 becomes 625.
            pContent.moveTextPositionByAmount(0, -45);
            shift -=(2.65*15);
            // j counts every root child, so each device step's table value is read at its position
            // among all children.
            int j=0;
            for (Object treeItem : testPlanControlViewPresenter.getRoot().getChildren()) {
                if (treeItem instanceof TestOnDeviceStep) {
                    TestOnDeviceStep test = ((TestOnDeviceStep) treeItem);
                    //Check if end of page is reached and a new page is needed
                    if (shift < 275) {

                        // The text object is ended and the stream closed before the page is stored
                        // and a stream for the new page is opened.
                        pContent.endText();
                        pContent.close();
                        pages.add(page);

                        // A new page starts when shift is below 275, whatever the size of the next
                        // table. It repeats the header image, resets shift to 680, and puts the
                        // text cursor at (50, 685).
                        page = new PDPage(PDPage.PAGE_SIZE_A4);
                        doc.addPage(page);
                        shift = 680;
                        pContent = new PDPageContentStream(doc, page);

                        //draw image
                        try (FileInputStream headerIn = new FileInputStream(new File(protocolHeaderPath))) {
                            image = new PDJpeg(doc, headerIn);
                        }
                        pContent.drawXObject(image, 10, 720, 580, 100);

                        pContent.beginText();
                        pContent.setFont(font, 10);
                        pContent.moveTextPositionByAmount(50, 685);
                    }
                    // Rows for each of the step's parameter items, plus three for max, min and
                    // result.
                    String[][] data = new String[test.getChildren().size() + 3][2];
                    int i = 0;
                    // The three result items are appended to the step's children only so the loop
                    // below treats them like parameters, and are removed right after; the tree
                    // itself changes while the PDF is built.
                    test.getChildren().add(new TreeItem<>("Max.Value: " + ((TestPlanTableValue) testPlanViewPresenter.getTableValues().get(j)).getMaxValue()));
                    test.getChildren().add(new TreeItem<>("Min.Value: " + ((TestPlanTableValue) testPlanViewPresenter.getTableValues().get(j)).getMinValue()));
                    test.getChildren().add(new TreeItem<>("Result: " + ((TestPlanTableValue) testPlanViewPresenter.getTableValues().get(j)).getResult()));
                    for (Object parameter : test.getChildren()) {
                        // Every item must read 'Label: value', e.g. 'Frequency: X' gives the row
                        // {'Frequency:', 'X'}. An item without ': ' throws
                        // ArrayIndexOutOfBoundsException, which propagates out of savePDF.
                        String[] paraTemp = ((TreeItem<String>) parameter).getValue().toString().split(": ");
                        data[i][0] = paraTemp[0] + ":";
                        data[i][1] = paraTemp[1];
                        i++;
                    }
                    // Removes the last three children, which are the items appended above.
                    test.getChildren().remove(test.getChildren().size() - 1);
                    test.getChildren().remove(test.getChildren().size() - 1);
                    test.getChildren().remove(test.getChildren().size() - 1);
                    // The step name is drawn at the current cursor; after the first step, that is
                    // 5 points above the table's top edge.
                    pContent.drawString(test.getValue().toString());
                    pContent.moveTextPositionByAmount(0, -15);
                    //Draw table
                    pContent.endText();
                    // Lines cannot be drawn inside a PDF text object, so text is ended before
                    // drawTable and begun again after it.
                    drawTable(page, pContent, shift, 50, data);
                    // Each row takes 25 points of shift, while drawTable spaces rows 20 apart,
                    // leaving a gap below each table. For example, 8 parameter items give i = 11,
                    // a 220-point table and a 275-point drop in shift.
                    shift -= 25 * i;
                    pContent.beginText();
                    // beginText resets the text position, so this moves to the absolute point (50,
                    // shift + 5), where the next step's name goes.
                    pContent.moveTextPositionByAmount(50, shift + 5);
                }
                j++;
            }
            // Adds the last page here; pages broken off earlier were added in the loop.
            pages.add(page);
            addPagesNR(pages, doc);
            //Save and close
            pContent.endText();
            pContent.close();
            // Saves by path, replacing the empty file that saveFile created.
            doc.save(file);
            doc.close();
        } catch (IOException | COSVisitorException ex) {
            ex.printStackTrace();
            TrayNotification tray = new TrayNotification();
            tray.setTray("Error", ex.getMessage(), Notifications.ERROR);
            tray.setAnimation(Animations.FADE);
            tray.showAndDismiss(Duration.seconds(3));
        }
    }

    /**
     * Opens a content stream in append mode on each page and draws 'n/total' at (280, 20), e.g.
     * '2/3' on the second of three pages. If one page fails, a tray error is shown, i is not
     * advanced, and the loop goes on to the next page.
     */
    private void addPagesNR(ArrayList<PDPage> pages, PDDocument doc) {
        int i = 1;
        for (PDPage page : pages) {
            try (PDPageContentStream pContent = new PDPageContentStream(doc, page, true, true)) {
                pContent.beginText();
                pContent.moveTextPositionByAmount(280, 20);
                pContent.drawString(i + "/" + pages.size());
                pContent.endText();
                i++;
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
     * Draws a grid with content.length rows and content[0].length columns, 20 points per row, top
     * edge at y, spanning the page width minus margin on each side. It then writes each cell's
     * text 5 points in from the left and 15 below the row's top. content needs at least one row,
     * every cell must be non-empty because its last character is checked, and the caller must not
     * be inside a text object.
     */
    private static void drawTable(PDPage page, PDPageContentStream contentStream,
                                  float y, float margin,
                                  String[][] content) throws IOException {
        final int rows = content.length;
        final int cols = content[0].length;
        final float rowHeight = 20f;
        // For an A4 page about 595 points wide and a margin of 50, the table is about 495 points
        // wide, so each of two columns is about 248 points.
        final float tableWidth = page.findMediaBox().getWidth()-(2*margin);
        final float tableHeight = rowHeight * rows;
        final float colWidth = tableWidth / (float)cols;
        final float cellMargin = 5f;
        //draw the rows
        float nexty = y ;
        // rows + 1 horizontal lines close both the top and the bottom edge, e.g. 11 rows give 12
        // lines from y down to y - 220.
        for (int i = 0; i <= rows; i++) {
            contentStream.drawLine(margin, nexty, margin + tableWidth, nexty);
            nexty -= rowHeight;
        }
        //draw the columns
        float nextx = margin;
        for (int i = 0; i <= cols; i++) {
            contentStream.drawLine(nextx, y, nextx, y - tableHeight);
            nextx += colWidth;
        }
        //now add the text
        contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);
        float textx = margin+cellMargin;
        float texty = y-15;
        for (String[] content1 : content) {

            for (String text : content1) {
                contentStream.beginText();
                contentStream.moveTextPositionByAmount(textx, texty);
                // A trailing Greek capital omega or ohm sign is not drawn in Helvetica. The rest
                // of the text is drawn, then the letter 'W' in the Symbol font, which shows the
                // capital omega glyph, and then the font is switched back.
                if (text.substring(text.length() - 1).equals("\u03a9") || text.substring(text.length() - 1).equals("\u2126")){
                    contentStream.drawString(text.substring(0,text.length() - 1));
                    contentStream.setFont(PDType1Font.SYMBOL,10);
                    contentStream.drawString("W");
                    contentStream.setFont(PDType1Font.HELVETICA_BOLD,10);
                } else{
                    contentStream.drawString(text);
                }
                contentStream.endText();
                // Moves to the next cell of the row. After the row, x goes back to the left margin
                // and y drops by 20.
                textx += colWidth;
            }
            texty -= rowHeight;
            textx = margin + cellMargin;
        }
    }

    /**
     * Builds an XLSX protocol on one sheet: a title, optional date, time and user rows, attribute
     * and barcode rows, then a framed block of nine rows for each TestOnDeviceStep. Labels go in
     * column B and values in column D, and printExportAttributes frames B to D of each block row
     * with the given styles.
     */
    public XSSFWorkbook tableToXLSX(){
        XSSFWorkbook myWorkBook = new XSSFWorkbook();
        XSSFSheet mySheet = myWorkBook.createSheet();
        CreationHelper createHelper = myWorkBook.getCreationHelper();

        HashMap<String,XSSFCellStyle> styles=defineCellStyles(myWorkBook);

        Row row;
        Cell cell;
        // The title goes on the row after the index that getLastRowNum reports, in column index 1,
        // which is column B.
        int rownum = mySheet.getLastRowNum() + 1;
        int cellnum = 1;
        row = mySheet.createRow(rownum++);
        cell = row.createCell(cellnum);
        cell.setCellValue(createHelper.createRichTextString("Test Protocol"));
        // Leaves two blank rows after the title.
        rownum+=2;
        if (protocolShowDate){
            row = mySheet.createRow(rownum++);
            cell = row.createCell(cellnum);
            cell.setCellValue("Date: ");
            cell = row.createCell(cellnum+1);
            cell.setCellValue(ft.format(dt));
        }
        if (protocolShowTime){
            row = mySheet.createRow(rownum++);
            cell = row.createCell(cellnum);
            cell.setCellValue("Time: ");
            cell = row.createCell(cellnum+1);
            cell.setCellValue(fTime.format(dTime));
        }
        if (protocolShowUser){
            row = mySheet.createRow(rownum++);
            cell = row.createCell(cellnum);
            cell.setCellValue("User: ");
            cell = row.createCell(cellnum+1);
            cell.setCellValue(currentUser);
        }
        // Attribute rows show the value part of standardVal when it is set, and getInputValue()
        // otherwise. Each barcode field gets a row with its label and, if there is one, the value
        // after ': '.
        for (Object treeItem:testPlanControlViewPresenter.getTestSteps()){
            if (treeItem instanceof TestProtocolAttribut){
                row = mySheet.createRow(rownum++);
                cell = row.createCell(cellnum);
                if (((TestProtocolAttribut) treeItem).standardVal!=null){
                    cell.setCellValue(((TestProtocolAttribut) treeItem).getValue()+": ");
                    cell = row.createCell(cellnum+1);
                    cell.setCellValue(((String)((TestProtocolAttribut)treeItem).standardVal.getValue()).split(": ")[1]);
                } else {
                    cell.setCellValue(((TestProtocolAttribut) treeItem).getValue() + ": ");
                    cell = row.createCell(cellnum+1);
                    cell.setCellValue(((TestProtocolAttribut) treeItem).getInputValue());
                }
            } else if (treeItem instanceof TestScanBarCode){
                for (TreeItem barcodeItem:((TestScanBarCode)treeItem).items){
                    row = mySheet.createRow(rownum++);
                    cell = row.createCell(cellnum);
                    String[] itemStr=barcodeItem.getValue().toString().replaceAll("(?<=)(\\s\\[.*?\\])(?=)","").split(": ");
                    cell.setCellValue(itemStr[0] + ": ");
                    if (itemStr.length>1){
                        cell = row.createCell(cellnum+1);
                        cell.setCellValue(itemStr[1]);
                    }
                }
            }
        }
        rownum+=2;
        // i advances for every root child, so each device step's results are read at its position
        // among all children.
        int i=0;
        for(Object treeItem:testPlanControlViewPresenter.getRoot().getChildren()){
            if (treeItem instanceof TestOnDeviceStep){
                // The name row gets medium borders and an empty value cell.
                String[] nameDummy=new String[2];
                nameDummy[0]=((TestOnDeviceStep) treeItem).getValue().toString();
                nameDummy[1]="";
                printExportAttributes(mySheet,nameDummy,styles.get("all_medium_ex_right"),styles.get("all_medium_mid"),styles.get("all_medium_ex_left"),rownum++,cellnum);
                // The swap flag is read from its 'Label: value' text; only exactly 'true' counts
                // as swapped.
                boolean isSwapped=((String)((TestOnDeviceStep)treeItem).swap.getValue()).split(": ")[1].equals("true");
                String[] function=((String)((TestOnDeviceStep)treeItem).function.getValue()).split(": ");
                //look if function is swapped
                function[1]=function[1].split("-")[isSwapped ? 1:0]+"-"+function[1].split("-")[isSwapped ? 0:1];
                printExportAttributes(mySheet,function,styles.get("all_thin_ex_right"),styles.get("all_thin_mid"),styles.get("all_thin_ex_left"),rownum++,cellnum);
                // Each parameter's 'Label: value' text splits into the two entries that
                // printExportAttributes writes.
                printExportAttributes(mySheet,((String)((TestOnDeviceStep)treeItem).highLimit.getValue()).split(": "),styles.get("all_thin_ex_right"),styles.get("all_thin_mid"),styles.get("all_thin_ex_left"),rownum++,cellnum);
                printExportAttributes(mySheet,((String)((TestOnDeviceStep)treeItem).lowLimit.getValue()).split(": "),styles.get("all_thin_ex_right"),styles.get("all_thin_mid"),styles.get("all_thin_ex_left"),rownum++,cellnum);
                printExportAttributes(mySheet,((String)((TestOnDeviceStep)treeItem).time.getValue()).split(": "),styles.get("all_thin_ex_right"),styles.get("all_thin_mid"),styles.get("all_thin_ex_left"),rownum++,cellnum);
                printExportAttributes(mySheet,((String)((TestOnDeviceStep)treeItem).frequency.getValue()).split(": "),styles.get("all_thin_ex_right"),styles.get("all_thin_mid"),styles.get("all_thin_ex_left"),rownum++,cellnum);
                String[] maxVal={"Max. Value",((TestPlanTableValue)testPlanViewPresenter.getTableValues().get(i)).getMaxValue()};
                printExportAttributes(mySheet,maxVal,styles.get("all_thin_ex_right"),styles.get("all_thin_mid"),styles.get("all_thin_ex_left"),rownum++,cellnum);
                String[] minVal={"Min. Value",((TestPlanTableValue)testPlanViewPresenter.getTableValues().get(i)).getMinValue()};
                printExportAttributes(mySheet,minVal,styles.get("all_thin_ex_right"),styles.get("all_thin_mid"),styles.get("all_thin_ex_left"),rownum++,cellnum);
                String[] passFail={"Result",((TestPlanTableValue)testPlanViewPresenter.getTableValues().get(i)).getResult()};
                // The result row closes the block with a medium bottom border.
                printExportAttributes(mySheet,passFail,styles.get("top_thin_bot_med_ex_right"),styles.get("top_thin_bot_med_mid"),styles.get("top_thin_bot_med_ex_left"),rownum++,cellnum);


            }
            // Two blank rows follow every root child, including children that are not device
            // steps, so those add empty gaps too.
            rownum+=2;
            i++;
        }
        // Fits columns B and D, the label and value columns, to their content.
        mySheet.autoSizeColumn(1);
        mySheet.autoSizeColumn(3);

        return myWorkBook;
    }


    //#############################################################
    //UTIL METHODS
    //#############################################################

    private HashMap<String,XSSFCellStyle> defineCellStyles(XSSFWorkbook myWorkBook){
        // Creates the border styles once per workbook, keyed by name; border code 2 is medium and
        // 1 is thin. 'ex_right' means the right border is left out and 'ex_left' the left one, so
        // a row styled ex_right, mid, ex_left forms one box from column B to D.
        HashMap<String,XSSFCellStyle> styles=new HashMap<>();

        XSSFCellStyle all_medium = myWorkBook.createCellStyle();
        all_medium.setBorderBottom((short) 2);
        all_medium.setBorderTop((short) 2);
        all_medium.setBorderRight((short) 2);
        all_medium.setBorderLeft((short) 2);
        styles.put("all_medium",all_medium);

        XSSFCellStyle all_medium_ex_right = myWorkBook.createCellStyle();
        all_medium_ex_right.setBorderBottom((short) 2);
        all_medium_ex_right.setBorderTop((short) 2);
        all_medium_ex_right.setBorderLeft((short) 2);
        styles.put("all_medium_ex_right",all_medium_ex_right);

        XSSFCellStyle all_medium_ex_left = myWorkBook.createCellStyle();
        all_medium_ex_left.setBorderBottom((short) 2);
        all_medium_ex_left.setBorderTop((short) 2);
        all_medium_ex_left.setBorderRight((short) 2);
        styles.put("all_medium_ex_left",all_medium_ex_left);

        XSSFCellStyle all_medium_mid = myWorkBook.createCellStyle();
        all_medium_mid.setBorderBottom((short) 2);
        all_medium_mid.setBorderTop((short) 2);
        styles.put("all_medium_mid",all_medium_mid);

        // Thin top and bottom only, used for parameter rows.
        XSSFCellStyle all_thin_mid = myWorkBook.createCellStyle();
        all_thin_mid.setBorderBottom((short) 1);
        all_thin_mid.setBorderTop((short) 1);

        styles.put("all_thin_mid",all_thin_mid);
        XSSFCellStyle all_thin_ex_right = myWorkBook.createCellStyle();
        all_thin_ex_right.setBorderBottom((short) 1);
        all_thin_ex_right.setBorderTop((short) 1);
        all_thin_ex_right.setBorderLeft((short) 2);

        styles.put("all_thin_ex_right",all_thin_ex_right);
        XSSFCellStyle all_thin_ex_left = myWorkBook.createCellStyle();
        all_thin_ex_left.setBorderBottom((short) 1);
        all_thin_ex_left.setBorderTop((short) 1);
        all_thin_ex_left.setBorderRight((short) 2);

        styles.put("all_thin_ex_left",all_thin_ex_left);

        // Thin top with a medium bottom, used for the result row that ends each step block.
        XSSFCellStyle top_thin_bot_med_mid = myWorkBook.createCellStyle();
        top_thin_bot_med_mid.setBorderBottom((short) 2);
        top_thin_bot_med_mid.setBorderTop((short) 1);

        styles.put("top_thin_bot_med_mid",top_thin_bot_med_mid);
        XSSFCellStyle top_thin_bot_med_ex_right = myWorkBook.createCellStyle();
        top_thin_bot_med_ex_right.setBorderBottom((short) 2);
        top_thin_bot_med_ex_right.setBorderTop((short) 1);
        top_thin_bot_med_ex_right.setBorderLeft((short) 2);

        styles.put("top_thin_bot_med_ex_right",top_thin_bot_med_ex_right);
        XSSFCellStyle top_thin_bot_med_ex_left = myWorkBook.createCellStyle();
        top_thin_bot_med_ex_left.setBorderBottom((short) 2);
        top_thin_bot_med_ex_left.setBorderTop((short) 1);
        top_thin_bot_med_ex_left.setBorderRight((short) 2);

        styles.put("top_thin_bot_med_ex_left",top_thin_bot_med_ex_left);

        return styles;
    }

    /**
     * Writes one row at rownum: attributes[0] in cellnum with the left-edge style, an empty cell
     * with the middle style, and attributes[1] two columns further with the right-edge style.
     * attributes needs at least two entries. The increments here change only the local copies, so
     * callers advance their own row counter.
     */
    private void printExportAttributes(XSSFSheet mySheet,String[] attributes,XSSFCellStyle style_all_ex_right,XSSFCellStyle style_all_mid,XSSFCellStyle style_all_ex_left,int rownum,int cellnum){
        Row row;
        Cell cell;
        row = mySheet.createRow(rownum++);
        cell = row.createCell(cellnum++);
        cell.setCellStyle(style_all_ex_right);
        cell.setCellValue(attributes[0]);
        cell = row.createCell(cellnum++);
        cell.setCellStyle(style_all_mid);
        cell = row.createCell(cellnum);
        cell.setCellStyle(style_all_ex_left);
        cell.setCellValue(attributes[1]);
    }

    /**
     * Posts one LoadPropertiesEvent per key, tagged with this class's name so the replies can be
     * matched. receivePropertie stores the replies as they arrive.
     */
    public void requestProtocolProperties(){
        eventBus.post(new LoadPropertiesEvent("lastPath",getClass().getName()));
        eventBus.post(new LoadPropertiesEvent("protocolHeaderPath",getClass().getName()));
        eventBus.post(new LoadPropertiesEvent("protocolShowDate",getClass().getName()));
        eventBus.post(new LoadPropertiesEvent("protocolShowTime",getClass().getName()));
        eventBus.post(new LoadPropertiesEvent("protocolShowUser",getClass().getName()));
        eventBus.post(new LoadPropertiesEvent("protocolAutoExportPath",getClass().getName()));
        eventBus.post(new LoadPropertiesEvent("protocolAutoExport",getClass().getName()));
    }

    /**
     * Handles only replies tagged with this class's name. Flags are true only for 'true' in any
     * case, and fields for keys not listed here keep their values.
     */
    @Subscribe
    public void receivePropertie(ReturnLoadedPropertiesEvent event){
        if (event.requester==getClass().getName()){
            if (event.key.equals("lastPath")){
                lastPath=event.value;
            } else if (event.key.equals("protocolHeaderPath")){
                protocolHeaderPath=event.value;
            } else if (event.key.equals("protocolShowDate")){
                protocolShowDate=Boolean.parseBoolean(event.value);
            } else if (event.key.equals("protocolShowTime")){
                protocolShowTime=Boolean.parseBoolean(event.value);
            } else if (event.key.equals("protocolShowUser")){
                protocolShowUser=Boolean.parseBoolean(event.value);
            }
        }
    }

    /**
     * Keeps the user name for later exports up to date; exports already written are not changed.
     */
    @Subscribe
    public void getUser(ChangeUserEvent event){
        currentUser=event.user;
    }
}
