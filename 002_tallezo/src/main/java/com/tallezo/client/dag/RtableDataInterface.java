/*
 * Declares a contract for rtable element storage: filling it from a dotm stream, writing it back
 * to a buffer, and reading elements as int, double, float or Dag values.
 */
package com.tallezo.client.dag;

import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

public interface RtableDataInterface {

    public void readDotm(WmiByteArrayInputStream is, int size, int[] dims)
        throws IOException;

    public StringBuffer writeDotm();

    public String toString();

    // Return the number of elements for each dimension.
    public int[] getDimensions();

    /**
     * These getters take one index per dimension, while the overloads below take a single
     * position.
     */
    public int     getIntegerAt(int[] indices);

    public double  getDoubleAt(int[] indices);

    public float   getFloatAt(int[] indices);

    public Dag     getDagAt(int[] indices);

    public int     getIntegerAt(int index);

    public double  getDoubleAt(int index);

    public float   getFloatAt(int index);

    public Dag     getDagAt(int index);

    public String  getNamedArray();
	
}
