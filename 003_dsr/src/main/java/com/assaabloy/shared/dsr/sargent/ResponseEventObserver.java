/*
 * Collects the log records a lock sends back in reply to a dump command, until it sees the
 * end-of-log record. The base class registers this observer, filters responses by sequence number
 * and errors, and passes each data response to responseReceived. Records gather in one list across
 * many responses. Only the end marker makes responseReceived return true, and that is what lets
 * waitForCommand in the base class report success. Callers read the gathered records through
 * getValues after the wait returns.
 */
package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamCommand;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.FieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.LogRecord;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeHasdata;
import com.assaabloy.shared.dsr.sargent.r3.response.UpstreamDataField;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for listening on response data differ/add to internal data objects and handle the response
 * data.
 * 
 * @param <T> is the type data
 */
public class ResponseEventObserver<T extends LogRecord> extends ResponseObserverImpl implements
    ResponseDataListObserver<T> {

    private static final Logger LOGGER = LogManager.getLogger(ResponseEventObserver.class);
    /**
     * Record number that marks the end of a dump: the bytes FF FF read as an unsigned short, the
     * 0xFFFF the checks below compare against.
     */
    private static final int LAST_LOG_RECORD_NUMBER = ByteUtils.unsignedShortToInt(HexStringUtils.toByteArray("FFFF"));

    /**
     * Upstream command types accepted as replies to the command that was sent; filled once in the
     * constructor and never changed.
     */
    private final List<UpstreamCommand> upstreamCommand;
    private final FieldParser<T> fieldParser;
    private final List<T> logRecords;

    /**
     * Reply types whose data fields together make up one record; replies of any other accepted
     * type carry one record per data field.
     */
    private final List<UpstreamCommand> v2LogUpstreamCmdList = new ArrayList<>(Arrays.asList(
            UpstreamCommand.UPSTREAMCOMMAND_DUMPDECLINEDLOGV2, 
            UpstreamCommand.UPSTREAMCOMMAND_DUMPALARMLOGV2,
            UpstreamCommand.UPSTREAMCOMMAND_DUMPEVENTLOGV2));

    public ResponseEventObserver(Observable observable, Command commandExecuted, UpstreamCommand saUpstreamCommand,
                                 FieldParser<T> fieldParser) {
        super(observable, commandExecuted);
        this.fieldParser = fieldParser;

        // Each log kind accepts both its original and its V2 reply, so a lock answering in either
        // form is handled. For example, a DUMPEVENTLOG or a DUMPEVENTLOGV2 command accepts
        // DUMPEVENTLOG and DUMPEVENTLOGV2 replies alike. NVRAM RLE dumps and any other command
        // accept only their own type.
        switch (saUpstreamCommand) {
            case UPSTREAMCOMMAND_DUMPALARMLOG:
            case UPSTREAMCOMMAND_DUMPALARMLOGV2: {
                this.upstreamCommand = new ArrayList<>(Arrays.asList(
                        UpstreamCommand.UPSTREAMCOMMAND_DUMPALARMLOG, 
                        UpstreamCommand.UPSTREAMCOMMAND_DUMPALARMLOGV2));
                break;
            }
            case UPSTREAMCOMMAND_DUMPDECLINEDLOGV2: 
            case UPSTREAMCOMMAND_DUMPDECLINEDLOG: {
                this.upstreamCommand = new ArrayList<>(Arrays.asList(
                        UpstreamCommand.UPSTREAMCOMMAND_DUMPDECLINEDLOGV2, 
                        UpstreamCommand.UPSTREAMCOMMAND_DUMPDECLINEDLOG));
                break;
            }
            case UPSTREAMCOMMAND_DUMPEVENTLOGV2: 
            case UPSTREAMCOMMAND_DUMPEVENTLOG: {
                this.upstreamCommand = new ArrayList<>(Arrays.asList(
                        UpstreamCommand.UPSTREAMCOMMAND_DUMPEVENTLOGV2, 
                        UpstreamCommand.UPSTREAMCOMMAND_DUMPEVENTLOG));
                break;
            }
            case UPSTREAMCOMMAND_DUMPNVRAMRLE: {
                this.upstreamCommand = new ArrayList<>(Arrays.asList(UpstreamCommand.UPSTREAMCOMMAND_DUMPNVRAMRLE));
                break;
            }
            default: {
                this.upstreamCommand = new ArrayList<>(Arrays.asList(saUpstreamCommand));
                break;
            }

        }

        logRecords = new ArrayList<>();
    }

    /**
     * Returns the same list that responseReceived keeps appending to, not a copy; it holds records
     * in arrival order and never contains the end-marker record.
     */
    @Override
    public List<T> getValues() {
        return logRecords;
    }

    @Override
    public boolean responseReceived(Object response) {
        // Non-data responses, and data responses of other command types, fall through to false, so
        // the wait goes on.
        if (response instanceof ResponseCommandTypeHasdata) {
            ResponseCommandTypeHasdata dataResponse = (ResponseCommandTypeHasdata) response;

            // Only handle responses of the upstream command types expected for the sent command.
            if (upstreamCommand.contains(dataResponse.getUpstreamCommand())) {
                UpstreamCommand responseUpstreamCommand = dataResponse.getUpstreamCommand();
                // V2 reply: all data fields of the response are parsed together into a single
                // record.
                if (this.v2LogUpstreamCmdList.contains(responseUpstreamCommand)) {
                    fieldParser.loadFromUpstreamDataField(dataResponse.getUpstreamDataFields());
                    T logRecord = fieldParser.getValue();

                    LOGGER.debug("Received record number " + logRecord.getRecordNumber());
                    // Check if the response has 0xFFFF in the recordNumber field
                    if (logRecord.getRecordNumber() != null 
                            && logRecord.getRecordNumber() == LAST_LOG_RECORD_NUMBER) {
                        return true;
                    }
                    logRecords.add(logRecord);
                } else {
                    // Older reply: each data field is parsed on its own. If the marker shows up
                    // partway through, the fields after it in the same response are never parsed.
                    for (UpstreamDataField dataField : dataResponse.getUpstreamDataFields()) {
                        fieldParser.loadFromByteArray(dataField.getUpstreamData());
                        T logRecord = fieldParser.getValue();

                        LOGGER.debug("Received record number " + logRecord.getRecordNumber());
                        // Check if the response has 0xFFFF in the recordNumber field
                        if (logRecord.getRecordNumber() != null 
                                && logRecord.getRecordNumber() == LAST_LOG_RECORD_NUMBER) {
                            return true;
                        }
                        logRecords.add(logRecord);
                    }
                }
            }
        }
        // False means more records are expected; the base class flags a valid reply only when this
        // returns true.
        return false;
    }
}
