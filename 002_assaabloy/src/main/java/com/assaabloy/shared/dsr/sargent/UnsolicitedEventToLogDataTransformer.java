package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamField;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.AlarmLogFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.DeclinedLogFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.EventLogFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.FieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.StringFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeHasdata;
import com.assaabloy.shared.dsr.sargent.r3.response.UpstreamDataField;

import java.util.EnumSet;
import java.util.Set;

/**
 * Tells the data a lock sends on its own (remote log records and authorization requests) from the
 * replies to commands, and turns it into a log entry. The lock names itself by its serial number
 * field.
 */
public class UnsolicitedEventToLogDataTransformer {

	private static final Set<UpstreamCommand> EVENTS = EnumSet.of(UpstreamCommand.UPSTREAMCOMMAND_RMTALARMRECORD,
	        UpstreamCommand.UPSTREAMCOMMAND_RMTEVENTLOGRECORD, UpstreamCommand.UPSTREAMCOMMAND_RMTDECLINEDRECORD,
	        UpstreamCommand.UPSTREAMCOMMAND_RMTAUTHREQUEST);
	private static final Set<UpstreamCommand> ENHANCED_MODE_EVENTS = EnumSet.of(UpstreamCommand.UPSTREAMCOMMAND_RMTALARMRECORDV2,
	        UpstreamCommand.UPSTREAMCOMMAND_RMTEVENTLOGRECORDV2, UpstreamCommand.UPSTREAMCOMMAND_RMTDECLINEDRECORDV2);
	/**
	 * Debug output a lock may send at any time; nobody waits for it.
	 */
	private static final Set<UpstreamCommand> IGNORED = EnumSet.of(UpstreamCommand.UPSTREAMCOMMAND_DEBUGMSG);

	private FieldParser<String> serialNumberParser;
	private UpstreamCommand upstreamCommand;

	public boolean isValidEntry(ResponseCommandTypeHasdata response) {
		return EVENTS.contains(response.getUpstreamCommand());
	}

	public boolean isValidEntryForEnhancedMode(ResponseCommandTypeHasdata response) {
		return ENHANCED_MODE_EVENTS.contains(response.getUpstreamCommand());
	}

	public boolean isIgnoredEntry(ResponseCommandTypeHasdata response) {
		return IGNORED.contains(response.getUpstreamCommand());
	}

	/**
	 * @return the entry of the record the response carries, or null when it carries none that maps
	 *         to a log entry
	 */
	public LogEntry transform(ResponseCommandTypeHasdata response) {
		upstreamCommand = response.getUpstreamCommand();
		serialNumberParser = null;
		for (UpstreamDataField field : response.getUpstreamDataFields()) {
			if (field.getUpstreamField() == UpstreamField.UPSTREAMFIELD_SERIALNUMBER) {
				serialNumberParser = StringFieldParser.parseSerialNumberData(field.getUpstreamData());
			}
		}
		switch (upstreamCommand) {
		case UPSTREAMCOMMAND_RMTALARMRECORD:
		case UPSTREAMCOMMAND_RMTALARMRECORDV2:
			AlarmLogFieldParser alarmParser = new AlarmLogFieldParser();
			alarmParser.loadFromUpstreamDataField(response.getUpstreamDataFields());
			return SargentLogParser.parseAlarmLogRecord(alarmParser.getValue());
		case UPSTREAMCOMMAND_RMTEVENTLOGRECORD:
		case UPSTREAMCOMMAND_RMTEVENTLOGRECORDV2:
			EventLogFieldParser eventParser = new EventLogFieldParser();
			eventParser.loadFromUpstreamDataField(response.getUpstreamDataFields());
			return SargentLogParser.parseEventLogRecord(eventParser.getValue());
		case UPSTREAMCOMMAND_RMTDECLINEDRECORD:
		case UPSTREAMCOMMAND_RMTDECLINEDRECORDV2:
		case UPSTREAMCOMMAND_RMTAUTHREQUEST:
			// An authorization request carries the credential shown, as a declined record does.
			DeclinedLogFieldParser declinedParser = new DeclinedLogFieldParser();
			declinedParser.loadFromUpstreamDataField(response.getUpstreamDataFields());
			return SargentLogParser.parseDeclinedRecord(declinedParser.getValue());
		default:
			return null;
		}
	}

	/**
	 * The serial number of the lock that sent the last transformed response, or null when it gave
	 * none.
	 */
	public FieldParser<String> getSerialNumberParser() {
		return serialNumberParser;
	}

	public UpstreamCommand getUpstreamCommand() {
		return upstreamCommand;
	}
}
