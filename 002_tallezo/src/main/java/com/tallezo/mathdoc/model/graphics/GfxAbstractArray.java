/*
 * Shared behaviour for GfxArray implementations: each single-index accessor and the no-argument
 * isClosed forward to the structure-indexed overload with structure 0, so a subclass mainly
 * supplies the structure-indexed forms. It also gives subclasses a bounds check on structure
 * indices, default mutable-copy methods that throw UnsupportedOperationException, and a text dump
 * of every structure's x,y values.
 */
package com.tallezo.mathdoc.model.graphics;

import java.awt.geom.AffineTransform;

abstract public class GfxAbstractArray implements GfxArray
{
    /**
     * Reads only structure 0; arrays with more structures need the two-index overload.
     */
    public final double[] getPoint2Dv(int valueIndex)
    {
        return getPoint2Dv(0, valueIndex);
    }
    
    public final double[] getPoint3Dv(int valueIndex)
    {
        return getPoint3Dv(0, valueIndex);
    }

    public final double[] getDimensionDv(GfxDimension dim)
    {
        return getDimensionDv(0, dim);
    }

    public final double getValueD(GfxDimension dim, int valueIndex)
    {
        return getValueD(0, dim, valueIndex);
    }
    
    public final double getXValueD(int valueIndex)
    {
        return getXValueD(0, valueIndex);
    }
    
    public final double getYValueD(int valueIndex)
    {
        return getYValueD(0, valueIndex);
    }
    
    public final double getZValueD(int valueIndex)
    {
        return getZValueD(0, valueIndex);
    }

    public final float getValueF(GfxDimension dim, int valueIndex)    
    {
        return getValueF(0, dim, valueIndex);
    }
    
    public final float getXValueF(int valueIndex)
    {
        return getXValueF(0, valueIndex);
    }
    
    public final float getYValueF(int valueIndex)
    {
        return getYValueF(0, valueIndex);
    }
    
    public final float getZValueF(int valueIndex)
    {
        return getZValueF(0, valueIndex);
    }

    /**
     * Unlike the other forwarding accessors this one is not final, so a subclass may override it.
     */
    public boolean isClosed()
    {
        return isClosed(0);
    }
    
    /**
     * Passes fromIndex as both bounds of the two-index overload.
     */
    public final GfxArray getSubArray(int fromIndex)
    {
        return getSubArray(fromIndex, fromIndex);
    }
    
    /**
     * Both indices must lie in 0 to getStructureCount()-1; with 3 structures (0,2) passes and
     * (1,3) throws. Each is checked on its own, so their relative order is not enforced.
     */
    protected final void rangeCheck(int fromIndex, int toIndex)
    {
        if (fromIndex >= 0 && fromIndex < getStructureCount() &&
            toIndex >= 0 && toIndex < getStructureCount())
        {
            return;
        }
        throw new IndexOutOfBoundsException("subarray index out of range: from=" + fromIndex + ", to=" + toIndex);
    }

    /**
     * The base versions throw, naming the concrete class, so copying works only where a subclass
     * overrides them.
     */
    public GfxMutableArray createMutableCopy()
    {
        throw new UnsupportedOperationException("not implemented in " + this.getClass().getName());
    }

    public GfxMutableArray createMutableCopy(AffineTransform transform)
    {
        throw new UnsupportedOperationException("not implemented in " + this.getClass().getName());
    }
    
    /**
     * One line per structure, e.g. "0: [1.0,2.0][3.0,4.0]", using float x and y only, with no
     * newline after the last line; an array with no structures gives an empty string.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        for (int structureIndex = 0; structureIndex < getStructureCount(); ++structureIndex)
        {
            buffer.append(structureIndex);
            buffer.append(": ");
            for (int valueIndex = 0; valueIndex < getValueCount(structureIndex); ++valueIndex)
            {
                buffer.append('[');
                buffer.append(getXValueF(structureIndex, valueIndex));
                buffer.append(',');
                buffer.append(getYValueF(structureIndex, valueIndex));
                buffer.append(']');
            }
            if (structureIndex < getStructureCount()-1)
            {
                buffer.append('\n');
            }
        }
        return buffer.toString();
    }
}
