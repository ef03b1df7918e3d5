package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.sargent.asn.command.AsnCommand;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.command.SimpleCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.ResponseType;
import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamCommand;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigItemFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValue;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.MfgLockStateDataField;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.MfgRawVoltageDataField;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.StringFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeError;

import java.util.List;
import java.util.Observable;

/**
 * Builds the observers that wait for a lock's replies on a door agent. One factory serves one
 * agent.
 */
public class ResponseObserverFactory {

	public ResponseObserver createResponseOkObserver(SargentDoorAgent agent, Command command) {
		return createResponseOkObserver(agent, command, 1);
	}

	/**
	 * @param expectedCount the number of OKs to wait for, one a command sent together
	 */
	public ResponseObserver createResponseOkObserver(SargentDoorAgent agent, Command command, int expectedCount) {
		return new ResponseOKObserver(agent, command, ResponseType.RESPONSETYPE_OK, expectedCount);
	}

	public ResponseObserver createResponseEarlyAckObserver(SargentDoorAgent agent, Command command) {
		return new ResponseOKObserver(agent, command, ResponseType.RESPONSETYPE_EARLYACK, 1);
	}

	public ResponseDataObserver<String> createResponseStringDataObserver(SargentDoorAgent agent, Command command, UpstreamCommand upstreamCommand) {
		return new ResponseHasdataObserver<>(agent, command, upstreamCommand, new StringFieldParser());
	}

	/**
	 * Like createResponseStringDataObserver, but a BADPARAMETER error (the answer of locks that do
	 * not know the command's extended form) is no error: the wait then ends without a value.
	 */
	public ResponseDataObserver<String> createResponseStringDataObserverIgnoreBadparameterLen(SargentDoorAgent agent, Command command,
	        UpstreamCommand upstreamCommand) {
		return new ResponseHasdataObserver<String>(agent, command, upstreamCommand, new StringFieldParser()) {
			@Override
			public void update(Observable observable, Object arg) {
				if (!(arg instanceof ResponseCommandTypeError && ((ResponseCommandTypeError) arg).getResponseType() == ResponseType.RESPONSETYPE_BADPARAMETER)) {
					super.update(observable, arg);
				}
			}
		};
	}

	public ResponseDataObserver<List<ConfigParameterValue>> createResponseConfigItemDataObserver(SargentDoorAgent agent, Command command,
	        UpstreamCommand upstreamCommand) {
		return new ResponseHasdataObserver<>(agent, command, upstreamCommand, new ConfigItemFieldParser());
	}

	public ResponseDataObserver<MfgLockStateDataField> createMfgLockStateObserver(SargentDoorAgent agent, int sequenceNumber) {
		return new ResponseHasdataObserver<>(agent, mfgCommand(sequenceNumber), UpstreamCommand.UPSTREAMCOMMAND_MFG, new MfgLockStateDataField());
	}

	public ResponseDataObserver<MfgRawVoltageDataField> createRawVoltageDataObserver(SargentDoorAgent agent, int sequenceNumber) {
		return new ResponseHasdataObserver<>(agent, mfgCommand(sequenceNumber), UpstreamCommand.UPSTREAMCOMMAND_MFG, new MfgRawVoltageDataField());
	}

	/**
	 * The reader's raw reply to the ASN command sent next.
	 */
	public ResponseAsnDataObserver<byte[]> createResponseByteDataObserver(SargentDoorAgent agent, AsnCommand command) {
		return new ResponseAsnDataObserver<>(agent, bytes -> bytes);
	}

	/**
	 * The manufacturing command a reply answers, known here only by its sequence number.
	 */
	private static Command mfgCommand(int sequenceNumber) {
		Command command = new SimpleCommand() {
			@Override
			public CmdCommand getCommand() {
				return CmdCommand.CMD_MFGCOMMAND;
			}
		};
		command.setSequenceNumber(sequenceNumber);
		return command;
	}
}
