package com.assaabloy.stg.dsr.security.customencryptor;

import java.security.Provider;
import java.util.concurrent.atomic.AtomicInteger;

import org.jasypt.encryption.pbe.PBEStringEncryptor;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.salt.SaltGenerator;

/**
 * A pool of equally configured jasypt encryptors used in turn, so concurrent callers do not queue
 * on one cipher. Configure it, then call initialize() (the first encrypt or decrypt does so too).
 */
public class DSRPooledPBEStringEncryptor implements PBEStringEncryptor {

	private Provider provider;

	private String algorithm;

	private String password;

	private int poolSize = 1;

	private SaltGenerator saltGenerator;

	private StandardPBEStringEncryptor[] pool;

	private final AtomicInteger next = new AtomicInteger();

	public void setProvider(Provider provider) {
		this.provider = provider;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	public void setSaltGenerator(SaltGenerator saltGenerator) {
		this.saltGenerator = saltGenerator;
	}

	public synchronized void initialize() {
		if (pool != null) {
			return;
		}
		StandardPBEStringEncryptor[] encryptors = new StandardPBEStringEncryptor[poolSize];
		for (int i = 0; i < poolSize; i++) {
			StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
			if (provider != null) {
				encryptor.setProvider(provider);
			}
			if (algorithm != null) {
				encryptor.setAlgorithm(algorithm);
			}
			if (saltGenerator != null) {
				encryptor.setSaltGenerator(saltGenerator);
			}
			encryptor.setPassword(password);
			encryptor.initialize();
			encryptors[i] = encryptor;
		}
		pool = encryptors;
	}

	private StandardPBEStringEncryptor nextEncryptor() {
		initialize();
		return pool[Math.floorMod(next.getAndIncrement(), pool.length)];
	}

	@Override
	public String encrypt(String message) {
		return nextEncryptor().encrypt(message);
	}

	@Override
	public String decrypt(String encryptedMessage) {
		return nextEncryptor().decrypt(encryptedMessage);
	}
}
