/*
 * Stores complex rtable entries as interleaved pairs of doubles in the inherited array, so entry i
 * occupies slots 2i and 2i+1.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

public class RtableComplexData extends RtableDoubleData
{
    
    @Override
    public void readDotm(WmiByteArrayInputStream bs, int[] size, int[] numDims) throws IOException{
        // The size array is cloned so that doubling its first entry leaves the caller's array
        // unchanged; a first size of 5 becomes 10.
        int[] complexSize = size.clone();
        complexSize[0] = 2*complexSize[0];
        super.readDotm(bs, complexSize, numDims);
    }
    
    @Override
    public Dag getDagAt(int i) { 
        // Builds a complex Dag from the two stored values of entry i. The scalar accessors below
        // return only the first value of the pair.
        Dag d0 = super.getDagAt(2*i);
        Dag d1 = super.getDagAt(2*i+1);
        Dag[] dArray = { d0, d1 };
        return Dag.createDag(MapleNumbers.COMPLEX_CASE, dArray, null, false);
    }

    @Override
    public int getIntegerAt(int i) { return (int)theData[2*i]; }
    @Override
    public double getDoubleAt(int i) { return theData[2*i]; }
    @Override
    public float getFloatAt(int i) { return (float)theData[2*i]; }

}
