package com.tallezo.util;

/**
 * Parses numbers from a part of a string without the caller cutting the part out first.
 */
public class WmiStringParseTools {

    private WmiStringParseTools() {
    }

    /**
     * Parses the decimal integer held in characters start (inclusive) to end
     * (exclusive) of the string; white space around the number is ignored.
     *
     * @throws NumberFormatException if that part holds no integer.
     */
    public static int parseInt(String s, int start, int end) throws NumberFormatException {
        return Integer.parseInt(s.substring(start, end).trim());
    }

    /**
     * Parses the floating point number held in characters start (inclusive) to
     * end (exclusive) of the string.
     *
     * @throws NumberFormatException if that part holds no number.
     */
    public static float parseFloat(String s, int start, int end) throws NumberFormatException {
        return Float.parseFloat(s.substring(start, end));
    }
}
