/*
 * Builds pooled password-based encryptors from the Jasypt and BouncyCastle libraries and offers
 * static helpers that encrypt and decrypt strings and streams with them. There are two algorithms:
 * a current one that needs the BouncyCastle provider and an older one used only for decryption;
 * each can also be given DSRZeroSaltGenerator, and all share one password constant and pool size.
 * The factory methods build a new initialized encryptor on every call, while the helpers create
 * one on first use, store it in a static field and reuse it afterwards. encrypt and decrypt share
 * one cached encryptor, so text from one can be read by the other.
 */
package com.assaabloy.stg.dsr.security;

import com.assaabloy.stg.dsr.security.customencryptor.DSRPooledPBEBigIntegerEncryptor;
import com.assaabloy.stg.dsr.security.customencryptor.DSRPooledPBEStringEncryptor;
import com.assaabloy.stg.dsr.security.customencryptor.DSRZeroSaltGenerator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jasypt.salt.SaltGenerator;

/**
 * 
 * Utility class to implement secure scheme for DSR property files
 */
public class DSREncryptionCommonUtils {

    /**
     * Used by both *Old factories, which set no provider, so it is looked up among the JCE
     * providers already installed.
     */
    private static final String ALGORITHM_OLD = "PBEWithMD5AndTripleDES";
    /**
     * This name comes from BouncyCastle, which is why every factory using it attaches a
     * BouncyCastleProvider.
     */
    private static final String ALGORITHM = "PBEWITHSHA256AND256BITAES-CBC-BC";
    private static final String PSSWD = "<PASSWORD>";
    /**
     * Passed as the pool size to every encryptor built here.
     */
    private static final int POOL_SIZE = 50;

    /**
     * Filled by decryptOldWithSaltGenerator and holds the old-algorithm encryptor with the salt
     * generator.
     */
    private static DSRPooledPBEStringEncryptor pooledPBEStringEncryptorDecrypt = null;
    /**
     * Filled by encryptWithSaltGenerator and holds the current-algorithm encryptor with the salt
     * generator.
     */
    private static DSRPooledPBEStringEncryptor pooledPBEStringEncryptorEncrypt = null;
    private static DSRPooledPBEStringEncryptor pooledPBEStringEncryptorDecryptOld = null;
    /**
     * Shared by encrypt and decrypt, so both run on the same instance.
     */
    private static DSRPooledPBEStringEncryptor pooledPBEStringEncryptorCommon = null;
    /**
     * One generator instance is shared by every salted encryptor built here.
     */
    private static final SaltGenerator SALT_GENERATOR = new DSRZeroSaltGenerator();

    /**
     * 
     * @return Jasypt Pooled PBE String Encryptor
     */
    public static DSRPooledPBEStringEncryptor getPooledPBEStringEncryptorOld() {
	// A new instance on each call; only the static helpers cache one.
	DSRPooledPBEStringEncryptor pooledPBEStringEncryptor = new DSRPooledPBEStringEncryptor();
	pooledPBEStringEncryptor.setAlgorithm(ALGORITHM_OLD);
	pooledPBEStringEncryptor.setPassword(PSSWD);
	pooledPBEStringEncryptor.setPoolSize(POOL_SIZE);
	// Called last, after the algorithm, password and pool size have been set.
	pooledPBEStringEncryptor.initialize();
	return pooledPBEStringEncryptor;
    }

    /**
     * 
     * @return Jasypt Pooled PBE String Encryptor
     */
    public static DSRPooledPBEStringEncryptor getPooledSaltedPBEStringEncryptorOld() {
	DSRPooledPBEStringEncryptor pooledPBEStringEncryptor = new DSRPooledPBEStringEncryptor();
	pooledPBEStringEncryptor.setAlgorithm(ALGORITHM_OLD);
	pooledPBEStringEncryptor.setPassword(PSSWD);
	pooledPBEStringEncryptor.setPoolSize(POOL_SIZE);
	// The only setting that differs from getPooledPBEStringEncryptorOld.
	pooledPBEStringEncryptor.setSaltGenerator(SALT_GENERATOR);
	pooledPBEStringEncryptor.initialize();
	return pooledPBEStringEncryptor;
    }

    /**
     * 
     * @return Jasypt Pooled PBE String Encryptor
     */
    public static DSRPooledPBEStringEncryptor getPooledPBEStringEncryptor() {

	DSRPooledPBEStringEncryptor pooledPBEStringEncryptor = new DSRPooledPBEStringEncryptor();
	// Each encryptor gets its own provider instance; none is registered globally here.
	pooledPBEStringEncryptor.setProvider(new BouncyCastleProvider());
	pooledPBEStringEncryptor.setAlgorithm(ALGORITHM);
	pooledPBEStringEncryptor.setPassword(PSSWD);
	pooledPBEStringEncryptor.setPoolSize(POOL_SIZE);
	pooledPBEStringEncryptor.initialize();
	return pooledPBEStringEncryptor;
    }

    /**
     * 
     * @return Jasypt Pooled PBE BigInteger Encryptor
     */
    public static DSRPooledPBEBigIntegerEncryptor getPooledPBEBigIntegerEncryptor() {
	// Same settings as the string encryptor, but works on BigInteger values.
	DSRPooledPBEBigIntegerEncryptor pooledPBEBigIntegerEncryptor = new DSRPooledPBEBigIntegerEncryptor();
	pooledPBEBigIntegerEncryptor.setProvider(new BouncyCastleProvider());
	pooledPBEBigIntegerEncryptor.setAlgorithm(ALGORITHM);
	pooledPBEBigIntegerEncryptor.setPassword(PSSWD);
	pooledPBEBigIntegerEncryptor.setPoolSize(POOL_SIZE);
	pooledPBEBigIntegerEncryptor.initialize();
	return pooledPBEBigIntegerEncryptor;
    }

    /**
     * 
     * @return Jasypt Pooled PBE Salted String Encryptor
     */
    public static DSRPooledPBEStringEncryptor getPooledSaltedPBEStringEncryptor() {

	DSRPooledPBEStringEncryptor pooledPBEStringEncryptor = new DSRPooledPBEStringEncryptor();
	pooledPBEStringEncryptor.setProvider(new BouncyCastleProvider());
	pooledPBEStringEncryptor.setAlgorithm(ALGORITHM);
	pooledPBEStringEncryptor.setPassword(PSSWD);
	pooledPBEStringEncryptor.setPoolSize(POOL_SIZE);
	pooledPBEStringEncryptor.setSaltGenerator(SALT_GENERATOR);
	pooledPBEStringEncryptor.initialize();
	return pooledPBEStringEncryptor;
    }

    /**
     * 
     * @return Jasypt Pooled PBE Salted BigInteger Encryptor
     */
    public static DSRPooledPBEBigIntegerEncryptor getPooledSaltedPBEBigIntegerEncryptor() {
	DSRPooledPBEBigIntegerEncryptor pooledPBEBigIntegerEncryptor = new DSRPooledPBEBigIntegerEncryptor();
	pooledPBEBigIntegerEncryptor.setProvider(new BouncyCastleProvider());
	pooledPBEBigIntegerEncryptor.setAlgorithm(ALGORITHM);
	pooledPBEBigIntegerEncryptor.setPassword(PSSWD);
	pooledPBEBigIntegerEncryptor.setPoolSize(POOL_SIZE);
	pooledPBEBigIntegerEncryptor.setSaltGenerator(SALT_GENERATOR);
	pooledPBEBigIntegerEncryptor.initialize();
	return pooledPBEBigIntegerEncryptor;
    }

    /**
     * 
     * @param text
     *            to encrypt
     */
    public static String encrypt(String text) {
	// Created on the first call and reused by later calls to encrypt and decrypt.
	if (pooledPBEStringEncryptorCommon == null) {
	    pooledPBEStringEncryptorCommon = getPooledPBEStringEncryptor();
	}
	return pooledPBEStringEncryptorCommon.encrypt(text);
    }

    /**
     * 
     * @param text
     *            to encrypt using the zero salt generator; null is returned
     *            unchanged.
     */
    public static String encryptWithSaltGenerator(String text) {
	// Null is returned as null, but an empty string is still encrypted, unlike in the decrypt
	// helpers.
	if (null != text) {
	    if (pooledPBEStringEncryptorEncrypt == null) {
		pooledPBEStringEncryptorEncrypt = getPooledSaltedPBEStringEncryptor();
	    }
	    return pooledPBEStringEncryptorEncrypt.encrypt(text);
	}
	return text;
    }

    /**
     * 
     * @param encryptedText
     *            to decrypt; null or empty input is returned unchanged.
     */
    public static String decrypt(String encryptedText) {
	String decryptedText = encryptedText;
	// Example: "" and null skip decryption and are returned as they came, so no encryptor is
	// created for them.
	if (null != encryptedText && encryptedText.length() > 0) {
	    if (pooledPBEStringEncryptorCommon == null) {
		pooledPBEStringEncryptorCommon = getPooledPBEStringEncryptor();
	    }
	    decryptedText = pooledPBEStringEncryptorCommon.decrypt(encryptedText);
	}
	return decryptedText;
    }

    /**
     * 
     * @param encryptedText
     *            to decrypt with the old algorithm; null or empty input is
     *            returned unchanged.
     */
    public static String decryptOld(String encryptedText) {
	String decryptedText = encryptedText;
	if (null != encryptedText && encryptedText.length() > 0) {
	    if (pooledPBEStringEncryptorDecryptOld == null) {
		pooledPBEStringEncryptorDecryptOld = getPooledPBEStringEncryptorOld();
	    }
	    decryptedText = pooledPBEStringEncryptorDecryptOld.decrypt(encryptedText);
	}
	return decryptedText;
    }

    /**
     * 
     * @param encryptedText
     *            to decrypt with the old algorithm using the zero salt
     *            generator; null or empty input is returned unchanged.
     */
    public static String decryptOldWithSaltGenerator(String encryptedText) {
	// Same null and empty rule as decrypt, but uses the old salted encryptor.
	if (null != encryptedText && encryptedText.length() > 0) {
	    if (pooledPBEStringEncryptorDecrypt == null) {
		pooledPBEStringEncryptorDecrypt = getPooledSaltedPBEStringEncryptorOld();
	    }
	    return pooledPBEStringEncryptorDecrypt.decrypt(encryptedText);
	}
	return encryptedText;
    }

    /**
     * Reads an encrypted inputStream as text, decrypts it and returns the
     * plain data as a new inputStream
     * 
     * @param encryptedinputStream
     * @return inputStream of the decrypted data
     * @throws IOException
     */
    public static InputStream decryptStream(InputStream encryptedinputStream) throws IOException {
	InputStream responseStream = null;
	try {
	    String line;
	    StringBuilder out = new StringBuilder();
	    // Bytes are read with the platform default charset, while the result below is encoded as
	    // UTF-8.
	    BufferedReader reader = new BufferedReader(new InputStreamReader(encryptedinputStream));

	    while ((line = reader.readLine()) != null) {
		// Every line, the last included, gets "\n", so input "abc" is decrypted as "abc\n" and
		// "\r\n" line ends become "\n".
		out.append(line + "\n");
	    }

	    // An empty stream gives "", which decrypt returns unchanged, so the result is an empty
	    // stream.
	    String decryptedData = decrypt(out.toString());

	    responseStream = new ByteArrayInputStream(decryptedData.getBytes(StandardCharsets.UTF_8.name()));

	} finally {
	    // The caller's stream is closed here whether decryption succeeds or fails.
	    encryptedinputStream.close();
	}

	return responseStream;
    }

}
