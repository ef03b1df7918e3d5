package com.assaabloy.shared.dsr.modules.crypto;

/**
 * A source of random bytes for keys and IVs.
 */
public interface RandomNumberFactory {

    byte[] getRandomBytes(int length);
}
