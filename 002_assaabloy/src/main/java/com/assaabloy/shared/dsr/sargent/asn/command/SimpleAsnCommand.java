package com.assaabloy.shared.dsr.sargent.asn.command;

import com.assaabloy.shared.dsr.sargent.hid.HIDCommand;

/**
 * A frame for the reader, sent as given.
 */
public class SimpleAsnCommand implements AsnCommand {

	private final byte[] frame;
	private final HIDCommand.HIDCommandType commandType;
	private int sequenceNumber;

	/**
	 * @param commandType the part of the reader the frame goes to, or null
	 */
	public SimpleAsnCommand(byte[] frame, HIDCommand.HIDCommandType commandType) {
		this.frame = frame;
		this.commandType = commandType;
	}

	@Override
	public byte[] toByteArray() {
		return frame;
	}

	public HIDCommand.HIDCommandType getCommandType() {
		return commandType;
	}

	@Override
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	@Override
	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
