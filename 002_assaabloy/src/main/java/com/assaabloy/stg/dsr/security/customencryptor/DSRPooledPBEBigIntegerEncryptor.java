/*
 * Pools jasypt BigInteger encryptors. The base class builds the pool and hands out its members in
 * turn; this class supplies the concrete encryptor and forwards encrypt and decrypt to whichever
 * one comes next.
 */
package com.assaabloy.stg.dsr.security.customencryptor;

import java.math.BigInteger;

import org.jasypt.encryption.pbe.PBEBigIntegerEncryptor;
import org.jasypt.encryption.pbe.StandardPBEBigIntegerEncryptor;
import org.jasypt.encryption.pbe.config.PBEConfig;

/**
 * A pool of BigInteger encryptors (see DSRPooledPBEEncryptor).
 */
public class DSRPooledPBEBigIntegerEncryptor extends DSRPooledPBEEncryptor<StandardPBEBigIntegerEncryptor> implements PBEBigIntegerEncryptor {

	@Override
	protected StandardPBEBigIntegerEncryptor newEncryptor(PBEConfig config) {
		StandardPBEBigIntegerEncryptor encryptor = new StandardPBEBigIntegerEncryptor();
		encryptor.setConfig(config);
		// Initialized at once, as newEncryptor's contract requires, so the pool holds only ready
		// encryptors.
		encryptor.initialize();
		return encryptor;
	}

	@Override
	public BigInteger encrypt(BigInteger message) {
		// Consecutive calls go to different pool members in round-robin order; the first call
		// builds the pool if initialize() has not run.
		return nextEncryptor().encrypt(message);
	}

	@Override
	public BigInteger decrypt(BigInteger encryptedMessage) {
		return nextEncryptor().decrypt(encryptedMessage);
	}
}
