/*
 * Waits for a HASDATA reply whose upstream kind matches the one given, and turns its data fields
 * into a value through the field parser. The superclass gets the sent command, and
 * responseReceived decides for each reply whether it is the awaited one.
 */
package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamCommand;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.FieldParser;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeHasdata;

import java.util.Observable;

/**
 * Waits for the lock's data reply of one upstream kind and reads its value with a field parser.
 */
public class ResponseHasdataObserver<T> extends ResponseObserverImpl implements ResponseDataObserver<T> {

	private final UpstreamCommand upstreamCommand;
	private final FieldParser<T> fieldParser;
	private T value;

	public ResponseHasdataObserver(Observable observable, Command commandSent, UpstreamCommand upstreamCommand, FieldParser<T> fieldParser) {
		super(observable, commandSent);
		this.upstreamCommand = upstreamCommand;
		this.fieldParser = fieldParser;
	}

	@Override
	public boolean responseReceived(Object response) {
		// Any other reply, including a HASDATA reply of another upstream kind, leaves value
		// untouched and returns false.
		if (response instanceof ResponseCommandTypeHasdata && ((ResponseCommandTypeHasdata) response).getUpstreamCommand() == upstreamCommand) {
			// The parser is loaded first and only then read.
			fieldParser.loadFromUpstreamDataField(((ResponseCommandTypeHasdata) response).getUpstreamDataFields());
			value = fieldParser.getValue();
			return true;
		}
		return false;
	}

	@Override
	public T getValue() {
		// Stays null until a matching reply has been parsed.
		return value;
	}
}
