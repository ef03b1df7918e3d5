package com.assaabloy.shared.dsr.sargent.hid;

import com.assaabloy.shared.dsr.sargent.HIDCommandRequest;
import com.assaabloy.shared.dsr.sargent.HIDCommandRequest.Tlv_s;
import com.assaabloy.shared.dsr.sargent.HIDCommandResponse;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The presentation layer of the reader's messages, inside the serial-line frame of
 * HIDReaderUARTFrameBuilder.
 * <p>
 * A command is the header 44 &lt;device&gt; 44 00 00 00 (device 0A the SAM, 01 the core, 54 the BLE
 * module), then the command's object id as nested constructed tags (the first element A0 | part,
 * each further one A0 | element: interpreter 19 gives B9), holding its parameters as context tags
 * (80 | tag, or 9F tag for tags from 1F up), each with a BER length.
 * <p>
 * A reply is the header &lt;device&gt; 44 00 00 00 00, then BD and the reply's content, its
 * parameters held in one tag (a success), or BE holding 80 the error number and 81 the error data
 * (an error). A success without
 * parameters acknowledges the command: it reads as one parameter tagged FF. Error number 00 is the
 * reader's report of a frame it could not read on the serial line (a URT error).
 */
public class HIDReaderPresentationFrameBuilder {

	/** The error number of a reply without error. */
	public static final byte NO_ERROR = (byte) 0xFF;
	/** The error number of a reply lost or unreadable, and of the reader's serial-line error. */
	public static final byte COMMUNICATION_ERROR = 0x00;
	/** The parameter tag an acknowledgement reads as. */
	public static final byte ACKNOWLEDGE = (byte) 0xFF;

	private static final int HEADER_LENGTH = 6;
	private static final int SUCCESS = 0xBD;
	private static final int ERROR = 0xBE;

	private byte currentCommand;
	private byte[] currentDevice;
	private HidCommandResponseError hidCommandResponseError = new HidCommandResponseError((byte) 0, 0, "", false);

	public void setCurrentCommand(byte currentCommand) {
		this.currentCommand = currentCommand;
	}

	public void setCurrentDevice(byte[] currentDevice) {
		this.currentDevice = currentDevice;
	}

	/**
	 * The command as the reader reads it, framed for the serial line.
	 */
	public byte[] encodeFrame(HIDCommandRequest request) {
		byte[] oid = request.getOid();
		setCurrentDevice(oid);
		ByteArrayOutputStream parameters = new ByteArrayOutputStream();
		for (Tlv_s tlv : request.getTlvs()) {
			int tag = tlv.getTag() & 0xFF;
			parameters.writeBytes(tag < 0x1F ? new byte[] { (byte) (0x80 | tag) } : new byte[] { (byte) 0x9F, (byte) tag });
			writeLength(parameters, tlv.getValue().length);
			parameters.writeBytes(tlv.getValue());
		}
		byte[] content = parameters.toByteArray();
		for (int i = oid.length - 1; i >= 0; i--) {
			ByteArrayOutputStream constructed = new ByteArrayOutputStream();
			constructed.write(0xA0 | oid[i]);
			writeLength(constructed, content.length);
			constructed.writeBytes(content);
			content = constructed.toByteArray();
		}
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		message.writeBytes(new byte[] { 0x44, device(oid), 0x44, 0, 0, 0 });
		message.writeBytes(content);
		return new HIDReaderUARTFrameBuilder().encode(message.toByteArray());
	}

	/**
	 * Reads a reply into its parameters (leaf tags by number: 80 reads as 0, 9F 27 as 27) and its
	 * error, kept for getHidCommandResponseError. A reply that is empty (none came), not one whole
	 * frame, from another device than the target (FF: any), or an error, gives no parameters.
	 */
	public HIDCommandResponse decodeFrame(byte[] frame, byte target, byte[] oid) {
		HIDCommandResponse response = new HIDCommandResponse();
		byte[] payload = payload(frame);
		if (payload == null) {
			// A reply garbled on the serial line counts as a URT error, one that never came does not.
			hidCommandResponseError = new HidCommandResponseError(COMMUNICATION_ERROR, 0,
			        "No readable reply to command " + HexStringUtils.toHex(currentCommand) + ": " + HexStringUtils.toHex(frame), frame != null && frame.length > 0);
		} else if (target != (byte) 0xFF && payload[0] != target) {
			hidCommandResponseError = new HidCommandResponseError(COMMUNICATION_ERROR, 0,
			        "Reply from device " + HexStringUtils.toHex(payload[0]) + " instead of " + HexStringUtils.toHex(target), false);
		} else if ((payload[HEADER_LENGTH] & 0xFF) == SUCCESS) {
			List<Tlv_s> parameters = response.getResponsePrimitiveTlvList();
			readParameters(content(payload), parameters, true);
			if (parameters.isEmpty()) {
				parameters.add(new Tlv_s(ACKNOWLEDGE, new byte[0]));
			}
			hidCommandResponseError = new HidCommandResponseError(NO_ERROR, 0, "", false);
		} else {
			hidCommandResponseError = readError(payload);
		}
		return response;
	}

	/**
	 * Reads a line of an assembly file (a whole frame, in hex): its one parameter is the first tag
	 * inside the interpreter command (B9), or inside the command when it has none, as sent (80, 81,
	 * A2 ...).
	 */
	public HIDCommandResponse decodeAssemblyFrame(String hexLine) {
		HIDCommandResponse response = new HIDCommandResponse();
		byte[] payload = payload(HexStringUtils.toByteArray(hexLine.trim()));
		if (payload != null) {
			byte[] inside = content(payload);
			if (inside.length > 0 && (inside[0] & 0xFF) == 0xB9) {
				inside = Arrays.copyOfRange(inside, headerLength(inside, 0), inside.length);
			}
			if (inside.length > 0) {
				int end = Math.min(inside.length, headerLength(inside, 0) + length(inside, 0));
				response.getResponsePrimitiveTlvList().add(new Tlv_s(inside[0], Arrays.copyOfRange(inside, headerLength(inside, 0), end)));
			}
		}
		return response;
	}

	/**
	 * Whether the reply is the reader's report of a frame it could not read on the serial line, or
	 * was itself garbled there. The reply is read as decodeFrame reads it, and its error kept.
	 */
	public boolean isUrtErrorMessage(byte[] response) {
		decodeFrame(response, (byte) 0xFF, null);
		return hidCommandResponseError.isURTError();
	}

	/**
	 * The error of the last reply decoded; an error numbered 0 before any.
	 */
	public HidCommandResponseError getHidCommandResponseError() {
		return hidCommandResponseError;
	}

	/**
	 * @return the value of the first parameter with the tag, or no bytes when there is none
	 */
	public byte[] getByteArrayValueAtTag(byte tag, List<Tlv_s> tlvs) {
		for (Tlv_s tlv : tlvs) {
			if (tlv.getTag() == tag) {
				return tlv.getValue();
			}
		}
		return new byte[0];
	}

	/**
	 * @return the first byte of the parameter with the tag, or 0 when there is none
	 */
	public byte getByteValueAtTag(byte tag, List<Tlv_s> tlvs) {
		byte[] value = getByteArrayValueAtTag(tag, tlvs);
		return value.length == 0 ? 0 : value[0];
	}

	/**
	 * @return the value of the parameter with the tag as a big-endian number, or 0 when there is
	 *         none
	 */
	public int getIntValueAtTag(byte tag, List<Tlv_s> tlvs) {
		int result = 0;
		for (byte b : getByteArrayValueAtTag(tag, tlvs)) {
			result = (result << 8) | (b & 0xFF);
		}
		return result;
	}

	private static byte device(byte[] oid) {
		if (oid[0] == HIDCommand.HIDCommandType.CORE_COMMAND.value) {
			return 0x01;
		}
		return oid[0] == HIDCommand.HIDCommandType.BLE_COMMAND.value ? (byte) 0x54 : (byte) 0x0A;
	}

	/**
	 * The message inside a whole frame with a good CRC, at least a header and a tag long; null
	 * otherwise. A frame that lost its first length byte (00) on the way is read as well.
	 */
	private static byte[] payload(byte[] frame) {
		if (frame == null || frame.length < 4) {
			return null;
		}
		if (((frame[0] & 0xFF) << 8 | (frame[1] & 0xFF)) + 4 != frame.length) {
			if ((frame[0] & 0xFF) + 3 != frame.length) {
				return null;
			}
			byte[] whole = new byte[frame.length + 1];
			System.arraycopy(frame, 0, whole, 1, frame.length);
			frame = whole;
		}
		int crc = HIDReaderUARTFrameBuilder.crc16Kermit(frame, frame.length - 2);
		if ((byte) crc != frame[frame.length - 2] || (byte) (crc >> 8) != frame[frame.length - 1] || frame.length < HEADER_LENGTH + 6) {
			return null;
		}
		return Arrays.copyOfRange(frame, 2, frame.length - 2);
	}

	/**
	 * The content of the message's outer tag.
	 */
	private static byte[] content(byte[] payload) {
		byte[] body = Arrays.copyOfRange(payload, HEADER_LENGTH, payload.length);
		int start = Math.min(body.length, headerLength(body, 0));
		return Arrays.copyOfRange(body, start, Math.min(body.length, start + length(body, 0)));
	}

	private static HidCommandResponseError readError(byte[] payload) {
		List<Tlv_s> parameters = new HIDCommandResponse().getResponsePrimitiveTlvList();
		readParameters(content(payload), parameters, false);
		HIDReaderPresentationFrameBuilder values = new HIDReaderPresentationFrameBuilder();
		byte errNo = values.getByteValueAtTag((byte) 0, parameters);
		int errData = values.getIntValueAtTag((byte) 1, parameters);
		return new HidCommandResponseError(errNo, errData, "Reader error " + HexStringUtils.toHex(errNo) + " (" + Integer.toHexString(errData) + ")",
		        errNo == COMMUNICATION_ERROR);
	}

	/**
	 * Adds the leaf parameters of the tags in data, looking into constructed ones (and into every
	 * tag of a reply's content, which holds its parameters in one tag of any kind); stops at what
	 * is not a tag.
	 */
	private static void readParameters(byte[] data, List<Tlv_s> parameters, boolean containers) {
		for (int position = 0; position < data.length;) {
			int header = headerLength(data, position);
			int end = position + header + length(data, position);
			if (header == 0 || end > data.length) {
				return;
			}
			byte[] value = Arrays.copyOfRange(data, position + header, end);
			if (containers || (data[position] & 0x20) != 0) {
				readParameters(value, parameters, false);
			} else {
				int tag = (data[position] & 0x1F) == 0x1F ? data[position + 1] : data[position] & 0x1F;
				parameters.add(new Tlv_s((byte) tag, value));
			}
			position = end;
		}
	}

	/**
	 * The bytes of tag and length of the element at position; 0 when they run past the data.
	 */
	private static int headerLength(byte[] data, int position) {
		int tagLength = (data[position] & 0x1F) == 0x1F ? 2 : 1;
		if (position + tagLength >= data.length) {
			return 0;
		}
		int first = data[position + tagLength] & 0xFF;
		return tagLength + 1 + (first > 0x80 ? first - 0x80 : 0);
	}

	private static int length(byte[] data, int position) {
		int header = headerLength(data, position);
		if (header == 0 || position + header > data.length) {
			return 0;
		}
		int tagLength = (data[position] & 0x1F) == 0x1F ? 2 : 1;
		int first = data[position + tagLength] & 0xFF;
		if (first < 0x80) {
			return first;
		}
		int length = 0;
		for (int i = position + tagLength + 1; i < position + header; i++) {
			length = (length << 8) | (data[i] & 0xFF);
		}
		return length;
	}

	private static void writeLength(ByteArrayOutputStream out, int length) {
		if (length < 0x80) {
			out.write(length);
		} else if (length < 0x100) {
			out.write(0x81);
			out.write(length);
		} else {
			out.write(0x82);
			out.write(length >> 8);
			out.write(length);
		}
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
