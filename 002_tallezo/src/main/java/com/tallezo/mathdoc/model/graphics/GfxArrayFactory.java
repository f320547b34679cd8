/*
 * Static helpers that build GfxArray instances: the typed creators pass raw double, float or int
 * point arrays and their closed flags to nested array classes, while the mutable creators produce
 * GfxMutableArray copies. The transforming copy walks every structure of the source, maps each
 * point's x and y through an AffineTransform and appends it to a fresh mutable array, keeping each
 * structure's closed flag.
 */
package com.tallezo.mathdoc.model.graphics;

import java.awt.geom.AffineTransform;

/**
 * A factory for creating GfxArray instances.
 */
public final class GfxArrayFactory
{   
    public static GfxArray createMultiStructureArrayD(double[][][] ddvv, boolean[] closed)
    {
        return new GfxDoubleArray.MultiStructureArray(ddvv, closed);
    }
    public static GfxArray createSingleStructureArrayD(double[][] dvv, boolean closed)
    {
        return new GfxDoubleArray.SingleStructureArray(dvv, closed);
    }
    public static GfxArray createMultiStructureArrayF(float[][][] fdfv, boolean[] closed)
    {
        return new GfxFloatArray.MultiStructureArray(fdfv, closed);
    }
    public static GfxArray createSingleStructureArrayF(float[][] fvv, boolean closed)
    {
        return new GfxFloatArray.SingleStructureArray(fvv, closed);
    }
    public static GfxArray createMultiStructureArrayI(int[][][] ivvv, boolean[] closed)
    {
        return new GfxIntArray.MultiStructureArray(ivvv, closed);
    }

    public static GfxMutableArray createMutableInstance(GfxArray array)
    {
        return GfxMutableArray.createMutableInstance(array);
    }

    /**
     * Only x and y are copied, as floats; any z values are dropped. newStructure opens each
     * structure before its appends, and closeStructure ends it with the source's closed flag.
     */
    public static GfxMutableArray createMutableInstance(GfxArray array, AffineTransform transform)
    {
        GfxMutableArray copy = GfxMutableArray.createEmptyArray();
        for (int s = 0; s < array.getStructureCount(); s++)
        {
            copy.newStructure();
            for (int i = 0; i < array.getValueCount(s); i++)
            {
                float[] point = {array.getXValueF(s, i), array.getYValueF(s, i)};
                // Transforms one point in place, writing the result back over the same two-element
                // array.
                transform.transform(point, 0, point, 0, 1);
                copy.appendValue2F(point[0], point[1]);
            }
            copy.closeStructure(array.isClosed(s));
        }
        return copy;
    }

    /**
     * Returns the mutable copy typed as the read-only interface.
     */
    public static GfxArray createTransformedInstance(GfxArray array, AffineTransform transform)
    {
        return createMutableInstance(array, transform);
    }
    
    /**
     * The returned array already holds one open structure.
     */
    public static GfxMutableArray createEmptySingleStructureArrayF()
    {
        GfxMutableArray array = GfxMutableArray.createEmptyArray();
        array.newStructure();
        return array;
    }

    public static GfxMutableArray createSingleStructureArray(float[][] array, boolean closed)
    {
        // Builds a float single-structure array first, then copies it into mutable form.
        return GfxMutableArray.createMutableInstance(GfxArray.createSingleStructureArrayF(array, closed));
    }
}
