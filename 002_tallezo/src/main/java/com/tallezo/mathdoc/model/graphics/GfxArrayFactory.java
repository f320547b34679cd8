package com.tallezo.mathdoc.model.graphics;

import java.awt.geom.AffineTransform;

/**
 * A factory for creating GfxArray instances.
 */
public final class GfxArrayFactory
{   
    /**
     * closed carries one flag per structure; the single-structure forms take a single flag.
     */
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
        // Only GfxAbstractArray subclasses can be copied. Other GfxArray types get
        // IllegalArgumentException, and subclasses that do not override createMutableCopy throw
        // UnsupportedOperationException.
        if (!(array instanceof GfxAbstractArray))
        {
            throw new IllegalArgumentException("array is not GfxAbstractArray -- not implemented");
        }
        return ((GfxAbstractArray) array).createMutableCopy();
    }

    public static GfxMutableArray createMutableInstance(GfxArray array, AffineTransform transform)
    {
        if (!(array instanceof GfxAbstractArray))
        {
            throw new IllegalArgumentException("array is not GfxAbstractArray -- not implemented");
        }
        return ((GfxAbstractArray) array).createMutableCopy(transform);
    }

    public static GfxArray createTransformedInstance(GfxArray array, AffineTransform transform)
    {
        if (!(array instanceof GfxAbstractArray))
        {
            throw new IllegalArgumentException("array is not GfxAbstractArray -- not implemented");
        }

        // Same as createMutableInstance with a transform, but typed as GfxArray.
        return ((GfxAbstractArray) array).createMutableCopy(transform);
    }
    
    /**
     * Mutable single-structure float array holding no values yet.
     */
    public static GfxMutableArray createEmptySingleStructureArrayF()
    {
        return new GfxFloatArray.MutableSingleStructureArray();
    }

    public static GfxMutableArray createSingleStructureArray(float[][] array, boolean closed)
    {
        return new GfxFloatArray.MutableSingleStructureArray(array, closed);
    }
}
