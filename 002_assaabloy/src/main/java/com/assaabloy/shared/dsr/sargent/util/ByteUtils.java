package com.assaabloy.shared.dsr.sargent.util;

/**
 * Byte conversions used by the R3 protocol. Multi-byte values are big-endian unless the method
 * name says otherwise.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * Keeps the low 8 bits, so 0xAA and -86 give the same byte.
     */
    public static byte intToByte(int value) {
        return (byte) value;
    }

    public static byte intToByte(Integer value) {
        return (byte) value.intValue();
    }

    public static int unsignedByteToInt(byte value) {
        return value & 0xFF;
    }

    /**
     * The low 16 bits of the value as two bytes, high byte first.
     */
    public static byte[] intToByteArray(int value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    /**
     * Reads bytes 0 and 1, high byte first.
     */
    public static int unsignedShortToInt(byte[] bytes) {
        return unsignedByteToInt(bytes[0]) << 8 | unsignedByteToInt(bytes[1]);
    }

    /**
     * Reads bytes 0 and 1, low byte first.
     */
    public static int unsignedShortToIntInverseByteOrder(byte[] bytes) {
        return unsignedByteToInt(bytes[1]) << 8 | unsignedByteToInt(bytes[0]);
    }

    /**
     * Reads any number of bytes as one unsigned big-endian number.
     */
    public static long unsignedToLong(byte[] bytes, int offset, int length) {
        long result = 0;
        for (int i = offset; i < offset + length; i++) {
            result = result << 8 | unsignedByteToInt(bytes[i]);
        }
        return result;
    }

    /**
     * Writes the low length bytes of the value, high byte first.
     */
    public static byte[] longToByteArray(long value, int length) {
        byte[] result = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            result[i] = (byte) value;
            value >>= 8;
        }
        return result;
    }
}
