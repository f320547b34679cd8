/*
 * Implements the GfxArray accessors over float[][] blocks laid out as [dimension][value], reached
 * one structure at a time through getStructure0 from the nested MultiStructureArray and
 * SingleStructureArray. The float accessors read the stored rows directly. The double accessors
 * widen those floats exactly, and the int accessors truncate them toward zero. Whole-structure
 * double and int results, and single-dimension double results, are new arrays, but getStructureFvv
 * returns the stored block itself. getSubArray wraps the same row arrays in new objects, or
 * returns this object when the range covers every structure.
 */
package com.tallezo.mathdoc.model.graphics;

/**
 * GfxArray backed by single-precision floating point data.
 *
 */
abstract class GfxFloatArray extends GfxArray {

    //  Array access functions, implemented with getStructure0

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getStructureDvv(int)
     */
    @Override
    public double[][] getStructureDvv(int structure) {
        // Starts from the stored float block and copies every row into a new double row of the
        // same length, so ragged rows survive and the result can be changed freely.
        float[][] fvv = getStructureFvv(structure);
        double[][] dvv = new double[fvv.length][];
        for(int ii = 0; ii < fvv.length; ii++) {
            dvv[ii] = new double[fvv[ii].length];
            for(int jj = 0; jj < fvv[ii].length; jj++) {
                // Widening float to double is exact, so 0.1f becomes 0.10000000149011612, not 0.1.
                dvv[ii][jj] = fvv[ii][jj];
            }
        }
        return dvv;
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getStructure2Dvv(int)
     */
    @Override
    public double[][] getStructure2Dvv(int structure) {
        // Returns the same full copy as getStructureDvv, and the row count follows the stored
        // data.
        return getStructureDvv(structure);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getStructure3Dvv(int)
     */
    @Override
    public double[][] getStructure3Dvv(int structure) {
        return getStructureDvv(structure);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getPoint2Dv(int, int)
     */
    @Override
    public double[] getPoint2Dv(int structure, int value) {
        // Each coordinate goes through its own getXValueD or getYValueD call, so getStructure0
        // runs once per coordinate rather than once per point.
        return new double[] {
                getXValueD(structure, value),
                getYValueD(structure, value)
        };
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getPoint3Dv(int, int)
     */
    @Override
    public double[] getPoint3Dv(int structure, int value) {
        // Needs a Z row; with only X and Y rows, getZValueF throws ArrayIndexOutOfBoundsException.
        return new double[] {
                getXValueD(structure, value),
                getYValueD(structure, value),
                getZValueD(structure, value)
        };
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getDimensionDv(int, GfxDimension)
     */
    @Override
    public double[] getDimensionDv(int structure, GfxDimension dimension) {
        float[][] fvv = getStructureFvv(structure);
        // Copies only the requested row; index 2 on data with only X and Y rows throws
        // ArrayIndexOutOfBoundsException.
        double[] dv = new double[fvv[dimension.getIndex()].length];
        for(int ii = 0; ii < dv.length; ii++) {
            dv[ii] = fvv[dimension.getIndex()][ii];
        }
        return dv;
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getValueD(int, GfxDimension, int)
     */
    @Override
    public double getValueD(int structure, GfxDimension dimension, int value) {
        // Widened from getValueF, so the double equals the stored float exactly.
        return getValueF(structure, dimension, value);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getXValueD(int, int)
     */
    @Override
    public double getXValueD(int structure, int value) {
        return getXValueF(structure, value);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getYValueD(int, int)
     */
    @Override
    public double getYValueD(int structure, int value) {
        return getYValueF(structure, value);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getZValueD(int, int)
     */
    @Override
    public double getZValueD(int structure, int value) {
        return getZValueF(structure, value);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getStructureFvv(int)
     */
    @Override
    public float[][] getStructureFvv(int structure) {
        // Returns the stored block itself, so writes through the result change this array's data.
        return getStructure0(structure);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getValueF(int, GfxDimension, int)
     */
    @Override
    public float getValueF(int structure, GfxDimension dimension, int value) {
        // The float accessors index the stored rows without copying, and the double and int
        // accessors are built on them.
        return getStructure0(structure)[dimension.getIndex()][value];
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getXValueF(int, int)
     */
    @Override
    public float getXValueF(int structure, int value) {
        return getStructure0(structure)[X_DIM_INDEX][value];
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getYValueF(int, int)
     */
    @Override
    public float getYValueF(int structure, int value) {
        return getStructure0(structure)[Y_DIM_INDEX][value];
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getZValueF(int, int)
     */
    @Override
    public float getZValueF(int structure, int value) {
        return getStructure0(structure)[Z_DIM_INDEX][value];
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getStructureIvv(int)
     */
    @Override
    public int[][] getStructureIvv(int structure) {
        float[][] fvv = getStructureFvv(structure);
        // Only the X and Y rows are converted, so the result has two rows even for data with a Z
        // row.
        int[] dimension0 = new int[fvv[X_DIM_INDEX].length];
        int[] dimension1 = new int[fvv[Y_DIM_INDEX].length];
        // The loop length is taken from the X row, so the Y row must be at least as long as the X
        // row.
        for(int ii = 0; ii < dimension0.length; ii++) {
            // Truncates toward zero: 3.9f becomes 3 and -3.9f becomes -3, while NaN becomes 0.
            dimension0[ii] = (int)fvv[X_DIM_INDEX][ii];
            dimension1[ii] = (int)fvv[Y_DIM_INDEX][ii];
        }
        return new int[][] {
                dimension0,
                dimension1
        };
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getValueI(int, GfxDimension, int)
     */
    @Override
    public int getValueI(int structure, GfxDimension dimension, int value) {
        // Truncates like getStructureIvv, but the Z row can be read here as well.
        return (int)getValueF(structure, dimension, value);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getXValueI(int, int)
     */
    @Override
    public int getXValueI(int structure, int value) {
        return (int)getXValueF(structure, value);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getYValueI(int, int)
     */
    @Override
    public int getYValueI(int structure, int value) {
        return (int)getYValueF(structure, value);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getZValueI(int, int)
     */
    @Override
    public int getZValueI(int structure, int value) {
        return (int)getZValueF(structure, value);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getSubArray(int, int)
     */
    @Override
    public GfxArray getSubArray(int fromStructure, int toStructure) {
        //  Range check
        rangeCheck(fromStructure, toStructure);
        
        //  Create the subarray
        GfxArray gfxArray = null;
        
        // A single-structure range becomes a SingleStructureArray over the same rows, addressed
        // afterwards as structure 0.
        if(fromStructure == toStructure) {
            gfxArray =
                new SingleStructureArray(getStructure0(fromStructure), isClosed(fromStructure));
        }
        else if(fromStructure == 0 && toStructure == getStructureCount() - 1) {
            // The full range returns this very object, not a copy; a one-structure array never
            // reaches here, because from equals to.
            gfxArray = this;
        }
        else {
            // The bounds are not ordered by rangeCheck: from=2, to=1 yields an empty array, and
            // from=3, to=1 a NegativeArraySizeException.
            float[][][] data = new float[toStructure - fromStructure + 1][][];
            boolean[] closed = new boolean[toStructure - fromStructure + 1];
            
            for(int ss = fromStructure; ss <= toStructure; ss++) {
                // For from=1, to=3, new slots 0 to 2 hold structures 1 to 3 and their flags, with
                // the rows shared.
                data[ss - fromStructure] = getStructure0(ss);
                closed[ss - fromStructure] = isClosed(ss);
            }
            gfxArray = new MultiStructureArray(data, closed);
        }
        
        return gfxArray;
        
    }

    //  Array data access helper function (implemented in subclasses)
    protected abstract float[][] getStructure0(int structure);

    //  Nested subclasses to implement the concrete functionality of the class
    protected static final class MultiStructureArray extends GfxFloatArray {

        /**
         * Indexed as [structure][dimension][value] and kept exactly as the caller passed it.
         */
        private float[][][] data;
        /**
         * Closed flags, indexed like the outer level of data.
         */
        private boolean[] closed;

        public MultiStructureArray(float[][][] data, boolean[] closed) {
            this.data = data;
            this.closed = closed;
        }

        @Override
        protected float[][] getStructure0(int structure) {
            // A bad index surfaces as ArrayIndexOutOfBoundsException from this access.
            return data[structure];
        }

        @Override
        public int getStructureCount() {
            // Depends only on data, not on the length of closed.
            return data.length;
        }

        @Override
        public boolean isClosed(int structure) {
            return closed[structure];
        }

        /**
         * With a structure index out of range, or no dimension rows, this throws
         * ArrayIndexOutOfBoundsException.
         */
        @Override
        public int getValueCount(int structure) {
            //  Uses the requested structure, so each structure reports its own value count.
            return data[structure][0].length;
        }

        //  Optimized implementation of isClosed() for first structure
        @Override
        public boolean isClosed() {
            // An empty closed array makes this throw ArrayIndexOutOfBoundsException.
            return isClosed(0);
        }

    }

    /**
     * Wraps one structure and rejects every other index.
     */
    protected static final class SingleStructureArray extends GfxFloatArray {

        private float[][] data;
        private boolean closed;

        public SingleStructureArray(float[][] data, boolean closed) {
            this.data = data;
            this.closed = closed;
        }

        @Override
        protected float[][] getStructure0(int structure) {
            // Any index but 0 throws IndexOutOfBoundsException with the index in its message, and
            // every accessor above inherits that check.
            if(structure == 0) {
                return data;
            }
            throw new IndexOutOfBoundsException("structure: " + structure);
        }

        @Override
        public int getStructureCount() {
            // Always 1, so rangeCheck lets only 0 through for both bounds.
            return 1;
        }

        @Override
        public int getValueCount(int structure) {
            // Counts the first dimension row and does not look at the structure argument.
            return data[0].length;
        }

        //  Another optimized implementation of isClosed() for first structure
        @Override
        public boolean isClosed() {
            // Returns the flag without the index test that isClosed(int) performs.
            return closed;
        }

        @Override
        public boolean isClosed(int structure) {
            if(structure == 0) {
                return closed;
            }
            throw new IndexOutOfBoundsException("structure: " + structure);
        }

    }

}
