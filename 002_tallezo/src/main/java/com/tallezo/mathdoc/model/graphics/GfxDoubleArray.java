/*
 * Implements the GfxArray accessors over double[][] blocks laid out as [dimension][value],
 * fetching one structure at a time through getStructure0, which the two nested classes supply. The
 * double accessors read the stored rows directly. The float and int accessors cast those doubles,
 * so float results round to the nearest float and int results truncate toward zero.
 * MultiStructureArray keeps a double[][][] with one closed flag per structure, while
 * SingleStructureArray keeps one double[][] with one flag and accepts only structure 0.
 * getSubArray builds its results around the same row arrays, so a sub-array and this array share
 * data.
 */
package com.tallezo.mathdoc.model.graphics;

/**
 * GfxArray backed by double-precision data.
 */
abstract class GfxDoubleArray extends GfxArray {

    //  Array access functions, implemented with getStructure0

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getStructureDvv(int)
     */
    @Override
    public double[][] getStructureDvv(int structure) {
        // Hands back the stored block itself, not a copy, so a caller that writes into the result
        // changes this array's data.
        return getStructure0(structure);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getStructure2Dvv(int)
     */
    @Override
    public double[][] getStructure2Dvv(int structure) {
        // No 2D trimming happens here: the same block as getStructureDvv comes back, so with three
        // rows the Z row is included.
        return getStructure0(structure);
    }
    
    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getStructure3Dvv(int)
     */
    @Override
    public double[][] getStructure3Dvv(int structure) {
        // Also returns the stored block unchanged; with only X and Y rows the result has two rows,
        // not three.
        return getStructure0(structure);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getPoint2Dv(int, int)
     */
    @Override
    public double[] getPoint2Dv(int structure, int value) {
        double[][] data = getStructureDvv(structure);
        // Builds a fresh two-element array, so the point can be changed without touching the
        // stored data; X_DIM_INDEX is 0 and Y_DIM_INDEX is 1.
        return new double[] {
                data[X_DIM_INDEX][value],
                data[Y_DIM_INDEX][value]
        };
    }
    
    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getPoint3Dv(int, int)
     */
    @Override
    public double[] getPoint3Dv(int structure, int value) {
        double[][] data = getStructureDvv(structure);
        // Needs a Z row at index 2; on a structure with only X and Y rows this throws
        // ArrayIndexOutOfBoundsException.
        return new double[] {
                data[X_DIM_INDEX][value],
                data[Y_DIM_INDEX][value],
                data[Z_DIM_INDEX][value]
        };
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getDimensionDv(int, GfxDimension)
     */
    @Override
    public double[] getDimensionDv(int structure, GfxDimension dimension) {
        // The returned row is the stored one, shared with this array rather than copied.
        return getStructureDvv(structure)[dimension.getIndex()];
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getValueD(int, GfxDimension, int)
     */
    @Override
    public double getValueD(int structure, GfxDimension dimension, int value) {
        return getStructureDvv(structure)[dimension.getIndex()][value];
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getXValueD(int, int)
     */
    @Override
    public double getXValueD(int structure, int value) {
        return getStructureDvv(structure)[X_DIM_INDEX][value];
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getYValueD(int, int)
     */
    @Override
    public double getYValueD(int structure, int value) {
        return getStructureDvv(structure)[Y_DIM_INDEX][value];
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getZValueD(int, int)
     */
    @Override
    public double getZValueD(int structure, int value) {
        return getStructureDvv(structure)[Z_DIM_INDEX][value];
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getStructureFvv(int)
     */
    @Override
    public float[][] getStructureFvv(int structure) {
        double[][] dvv = getStructureDvv(structure);
        // Each row becomes a new float array of its own length, so ragged rows keep their lengths
        // and the result shares nothing with the stored data.
        float[][] fvv = new float[dvv.length][];
        for(int ii = 0; ii < dvv.length; ii++) {
            fvv[ii] = new float[dvv[ii].length];
            for(int jj = 0; jj < dvv[ii].length; jj++) {
                // The cast rounds to the nearest float; 0.1 becomes 0.1f, which widens back to
                // 0.10000000149011612.
                fvv[ii][jj] = (float)dvv[ii][jj];
            }
        }
        return fvv;
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getValueF(int, GfxDimension, int)
     */
    @Override
    public float getValueF(int structure, GfxDimension dimension, int value) {
        return (float)getValueD(structure, dimension, value);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getXValueF(int, int)
     */
    @Override
    public float getXValueF(int structure, int value) {
        return (float)getXValueD(structure, value);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getYValueF(int, int)
     */
    @Override
    public float getYValueF(int structure, int value) {
        return (float)getYValueD(structure, value);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getZValueF(int, int)
     */
    @Override
    public float getZValueF(int structure, int value) {
        return (float)getZValueD(structure, value);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getStructureIvv(int)
     */
    @Override
    public int[][] getStructureIvv(int structure) {
        double[][] dvv = getStructureDvv(structure);
        // Only the X and Y rows are converted, so the result always has two rows even when the
        // data has a Z row.
        int[] dimension0 = new int[dvv[X_DIM_INDEX].length];
        int[] dimension1 = new int[dvv[Y_DIM_INDEX].length];
        // The loop length comes from the X row, so the Y row must be at least as long or an
        // ArrayIndexOutOfBoundsException follows.
        for(int ii = 0; ii < dimension0.length; ii++) {
            // The int cast truncates toward zero: 2.7 becomes 2 and -2.7 becomes -2. NaN becomes
            // 0, and values beyond the int range clamp to Integer.MIN_VALUE or MAX_VALUE.
            dimension0[ii] = (int)dvv[X_DIM_INDEX][ii];
            dimension1[ii] = (int)dvv[Y_DIM_INDEX][ii];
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
        // Truncates toward zero like getStructureIvv, but any dimension, Z included, can be read
        // here.
        return (int)getValueD(structure, dimension, value);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getXValueI(int, int)
     */
    @Override
    public int getXValueI(int structure, int value) {
        return (int)getXValueD(structure, value);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getYValueI(int, int)
     */
    @Override
    public int getYValueI(int structure, int value) {
        return (int)getYValueD(structure, value);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getZValueI(int, int)
     */
    @Override
    public int getZValueI(int structure, int value) {
        return (int)getZValueD(structure, value);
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
        
        // A one-structure range becomes a SingleStructureArray wrapping the same rows, so it
        // reports one structure, addressed as index 0.
        if(fromStructure == toStructure) {
            gfxArray =
                new SingleStructureArray(getStructure0(fromStructure), isClosed(fromStructure));
        }
        else if(fromStructure == 0 && toStructure == getStructureCount() - 1) {
            // The full range returns this object itself rather than a new one; a one-structure
            // array is caught by the branch above, since from equals to.
            gfxArray = this;
        }
        else {
            // rangeCheck does not compare the two bounds, so from=2, to=1 gives length 0 and an
            // empty result, while from=3, to=1 gives length -1 and a NegativeArraySizeException.
            double[][][] data = new double[toStructure - fromStructure + 1][][];
            boolean[] closed = new boolean[toStructure - fromStructure + 1];
            
            for(int ss = fromStructure; ss <= toStructure; ss++) {
                // Shifts the indices to start at 0: for from=1, to=3, slots 0, 1 and 2 take
                // structures 1, 2 and 3 and their closed flags, sharing the rows.
                data[ss - fromStructure] = getStructure0(ss);
                closed[ss - fromStructure] = isClosed(ss);
            }
            gfxArray = new MultiStructureArray(data, closed);
        }
        
        return gfxArray;
        
    }

    //  Array data access helper function (implemented in subclasses)
    protected abstract double[][] getStructure0(int structure);
    
    //  Nested subclasses to implement the concrete functionality of the class
    protected static final class MultiStructureArray extends GfxDoubleArray {

        /**
         * Indexed as [structure][dimension][value]; the constructor keeps the caller's arrays as
         * given.
         */
        private double[][][] data;
        /**
         * Holds one closed flag per structure, read with the same index as data.
         */
        private boolean[] closed;

        public MultiStructureArray(double[][][] data, boolean[] closed) {
            this.data = data;
            this.closed = closed;
        }

        @Override
        protected double[][] getStructure0(int structure) {
            // An index outside the range throws ArrayIndexOutOfBoundsException from this array
            // access.
            return data[structure];
        }

        @Override
        public int getStructureCount() {
            // The count comes from data alone and does not depend on the length of closed.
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
            //  Uses the first dimension row of the given structure.
            return data[structure][0].length;
        }

        //  Optimized implementation of isClosed() for first structure
        @Override
        public boolean isClosed() {
            // If the closed array is empty, this throws ArrayIndexOutOfBoundsException.
            return isClosed(0);
        }

    }

    /**
     * Holds exactly one structure; getSubArray also creates this class when a range covers a
     * single structure.
     */
    protected static final class SingleStructureArray extends GfxDoubleArray {

        private double[][] data;
        private boolean closed;

        public SingleStructureArray(double[][] data, boolean closed) {
            this.data = data;
            this.closed = closed;
        }

        @Override
        protected double[][] getStructure0(int structure) {
            // Only index 0 exists, and any other index throws IndexOutOfBoundsException naming it,
            // so every shared accessor above fails the same way.
            if(structure == 0) {
                return data;
            }
            throw new IndexOutOfBoundsException("structure: " + structure);
        }

        @Override
        public int getStructureCount() {
            // Fixed at 1, so rangeCheck accepts only 0 for both bounds.
            return 1;
        }

        @Override
        public int getValueCount(int structure) {
            // Counts the first dimension row and never consults the structure argument, so any
            // index returns the same count.
            return data[0].length;
        }

        //  Another optimized implementation of isClosed() for first structure
        @Override
        public boolean isClosed() {
            // Reads the flag directly, without the index test in isClosed(int).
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
