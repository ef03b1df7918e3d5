package com.assaabloy.shared.dsr.sargent.hid;

/**
 * Frames a message for the reader's serial line: a two-byte big-endian length, the message, and
 * the CRC-16/KERMIT of length and message, low byte first.
 */
public class HIDReaderUARTFrameBuilder {

	public byte[] encode(byte[] payload) {
		byte[] frame = new byte[payload.length + 4];
		frame[0] = (byte) (payload.length >> 8);
		frame[1] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 2, payload.length);
		int crc = crc16Kermit(frame, payload.length + 2);
		frame[frame.length - 2] = (byte) crc;
		frame[frame.length - 1] = (byte) (crc >> 8);
		return frame;
	}

	/**
	 * CRC-16/KERMIT (polynomial 0x1021 reflected, initial value 0) of the first length bytes.
	 */
	static int crc16Kermit(byte[] data, int length) {
		int crc = 0;
		for (int i = 0; i < length; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
			}
		}
		return crc & 0xFFFF;
	}
}
