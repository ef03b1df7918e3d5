package com.assaabloy.shared.dsr.model.external;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * What a firmware upgrade of the reader behind a lock sends: firmware and assembly files.
 */
@Getter
public class ReaderFirmwareUpgradeConfig {

	private final List<String> firmwareFiles = new ArrayList<>();
	private final List<String> assemblyFiles = new ArrayList<>();
}
