package com.assaabloy.stg.dsr.security;

import org.jasypt.encryption.pbe.PBEStringEncryptor;

/**
 * The encryptors of the credential columns: before schema version 10 they held random-salt
 * ciphertext; from version 10 on, zero-salt ciphertext, which equality lookups can match.
 */
public class DSRDatabaseEncryption {

	public static PBEStringEncryptor getNonSaltedStringEncryptor() {
		return DSREncryptionCommonUtils.getPooledPBEStringEncryptor();
	}

	public static PBEStringEncryptor getSaltedPBEStringEncryptor() {
		return DSREncryptionCommonUtils.getPooledSaltedPBEStringEncryptor();
	}
}
