package com.assaabloy.shared.dsr.sargent.crypto;

import com.assaabloy.shared.dsr.model.internal.endpoint.CryptoAlgorithm;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in counter mode. The counter block of a packet is bytes 0 to 12 of the 16-byte IV, then
 * the packet number, then a 16-bit block counter starting at 0; encrypting and decrypting are
 * the same operation.
 */
public class CryptographerR3AesCtr implements CryptographerR3 {
    public static final int IV_LENGTH = 16;
    private final SecretKeySpec key;
    private final byte[] iv;

    /**
     * @param key 16, 24 or 32 bytes
     * @param iv 16 bytes
     */
    public CryptographerR3AesCtr(byte[] key, byte[] iv) {
        if (iv.length != IV_LENGTH || (key.length != 16 && key.length != 24 && key.length != 32)) {
            throw new IllegalArgumentException("AES needs a 16, 24 or 32 byte key and a 16 byte IV");
        }
        this.key = new SecretKeySpec(key, "AES");
        this.iv = iv.clone();
    }

    /**
     * The same key with another IV.
     */
    public CryptographerR3AesCtr withIv(byte[] otherIv) {
        return new CryptographerR3AesCtr(key.getEncoded(), otherIv);
    }

    @Override
    public byte[] encrypt(byte[] clearText, int packetNumber) {
        return crypt(clearText, packetNumber);
    }

    @Override
    public byte[] decrypt(byte[] encrypted, int packetNumber) {
        return crypt(encrypted, packetNumber);
    }

    @Override
    public CryptoAlgorithm getCryptoAlgorithm() {
        return CryptoAlgorithm.AES_CTR_R_3;
    }

    @Override
    public byte[] getIv() {
        return iv.clone();
    }

    private byte[] crypt(byte[] input, int packetNumber) {
        byte[] counter = iv.clone();
        counter[13] = (byte) packetNumber;
        counter[14] = 0;
        counter[15] = 0;
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(counter));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES/CTR is not available", e);
        }
    }
}
