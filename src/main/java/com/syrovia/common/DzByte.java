package com.syrovia.common;

/**
 * Byte helpers of the printer library.
 */
public abstract class DzByte {
    /**
     * Number of set bits (printed dots) in one byte.
     */
    public static int bitCount(byte value) {
        return Integer.bitCount(value & 0xFF);
    }
}
