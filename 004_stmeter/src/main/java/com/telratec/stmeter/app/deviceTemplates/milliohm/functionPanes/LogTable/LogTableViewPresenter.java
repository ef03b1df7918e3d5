/*
 * Shows logged meter readings as a three-column table and two line charts, and exports them. The
 * FXML loader runs initialize, which builds linear-axis charts and the table columns. One of the
 * init...Table methods then picks the x quantity, and setMeasDispFunctionAndUnits asks the device
 * for its function so it can label series, axes and columns. Each batch passed to
 * readAndSetTableValues becomes rows in tableValues and points in series1 and series2. tableValues
 * is the table's item list and also the source for the CSV and XLSX exports, while each chart can
 * be saved as PNG from its right-click menu.
 */
package com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LogTable;

import com.telratec.stmeter.app.deviceTemplates.milliohm.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.milliohm.Uitls.UnitCalc;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LogTable.tableValue.TableValue;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LoggingControl.TempMeasVal;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.MeasDisp.MeasDispViewPresenter;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class LogTableViewPresenter implements Initializable {

    private NumberAxis xAxisDiag1;
    private NumberAxis yAxisDiag1;
    private NumberAxis yAxisDiag2;
    private NumberAxis xAxisDiag2;

    @FXML
    LineChart lineChartDiag1;
    @FXML
    LineChart lineChartDiag2;

    @FXML
    private TableView tableView;

    @FXML
    private SplitPane splitPaneCharts;

    private NumberAxis xAxisChart1;
    private LogAxis xAxisChart1Log;
    private NumberAxis yAxisChart1;

    private NumberAxis yAxisChart2;
    private NumberAxis xAxisChart2;
    private LogAxis xAxisChart2Log;

    private LineChart lineChart1;
    private LineChart lineChart2;

    private TableColumn<TableValue, String> colModus;
    private TableColumn<TableValue, String> colValue1;
    private TableColumn<TableValue, String> colValue2;

    /**
     * series1 feeds lineChart1 with each row's first value, and series2 feeds lineChart2 with the
     * second. Both series are replaced whenever the charts are rebuilt, so earlier points are not
     * carried over.
     */
    private XYChart.Series series1;
    private XYChart.Series series2;

    /**
     * Set only by setMeasDispFunctionAndUnits. readAndSetTableValues calls equals on it, so while
     * it is null a batch ends in that method's catch block and no rows are added.
     */
    private String functionStr;

    private List<LogTableValue> list = new ArrayList<>();
    /**
     * observableArrayList copies the contents of list into a new list, so list only supplies the
     * empty start. Rows live in tableValues, which the table displays and both exports read.
     */
    private ObservableList<LogTableValue> tableValues = FXCollections.observableArrayList(list);

    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);

    /**
     * When true, the unit text returned by UnitCalc.calcVal is appended to each value cell. The
     * flag is also passed into calcVal itself.
     */
    boolean noUnitHeader = false;

    /**
     * Formats the measurement timestamp as year-month-day and 24-hour time when rows use absolute
     * time.
     */
    private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Index 0 is the x quantity's name and index 1 its bracketed unit. Both are null until an
     * init...Table method runs, and setMeasDispFunctionAndUnits reads them, so one of those
     * methods must come first or the labels read "null".
     */
    private String[] modModus = new String[2];

    /**
     * Set by showSaveDialog and read by tableToCSV and tableToXLSX for the function and range
     * header, so those two need showSaveDialog to have run first.
     */
    MeasDispViewPresenter measDispPresenter;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        initLineCharts();
        initTableView();
    }

    /**
     * Affects the labels only when setMeasDispFunctionAndUnits next runs.
     */
    public void initLoggingTable() {
        modModus[0] = "Time";
        modModus[1] = "[s]";
    }

    public void initFrequencySweepTable() {
        modModus[0] = "Frequency";
        modModus[1] = "[Hz]";
    }
    
    public void initBIASVoltageSweepTable() {
        modModus[0] = "Voltage";
        modModus[1] = "[V]";
    }

    /**
     * PropertyValueFactory looks up the modus, value1 and value2 properties on each row by name,
     * so LogTableValue must expose matching getters. Headers stay "-" until the device function is
     * known.
     */
    private void initTableView(){
        colModus = new TableColumn("");
        colValue1 = new TableColumn("");
        colValue2 = new TableColumn("");

        colModus.setMinWidth(300);
        colModus.setCellValueFactory(new PropertyValueFactory<>("modus"));
        colModus.setText("-");
        colValue1.setMinWidth(300);
        colValue2.setMinWidth(300);
        colValue1.setCellValueFactory(new PropertyValueFactory<>("value1"));
        colValue1.setText("-");
        colValue2.setCellValueFactory(new PropertyValueFactory<>("value2"));
        colValue2.setText("-");

        tableView.getColumns().addAll(colModus, colValue1,colValue2);
        tableView.setItems(tableValues);
    }

    /**
     * forceZeroInRange(false) lets each x axis fit the data instead of stretching to zero; for
     * example, times 500 to 600 are not drawn from 0. The split pane's old content is removed
     * first so only these two charts show.
     */
    public void initLineCharts(){

        xAxisChart1  = new NumberAxis();
        xAxisChart1.setForceZeroInRange(false);
        yAxisChart1 = new NumberAxis();
        xAxisChart2  = new NumberAxis();
        xAxisChart2.setForceZeroInRange(false);
        yAxisChart2 = new NumberAxis();
        lineChart1 = new LineChart(xAxisChart1, yAxisChart1);
        lineChart2 = new LineChart(xAxisChart2, yAxisChart2);
        lineChart1.setId("diagram");
        lineChart2.setId("diagram1");
        series1 = new XYChart.Series();
        series2 = new XYChart.Series();
        lineChart1.getData().add(series1);
        lineChart2.getData().add(series2);
        splitPaneCharts.getItems().clear();
        splitPaneCharts.getItems().addAll(lineChart1,lineChart2);

        ContextMenu lineChartContextMenu = initChartContextMenu(lineChart1);
        // Only a secondary-button click opens the menu, placed at the cursor's screen position.
        // Each chart gets its own menu, so an export saves the chart that was clicked.
        lineChart1.addEventHandler(MouseEvent.MOUSE_CLICKED, (EventHandler<Event>) event -> {
            MouseEvent e = (MouseEvent) event;
            if (e.getButton() == MouseButton.SECONDARY) {
                lineChartContextMenu.show(lineChart1, e.getScreenX(), e.getScreenY());
            }
        });

        ContextMenu lineChart1ContextMenu = initChartContextMenu(lineChart2);
        lineChart2.addEventHandler(MouseEvent.MOUSE_CLICKED, (EventHandler<Event>) event -> {
            MouseEvent e = (MouseEvent) event;
            if (e.getButton() == MouseButton.SECONDARY) {
                lineChart1ContextMenu.show(lineChart2, e.getScreenX(), e.getScreenY());
            }
        });


    }

    /**
     * Rebuilds both charts on logarithmic x axes spanning lowerBound to upperBound. The series and
     * y axes are new objects, so names, labels and points set earlier are gone until
     * setMeasDispFunctionAndUnits and new readings fill them again.
     */
    public void initChartsWithLogAxis(double lowerBound, double upperBound){
        xAxisChart1Log  = new LogAxis(lowerBound, upperBound);
        xAxisChart1.setForceZeroInRange(false);
        yAxisChart1 = new NumberAxis();
        xAxisChart2Log  = new LogAxis(lowerBound, upperBound);
        xAxisChart2.setForceZeroInRange(false);
        yAxisChart2 = new NumberAxis();
        lineChart1 = new LineChart(xAxisChart1Log, yAxisChart1);
        lineChart2 = new LineChart(xAxisChart2Log, yAxisChart2);
        lineChart1.setId("diagram");
        lineChart2.setId("diagram1");
        series1 = new XYChart.Series();
        series2 = new XYChart.Series();
        lineChart1.getData().add(series1);
        lineChart2.getData().add(series2);
        splitPaneCharts.getItems().clear();
        splitPaneCharts.getItems().addAll(lineChart1,lineChart2);

        ContextMenu lineChartContextMenu = initChartContextMenu(lineChart1);
        lineChart1.addEventHandler(MouseEvent.MOUSE_CLICKED, (EventHandler<Event>) event -> {
            MouseEvent e = (MouseEvent) event;
            if (e.getButton() == MouseButton.SECONDARY) {
                lineChartContextMenu.show(lineChart1, e.getScreenX(), e.getScreenY());
            }
        });

        ContextMenu lineChart1ContextMenu = initChartContextMenu(lineChart2);
        lineChart2.addEventHandler(MouseEvent.MOUSE_CLICKED, (EventHandler<Event>) event -> {
            MouseEvent e = (MouseEvent) event;
            if (e.getButton() == MouseButton.SECONDARY) {
                lineChart1ContextMenu.show(lineChart2, e.getScreenX(), e.getScreenY());
            }
        });
    }

    /**
     * The lambda captures the given chart, so the menu item always snapshots that chart and not
     * whichever chart is current later.
     */
    private ContextMenu initChartContextMenu(LineChart lineChart){
        //ContextMenu management
        ContextMenu diagrammContextMenu = new ContextMenu();
        MenuItem cmItem = new MenuItem("Export to .PNG");
        cmItem.setOnAction((EventHandler) event -> saveToPNG(lineChart));
        diagrammContextMenu.getItems().addAll(cmItem);

        return diagrammContextMenu;
    }

    /**
     * For each reading, calcVal turns a comma-separated field into a result whose index 0 is the
     * shown value, index 1 its unit, and index 2 the number plotted. The first column holds
     * currentTime, or the reading's own timestamp when showAbsTime is set. The chart x is always
     * currentTime, so all readings in one batch share one x. Any exception stops the rest of the
     * batch, but rows already added stay.
     */
    public void readAndSetTableValues(ArrayList<TempMeasVal> tempValuesMeasValues, double currentTime, boolean showAbsTime){
        try {
            for(TempMeasVal tempMeasVal : tempValuesMeasValues) {
                if(tempValuesMeasValues.size() != 0) {
                    if (!tempMeasVal.getMeasValStr().startsWith("1:")) {
                        // These three function strings produce one value. The second column is
                        // left empty and only series1 gets a point; every other function reads two
                        // fields and feeds both series.
                        if (functionStr.equals("R") || functionStr.equals("LPR") || functionStr.equals("T")) {

                            String[] tempValues = tempMeasVal.getMeasValStr().split(",");
                            String value1AndUnit1[] = UnitCalc.calcVal(tempValues[0], noUnitHeader, FunctionUtils.getUnits(functionStr)[0]);
                            if(!showAbsTime) {
                                // If calcVal returns "12.5" and unit "V", the cell is "12.5 V"
                                // with noUnitHeader true and "12.5" with it false.
                                tableValues.add(new LogTableValue(String.valueOf(currentTime), value1AndUnit1[0] + ((noUnitHeader) ? " " + value1AndUnit1[1] : ""), ""));
                            } else {
                                tableValues.add(new LogTableValue(sdf.format(tempMeasVal.getTimestamp()), value1AndUnit1[0] + ((noUnitHeader) ? " " + value1AndUnit1[1] : ""), ""));
                            }
                            // refresh redraws the cells, and scrolling to index size - 1 keeps the
                            // newest row in view.
                            tableView.refresh();
                            tableView.scrollTo(tableView.getItems().size() - 1);

                            // The x value is currentTime, not the timestamp shown in the table,
                            // even when showAbsTime is set.
                            series1.getData().add(new XYChart.Data(currentTime, Double.parseDouble(value1AndUnit1[2])));


                        } else {

                            String[] tempValues = tempMeasVal.getMeasValStr().split(",");
                            String value1AndUnit1[] = UnitCalc.calcVal(tempValues[0], noUnitHeader, FunctionUtils.getUnits(functionStr)[0]);
                            String value2AndUnit2[] = UnitCalc.calcVal(tempValues[1], noUnitHeader, FunctionUtils.getUnits(functionStr)[1]);
                            if(!showAbsTime) {
                                // A null second unit is replaced by an empty string, so with
                                // noUnitHeader a value "3.2" becomes "3.2 " with a trailing space
                                // rather than "3.2 null".
                                tableValues.add(new LogTableValue(String.valueOf(currentTime), value1AndUnit1[0] + ((noUnitHeader) ? " " + value1AndUnit1[1] : ""), value2AndUnit2[0] + ((noUnitHeader) ? " " + (value2AndUnit2[1] != null ? value2AndUnit2[1] : "") : "")));
                            } else {
                                // This branch stamps the row with the measurement's own timestamp.
                                tableValues.add(new LogTableValue(sdf.format(tempMeasVal.getTimestamp()), value1AndUnit1[0] + ((noUnitHeader) ? " " + value1AndUnit1[1] : ""), value2AndUnit2[0] + ((noUnitHeader) ? " " + (value2AndUnit2[1] != null ? value2AndUnit2[1] : "") : "")));
                            }
                            tableView.refresh();
                            tableView.scrollTo(tableView.getItems().size() - 1);

                            series1.getData().add(new XYChart.Data(currentTime, Double.parseDouble(value1AndUnit1[2])));
                            // Both charts get a point at the same x, keeping the two plots aligned
                            // with the table row.
                            series2.getData().add(new XYChart.Data(currentTime, Double.parseDouble(value2AndUnit2[2])));

                        }
                    }
                }
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread, polling every 200 ms, until the serial handler holds at least one
     * reply.
     */
    public void setMeasDispFunctionAndUnits() {
        spHandler.sendSerialPort("FUNC:IMP?");

        try {
            while (spHandler.getValues().size() == 0) {
                Thread.sleep(200);
            }
        } catch(InterruptedException e) {
            e.printStackTrace();
        }

        // The first reply is taken as the function string, and the values are reset so the next
        // query starts from an empty list.
        functionStr = (String) spHandler.getValues().get(0);
        spHandler.resetValues();

        // For example, in logging mode with a first function name "X", the series is named "Time,
        // X" and the first column header becomes "Time [s]".
        series1.setName(modModus[0] + ", " + FunctionUtils.getFunctions(functionStr)[0]);
        series2.setName(modModus[0] + ", " + FunctionUtils.getFunctions(functionStr)[1]);
        yAxisChart1.setLabel(FunctionUtils.getUnits(functionStr)[0]);
        yAxisChart2.setLabel(FunctionUtils.getUnits(functionStr)[1]);
        lineChart1.getXAxis().setLabel(modModus[1]);
        lineChart2.getXAxis().setLabel(modModus[1]);
        colModus.setText(modModus[0] + " "  + modModus[1]);
        colValue1.setText(FunctionUtils.getFunctions(functionStr)[0] + " "  + "[" + FunctionUtils.getUnits(functionStr)[0] + "]");
        colValue2.setText(FunctionUtils.getFunctions(functionStr)[1] + " "  + "[" + FunctionUtils.getUnits(functionStr)[1] + "]");
    }

    /**
     * Only data is removed; column headers, series names and axis labels stay.
     */
    public void clearTableView(){
        tableValues.clear();
        series1.getData().clear();
        series2.getData().clear();
        tableView.refresh();
    }

    /**
     * Applies only to rows added afterwards; existing cells keep their text.
     */
    public void setNoUnitHeader(boolean noUnitHeader) {
        this.noUnitHeader = noUnitHeader;
    }

    /**
     * Returns the live list, so changes made by callers appear in the table and in exports.
     */
    public ObservableList getTableValues() {
        return tableValues;
    }

    /**
     * The snapshot is taken before the dialog opens, so it shows the chart as it was when the menu
     * item was chosen. A cancelled dialog writes nothing, and a write error is shown in an alert.
     */
    public void saveToPNG(Node chart){
        WritableImage image = chart.snapshot(new SnapshotParameters(), null);

        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("PNG (*.png)", "*.png");
        fileChooser.getExtensionFilters().add(extFilter);
        fileChooser.setTitle("Save Measurement Chart");
        fileChooser.setInitialFileName("chart");

        File file = fileChooser.showSaveDialog(new Stage());
        try {
            if(file != null){
                ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
            }
        } catch (IOException e) {
            // export failure is shown to the user
            e.printStackTrace();
            new Alert(Alert.AlertType.ERROR, "The chart could not be saved.").showAndWait();
        }

    }

    /**
     * The output format follows the filter chosen in the dialog, not the typed file extension. If
     * neither filter matches, the file is still opened and closed with nothing written.
     */
    public void showSaveDialog(MeasDispViewPresenter presenter) {
        measDispPresenter = presenter;
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilterCSV = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        FileChooser.ExtensionFilter extFilterXLSX = new FileChooser.ExtensionFilter("XLSX files (*.xlsx)", "*.xlsx");
        fileChooser.getExtensionFilters().addAll(extFilterCSV, extFilterXLSX);
        fileChooser.setInitialFileName("results");

        //Show save file dialog
        File file = fileChooser.showSaveDialog(new Stage());

        // dialog was cancelled
        if (file == null) {
            return;
        }

        FileOutputStream fop = null;

        try {

            // Opening the stream creates the file or empties an existing one. If that fails, fop
            // stays null and the method returns below.
            fop = new FileOutputStream(file);

            // if file doesn't exists, then create it
            if (!file.exists()) {
                file.createNewFile();
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            if (fop == null) {
                return;
            }
        }

        // Comparing by identity works because the selected filter is one of the two objects added
        // above.
        if(fileChooser.getSelectedExtensionFilter() == extFilterCSV)
        {
            try {
                // get the content in bytes
                byte[] contentInBytes = tableToCSV().getBytes();

                fop.write(contentInBytes);

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else if(fileChooser.getSelectedExtensionFilter() == extFilterXLSX){
            try {
                // The workbook is built fully in memory and then serialized into the open stream.
                tableToXLSX().write(fop);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            fop.flush();
            fop.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (fop != null) {
                    fop.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds semicolon-separated text: a line "Function: ...;Range: ...;", a blank line, a header
     * line from the column titles, then one line per table row in display order. With no rows,
     * only the header lines are returned.
     */
    public String tableToCSV() {

        StringBuilder csv = new StringBuilder();

        csv.append("Function: " + measDispPresenter.getFunction() + ";")
                .append("Range: " + measDispPresenter.getRange() + ";").append("\n").append("\n");

        csv.append(colModus.getText()).append(';').append(colValue1.getText()).append(';').append(colValue2.getText()).append("\n");

        for (LogTableValue tablVal : tableValues) {
            csv.append(tablVal.getModus()).append(";").append(tablVal.getValue1()).append(';').append(tablVal.getValue2()).append('\n');
        }
        return csv.toString();
    }

    /**
     * Writes the same content as tableToCSV into one sheet, with every cell stored as text. The
     * function and range sit in the first row, and two row numbers are then skipped, leaving two
     * blank rows before the header row and the data rows.
     */
    public XSSFWorkbook tableToXLSX() {
        XSSFWorkbook myWorkBook = new XSSFWorkbook();
        XSSFSheet mySheet = myWorkBook.createSheet();
        int rownum = mySheet.getLastRowNum();
        int cellnum = 0;

        Row row = mySheet.createRow(rownum++);
        Cell cell = row.createCell(cellnum++);
        cell.setCellValue("Function: " + measDispPresenter.getFunction());
        cell = row.createCell(cellnum++);
        cell.setCellValue("Range: " + measDispPresenter.getRange());
        cell = row.createCell(cellnum++);

        // Each increment skips a row number without creating a row, so the header lands two rows
        // below the function and range row.
        rownum++;
        rownum++;

        row = mySheet.createRow(rownum++);
        cellnum = 0;
        cell = row.createCell(cellnum++);
        cell.setCellValue(colModus.getText());
        cell = row.createCell(cellnum++);
        cell.setCellValue(colValue1.getText());
        cell = row.createCell(cellnum++);
        cell.setCellValue(colValue2.getText());

        for (LogTableValue tablVal : tableValues) {
            row = mySheet.createRow(rownum++);
            cellnum = 0;
            cell = row.createCell(cellnum++);
            // Values are set as strings, so the spreadsheet holds text cells, including any
            // appended unit, not numbers.
            cell.setCellValue(tablVal.getModus());
            cell = row.createCell(cellnum++);
            cell.setCellValue(tablVal.getValue1());
            cell = row.createCell(cellnum++);
            cell.setCellValue(tablVal.getValue2());
        }

        return myWorkBook;
    }
}
