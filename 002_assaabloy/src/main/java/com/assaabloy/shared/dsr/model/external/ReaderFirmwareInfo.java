package com.assaabloy.shared.dsr.model.external;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * What the reader behind a lock reports of itself: its SAM and core firmware, its board and what
 * it supports.
 */
@Getter
@Setter
public class ReaderFirmwareInfo {

	private String accessPointId;
	private String samRevision;
	private String samFirmwareId;
	private String samCpuType;
	private String samSerialNumber;
	private String coreRevision;
	private String coreFirmwareId;
	private String coreCpuType;
	private String coreBoradType;
	private boolean bootLoaderMode;
	private boolean MKII;
	private BoardType boardType;
	private boolean dotNetArchitecture;
	private boolean felicaReader;
	private List<String> listSegmentInfo;
	private boolean piv;
	private boolean elite;
	private boolean ble;
	private String bleVersion;
	private boolean purgeRequired;

	/**
	 * The board of the lock the reader sits in.
	 */
	public enum BoardType {
		IN,
		PN,
		PX
	}
}
