package com.assaabloy.shared.dsr.hid;

/**
 * A firmware upload to the reader behind a lock: the firmware file, the loader file, and whether
 * the reader is in boot loader mode.
 */
public class ReaderFirmwareFileUploadData {

	private final String id;
	private final String firmwareFileName;
	private final String loaderFileName;
	private final boolean bootLoaderMode;

	public ReaderFirmwareFileUploadData(String id, String firmwareFileName, String loaderFileName, boolean bootLoaderMode) {
		this.id = id;
		this.firmwareFileName = firmwareFileName;
		this.loaderFileName = loaderFileName;
		this.bootLoaderMode = bootLoaderMode;
	}

	public String getId() {
		return id;
	}

	public String getFirmwareFileName() {
		return firmwareFileName;
	}

	public String getLoaderFileName() {
		return loaderFileName;
	}

	public boolean isBootLoaderMode() {
		return bootLoaderMode;
	}
}
