package com.assaabloy.shared.dsr.model.external;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * What a firmware upgrade of the reader behind a lock sends, each a file path: the core and SAM
 * firmware with the loader file that puts each in its boot loader, configuration SNMP files,
 * assemblies and APDU files. Null or empty parts are left out.
 */
@Getter
@Setter
public class ReaderFirmwareUpgradeConfig {

	private String coreFirmwareFile;
	private String coreLoaderFile;
	private String samFirmwareFile;
	private String samLoaderFile;
	private final List<String> configFiles = new ArrayList<>();
	private final List<String> assemblyFiles = new ArrayList<>();
	private final List<String> apduFiles = new ArrayList<>();
}
