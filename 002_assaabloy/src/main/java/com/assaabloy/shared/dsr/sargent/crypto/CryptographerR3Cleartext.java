package com.assaabloy.shared.dsr.sargent.crypto;

import com.assaabloy.shared.dsr.model.internal.endpoint.CryptoAlgorithm;

/**
 * R3 cryptography accepting cleartext in, and cleartext out (passthru).
 *
 */
public class CryptographerR3Cleartext implements CryptographerR3 {

    // Singleton instance
    private static final CryptographerR3Cleartext CRYPTOGRAPHER_R_3_CLEARTEXT = new CryptographerR3Cleartext();

    /**
     * Private so that clearTextCryptographer() hands out the only instance.
     */
    private CryptographerR3Cleartext() {
    }

    /**
     * Encrypt cleartext (No op)
     * @param clearText - bytes to encrypt
     * @param packetNumber to message to encrypt
     * @return - unaltered.
     *
     */
    public byte[] encrypt(byte[] clearText, int packetNumber) {
        // Passthru: the caller's own array comes back, not a copy, so changing one changes the
        // other. The packet number is ignored.
        return clearText;
    }

    /**
     * Decrypt encrypted message (No op)
     * @param encrypted - encrypted bytes
     * @param packetNumber for message to be decrypted.
     * @return - unaltered.
     *
     */
    public byte[] decrypt(byte[] encrypted, int packetNumber) {
        return encrypted;
    }

    /**
     * Always fails
     * @throws UnsupportedOperationException - always thrown.
     *
     */
    public byte[] decrypt(byte[] encrypted) {
        // R3 messages are only handled with a packet number, so callers must use decrypt(byte[],
        // int).
        throw new UnsupportedOperationException("R3 encryption Needs packet number");
    }

    /**
     * Always fails
     * @throws UnsupportedOperationException - always thrown.
     *
     */
    public byte[] encrypt(byte[] cleartext) {
        // Same rule as decrypt(byte[]); use encrypt(byte[], int).
        throw new UnsupportedOperationException("R3 encryption needs packetnumber");
    }

    /**
     * @return Enum indicating which cipher is used by this instance.
     *
     */
    public CryptoAlgorithm getCryptoAlgorithm() {
        return CryptoAlgorithm.CLEARTEXT;
    }

    /**
     * @return an empty array since no init vector is needed.
     *
     */
    public byte[] getIv() {
        // A new zero-length array on each call, never null.
        return new byte[0];
    }

    /**
     * @return the singleton instance of this class.
     *
     */
    public static CryptographerR3Cleartext clearTextCryptographer() {
        return CRYPTOGRAPHER_R_3_CLEARTEXT;
    }

}
