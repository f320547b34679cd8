package com.tallezo.client.dag;

import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

/**
 * Base for rtable element storage; subclasses that keep elements in one flat array can address it
 * with getPosition.
 */
public abstract class RtableData {

    // Stride of each dimension in the linear data.
    protected int[] theMultipliers;

    // This stores the upper bound for each dimension.
    protected int[] theDimensions;

    /**
     * Same layout as in RtableDagFactory: the count at 0, then a lower/upper pair per dimension.
     */
    protected int[] sizes;


    /**
     * The arrays are kept, not copied, and the multipliers are computed only here, so later
     * changes to sizes or dims are not reflected in them.
     */
    public void readDotm(WmiByteArrayInputStream bs, int[]sizes, int[] dims) throws IOException
    {
        theDimensions   = dims;
        this.sizes = sizes;
        calculatedMultipliers();
    }

    public abstract StringBuffer writeDotm();

    public abstract String toString();

    // Return the upper bound for each dimension.
    public int[] getDimensions()
    {
        return theDimensions;
    }

    public abstract int     getIntegerAt(int[] indices);
    public abstract double  getDoubleAt(int[] indices);
    public abstract Dag     getDagAt(int row, int column);
    public abstract float   getFloatAt(int[] indices);
    public abstract Dag     getDagAt(int[] indices);

    public abstract int     getIntegerAt(int index);
    public abstract double  getDoubleAt(int index);
    public abstract float   getFloatAt(int index);
    public abstract Dag     getDagAt(int index);

    public abstract String  getNamedArray();

    /* Utility Methods */

    // These are some conveniences, to be used in the implementing class when they choose
    // to store their data in a 1-D array.  The last index is added directly, every other
    // index is offset by its lower bound and scaled by its multiplier.

    protected int getPosition(int row, int column)
    {
        return column+theMultipliers[0]*(row-sizes[1]+1);
    }

    protected int getPosition(int row, int column, int depth)
    {
        return depth+theMultipliers[0]*(row-sizes[1]+1)+theMultipliers[1]*(column-sizes[3]+1);
    }

    protected int getPosition(int row, int column, int depth, int layer)
    {
        return layer+theMultipliers[0]*(row-sizes[1]+1)+theMultipliers[1]*(column-sizes[3]+1)+theMultipliers[2]*(depth-sizes[5]+1);
    }

    protected int getPosition(int[] indicies)
    {
        int pos = indicies[indicies.length-1];
        for (int i = 0; i < indicies.length-1; i++)
        {
            pos += theMultipliers[i]*(indicies[i]-sizes[2*i + 1]+1);
        }
        return pos;
    }


    /**
     * Each multiplier but the last is the product of the extents (upper - lower + 1) of every
     * later dimension. The last is 0 and getPosition never uses it, so a one-dimensional table
     * gets {0}.
     */
    protected void calculatedMultipliers()
    {
        theMultipliers = new int[theDimensions.length];
        for (int i = 0; i < theDimensions.length; i++)
        {
            if (i != (theDimensions.length - 1))
            {
                theMultipliers[i] = 1;
                for (int j = i + 1; j < theDimensions.length; j++)
                    theMultipliers[i] *= sizes[2*j+2] - sizes[2*j+1] + 1;
            }
            else
            {
                theMultipliers[i] = 0;
            }
        }

    }
}
