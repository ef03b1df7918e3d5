package com.assaabloy.shared.dsr.hid;

/**
 * An assembly file to upload to the reader behind a lock.
 */
public class AssemblyFileUploadData {

	private final String assemblyFileName;

	public AssemblyFileUploadData(String assemblyFileName) {
		this.assemblyFileName = assemblyFileName;
	}

	public String getAssemblyFileName() {
		return assemblyFileName;
	}
}
