/*
 * Fills a fresh array from one SecureRandom shared by all instances.
 */
package com.assaabloy.shared.dsr.modules.crypto;

import java.security.SecureRandom;

/**
 * Random bytes from a SecureRandom.
 */
public class RandomNumberFactoryImpl implements RandomNumberFactory {
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public byte[] getRandomBytes(int length) {
        // A zero length returns an empty array; a negative one throws NegativeArraySizeException.
        byte[] result = new byte[length];
        RANDOM.nextBytes(result);
        return result;
    }
}
