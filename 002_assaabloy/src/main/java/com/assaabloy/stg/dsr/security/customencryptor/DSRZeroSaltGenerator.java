package com.assaabloy.stg.dsr.security.customencryptor;

import org.jasypt.salt.ZeroSaltGenerator;

/**
 * An all-zero salt, so equal plain texts encrypt to equal texts and can be looked up by equality.
 */
public class DSRZeroSaltGenerator extends ZeroSaltGenerator {
}
