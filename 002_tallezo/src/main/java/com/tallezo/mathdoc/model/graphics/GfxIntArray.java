/*
 * Implements the GfxArray accessors over int[][] blocks laid out as [dimension][value], reached
 * one structure at a time through getStructure0 from the nested MultiStructureArray and
 * SingleStructureArray. The int accessors read the stored rows directly. The double and float
 * accessors widen those ints, which is exact for double but can round for float once the magnitude
 * passes 2^24. getStructureIvv hands back the stored block, while the double and float structure
 * and dimension results are new arrays. getSubArray reuses the same row arrays in new wrappers, or
 * returns this object when the range covers every structure.
 */
package com.tallezo.mathdoc.model.graphics;

/**
 * GfxArray backed by integer data.
 *
 */
abstract class GfxIntArray extends GfxArray {

    //  Array access functions, implemented with getStructure0

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getStructureDvv(int)
     */
    @Override
    public double[][] getStructureDvv(int structure) {
        // Copies every stored row into a new double row of the same length; each value is exact,
        // since every int fits in a double.
        int[][] ivv = getStructureIvv(structure);
        double[][] dvv = new double[ivv.length][];
        for(int ii = 0; ii < ivv.length; ii++) {
            dvv[ii] = new double[ivv[ii].length];
            for(int jj = 0; jj < ivv[ii].length; jj++) {
                dvv[ii][jj] = ivv[ii][jj];
            }
        }
        return dvv;
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getStructure2Dvv(int)
     */
    @Override
    public double[][] getStructure2Dvv(int structure) {
        // Unlike the double-backed case, this returns a new copy built by getStructureDvv, with as
        // many rows as the stored data.
        return getStructureDvv(structure);
    }
    
    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getStructure3Dvv(int)
     */
    @Override
    public double[][] getStructure3Dvv(int structure) {
        // Returns the same new copy as getStructure2Dvv, without adding or dropping rows.
        return getStructureDvv(structure);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getPoint2Dv(int, int)
     */
    @Override
    public double[] getPoint2Dv(int structure, int value) {
        // Reads X and Y through separate getXValueD and getYValueD calls, each widening one stored
        // int.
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
        // Needs a Z row; on data with only X and Y rows, getZValueI throws
        // ArrayIndexOutOfBoundsException.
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
        int[][] ivv = getStructureIvv(structure);
        // Copies only the requested row into a new double array; a dimension index beyond the
        // stored rows throws.
        double[] dv = new double[ivv[dimension.getIndex()].length];
        for(int ii = 0; ii < dv.length; ii++) {
            dv[ii] = ivv[dimension.getIndex()][ii];
        }
        return dv;
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getValueD(int, GfxDimension, int)
     */
    @Override
    public double getValueD(int structure, GfxDimension dimension, int value) {
        // Widened from getValueI with no loss.
        return getValueI(structure, dimension, value);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getXValueD(int, int)
     */
    @Override
    public double getXValueD(int structure, int value) {
        return getXValueI(structure, value);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getYValueD(int, int)
     */
    @Override
    public double getYValueD(int structure, int value) {
        return getYValueI(structure, value);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getZValueD(int, int)
     */
    @Override
    public double getZValueD(int structure, int value) {
        return getZValueI(structure, value);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getStructureFvv(int)
     */
    @Override
    public float[][] getStructureFvv(int structure) {
        // Builds new float rows of matching length; large values can round here, so 16777217
        // becomes 16777216.0f.
        int[][] ivv = getStructureIvv(structure);
        float[][] fvv = new float[ivv.length][];
        for(int ii = 0; ii < ivv.length; ii++) {
            fvv[ii] = new float[ivv[ii].length];
            for(int jj = 0; jj < ivv[ii].length; jj++) {
                fvv[ii][jj] = ivv[ii][jj];
            }
        }
        return fvv;
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getValueF(int, GfxDimension, int)
     */
    @Override
    public float getValueF(int structure, GfxDimension dimension, int value) {
        // The widening from int to float can round exactly as getStructureFvv does.
        return getValueI(structure, dimension, value);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getXValueF(int, int)
     */
    @Override
    public float getXValueF(int structure, int value) {
        return getXValueI(structure, value);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getYValueF(int, int)
     */
    @Override
    public float getYValueF(int structure, int value) {
        return getYValueI(structure, value);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getZValueF(int, int)
     */
    @Override
    public float getZValueF(int structure, int value) {
        return getZValueI(structure, value);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getStructureIvv(int)
     */
    @Override
    public int[][] getStructureIvv(int structure) {
        // Returns the stored block itself, so writes through the result change this array's data.
        return getStructure0(structure);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getValueI(int, GfxDimension, int)
     */
    @Override
    public int getValueI(int structure, GfxDimension dimension, int value) {
        // The int accessors index the stored rows without copying, and the double and float
        // accessors are built on them.
        return getStructure0(structure)[dimension.getIndex()][value];
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getXValueI(int, int)
     */
    @Override
    public int getXValueI(int structure, int value) {
        return getStructure0(structure)[X_DIM_INDEX][value];
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getYValueI(int, int)
     */
    @Override
    public int getYValueI(int structure, int value) {
        return getStructure0(structure)[Y_DIM_INDEX][value];
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.graphics.GfxArray#getZValueI(int, int)
     */
    @Override
    public int getZValueI(int structure, int value) {
        return getStructure0(structure)[Z_DIM_INDEX][value];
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
        
        // A one-structure range becomes a SingleStructureArray around the same rows, addressed
        // afterwards as index 0.
        if(fromStructure == toStructure) {
            gfxArray =
                new SingleStructureArray(getStructure0(fromStructure), isClosed(fromStructure));
        }
        else if(fromStructure == 0 && toStructure == getStructureCount() - 1) {
            // Covering all structures returns this object unchanged; a one-structure array is
            // handled above, because from equals to.
            gfxArray = this;
        }
        else {
            // With reversed bounds, which rangeCheck lets through, from=2, to=1 yields an empty
            // array and from=3, to=1 throws NegativeArraySizeException.
            int[][][] data = new int[toStructure - fromStructure + 1][][];
            boolean[] closed = new boolean[toStructure - fromStructure + 1];
            
            for(int ss = fromStructure; ss <= toStructure; ss++) {
                // For from=2, to=4, new slots 0, 1 and 2 receive structures 2, 3 and 4 with their
                // closed flags, sharing the rows.
                data[ss - fromStructure] = getStructure0(ss);
                closed[ss - fromStructure] = isClosed(ss);
            }
            gfxArray = new MultiStructureArray(data, closed);
        }
        
        return gfxArray;
        
    }

    //  Array data access helper function (implemented in subclasses)
    protected abstract int[][] getStructure0(int structure);

    //  Nested subclasses to implement the concrete functionality of the class
    protected static final class MultiStructureArray extends GfxIntArray {

        /**
         * Indexed as [structure][dimension][value], held as the caller passed it.
         */
        private int[][][] data;
        /**
         * One flag per structure, indexed like the outer level of data.
         */
        private boolean[] closed;

        public MultiStructureArray(int[][][] data, boolean[] closed) {
            this.data = data;
            this.closed = closed;
        }

        @Override
        protected int[][] getStructure0(int structure) {
            // An out-of-range index throws ArrayIndexOutOfBoundsException from this access.
            return data[structure];
        }

        @Override
        public int getStructureCount() {
            // Taken from data alone, whatever the length of closed.
            return data.length;
        }

        @Override
        public boolean isClosed(int structure) {
            return closed[structure];
        }

        /**
         * Reads the X row length of the given structure. With no such structure, or no dimension
         * rows, this throws ArrayIndexOutOfBoundsException.
         */
        @Override
        public int getValueCount(int structure) {
            //  Uses the requested structure, so each structure reports its own value count.
            return data[structure][0].length;
        }

        //  Optimized implementation of isClosed() for first structure
        @Override
        public boolean isClosed() {
            // Throws ArrayIndexOutOfBoundsException if the closed array is empty.
            return isClosed(0);
        }

    }

    /**
     * Wraps a single structure; getSubArray creates it for one-structure ranges.
     */
    protected static final class SingleStructureArray extends GfxIntArray {

        private int[][] data;
        private boolean closed;

        public SingleStructureArray(int[][] data, boolean closed) {
            this.data = data;
            this.closed = closed;
        }

        @Override
        protected int[][] getStructure0(int structure) {
            // Only index 0 is valid, and every other index throws IndexOutOfBoundsException naming
            // it, which all the shared accessors inherit.
            if(structure == 0) {
                return data;
            }
            throw new IndexOutOfBoundsException("structure: " + structure);
        }

        @Override
        public int getStructureCount() {
            // Always 1, so rangeCheck accepts only 0 for both bounds.
            return 1;
        }

        @Override
        public int getValueCount(int structure) {
            // Counts the first dimension row; the structure argument is not read.
            return data[0].length;
        }

        //  Another optimized implementation of isClosed() for first structure
        @Override
        public boolean isClosed() {
            // Returns the flag directly, skipping the index test in isClosed(int).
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
