/*
 * Stand-in for the HID reader behind a lock (a multiCLASS SE reader: a core, a SAM and a BLE
 * module), a device that cannot be had here. Through the lock's tunnel it reads the reader's serial
 * frames (framed by the door service's own HIDReaderUARTFrameBuilder) and answers them from its
 * own state: versions, boot loaders, keys, assemblies, content, uploads.
 */
package stub.lock;

import com.assaabloy.shared.dsr.sargent.hid.HIDReaderUARTFrameBuilder;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The reader. A message to it is 44 &lt;device&gt; 44 00 00 00 then a command: A0 the SAM, A5 the
 * core, AA the BLE module, holding the command's tags. It answers &lt;device&gt; 44 00 00 00 00,
 * then BD and the answer's values in one tag 82 (success, an acknowledgement when empty), or BE
 * with 80 the error number and 81 the error data; error 00 reports a frame with a bad CRC.
 * <p>
 * Uploads follow these conventions of the made-up files: a loader line holding the SAM's special
 * command (9F 24) makes the next SAM reset start its boot loader, one holding the core's (84) puts
 * the core into its boot loader; in a boot loader, firmware lines are taken (the SAM's SNMP lines
 * answered 9000), and the line whose data starts with "END" carries the new version in its next two
 * bytes (answered 6381 by the SAM), which the device runs after its next reset. An assembly is a
 * line 80 with its name, data lines A2 and a line 81 that installs it; a second upload of an
 * installed assembly is answered error 3D, data 18.
 */
public class ReaderBehindLock {

	private static final byte SAM = 0x0A;
	private static final byte CORE = 0x01;
	private static final byte BLE = 0x54;
	private static final int ERROR_NOT_SUPPORTED = 0x03;
	private static final int ERROR_INTERPRETER = 0x3D;
	private static final int ALREADY_LOADED = 0x18;

	private String samVersion = "0175";
	private String coreVersion = "0312";
	private static final String BLE_VERSION = "0105";
	private String stagedSamVersion;
	private String stagedCoreVersion;
	private boolean samLoaderArmed;
	private boolean samBootLoader;
	private boolean coreBootLoader;
	private int boardRevision = 2;
	private int freeEntries = 30;
	private String assemblyLoading;
	private final List<String> segments = new ArrayList<>(Arrays.asList("ChuidApp", "HidGlobal.OemPingerImplementation"));
	private final Map<String, String> keys = new LinkedHashMap<>();
	private final List<String> contents = new ArrayList<>();
	private final List<String> snmpMessages = new ArrayList<>();
	private int backups;

	/**
	 * The answer to one frame.
	 */
	public synchronized byte[] answer(byte[] frame) {
		int length = frame.length >= 2 ? (frame[0] & 0xFF) << 8 | (frame[1] & 0xFF) : -1;
		int crc = frame.length >= 4 ? crc(frame, frame.length - 2) : -1;
		if (length + 4 != frame.length || (byte) crc != frame[frame.length - 2] || (byte) (crc >> 8) != frame[frame.length - 1] || length < 8) {
			return error(SAM, 0x00, 0);
		}
		byte device = frame[3];
		byte[] command = Arrays.copyOfRange(frame, 8, frame.length - 2);
		Tag outer = new Tag(command, 0);
		Tag inner = outer.content().length > 0 ? new Tag(outer.content(), 0) : null;
		if (inner == null) {
			return error(device, ERROR_NOT_SUPPORTED, 0);
		}
		switch (outer.tag) {
		case 0xA0:
			return sam(inner);
		case 0xA5:
			return core(inner);
		case 0xAA:
			return success(BLE, leaf(0, HexStringUtils.toByteArray(BLE_VERSION)));
		default:
			return error(device, ERROR_NOT_SUPPORTED, 0);
		}
	}

	private byte[] sam(Tag command) {
		switch (command.tag) {
		case 0x95: // back up the internal store
			backups++;
			return success(SAM);
		case 0x83: // suspend autonomous mode
		case 0x84: // resume autonomous mode
			return success(SAM);
		case 0x82: // version
			return success(SAM, leaf(0, HexStringUtils.toByteArray(samBootLoader ? "0000" : samVersion)), leaf(1, new byte[] { 0, 0, 1, 0x75 }),
			        leaf(2, new byte[] { (byte) (samBootLoader ? 0 : 1) }));
		case 0x96: // serial number
			return success(SAM, leaf(0x0A, HexStringUtils.toByteArray("0123456789ABCDEF")));
		case 0x9F27: // persistent storage
			return success(SAM, leaf(1, new byte[] { (byte) freeEntries }));
		case 0x9F24: // special: arms the loader
			samLoaderArmed = true;
			return success(SAM);
		case 0x9D: // set a content element
			contents.add(HexStringUtils.toHex(command.content()));
			return success(SAM);
		case 0x94: // an SNMP message
			return snmp(command.content());
		case 0xA5: // card API: load a key
			Tag loadKey = new Tag(command.content(), 0);
			List<byte[]> values = loadKey.leaves();
			if (loadKey.tag != 0xA5 || values.size() < 3) {
				return error(SAM, ERROR_NOT_SUPPORTED, 0);
			}
			keys.put(HexStringUtils.toHex(values.get(1)), HexStringUtils.toHex(values.get(2)));
			return success(SAM, leaf(0, new byte[] { 0 }));
		case 0xB9: // interpreter
			return interpreter(new Tag(command.content(), 0));
		default:
			return error(SAM, ERROR_NOT_SUPPORTED, command.tag);
		}
	}

	private byte[] snmp(byte[] message) {
		if (!samBootLoader) {
			snmpMessages.add(HexStringUtils.toHex(message));
			return success(SAM, 0x90, 0x00);
		}
		if (message.length >= 5 && new String(message, 0, 3, StandardCharsets.US_ASCII).equals("END")) {
			stagedSamVersion = HexStringUtils.toHex(Arrays.copyOfRange(message, 3, 5));
			return success(SAM, 0x63, 0x81);
		}
		return success(SAM, 0x90, 0x00);
	}

	private byte[] interpreter(Tag command) {
		switch (command.tag) {
		case 0x8A: // persistent memory
			return success(SAM, leaf(0, number(16)), leaf(1, number(segments.size())), leaf(2, number(65536)), leaf(3, number(4096 * segments.size())),
			        leaf(4, number(65536 - 4096 * segments.size())));
		case 0x85: // segment information
			int slot = command.content()[1] & 0xFF;
			if (slot >= segments.size()) {
				return error(SAM, ERROR_INTERPRETER, 0);
			}
			return success(SAM, leaf(0, new byte[] { (byte) slot }), leaf(1, new byte[] { 1 }), leaf(2, segments.get(slot).getBytes(StandardCharsets.US_ASCII)),
			        leaf(3, new byte[] { 0, (byte) slot }));
		case 0x8B: // erase the assemblies
			segments.clear();
			return success(SAM);
		case 0x80: // an assembly begins: its name
			String name = new String(command.content(), StandardCharsets.US_ASCII);
			if (segments.contains(name)) {
				return error(SAM, ERROR_INTERPRETER, ALREADY_LOADED);
			}
			assemblyLoading = name;
			return success(SAM);
		case 0xA2: // assembly data
			return assemblyLoading == null ? error(SAM, ERROR_INTERPRETER, 0) : success(SAM);
		case 0x81: // the assembly ends
			if (assemblyLoading == null) {
				return error(SAM, ERROR_INTERPRETER, ALREADY_LOADED);
			}
			segments.add(assemblyLoading);
			freeEntries--;
			assemblyLoading = null;
			return success(SAM);
		default:
			return error(SAM, ERROR_NOT_SUPPORTED, command.tag);
		}
	}

	private byte[] core(Tag command) {
		switch (command.tag) {
		case 0x86: // version
			return success(CORE, leaf(0, HexStringUtils.toByteArray(coreBootLoader ? "0100" : coreVersion)), leaf(1, new byte[] { 0, 0, 3, 0x12 }),
			        leaf(2, new byte[] { (byte) (coreBootLoader ? 0 : 3) }), leaf(3, new byte[] { 1 }));
		case 0x97: // board revision
			return success(CORE, leaf(0, new byte[] { 1 }), leaf(1, new byte[] { (byte) boardRevision }));
		case 0x85: // reset the SAM
			resetSam();
			return success(CORE);
		case 0x82: // reset the core
			resetCore();
			return success(CORE);
		case 0x8E: // delayed reset
			return success(CORE);
		case 0x84: // special: the core's loader
			coreBootLoader = true;
			return success(CORE);
		case 0x8C: // firmware data
			if (!coreBootLoader) {
				return error(CORE, ERROR_NOT_SUPPORTED, command.tag);
			}
			byte[] data = command.content();
			if (data.length >= 5 && new String(data, 0, 3, StandardCharsets.US_ASCII).equals("END")) {
				stagedCoreVersion = HexStringUtils.toHex(Arrays.copyOfRange(data, 3, 5));
			}
			return success(CORE);
		default:
			return error(CORE, ERROR_NOT_SUPPORTED, command.tag);
		}
	}

	private void resetSam() {
		if (samLoaderArmed) {
			samLoaderArmed = false;
			samBootLoader = true;
		} else if (samBootLoader && stagedSamVersion != null) {
			samBootLoader = false;
			samVersion = stagedSamVersion;
			stagedSamVersion = null;
		}
	}

	private void resetCore() {
		if (coreBootLoader && stagedCoreVersion != null) {
			coreBootLoader = false;
			coreVersion = stagedCoreVersion;
			stagedCoreVersion = null;
		}
	}

	/**
	 * The lock pulls the reader's reset line (when it opens the tunnel): both parts restart.
	 */
	public synchronized void reset() {
		resetCore();
		resetSam();
	}

	// ---------------------------------------------------------------- state, for the console and tests

	public synchronized String getSamVersion() {
		return samBootLoader ? "0000" : samVersion;
	}

	public synchronized String getCoreVersion() {
		return coreBootLoader ? "0100" : coreVersion;
	}

	public synchronized List<String> getAssemblies() {
		return new ArrayList<>(segments);
	}

	/**
	 * The keys loaded, by their OID (hex).
	 */
	public synchronized Map<String, String> getKeys() {
		return new LinkedHashMap<>(keys);
	}

	/**
	 * The content elements set (APDU files), each as hex.
	 */
	public synchronized List<String> getContents() {
		return new ArrayList<>(contents);
	}

	/**
	 * The SNMP messages the SAM took outside its boot loader (configuration lines, queries), each
	 * as hex.
	 */
	public synchronized List<String> getSnmpMessages() {
		return new ArrayList<>(snmpMessages);
	}

	/**
	 * How often the SAM backed up its internal store (as an R7 SAM, 0132, is asked to before an
	 * upload).
	 */
	public synchronized int getBackups() {
		return backups;
	}

	public synchronized void setSamVersion(String samVersion) {
		this.samVersion = samVersion;
	}

	@Override
	public synchronized String toString() {
		return "reader SAM " + getSamVersion() + ", core " + getCoreVersion() + ", BLE " + BLE_VERSION + ", assemblies " + segments + ", keys " + keys.keySet()
		        + ", " + contents.size() + " content elements, " + snmpMessages.size() + " SNMP messages";
	}

	// ---------------------------------------------------------------- frames

	private static byte[] number(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	private static byte[] leaf(int tag, byte[] value) {
		ByteArrayOutputStream leaf = new ByteArrayOutputStream();
		leaf.write(0x80 | tag);
		leaf.write(value.length);
		leaf.writeBytes(value);
		return leaf.toByteArray();
	}

	private static byte[] success(byte device, byte[]... leaves) {
		ByteArrayOutputStream values = new ByteArrayOutputStream();
		for (byte[] leaf : leaves) {
			values.writeBytes(leaf);
		}
		byte[] content = values.size() == 0 ? new byte[0] : tag(0x82, values.toByteArray());
		return frame(device, 0xBD, content);
	}

	/**
	 * A success carrying an ISO status word, as the SAM answers SNMP messages.
	 */
	private static byte[] success(byte device, int sw1, int sw2) {
		return frame(device, 0xBD, new byte[] { (byte) sw1, (byte) sw2 });
	}

	private static byte[] error(byte device, int number, int data) {
		return frame(device, 0xBE, concat(leaf(0, new byte[] { (byte) number }), leaf(1, new byte[] { (byte) (data >> 8), (byte) data })));
	}

	private static byte[] tag(int tag, byte[] content) {
		return concat(new byte[] { (byte) tag, (byte) content.length }, content);
	}

	/**
	 * The answer framed: its header, the outer tag with a two-byte length (82 hh ll), the content.
	 */
	private static byte[] frame(byte device, int outer, byte[] content) {
		byte[] message = concat(new byte[] { device, 0x44, 0, 0, 0, 0, (byte) outer, (byte) 0x82, (byte) (content.length >> 8), (byte) content.length }, content);
		return new HIDReaderUARTFrameBuilder().encode(message);
	}

	private static byte[] concat(byte[] first, byte[] second) {
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	private static int crc(byte[] data, int length) {
		byte[] frame = new HIDReaderUARTFrameBuilder().encode(Arrays.copyOfRange(data, 2, length));
		return (frame[frame.length - 2] & 0xFF) | (frame[frame.length - 1] & 0xFF) << 8;
	}

	/**
	 * A BER tag in a command: its tag (9F xx read as 9Fxx), length and content.
	 */
	private static final class Tag {
		final int tag;
		private final byte[] content;
		private final int size;

		Tag(byte[] data, int position) {
			int tagLength = (data[position] & 0x1F) == 0x1F ? 2 : 1;
			tag = tagLength == 2 ? (data[position] & 0xFF) << 8 | (data[position + 1] & 0xFF) : data[position] & 0xFF;
			int lengthByte = data[position + tagLength] & 0xFF;
			int lengthBytes = lengthByte > 0x80 ? lengthByte - 0x80 : 0;
			int length = lengthByte < 0x80 ? lengthByte : 0;
			for (int i = 0; i < lengthBytes; i++) {
				length = length << 8 | (data[position + tagLength + 1 + i] & 0xFF);
			}
			int start = position + tagLength + 1 + lengthBytes;
			content = Arrays.copyOfRange(data, start, Math.min(data.length, start + length));
			size = start - position + length;
		}

		byte[] content() {
			return content;
		}

		/**
		 * The values of the tags in the content, in order.
		 */
		List<byte[]> leaves() {
			List<byte[]> values = new ArrayList<>();
			for (int position = 0; position < content.length;) {
				Tag leaf = new Tag(content, position);
				values.add(leaf.content);
				position += leaf.size;
			}
			return values;
		}
	}
}
