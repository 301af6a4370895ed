package com.quaviza.office.util;

/**
 * Bit tests and colour strings used by the record readers.
 */
public final class DataUtil {
    private DataUtil() {
    }

    public static boolean isBitSet(int value, int bit) {
        return (value >>> bit & 1) != 0;
    }

    public static boolean isLongBitSet(long value, long bit) {
        return (value >>> bit & 1L) != 0;
    }

    /**
     * The bits from first to last, both included, shifted down. getBits(0x0030, 4, 5) is 3.
     */
    public static int getBits(int value, int first, int last) {
        long mask = (1L << (last - first + 1)) - 1;
        return (int) ((value >>> first) & mask);
    }

    /**
     * "#RRGGBB" in upper-case hex, a form Color.parseColor accepts.
     */
    public static String rgbToString(int red, int green, int blue) {
        return String.format("#%02X%02X%02X", red, green, blue);
    }

    /**
     * "#AARRGGBB" in upper-case hex.
     */
    public static String argbToString(int alpha, int red, int green, int blue) {
        return String.format("#%02X%02X%02X%02X", alpha, red, green, blue);
    }
}
