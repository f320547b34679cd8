/*
 * Passes float values through unchanged and renders them as integers, dropping any fractional
 * part.
 */
package com.tallezo.mathdoc.components;

public class WmiNumFormatDelegate {

    public WmiNumFormatDelegate() {

    }

    public float rangeClamp(float srcVal) {
	return srcVal;
    }

    public String getDisplayString(float srcVal) {
	return Integer.toString((int) srcVal);
    }
}
