package com.assaabloy.stg.dsr.security;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Command line entry point for the DSR encryption and decryption utility
 * class
 */
public class DSREncryptionDecryption {

	private static final String ENCRYPT = "encrypt";
	private static final String DECRYPT = "decrypt";
	private static final String TEMPFILE = "tempfile.txt";
	

	/**
	 * Common method for encrypting the passed plain text
	 * 
	 * @param plainText
	 * @return the encrypted text
	 */
	public static String encrypt(String plainText) {
		return DSREncryptionCommonUtils.encrypt(plainText);
	}

	/**
	 * Common method for encrypting the passed plain text using salt generator
	 * 
	 * @param plainText
	 * @return the encrypted text
	 */
	public static String encryptWithSaltGenerator(String plainText) {
		return DSREncryptionCommonUtils.encryptWithSaltGenerator(plainText);
	}

	/**
	 * Common method for decrypting the passed encrypted text
	 * 
	 * @param encryptedText
	 * @return the decrypted text
	 */
	public static String decrypt(String encryptedText) {
		return DSREncryptionCommonUtils.decrypt(encryptedText);
	}

	/**
	 * Common method for decrypting the passed encrypted text for old algorithm
	 * 
	 * @param encryptedText
	 * @return the decrypted text
	 */
	public static String decryptOld(String encryptedText) {
		return DSREncryptionCommonUtils.decryptOld(encryptedText);
	}

	/**
	 * Common method for decrypting the passed encrypted text using salt
	 * generator for old algorithm
	 * 
	 * @param encryptedText
	 * @return the decrypted text
	 */
	public static String decryptOldWithSaltGenerator(String encryptedText) {
		return DSREncryptionCommonUtils.decryptOldWithSaltGenerator(encryptedText);
	}

	/**
	 * Call the relevant methods to perform encryption or decryption
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		String operationToPerform = args[0];
		String valueToBeEncOrDec = args[1];
		String retValue = null;

		if (ENCRYPT.equalsIgnoreCase(operationToPerform)) {
			retValue = DSREncryptionDecryption.encrypt(valueToBeEncOrDec);
		} else if (DECRYPT.equalsIgnoreCase(operationToPerform)) {
			retValue = DSREncryptionDecryption.decrypt(valueToBeEncOrDec);
		} else {
			throw new RuntimeException("Unsupported operation");
		}

		writeToFile(retValue);
	}

	/**
	 * method to write the string to a file
	 * 
	 * @param text
	 */
	private static void writeToFile(String text) {
		BufferedWriter bufferedWriter = null;
		try {

			File file = new File(TEMPFILE);

			// if file doesnt exists, then create it
			if (!file.exists()) {
				file.createNewFile();
			}

			FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
			try {
				bufferedWriter = new BufferedWriter(fileWriter);
				bufferedWriter.write(text);

			} finally {
				bufferedWriter.close();
			}

		} catch (IOException exception) {
			throw new RuntimeException("Unable to write output file", exception);
		}

	}

}
