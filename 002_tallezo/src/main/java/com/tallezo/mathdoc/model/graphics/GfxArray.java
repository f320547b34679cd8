package com.tallezo.mathdoc.model.graphics;

/**
 * Stores multi-dimensional coordinate data in arrays.
 * Each item in the array is stored and accessed using three different indices.
 * <br>
 * <br>First, the &quot;structure&quot; dimension allows the array to hold multiple
 * multi-value data structures in a single (possibly dynamically sized)
 * container. This is used, for example, to store a polyset containing several
 * polygons, each represented by a list of its vertices. For data that has only
 * one structure, the structure dimension is not used.
 * <br>
 * <br>Second, the &quot;dimension&quot; dimension allows multi-dimensional data
 * to be stored in a single container. This is used to store arrays of points
 * and points themselves (one-dimensional arrays of the values for the X and
 * Y dimensions), as well as arrays of colours. The dimension dimension is not
 * used in cases where the data is only conceptually two-dimensional; for
 * example, arrays of antialiasing values are two-dimensional (structure and
 * value), but we don&apos;t need to use a dimension dimension for such data.
 * <br>
 * <br>Finally, the &quot;value&quot; dimension holds the values that make up
 * the array.
 * <br>
 * <br>Each of these dimensions is 0-based, and data is stored in indexed arrays
 * in the order [structure][dimension][value].
 * <br>
 * <br>This class defines the behaviour necessary for the graphics
 * architecture to access the data stored in such an array.
 *
 */
public abstract class GfxArray {

    /**
     * Row indices into the [dimension] level of structure data, copied from GfxDimension: X is 0,
     * Y is 1 and Z is 2. The subclasses in this package index rows with these. A Z accessor on a
     * structure that has only X and Y rows throws ArrayIndexOutOfBoundsException.
     */
    public static final int X_DIM_INDEX = GfxDimension.X_DIMENSION.getIndex();
    public static final int Y_DIM_INDEX = GfxDimension.Y_DIMENSION.getIndex();
    public static final int Z_DIM_INDEX = GfxDimension.Z_DIMENSION.getIndex();

    //  Functions returning arrays

    /**
     * Returns a copy of all double-precision data for the specified structure
     * in an array addressed as by [dimension][value].
     *
     * @param structure The requested structure.
     * @return All data for the requested structure as a double-precision,
     *         2-dimensional array.
     */
    public abstract double[][] getStructureDvv(int structure);

    /**
     * Returns the number of dimensions of the values (2 or 3), 0 for an array with no structure.
     */
    public int getDimensionCount() {
        return getStructureCount() > 0 ? getStructureDvv(0).length : 0;
    }

    /**
     * Returns a copy of all 2D double-precision data for the specified
     * structure in a 2-dimensional array addressed as by [dimension][value].
     *
     * @param structure The requested structure.
     * @return All 2D data for the requested structure as a double-precision,
     *          2-dimensional array.
     */
    public abstract double[][] getStructure2Dvv(int structure);

    /**
     * Returns a copy of all 3D double-precision data for the specified
     * structure in a 2-dimensional array addressed as by [dimension][value].
     *
     * @param structure The requested structure.
     * @return All 3D data for the requested structure as a double-precision,
     *          2-dimensional array.
     */
    public abstract double[][] getStructure3Dvv(int structure);

    /**
     * Returns a 2D Point as a double-precision 1-dimensional array of 2
     * elements addressed as by [dimension]. The point is the specified value
     * in the specified structure.
     *
     * @param structure The requested structure.
     * @param value The requested value.
     * @return The specified Point, as an array.
     */
    public abstract double[] getPoint2Dv(int structure, int value);

    /**
     * Returns a 3D Point as a double-precision 1-dimensional array of 3
     * elements addressed as by [dimension]. The point is the specified value
     * in the specified structure.
     *
     * @param structure The requested structure.
     * @param value The requested value.
     * @return The specified Point, as an array.
     */
    public abstract double[] getPoint3Dv(int structure, int value);

    /**
     * Returns all data for the specified dimension in the specified structure
     * as a 1-dimensional, double-precision array addressed as by [value].
     *
     * @param structure The requested structure.
     * @param dimension The requested dimension.
     * @return All data for the specified dimension in the specified structure,
     *      as a 1-dimensional, double-precision array.
     */
    public abstract double[] getDimensionDv(int structure, GfxDimension dimension);

    /**
     * Returns a single double-precision value from the specified structure,
     * dimension, and value.
     *
     * @param structure The requested structure.
     * @param dimension The requested dimension.
     * @param value The requested value.
     * @return The requested value.
     */
    public abstract double getValueD(int structure, GfxDimension dimension, int value);

    /**
     * Returns a single double-precision value from the specified structure
     * and value, in the X dimension.
     *
     * @param structure The requested structure.
     * @param value The requested value.
     * @return The value at the specified index in the specified structure from
     *      the X dimension.
     */
    public abstract double getXValueD(int structure, int value);

    /**
     * Returns a single double-precision value from the specified structure
     * and value, in the Y dimension.
     *
     * @param structure The requested structure.
     * @param value The requested value.
     * @return The value at the specified index in the specified structure from
     *      the Y dimension.
     */
    public abstract double getYValueD(int structure, int value);

    /**
     * Returns a single double-precision value from the specified structure
     * and value, in the Z dimension.
     *
     * @param structure The requested structure.
     * @param value The requested value.
     * @return The value at the specified index in the specified structure from
     *      the Z dimension.
     */
    public abstract double getZValueD(int structure, int value);

    /**
     * Returns a copy of all single precision floating point data for the
     * specified structure in an array addressed as by [dimension][value].
     *
     * @param structure The requested structure.
     * @return All data for the requested structure as a single-precision,
     *         2-dimensional array.
     */
    public abstract float[][] getStructureFvv(int structure);

    /**
     * Returns a single single-precision floating point value from the
     * specified structure, dimension, and value.
     *
     * @param structure The requested structure.
     * @param dimension The requested dimension.
     * @param value The requested value.
     * @return The requested value.
     */
    public abstract float getValueF(int structure, GfxDimension dimension, int value);

    /**
     * Returns a single single-precision floating point value from the
     * specified structure and value, in the X dimension.
     *
     * @param structure The requested structure.
     * @param value The requested value.
     * @return The value at the specified index in the specified structure from
     *      the X dimension.
     */
    public abstract float getXValueF(int structure, int value);

    /**
     * Returns a single single-precision floating point value from the
     * specified structure and value, in the Y dimension.
     *
     * @param structure The requested structure.
     * @param value The requested value.
     * @return The value at the specified index in the specified structure from
     *      the Y dimension.
     */
    public abstract float getYValueF(int structure, int value);

    /**
     * Returns a single single-precision floating point value from the
     * specified structure and value, in the Z dimension.
     *
     * @param structure The requested structure.
     * @param value The requested value.
     * @return The value at the specified index in the specified structure from
     *      the Z dimension.
     */
    public abstract float getZValueF(int structure, int value);

    /**
     * Returns a copy of all integer data for the specified structure in an
     * array addressed as by [dimension][value].
     *
     * @param structure The requested structure.
     * @return All data for the requested structure as an integer,
     *         2-dimensional array.
     */
    public abstract int[][] getStructureIvv(int structure);

    /**
     * Returns a single integer value from the specified
     * structure, dimension, and value.
     *
     * @param structure The requested structure.
     * @param dimension The requested dimension.
     * @param value The requested value.
     * @return The requested value.
     */
    public abstract int getValueI(int structure, GfxDimension dimension, int value);

    /**
     * Returns a single integer value from the specified structure and value,
     * in the X dimension.
     *
     * @param structure The requested structure.
     * @param value The requested value.
     * @return The value at the specified index in the specified structure from
     *      the X dimension.
     */
    public abstract int getXValueI(int structure, int value);

    /**
     * Returns a single integer value from the specified structure and value,
     * in the Y dimension.
     *
     * @param structure The requested structure.
     * @param value The requested value.
     * @return The value at the specified index in the specified structure from
     *      the Y dimension.
     */
    public abstract int getYValueI(int structure, int value);

    /**
     * Returns a single integer value from the specified structure and value,
     * in the Z dimension.
     *
     * @param structure The requested structure.
     * @param value The requested value.
     * @return The value at the specified index in the specified structure from
     *      the Z dimension.
     */
    public abstract int getZValueI(int structure, int value);

    //  Functions returning arrays (without the structure parameter)
    //  Acts as if there was only one structure.

    /**
     * Returns a 2D Point as a double-precision 1-dimensional array of 2
     * elements addressed as by [dimension]. The point is the specified value
     * in the first (only) structure.
     *
     * @param value The requested value.
     * @return The specified 2D Point, as an array.
     */
    public final double[] getPoint2Dv(int value) {
        // Every shortcut below passes structure 0. On a single-structure array that is the only
        // valid index. On a multi-structure array they read only the first structure and ignore
        // the rest.
        return getPoint2Dv(0, value);
    }

    /**
     * Returns a 3D Point as a double-precision 1-dimensional array of 3
     * elements addressed as by [dimension]. The point is the specified value
     * in the first (only) structure.
     *
     * @param value The requested value.
     * @return The specified 3D Point, as an array.
     */
    public final double[] getPoint3Dv(int value) {
        // Needs a Z row in structure 0. With 2D data, the array types in this package throw
        // ArrayIndexOutOfBoundsException here.
        return getPoint3Dv(0, value);
    }

    /**
     * Returns all data for the specified dimension in the first (only)
     * structure as a 1-dimensional, double-precision array addressed as by
     * [value].
     *
     * @param dimension The requested dimension.
     * @return All data for the specified dimension in the first (only)
     *      structure, as a 1-dimensional, double-precision array.
     */
    public final double[] getDimensionDv(GfxDimension dimension) {
        // Whether the returned row is live depends on the backing type. The double-backed array
        // returns its own row, so writes to it change the array. The float- and int-backed arrays
        // return a new copy.
        return getDimensionDv(0, dimension);
    }

    /**
     * Returns a single double-precision value from the first (only)
     * structure, dimension, and value.
     *
     * @param dimension The requested dimension.
     * @param value The requested value.
     * @return The requested value.
     */
    public final double getValueD(GfxDimension dimension, int value) {
        // Double results are exact for float- and int-backed arrays, because both widen to double
        // without loss.
        return getValueD(0, dimension, value);
    }

    /**
     * Returns a single double-precision value from the first (only) structure
     * and the specified value, in the X dimension.
     *
     * @param value The requested value.
     * @return The value at the specified index in the first (only) structure
     *      from the X dimension.
     */
    public final double getXValueD(int value) {
        return getXValueD(0, value);
    }

    /**
     * Returns a single double-precision value from the first (only) structure
     * and the specified value, in the Y dimension.
     *
     * @param value The requested value.
     * @return The value at the specified index in the first (only) structure
     *      from the Y dimension.
     */
    public final double getYValueD(int value) {
        return getYValueD(0, value);
    }

    /**
     * Returns a single double-precision value from the first (only) structure
     * and the specified value, in the Z dimension.
     *
     * @param value The requested value.
     * @return The value at the specified index in the first (only) structure
     *      from the Z dimension.
     */
    public final double getZValueD(int value) {
        return getZValueD(0, value);
    }

    /**
     * Returns a single single-precision floating point value from the first
     * (only) structure, dimension, and value.
     *
     * @param dimension The requested dimension.
     * @param value The requested value.
     * @return The requested value.
     */
    public final float getValueF(GfxDimension dimension, int value) {
        // The value is narrowed when the backing type holds more precision than float. A double
        // 0.1 becomes 0.1f, and an int 16777217 becomes 16777216.0f, since float is exact only up
        // to 2^24.
        return getValueF(0, dimension, value);
    }

    /**
     * Returns a single single-precision floating point value from the first
     * (only) structure and the specified value, in the X dimension.
     *
     * @param value The requested value.
     * @return The value at the specified index in the first (only) structure
     *      from the X dimension.
     */
    public final float getXValueF(int value) {
        return getXValueF(0, value);
    }

    /**
     * Returns a single single-precision floating point value from the first
     * (only) structure and the specified value, in the Y dimension.
     *
     * @param value The requested value.
     * @return The value at the specified index in the first (only) structure
     *      from the Y dimension.
     */
    public final float getYValueF(int value) {
        return getYValueF(0, value);
    }

    /**
     * Returns a single single-precision floating point value from the first
     * (only) structure and the specified value, in the Z dimension.
     *
     * @param value The requested value.
     * @return The value at the specified index in the first (only) structure
     *      from the Z dimension.
     */
    public final float getZValueF(int value) {
        return getZValueF(0, value);
    }

    /**
     * Returns a single integer value from the first (only) structure,
     * dimension, and value.
     *
     * @param dimension The requested dimension.
     * @param value The requested value.
     * @return The requested value.
     */
    public final int getValueI(GfxDimension dimension, int value) {
        // Double- and float-backed arrays cast to int, which truncates toward zero. For example,
        // 2.9 gives 2, -2.9 gives -2 and NaN gives 0, and values beyond the int range clamp to
        // Integer.MAX_VALUE or Integer.MIN_VALUE.
        return getValueI(0, dimension, value);
    }

    /**
     * Returns a single integer value from the first (only) structure and the
     * specified value, in the X dimension.
     *
     * @param value The requested value.
     * @return The value at the specified index in the first (only) structure
     *      from the X dimension.
     */
    public final int getXValueI(int value) {
        return getXValueI(0, value);
    }

    /**
     * Returns a single integer value from the first (only) structure and the
     * specified value, in the Y dimension.
     *
     * @param value The requested value.
     * @return The value at the specified index in the first (only) structure
     *      from the Y dimension.
     */
    public final int getYValueI(int value) {
        return getYValueI(0, value);
    }

    /**
     * Returns a single integer value from the first (only) structure and the
     * specified value, in the Z dimension.
     *
     * @param value The requested value.
     * @return The value at the specified index in the first (only) structure
     *      from the Z dimension.
     */
    public final int getZValueI(int value) {
        return getZValueI(0, value);
    }

    //  Basic information about the array.

    /**
     * Returns the number of structures represented by this array.
     * @return The number of structures represented by this array.
     */
    public abstract int getStructureCount();

    /**
     * Returns the number of value entries in the specified
     * structure.
     * @param structure The requested structure.
     * @return The number of value entries in the requested structure.
     */
    public abstract int getValueCount(int structure);

    /**
     * Returns whether the specified structure is representative of the outline
     * of a closed shape. This can be used, for example, to prevent a connecting
     * line from being drawn between the first and last points, where the
     * polyset these points form represents through lines that need to remain
     * disconnected.
     *
     * @param structure The requested structure.
     * @return True if and only if the specified structure is representative
     *      of the outline of a closed shape.
     */
    public abstract boolean isClosed(int structure);

    /**
     * Returns whether the shape represented by the first (only) structure is
     * a closed shape. This is equivalent to calling isClosed(0).
     *
     * @return True if and only if the shape represented by the first (only)
     *      structure is a closed shape.
     */
    public boolean isClosed() {
        // Every subclass in this package overrides this. The multi-structure versions throw when
        // there is no structure 0.
        return isClosed(0);
    }

    //  Array manipulation functions.

    /**
     * Returns a new GfxArray object of the same type as this object, containing
     * the specified subarray of this object.
     *
     * @param structure The requested structure.
     * @return The specified subarray of this object as a new GfxArray object.
     */
    public final GfxArray getSubArray(int structure) {
        // In the array types in this package, a one-structure range always produces a new
        // SingleStructureArray. It shares the same row arrays and is never this object, even when
        // the array has one structure.
        return getSubArray(structure, structure);
    }

    /**
     * Returns a new GfxArray object of the same type as this object, containing
     * the specified subarray of this object.
     *
     * @param fromStructure The beginning of the requested range (inclusive).
     * @param toStructure The end of the requested range (inclusive).
     * @return The specified subarray of this object as a new GfxArray object.
     */
    public abstract GfxArray getSubArray(int fromStructure, int toStructure);

    /**
     * A utility function for testing structure range parameters in subarray
     * calls. Both parameters must be within the range of structures in the array.
     *
     * @param fromStructure The beginning of the requested range (inclusive).
     * @param toStructure The end of the requested range (inclusive).
     */
    protected final void rangeCheck(int fromStructure, int toStructure) {
        // Each bound is checked against [0, structure count) on its own, and the two bounds are
        // not compared with each other here. With 3 structures, from=1, to=3 throws. An array with
        // no structures rejects every call.
        if (fromStructure < 0 || fromStructure >= getStructureCount() ||
            toStructure < 0 || toStructure >= getStructureCount()) {

            // This is the same exception type the single-structure arrays throw for a bad
            // structure index, so callers can catch one type for both.
            throw new IndexOutOfBoundsException(
                "subarray index out of range: from=" + fromStructure + ", to=" + toStructure

            );

        }

    }

    //  Array creation functions

    /**
     * Returns a new GfxArray object (of the appropriate type) containing the
     * specified data.
     *
     * @param data The data to be contained in the GfxArray. The data array is
     *          refereced by the new GfxArray, not copied.
     * @param closed The "closed state" of each structure in the GfxArray.
     * @return A new GfxArray representing the provided data.
     */
    public static GfxArray createMultiStructureArrayD(double[][][] data, boolean[] closed) {
        // closed is kept by reference as well. isClosed(s) reads closed[s], so closed needs at
        // least as many entries as data has structures.
        return new GfxDoubleArray.MultiStructureArray(data, closed);
    }

    /**
     * Returns a new GfxArray object (of the appropriate type) containing the
     * specified data. This array is a single structure array (only 1
     * structure).
     *
     * @param data The data to be contained in the GfxArray. The data array is
     *          refereced by the new GfxArray, not copied.
     * @param closed True if and only if the single structure is a closed shape.
     * @return A new GfxArray representing the provided data.
     */
    public static GfxArray createSingleStructureArrayD(double[][] data, boolean closed) {
        // getValueCount reads data[0].length, so the X row must exist even for a shape with no
        // values.
        return new GfxDoubleArray.SingleStructureArray(data, closed);
    }

    /**
     * Returns a new GfxArray object (of the appropriate type) containing the
     * specified data.
     *
     * @param data The data to be contained in the GfxArray. The data array is
     *          refereced by the new GfxArray, not copied.
     * @param closed The "closed state" of each structure in the GfxArray.
     * @return A new GfxArray representing the provided data.
     */
    public static GfxArray createMultiStructureArrayF(float[][][] data, boolean[] closed) {
        // Like the double version, both arrays are kept by reference, and closed must cover every
        // structure in data.
        return new GfxFloatArray.MultiStructureArray(data, closed);
    }

    /**
     * Returns a new GfxArray object (of the appropriate type) containing the
     * specified data. This array is a single structure array (only 1
     * structure).
     *
     * @param data The data to be contained in the GfxArray. The data array is
     *          refereced by the new GfxArray, not copied.
     * @param closed True if and only if the single structure is a closed shape.
     * @return A new GfxArray representing the provided data.
     */
    public static GfxArray createSingleStructureArrayF(float[][] data, boolean closed) {
        // Values are read as float and widened exactly when doubles are requested. getValueCount
        // reads data[0], so the X row must exist.
        return new GfxFloatArray.SingleStructureArray(data, closed);
    }

    /**
     * Returns a new GfxArray object (of the appropriate type) containing the
     * specified data.
     *
     * @param data The data to be contained in the GfxArray. The data array is
     *          refereced by the new GfxArray, not copied.
     * @param closed The "closed state" of each structure in the GfxArray.
     * @return A new GfxArray representing the provided data.
     */
    public static GfxArray createMultiStructureArrayI(int[][][] data, boolean[] closed) {
        // Both arrays are kept by reference, and closed must cover every structure. Converting to
        // float rounds ints above 2^24.
        return new GfxIntArray.MultiStructureArray(data, closed);
    }

    /**
     * Returns a new GfxArray object (of the appropriate type) containing the
     * specified data. This array is a single structure array (only 1
     * structure).
     *
     * @param data The data to be contained in the GfxArray. The data array is
     *          refereced by the new GfxArray, not copied.
     * @param closed True if and only if the single structure is a closed shape.
     * @return A new GfxArray representing the provided data.
     */
    public static GfxArray createSingleStructureArrayI(int[][] data, boolean closed) {
        // getValueCount reads data[0], so the X row must exist. Converting to double is exact for
        // every int.
        return new GfxIntArray.SingleStructureArray(data, closed);
    }

}
