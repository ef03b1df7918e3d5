/*
 * Runs the encryption command-line tool, which writes its result to tempfile.txt in the working
 * folder, and reads that file back. The file is deleted after each test. The operation name is
 * accepted in any case, and an unknown operation throws.
 */
package com.assaabloy.stg.dsr.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DSREncryptionDecryptionTest {

	private final File result = new File("tempfile.txt");

	@AfterEach
	void removeResult() {
		result.delete();
	}

	private String run(String... args) throws Exception {
		DSREncryptionDecryption.main(args);
		return new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void encryptedValueWrittenToTheFileDecryptsBack() throws Exception {
		String encrypted = run("encrypt", "s3cret-value");
		assertNotEquals("s3cret-value", encrypted);
		// The second run overwrites the file, but encrypted still holds the first result, so two
		// encryptions of the same value must differ.
		assertNotEquals(encrypted, run("ENCRYPT", "s3cret-value"));
		assertEquals("s3cret-value", run("Decrypt", encrypted));
	}

	@Test
	void unknownOperationIsRefused() {
		assertThrows(RuntimeException.class, () -> DSREncryptionDecryption.main(new String[] { "hash", "x" }));
	}
}
