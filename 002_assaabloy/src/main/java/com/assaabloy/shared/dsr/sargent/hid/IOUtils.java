/*
 * Reads a whole file into memory as bytes, by path name; read failures surface as IOException.
 */
package com.assaabloy.shared.dsr.sargent.hid;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * File reading for reader uploads.
 */
public final class IOUtils {

	private IOUtils() {
	}

	public static byte[] getBytes(String fileName) throws IOException {
		return Files.readAllBytes(Paths.get(fileName));
	}
}
