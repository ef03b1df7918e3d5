package com.assaabloy.shared.dsr.sargent.util;

/**
 * Hex text from and to bytes. Hex text is written in upper case; either case is read.
 */
public final class HexStringUtils {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexStringUtils() {
    }

    public static String toHex(byte[] bytes) {
        return toHex(bytes, "");
    }

    /**
     * Puts the separator between every two bytes. A null array gives an empty string.
     */
    public static String toHex(byte[] bytes, String separator) {
        StringBuilder result = new StringBuilder();
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                if (i > 0) {
                    result.append(separator);
                }
                result.append(toHex(bytes[i]));
            }
        }
        return result.toString();
    }

    /**
     * The hex of the text's ASCII bytes.
     */
    public static String toHex(String text) {
        return toHex(text.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    public static String toHex(byte value) {
        return new String(new char[] {DIGITS[(value >> 4) & 0x0F], DIGITS[value & 0x0F]});
    }

    /**
     * Reads two hex digits per byte; spaces are skipped. An odd number of digits or a non-hex
     * character throws IllegalArgumentException.
     */
    public static byte[] toByteArray(String hex) {
        String digits = hex.replace(" ", "");
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(digits.charAt(2 * i), 16);
            int low = Character.digit(digits.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            result[i] = (byte) (high << 4 | low);
        }
        return result;
    }
}
