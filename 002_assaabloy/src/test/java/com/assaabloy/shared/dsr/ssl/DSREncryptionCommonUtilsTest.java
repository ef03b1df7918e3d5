/*
 * Runs the keystore password utility's main with "changeit" typed on standard input and checks its
 * output: the second printed line must be the heading, and the third must decrypt back to the
 * typed password.
 */
package com.assaabloy.shared.dsr.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DSREncryptionCommonUtilsTest {

	@Test
	void keystorePasswordTypedInIsPrintedEncrypted() {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream("changeit\n".getBytes(StandardCharsets.UTF_8)));
			System.setOut(new PrintStream(printed, true));
			DSREncryptionCommonUtils.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		String[] lines = printed.toString().split("\\R");
		assertEquals("Please use below encrypted keystore password", lines[1]);
		assertEquals("changeit", DSREncryptionCommonUtils.decrypt(lines[2]));
	}
}
