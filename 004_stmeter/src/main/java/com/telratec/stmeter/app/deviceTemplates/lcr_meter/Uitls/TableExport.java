package com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispViewPresenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Saves a table of the LCR meter's panes as CSV or XLSX, laid out as the log table's export:
 * the measurement settings, a blank line, the column headers, then one line per row.
 */
public class TableExport {

    /**
     * ..asks for a file; the format follows the filter chosen in the dialog (CSV first).
     * @param settings the measurement settings, written in the first line
     */
    public static void showSaveDialog(String settings, TableView<?> table) {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilterCSV = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        FileChooser.ExtensionFilter extFilterXLSX = new FileChooser.ExtensionFilter("XLSX files (*.xlsx)", "*.xlsx");
        fileChooser.getExtensionFilters().addAll(extFilterCSV, extFilterXLSX);
        fileChooser.setInitialFileName("results");
        File file = fileChooser.showSaveDialog(new Stage());
        if (file == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            if (fileChooser.getSelectedExtensionFilter() == extFilterXLSX) {
                tableToXLSX(settings, table).write(out);
            } else {
                out.write(tableToCSV(settings, table).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            e.printStackTrace();
            new Alert(Alert.AlertType.ERROR, "Could not save " + file.getName() + ": " + e.getMessage()).showAndWait();
        }
    }

    /**
     * @return the settings of the measurement display, for the first line of an export.
     */
    public static String settings(MeasDispViewPresenter measDisp) {
        return "Function: " + measDisp.getFunction() + ";Range: " + measDisp.getRange() + ";Frequency: " + measDisp.getFrequency()
                + ";Level: " + measDisp.getLevel() + ";Bias: " + measDisp.getBias();
    }

    public static String tableToCSV(String settings, TableView<?> table) {
        String colSeparator = ";";
        StringBuilder csv = new StringBuilder(settings).append("\n\n");
        for (String[] line : lines(table)) {
            csv.append(String.join(colSeparator, line)).append("\n");
        }
        return csv.toString();
    }

    public static XSSFWorkbook tableToXLSX(String settings, TableView<?> table) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet();
        sheet.createRow(0).createCell(0).setCellValue(settings);
        int rownum = 2;
        for (String[] line : lines(table)) {
            Row row = sheet.createRow(rownum++);
            for (int i = 0; i < line.length; i++) {
                row.createCell(i).setCellValue(line[i]);
            }
        }
        return workbook;
    }

    /**
     * @return the column headers, then the cell texts of each row.
     */
    private static String[][] lines(TableView<?> table) {
        int columns = table.getColumns().size();
        String[][] lines = new String[table.getItems().size() + 1][columns];
        for (int c = 0; c < columns; c++) {
            TableColumn<?, ?> column = table.getColumns().get(c);
            lines[0][c] = column.getText();
            for (int r = 0; r < table.getItems().size(); r++) {
                Object cell = column.getCellData(r);
                lines[r + 1][c] = cell == null ? "" : cell.toString();
            }
        }
        return lines;
    }
}
