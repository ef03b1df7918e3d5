/*
 * Builds a password-based string encryptor from fixed settings and uses it to encrypt or decrypt
 * single strings. main reads one keystore password from standard input and prints its encrypted
 * form. Each encrypt or decrypt call builds and initializes its own encryptor, so calls share no
 * encryptor state.
 */
package com.assaabloy.shared.dsr.ssl;

import com.assaabloy.shared.dsr.ssl.customencryptor.DSRPooledPBEStringEncryptor;

import java.util.Scanner;

public class DSREncryptionCommonUtils {

	private static final String ALGORITHM = "PBEWithMD5AndTripleDES";
	private static final String PSSWD = "ENCRYPTOR_PASSWORD_PLACEHOLDER";
	private static final int POOL_SIZE = 50;
	
	
	/**
	 * Creates a new encryptor on every call and initializes it after the algorithm, password and
	 * pool size are set.
	 */
	public static DSRPooledPBEStringEncryptor getPooledPBEStringEncryptor() {
		
		DSRPooledPBEStringEncryptor pooledPBEStringEncryptor = new DSRPooledPBEStringEncryptor();
		pooledPBEStringEncryptor.setAlgorithm(ALGORITHM);  	
		pooledPBEStringEncryptor.setPassword(PSSWD);  
		pooledPBEStringEncryptor.setPoolSize(POOL_SIZE);
		pooledPBEStringEncryptor.initialize();
		return pooledPBEStringEncryptor;
		
	}
	
	public static String encrypt(final String text) {
		DSRPooledPBEStringEncryptor pooledPBEStringEncryptor = getPooledPBEStringEncryptor();
		return pooledPBEStringEncryptor.encrypt(text);
	}
	
	
	/**
	 * Null or empty input is returned unchanged without building an encryptor, so decrypt("")
	 * returns "".
	 */
	public static String decrypt(final String encryptedText) {
		String decryptedText = encryptedText;
		if (null == encryptedText || encryptedText.length() <= 0)
			return decryptedText;
		DSRPooledPBEStringEncryptor pooledPBEStringEncryptor = getPooledPBEStringEncryptor();
		decryptedText = pooledPBEStringEncryptor.decrypt(encryptedText);
		return decryptedText;
	}
	
	
	public static void main(String[] args) {
		try (Scanner scanner = new Scanner(System.in)) {
			System.out.print("Please enter keystore password\n");
			// next() reads only up to the first whitespace, so input "ab cd" encrypts just "ab".
			final String pwd = scanner.next();
			final String encrytedPwd = encrypt(pwd);
			System.out.println("Please use below encrypted keystore password");
			System.out.println(encrytedPwd);
			System.out.println();
		} catch (final Exception e) {
			System.out.println("Error while encrypting password, Please try again");
			// Rethrowing after the message lets the exception end the program with its stack
			// trace.
			throw e;
		}
	}
	
}
