/*
 * String counterpart of the BigInteger pool: the base class owns the pool and its rotation, and
 * this class creates StandardPBEStringEncryptor members and delegates each call to the next one.
 */
package com.assaabloy.stg.dsr.security.customencryptor;

import org.jasypt.encryption.pbe.PBEStringEncryptor;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.encryption.pbe.config.PBEConfig;

/**
 * A pool of string encryptors (see DSRPooledPBEEncryptor).
 */
public class DSRPooledPBEStringEncryptor extends DSRPooledPBEEncryptor<StandardPBEStringEncryptor> implements PBEStringEncryptor {

	@Override
	protected StandardPBEStringEncryptor newEncryptor(PBEConfig config) {
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		encryptor.setConfig(config);
		// Initialized here, while the base class fills the pool, so the pool never hands out an
		// unready encryptor.
		encryptor.initialize();
		return encryptor;
	}

	@Override
	public String encrypt(String message) {
		// Each call takes the next member in turn and builds the pool first if needed.
		return nextEncryptor().encrypt(message);
	}

	@Override
	public String decrypt(String encryptedMessage) {
		return nextEncryptor().decrypt(encryptedMessage);
	}
}
