package com.assaabloy.stg.dsr.security.customencryptor;

import java.security.Provider;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jasypt.encryption.pbe.config.PBEConfig;
import org.jasypt.encryption.pbe.config.SimplePBEConfig;
import org.jasypt.salt.SaltGenerator;

/**
 * A pool of equally configured jasypt encryptors used in turn, so concurrent callers do not queue
 * on one cipher. Configure it, then call initialize() (the first encrypt or decrypt does so too).
 *
 * @param <E> the kind of encryptor pooled
 */
public abstract class DSRPooledPBEEncryptor<E> {

	private Provider provider;

	private String algorithm;

	private String password;

	private SaltGenerator saltGenerator;

	private int poolSize = 1;

	private List<E> pool;

	private final AtomicInteger next = new AtomicInteger();

	public void setProvider(Provider provider) {
		this.provider = provider;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	public void setSaltGenerator(SaltGenerator saltGenerator) {
		this.saltGenerator = saltGenerator;
	}

	/**
	 * @return a new encryptor of the given configuration, initialized.
	 */
	protected abstract E newEncryptor(PBEConfig config);

	public synchronized void initialize() {
		if (pool != null) {
			return;
		}
		List<E> encryptors = new ArrayList<E>(poolSize);
		for (int i = 0; i < poolSize; i++) {
			// A configuration per encryptor: jasypt clears the password of a configuration it has used.
			SimplePBEConfig config = new SimplePBEConfig();
			config.setProvider(provider);
			config.setAlgorithm(algorithm);
			config.setPassword(password);
			config.setSaltGenerator(saltGenerator);
			encryptors.add(newEncryptor(config));
		}
		pool = encryptors;
	}

	protected E nextEncryptor() {
		initialize();
		return pool.get(Math.floorMod(next.getAndIncrement(), pool.size()));
	}
}
