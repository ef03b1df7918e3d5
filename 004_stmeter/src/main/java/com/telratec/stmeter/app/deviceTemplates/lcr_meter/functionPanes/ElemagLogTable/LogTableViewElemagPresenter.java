package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ElemagLogTable;

/**
 * Presenter of the log table of the ELEMAG logging pane: one row per measurement with its serial
 * number. So far it holds what the LCR meter template calls; the pane's own issue completes it.
 */
public class LogTableViewElemagPresenter {

    /** Name and unit of the first column. */
    private final String[] modModus = new String[2];

    /**
     * ..the first column holds the time of each measurement.
     */
    public void initLoggingTable() {
        modModus[0] = "Time";
        modModus[1] = "[s]";
    }
}
