package com.assaabloy.shared.dsr.sargent.hid;

import com.assaabloy.shared.dsr.sargent.HIDCommandRequest;
import com.assaabloy.shared.dsr.sargent.HIDCommandRequest.Tlv_s;
import com.assaabloy.shared.dsr.sargent.HIDCommandResponse;

import java.util.List;

/**
 * The presentation layer of the reader's messages: commands as tag-length-value frames, and
 * replies read back into their parameters and error. The frame coding is not written yet: encoding
 * and decoding are refused; the parameter lookups work on any reply.
 */
public class HIDReaderPresentationFrameBuilder {

	private byte currentCommand;
	private byte[] currentDevice;
	private HidCommandResponseError hidCommandResponseError = new HidCommandResponseError((byte) 0, 0, "", false);

	public void setCurrentCommand(byte currentCommand) {
		this.currentCommand = currentCommand;
	}

	public void setCurrentDevice(byte[] currentDevice) {
		this.currentDevice = currentDevice;
	}

	public byte[] encodeFrame(HIDCommandRequest request) {
		throw new UnsupportedOperationException("Reader frames are not supported yet (command " + currentCommand + ")");
	}

	public HIDCommandResponse decodeFrame(byte[] frame, byte target, byte[] oid) {
		throw new UnsupportedOperationException("Reader frames are not supported yet (device " + currentDevice + ")");
	}

	public HIDCommandResponse decodeAssemblyFrame(String hexLine) {
		throw new UnsupportedOperationException("Reader assembly frames are not supported yet");
	}

	public boolean isUrtErrorMessage(byte[] response) {
		throw new UnsupportedOperationException("Reader frames are not supported yet");
	}

	/**
	 * The error of the last reply decoded; an error numbered 0 when it had none.
	 */
	public HidCommandResponseError getHidCommandResponseError() {
		return hidCommandResponseError;
	}

	/**
	 * @return the value of the first parameter with the tag, or null when there is none
	 */
	public byte[] getByteArrayValueAtTag(byte tag, List<Tlv_s> tlvs) {
		for (Tlv_s tlv : tlvs) {
			if (tlv.getTag() == tag) {
				return tlv.getValue();
			}
		}
		return null;
	}

	/**
	 * @return the first byte of the parameter with the tag, or 0 when there is none
	 */
	public byte getByteValueAtTag(byte tag, List<Tlv_s> tlvs) {
		byte[] value = getByteArrayValueAtTag(tag, tlvs);
		return value == null || value.length == 0 ? 0 : value[0];
	}

	/**
	 * @return the value of the parameter with the tag as a big-endian number, or 0 when there is
	 *         none
	 */
	public int getIntValueAtTag(byte tag, List<Tlv_s> tlvs) {
		byte[] value = getByteArrayValueAtTag(tag, tlvs);
		int result = 0;
		if (value != null) {
			for (byte b : value) {
				result = (result << 8) | (b & 0xFF);
			}
		}
		return result;
	}

	/**
	 * The error a reply reports: its number, data and description, and whether it is a framing
	 * error of the serial line.
	 */
	public static class HidCommandResponseError {
		private final byte errNo;
		private final int errData;
		private final String errDesc;
		private final boolean urtError;

		public HidCommandResponseError(byte errNo, int errData, String errDesc, boolean urtError) {
			this.errNo = errNo;
			this.errData = errData;
			this.errDesc = errDesc;
			this.urtError = urtError;
		}

		public byte getErrNo() {
			return errNo;
		}

		public int getErrData() {
			return errData;
		}

		public String getErrDesc() {
			return errDesc;
		}

		public boolean isURTError() {
			return urtError;
		}
	}
}
