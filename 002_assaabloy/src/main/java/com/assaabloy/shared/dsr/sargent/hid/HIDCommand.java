package com.assaabloy.shared.dsr.sargent.hid;

/**
 * Commands to the reader behind a lock.
 */
public class HIDCommand {

	/**
	 * The part of the reader a command goes to; the value is the low bits of the command's outer
	 * tag (A0, A5, AA).
	 */
	public enum HIDCommandType {
		SAM_COMMAND((byte) 0x00),
		CORE_COMMAND((byte) 0x05),
		BLE_COMMAND((byte) 0x0A);

		public final byte value;

		HIDCommandType(byte value) {
			this.value = value;
		}

		public byte getValue() {
			return value;
		}
	}
}
