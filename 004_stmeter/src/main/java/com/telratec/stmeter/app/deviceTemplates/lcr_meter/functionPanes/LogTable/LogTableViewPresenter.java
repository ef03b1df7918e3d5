/*
 * Presents logged LCR meter readings as a three-column table and two line charts, and exports
 * them. After FXML injection, initialize builds linear charts and the table columns. A caller then
 * picks the x quantity with one of the init...Table methods, and setMeasDispFunctionAndUnits
 * queries the instrument's function over the shared serial handler and labels series, axes and
 * columns from it. Each readAndSetTableValues call takes the first buffered reply, appends a row
 * to tableValues and a point per series, and clears the buffer. Each chart can be saved as PNG
 * from its context menu, and showSaveDialog writes the table to CSV or XLSX under a settings
 * header taken from the display presenter.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.UnitCalc;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable.tableValue.TableValue;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispViewPresenter;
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
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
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

public class LogTableViewPresenter implements Initializable{
    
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
    
    private Series series1; 
    private Series series2;
    
    /**
     * Raw function reply from the instrument, set by setMeasDispFunctionAndUnits.
     * readAndSetTableValues compares it with "dcr" to choose the one-value layout, and both
     * methods use it to look up names and units.
     */
    private String functionStr;
    
    private List<LogTableValue> list = new ArrayList<>();     
    
    /**
     * Live item list shared by the table view and getTableValues. Rows are appended by
     * readAndSetTableValues and removed only by clearTableView.
     */
    private ObservableList<LogTableValue> tableValues = FXCollections.observableArrayList(list);
    
    private SerialPortHandler spHandler;
    
    /**
     * When true, each value cell gets its unit text after a space, so value "1.5" and unit "mH"
     * give "1.5 mH". When false, only the value text goes into the cell.
     */
    boolean noUnitHeader = false;
    
    /**
     * Pattern for the wall-clock time written to the first column when readAndSetTableValues is
     * called with showAbsTime set.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    /**
     * Index 0 is the x quantity name, used in series names and the first column title. Index 1 is
     * its bracketed unit, used as the x axis label. Both stay null until an init...Table method
     * runs.
     */
    private String[] modModus = new String[2];
    MeasDispViewPresenter measDispPresenter;
    
    public LogTableViewPresenter(){        
        // Uses the handler instance for index 0, the same one whose reply buffer the reading
        // methods poll and reset.
        spHandler = SerialPortHandler.getInstance(0);
    }
    
    /**
     * FXML fields are injected before this runs, so splitPaneCharts and tableView are available to
     * both init steps.
     */
    public void initialize(URL url, ResourceBundle rb){        
       initLineCharts();
       initTableView();
    }
    
    public void initLoggingTable(){
       // In logging mode the first column is titled "Time [s]" and the series are named "Time, "
       // followed by the function name.
       modModus[0] = "Time";
       modModus[1] = "[" + "s" + "]";
    }
    
    public void initFrequencySweepTable(){
        modModus[0] = "Frequency";
        modModus[1] = "[" + "Hz" + "]";
    }
    
    public void initBIASVoltageSweepTable(){
       modModus[0] = "Voltage";
       modModus[1] = "[" + "V" + "]";
    }    
    
    
    private void initTableView(){        

        // Columns read the modus, value1 and value2 properties of each row through
        // PropertyValueFactory, so the row type needs matching getters. Titles stay "-" until
        // setMeasDispFunctionAndUnits sets them.
        colModus = new TableColumn<TableValue, String>("");
        colValue1 = new TableColumn<TableValue, String>("");
        colValue2 = new TableColumn<TableValue, String>("");

        colModus.setMinWidth(300);
        colModus.setCellValueFactory(
                new PropertyValueFactory<TableValue, String>("modus"));
        colModus.setText("-");

        colValue1.setMinWidth(300);
        colValue2.setMinWidth(300);

        colValue1.setCellValueFactory(
                new PropertyValueFactory<TableValue, String>("value1"));
        colValue1.setText("-");

        colValue2.setCellValueFactory(
                new PropertyValueFactory<TableValue, String>("value2"));
        colValue2.setText("-");

        tableView.getColumns().addAll(colModus, colValue1, colValue2);
        tableView.setItems(tableValues);
  
    }
    
    public void initLineCharts(){
        xAxisChart1 = new NumberAxis();
        // Zero is not forced into the range, so auto-ranging fits the data. A sweep from 100 to
        // 1000 Hz spans just that range instead of being stretched down to 0.
        xAxisChart1.setForceZeroInRange(false);
        yAxisChart1 = new NumberAxis();
        
        xAxisChart2 = new NumberAxis();
        xAxisChart2.setForceZeroInRange(false);
        yAxisChart2 = new NumberAxis();
        
        lineChart1 = new LineChart(xAxisChart1, yAxisChart1);
        lineChart2 = new LineChart(xAxisChart2, yAxisChart2);
        // Ids give stylesheets and node lookups a handle on each chart.
        lineChart1.setId("diagram");
        lineChart2.setId("diagram1");        
        series1 = new Series();
        series2 = new Series();
        
        lineChart1.getData().add(series1);
        lineChart2.getData().add(series2);
        
        // Clearing first makes repeated calls replace the charts rather than add more panes.
        splitPaneCharts.getItems().clear();
        splitPaneCharts.getItems().addAll(lineChart1, lineChart2);
       
        // Each chart gets its own menu bound to that chart, so Export writes the chart that was
        // right-clicked.
        ContextMenu lineChartContextMenu = initChartContextMenu(lineChart1);
 
        //Handles context menu showing for lineChart1
        lineChart1.addEventHandler(
            MouseEvent.MOUSE_CLICKED, event->{  
                // Only the secondary button opens the menu, at the pointer's screen position.
                if(event.getButton() == MouseButton.SECONDARY)
                    lineChartContextMenu.show(lineChart1, event.getScreenX(), event.getScreenY());        
            }
        );
        
        ContextMenu lineChart1ContextMenu = initChartContextMenu(lineChart2);
          
        //Handles context menu showing for lineChart2
        lineChart2.addEventHandler(
            MouseEvent.MOUSE_CLICKED, event->{
                if(event.getButton() == MouseButton.SECONDARY)
                    lineChart1ContextMenu.show(lineChart2, event.getScreenX(), event.getScreenY());        
            }   
        );       
    }
    
    /**
     * Rebuilds both charts with LogAxis x axes spanning lowerBound to upperBound, plus new y axes
     * and series. Plotted points are discarded while table rows stay. Labels set earlier remain on
     * the discarded axes, so setMeasDispFunctionAndUnits must run after this to label the new
     * ones.
     */
    public void initChartsWithLogAxis(double lowerBound, double upperBound){

        xAxisChart1Log = new LogAxis(lowerBound ,upperBound);
        
        xAxisChart1.setForceZeroInRange(false);
        yAxisChart1 = new NumberAxis();
        
        xAxisChart2Log = new LogAxis(lowerBound, upperBound);
        
        xAxisChart2.setForceZeroInRange(false);
        yAxisChart2 = new NumberAxis();
        
        lineChart1 = new LineChart(xAxisChart1Log, yAxisChart1);
        lineChart2 = new LineChart(xAxisChart2Log, yAxisChart2);
        lineChart1.setId("diagram");
        lineChart2.setId("diagram1");        
        series1 = new Series();
        series2 = new Series();
        
        lineChart1.getData().add(series1);
        lineChart2.getData().add(series2);
        
        splitPaneCharts.getItems().clear();
        splitPaneCharts.getItems().addAll(lineChart1, lineChart2);
       
        ContextMenu lineChartContextMenu = initChartContextMenu(lineChart1);
 
        lineChart1.addEventHandler(
            MouseEvent.MOUSE_CLICKED, event->{  
                if(event.getButton() == MouseButton.SECONDARY)
                    lineChartContextMenu.show(lineChart1, event.getScreenX(), event.getScreenY());        
            }
        );
        
        ContextMenu lineChart1ContextMenu = initChartContextMenu(lineChart2);
          
        lineChart2.addEventHandler(
            MouseEvent.MOUSE_CLICKED, event->{
                if(event.getButton() == MouseButton.SECONDARY)
                    lineChart1ContextMenu.show(lineChart2, event.getScreenX(), event.getScreenY());        
            }   
        );       
    }
    
    private ContextMenu initChartContextMenu(LineChart lineChart){
        ContextMenu diagrammContextMenu = new ContextMenu();
 
        // The action captures the chart passed in, so the same helper serves both charts.
        MenuItem cmItem = new MenuItem("Export to .PNG");
        cmItem.setOnAction(event -> {
            saveToPNG(lineChart);
        });
        diagrammContextMenu.getItems().addAll(cmItem);
        return diagrammContextMenu;
    }
    
    // Reads the latest measurement from the serial port and appends it to the table and charts
    public void readAndSetTableValues(double currentTime, boolean showAbsTime){
        try{    
            // With an empty buffer nothing is logged and the buffer is left as is, so a later call
            // can still pick up the reply.
            if(spHandler.getValues().size() == 0)
                return;

            // Replies starting with "1:" are skipped and removed from the buffer.
            if(spHandler.getValues().get(0).startsWith("1:")){
                spHandler.resetValues();
                return;
            }

            // Needs functionStr from setMeasDispFunctionAndUnits. If it is still null, the
            // exception is handled by the catch below, which drops the reply.
            if(!functionStr.equals("dcr")){
                  
                // Only the first buffered reply is used. It is split on commas: the primary value
                // text is at index 0 and the secondary at index 1. A reply with no comma throws on
                // index 1 and is dropped by the catch.
                String[] tempValues = spHandler.getValues().get(0).split(",");               
                      
                // Of each calcVal result, index 0 is the cell text, index 1 the unit appended when
                // noUnitHeader is set, and index 2 the number text parsed for the chart point.
                String[] value1AndUnit1 = UnitCalc.calcVal(tempValues[0], noUnitHeader, FunctionUtils.getUnits(functionStr)[0]);
                String[] value2AndUnit2 = UnitCalc.calcVal(tempValues[1], noUnitHeader, FunctionUtils.getUnits(functionStr)[1]);   
       
                // Relative mode writes currentTime to the first column, and absolute mode writes
                // the current time formatted by sdf. The chart x value is currentTime in both
                // modes.
                if(!showAbsTime){
                    // A null secondary unit becomes empty text, so the cell does not end in
                    // "null".
                    tableValues.add(new LogTableValue(String.valueOf(currentTime), 
                        value1AndUnit1[0] + (noUnitHeader ? " " + value1AndUnit1[1] : ""), 
                         value2AndUnit2[0] + (noUnitHeader ? " " + (value2AndUnit2[1] != null ? value2AndUnit2[1] : "") : "")));
                }else{
                      tableValues.add(new LogTableValue(
                        sdf.format(new Timestamp(System.currentTimeMillis())), 
                        value1AndUnit1[0] + (noUnitHeader ? " " + value1AndUnit1[1] : ""), 
                        value2AndUnit2[0] + (noUnitHeader ? " " + (value2AndUnit2[1] != null ? value2AndUnit2[1] : "") : "")));
                }
    
                
                tableView.refresh();
                // Keeps the newest row in view. Index size-1 is valid because a row was just
                // added.
                tableView.scrollTo(tableView.getItems().size() - 1);
                series1.getData().add(new Data(currentTime, Double.parseDouble(value1AndUnit1[2])));
                series2.getData().add(new Data(currentTime, Double.parseDouble(value2AndUnit2[2])));

            }else{
                // In dcr mode there is one value: the third column stays empty and only series1
                // gets a point. calcVal is called with true here whatever noUnitHeader holds,
                // while the unit suffix in the cell still follows noUnitHeader.
                String[] tempValues = spHandler.getValues().get(0).split(",");     
                String[] value1AndUnit1 = UnitCalc.calcVal(tempValues[0], true, FunctionUtils.getUnits(functionStr)[0]);
                  
                if(!showAbsTime){
                    tableValues.add(new LogTableValue(String.valueOf(currentTime), 
                         value1AndUnit1[0] + (noUnitHeader ? " " + value1AndUnit1[1] : ""), ""));
                }else{
                    tableValues.add(new LogTableValue(
                      sdf.format(new Timestamp(System.currentTimeMillis())), 
                      value1AndUnit1[0] + (noUnitHeader ? " " + value1AndUnit1[1] : ""), ""));
                  }

                tableView.refresh();
                tableView.scrollTo(tableView.getItems().size() - 1);
                series1.getData().add(new Data(currentTime, Double.parseDouble(value1AndUnit1[2])));
            }
            // The buffer is cleared once the reply has been handled, so every reply is logged at
            // most once.
            spHandler.resetValues();
        }catch(Exception ex){
            // Any failure, such as a short split or an unparsable number, drops the reply by
            // clearing the buffer, so one malformed reply does not block later calls.
            ex.printStackTrace();
            spHandler.resetValues();
           
        }
    } 
    
    /**
     * Sends "FUNC:IMP?" after a 50 ms pause, then polls every 200 ms and returns from the wait
     * only once a reply is buffered, blocking the calling thread meanwhile. An interrupt ends the
     * wait early, and the buffer is then read as it stands. An init...Table method should run
     * first, since the labels below are built from modModus.
     */
    public void setMeasDispFunctionAndUnits(){
       try {
               Thread.sleep(50);
               spHandler.sendSerialPort("FUNC:IMP?");
                while (spHandler.getValues().size() == 0) {
                    Thread.sleep(200);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The first buffered reply becomes functionStr. With modModus set for a frequency
            // sweep, both x labels read "[Hz]", the first column reads "Frequency [Hz]", and the
            // value columns read each function name followed by its bracketed unit.
            functionStr = spHandler.getValues().get(0);
            series1.setName(modModus[0] + ", " + FunctionUtils.getFunctions(functionStr)[0]);
            series2.setName(modModus[0] + ", " + FunctionUtils.getFunctions(functionStr)[1]);
            yAxisChart1.setLabel(FunctionUtils.getUnits(functionStr)[0]);
            yAxisChart2.setLabel(FunctionUtils.getUnits(functionStr)[1]);
            lineChart1.getXAxis().setLabel(modModus[1]);
            lineChart2.getXAxis().setLabel(modModus[1]);
            colModus.setText(modModus[0] + " " + modModus[1]);
            colValue1.setText(FunctionUtils.getFunctions(functionStr)[0] + " [" + FunctionUtils.getUnits(functionStr)[0] + "]");
            colValue2.setText(FunctionUtils.getFunctions(functionStr)[1] + " [" + FunctionUtils.getUnits(functionStr)[1] + "]");

            // Clearing here stops the function reply from later being logged as a measurement by
            // readAndSetTableValues.
            spHandler.resetValues();
    } 

    /**
     * Removes rows and plotted points only. Titles, axis labels and functionStr are kept, so
     * logging can resume with the same layout.
     */
    public void clearTableView(){
        tableValues.clear();
        series1.getData().clear();
        series2.getData().clear();
        tableView.refresh();
    }
    
    public void setNoUnitHeader(boolean noUnitHeader){
        this.noUnitHeader = noUnitHeader;
    }
    
    /**
     * Returns the live list itself, so changes made by a caller show in the table.
     */
    public ObservableList getTableValues(){
        return this.tableValues;
    }

    public void saveToPNG(Node chart){
        
        // The snapshot is taken before the dialog opens. A null image argument lets JavaFX
        // allocate one sized to the chart.
        WritableImage image = chart.snapshot(new SnapshotParameters(), null); 
         FileChooser fileChooser = new FileChooser();

         //Set extension filter
         FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("PNG (*.png)", "*.png");
         fileChooser.getExtensionFilters().add(extFilter);
         fileChooser.setTitle("Save Measurement Chart");
         fileChooser.setInitialFileName("chart");

         //Show save file dialog
         File file = fileChooser.showSaveDialog(new Stage());

         try {

             // A cancelled dialog yields null, and then nothing is written.
             if(file != null){
                 ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
             }
         } catch (IOException ex) {
             ex.printStackTrace();
             // A write error is reported to the user in a modal error dialog as well as printed.
             new Alert(Alert.AlertType.ERROR, "Could not save the chart: " + ex.getMessage()).showAndWait();
         }
   }

   public void showSaveDialog(MeasDispViewPresenter presenter){
        // Stored for tableToCSV and tableToXLSX, whose headers read function, range, frequency,
        // level and bias from it. Those methods depend on this being set first.
        this.measDispPresenter = presenter;
        FileChooser fileChooser = new FileChooser();
        FileOutputStream fop = null;

        //Set extension filter
        FileChooser.ExtensionFilter extFilterCSV = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        FileChooser.ExtensionFilter extFilterXLSX = new FileChooser.ExtensionFilter("XLSX files (*.xlsx)", "*.xlsx");

        fileChooser.getExtensionFilters().addAll(extFilterCSV, extFilterXLSX);
        fileChooser.setInitialFileName("results");

        //Show save file dialog
        File file = fileChooser.showSaveDialog(new Stage());
        if(file == null){
            return;
        }

        try {
            // Opening the stream creates or truncates the chosen file.
            fop = new FileOutputStream(file);
            // if file doesnt exists, then create it
            if(!file.exists()){
                file.createNewFile();
            }
        }catch (IOException e) {       
           e.printStackTrace();
           return;
        }

        // The format follows the selected filter, compared by identity with the two filters
        // created above, not the file name's extension.
        if(fileChooser.getSelectedExtensionFilter() == extFilterCSV){
          
                try {
                    // Encoded with the platform default charset.
                    byte[] contentInBytes = tableToCSV().getBytes();
                    fop.write(contentInBytes);
                } catch (IOException e) {
                  e.printStackTrace();
                }        
        }else if(fileChooser.getSelectedExtensionFilter() == extFilterXLSX){
                try {
                    tableToXLSX().write(fop);
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
     
        // The stream is flushed and closed after whichever writer ran; the finally block closes it
        // as well.
        try {          
            fop.flush();
            fop.close();
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            try{
                if(fop !=null){
                    fop.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
   }

   /**
    * Produces one settings line with each item followed by ";", a blank line, a title line and one
    * line per row. For example, a row with modus "2.5" and values "1.2" and "3.4" becomes
    * "2.5;1.2;3.4".
    */
   public String tableToCSV(){

       String colSeparator = ";";

       StringBuilder csv = new StringBuilder();
       csv.append("Function: " + measDispPresenter.getFunction() + colSeparator)
         .append("Range: " + measDispPresenter.getRange() + colSeparator)
         .append("Frequency: " + measDispPresenter.getFrequency() + colSeparator)
         .append("Level: " + measDispPresenter.getLevel() + colSeparator)
         .append("Bias: " + measDispPresenter.getBias() + colSeparator)
         .append("\n")
         .append("\n");
       csv.append(colModus.getText())
          .append(colSeparator)
          .append(colValue1.getText())
          .append(colSeparator)
          .append(colValue2.getText())
          .append("\n");

          // On this sequential stream each row passes through every stage before the next row
          // starts, so the appends come out in column order per row. The map stages only append
          // and pass the row on.
          tableValues.stream().map((val) -> {
              csv.append(val.getModus());
              return val;
          }).map((val) -> {
              csv.append(colSeparator);
              return val;
          }).map((val) -> {
              csv.append(val.getValue1());
              return val;
          }).map((val) -> {
              csv.append(colSeparator);
              return val;
          }).map((val) -> {
              csv.append(val.getValue2());
              return val;
          }).forEach((_item) -> {
              csv.append("\n");
          });
        return csv.toString();
   }


   /**
    * Builds the same layout as tableToCSV in a single sheet, with each item in its own cell
    * instead of separated by ";".
    */
   public XSSFWorkbook tableToXLSX(){

       XSSFWorkbook myWorkBook = new XSSFWorkbook();
       XSSFSheet mySheet = myWorkBook.createSheet();

       int rownum = mySheet.getLastRowNum();
       Cell cell;
       Row row;

       int cellnum = 0;
       row = mySheet.createRow(rownum++);     
       cell = row.createCell(cellnum++);
       cell.setCellValue("Function: " + measDispPresenter.getFunction());
       cell = row.createCell(cellnum++);
       cell.setCellValue("Range: " + measDispPresenter.getRange());
       cell = row.createCell(cellnum++);
       cell.setCellValue("Frequency: " + measDispPresenter.getFrequency());
       cell = row.createCell(cellnum++);
       cell.setCellValue("Level: " + measDispPresenter.getLevel());
       cell = row.createCell(cellnum++);
       cell.setCellValue("Bias: " + measDispPresenter.getBias());
       cell = row.createCell(cellnum++);   
       // The two skipped indices leave two empty rows under the settings row, so the column titles
       // land three rows below it.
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

       // Writes one row per table item, in list order, directly below the title row.
       for (LogTableValue tablVal : tableValues)
       {
           row = mySheet.createRow(rownum++);
           cellnum = 0;
           cell = row.createCell(cellnum++);
           cell.setCellValue(tablVal.getModus());
           cell = row.createCell(cellnum++);
           cell.setCellValue(tablVal.getValue1());
           cell = row.createCell(cellnum++);
           cell.setCellValue(tablVal.getValue2());
       }

        return myWorkBook;
   }
}
