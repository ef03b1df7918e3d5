package com.assaabloy.shared.dsr.ssl.customencryptor;

/**
 * The keystore password utility's name for the pooled string encryptor of the security package.
 */
public class DSRPooledPBEStringEncryptor extends com.assaabloy.stg.dsr.security.customencryptor.DSRPooledPBEStringEncryptor {
}
