/*
 * Carries failures of jobs on the reader behind a lock as checked exceptions. Each factory returns
 * a new instance whose message puts the failed step before the given text. Factories that take a
 * string append it as given. Those that take an exception append only its getMessage, so the cause
 * object and its stack trace are not kept. The open-tunnel factory also puts the HidResponseError
 * in parentheses, and callers throw the returned instance themselves.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * A job on the reader behind a lock failed. The factories name the step that failed and keep the
 * message they are given.
 */
public class HidReaderServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Every factory goes through this constructor, and callers may also pass a complete message of
	 * their own.
	 */
	public HidReaderServiceException(String message) {
		super(message);
	}

	public static HidReaderServiceException sendOpenTunnelException(String message, HidResponseError error) {
		// Error HID_OPEN_TUNNEL_ERROR with message "timeout" gives "Unable to open the reader
		// tunnel (HID_OPEN_TUNNEL_ERROR): timeout".
		return new HidReaderServiceException("Unable to open the reader tunnel (" + error + "): " + message);
	}

	public static HidReaderServiceException getSuspendAutonomousModeException(String message) {
		return new HidReaderServiceException("Unable to suspend autonomous mode: " + message);
	}

	public static HidReaderServiceException getFirmwareVersionException(String message) {
		return new HidReaderServiceException("Unable to read the reader firmware version: " + message);
	}

	public static HidReaderServiceException getCoreResetSamException(String message) {
		return new HidReaderServiceException("Unable to reset the SAM from the core: " + message);
	}

	public static HidReaderServiceException getResumeAutonomousModeException(String message) {
		return new HidReaderServiceException("Unable to resume autonomous mode: " + message);
	}

	public static HidReaderServiceException sendSnmpFileException(String message) {
		return new HidReaderServiceException("Unable to send the SNMP file: " + message);
	}

	public static HidReaderServiceException sendAssemblyFileException(String message) {
		return new HidReaderServiceException("Unable to send the assembly file: " + message);
	}

	public static HidReaderServiceException coreFirmwareUpgradeException(String message) {
		return new HidReaderServiceException("Unable to upgrade the core firmware: " + message);
	}

	public static HidReaderServiceException samCommandSendRawPacketException(String message) {
		return new HidReaderServiceException("Unable to send a raw packet to the SAM: " + message);
	}

	public static HidReaderServiceException sendApduConfigFileException(String message) {
		return new HidReaderServiceException("Unable to send the APDU configuration file: " + message);
	}

	/**
	 * Only the cause's message is copied: a null message shows as the text "null", and a null
	 * cause throws NullPointerException.
	 */
	public static HidReaderServiceException getSamGetVersionInfoException(Exception cause) {
		return new HidReaderServiceException("Unable to read the SAM version: " + cause.getMessage());
	}

	public static HidReaderServiceException getBleVersionInfoException(Exception cause) {
		return new HidReaderServiceException("Unable to read the BLE version: " + cause.getMessage());
	}

	public static HidReaderServiceException createCoreCommandDelayResetException(Exception cause) {
		return new HidReaderServiceException("Unable to delay the core reset: " + cause.getMessage());
	}

	public static HidReaderServiceException coreResetCoreException(Exception cause) {
		return new HidReaderServiceException("Unable to reset the core: " + cause.getMessage());
	}

	public static HidReaderServiceException coreResetSamException(Exception cause) {
		return new HidReaderServiceException("Unable to reset the SAM: " + cause.getMessage());
	}

	public static HidReaderServiceException getSegmentInfoTagsException(Exception cause) {
		return new HidReaderServiceException("Unable to read the segment information: " + cause.getMessage());
	}

	/**
	 * Accepts only an R3CommandsException, the checked failure of an R3 command to the reader.
	 */
	public static HidReaderServiceException samBackupInternalDataStore(R3CommandsException cause) {
		return new HidReaderServiceException("Unable to back up the SAM data store: " + cause.getMessage());
	}

	/**
	 * Wraps an earlier reader failure, so the result holds both prefixes, with the baud rate one
	 * first.
	 */
	public static HidReaderServiceException switchReaderTunnelBaudRateException(HidReaderServiceException cause) {
		return new HidReaderServiceException("Unable to switch the reader tunnel baud rate: " + cause.getMessage());
	}

	/**
	 * Takes an IOException, and as with the other cause-taking factories only its message
	 * survives.
	 */
	public static HidReaderServiceException firmwareFileNotFoundError(java.io.IOException cause) {
		return new HidReaderServiceException("Reader firmware file not found: " + cause.getMessage());
	}
}
