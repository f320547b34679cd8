package com.tallezo.mathdoc.model.graphics;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.BitSet;

/**
 * A class to incrementally build GfxArray objects.
 * The most efficient mechanism for accessing attributes
 * is via arrays. To allow clients to construct very large
 * data arrays efficiently, we use a mutable class that can
 * be converted to a GfxArray object when construction is 
 * complete.
 */
public abstract class GfxMutableArray extends GfxArray {

    /**
     * Creates a mutable copy of the given GfxArray: the same structures, values (as floats) and
     * closed flags.
     *  
     * @param array the array to take initial values from.
     * @return the copy. 
     */
    public static GfxMutableArray createMutableInstance( GfxArray array ) {
        GfxMutableArray ret = createEmptyArray();
        for ( int s = 0; s < array.getStructureCount(); s++ ) {
            ret.newStructure();
            for ( int i = 0; i < array.getValueCount( s ); i++ ) {
                ret.appendValue2F( array.getXValueF( s, i ), array.getYValueF( s, i ) );
            }
            ret.closeStructure( array.isClosed( s ) );
        }
        return ret;
    }
    
    /**
     * Creates an empty 2D mutable array.
     * 
     * @return the new, empty array. 
     */
    public static GfxMutableArray createEmptyArray() {
        // The returned array has no structures. Call newStructure before any append or
        // closeStructure that acts on the current structure.
        return new ArrayListMutableArray();
    }
    
    /**
     * Appends a value to the 2D array at the specified
     * structure. The format of the value is determined 
     * by the initial structure.
     * @param structure the structure to append the value to.
     * @param x the x-value.
     * @param y the y-value.
     */
    public abstract void appendValue2D( int structure, double x, double y );
    
    /**
     * Appends a value to the 2D array at the specified
     * structure. The format of the value is determined 
     * by the initial structure.
     * @param structure the structure to append the value to.
     * @param x the x-value.
     * @param y the y-value.
     */
    public abstract void appendValue2F( int structure, float x, float y );

    /**
     * Appends a value to the 2D array at the specified
     * structure. The format of the value is determined 
     * by the initial structure.
     * @param structure the structure to append the value to.
     * @param x the x-value.
     * @param y the y-value.
     */
    public abstract void appendValue2I( int structure, int x, int y );
    
    /**
     * Appends a value to the 2D array at the current
     * structure. The format of the value is determined 
     * by the initial structure.
     * @param x the x-value.
     * @param y the y-value.
     */
    public abstract void appendValue2D( double x, double y );
    
    /**
     * Appends a value to the 2D array at the current
     * structure. The format of the value is determined 
     * by the initial structure.
     * @param x the x-value.
     * @param y the y-value.
     */
    public abstract void appendValue2F( float x, float y );

    /**
     * Appends a value to the 2D array at the current
     * structure. The format of the value is determined 
     * by the initial structure.
     * @param x the x-value.
     * @param y the y-value.
     */
    public abstract void appendValue2I( int x, int y );
    
    
    /**
     * Updates the value of the array at the specified
     * structure and index. The current value at that
     * index, if any, is replaced.
     * @param structure the structure to update the value in.
     * @param index the index in the structure to update.
     * @param x the new x-value.
     * @param y the new y-value.
     */
    public abstract void setValue2D( int structure, int index, double x, double y );

    /**
     * Updates the value of the array at the specified
     * index in the first structure. The current value 
     * at that index, if any, is replaced.
     * @param index the index in the structure to update.
     * @param x the new x-value.
     * @param y the new y-value.
     */
    public abstract void setValue2D( int index, double x, double y );

    /**
     * Replaces a value of structure 0 with a float value.
     */
    public abstract void setValue2F( int index, float x, float y );

    /**
     * Removes count values of the structure, starting at index.
     */
    public abstract void deleteValue( int structure, int index, int count );
    
    /**
     * Commits the contents of this array to an equivalent
     * instance of GfxArray backed by a double[][] array. 
     * 
     * @return the new, immutable array.
     */
    public abstract GfxArray commitToDoubleArray();

    /**
     * Creates an immutable array with the values of this array, all structures kept.
     */
    public GfxArray commitToArray() {
        return this.commitToDoubleArray();
    }
    
    /**
     * Commits the contents of this array to an equivalent
     * instance of GfxArray backed by a float[][] array. 
     * 
     * @return the new, immutable array.
     */
    public abstract GfxArray commitToFloatArray();

    /**
     * Commits the contents of this array to an equivalent
     * instance of GfxArray backed by a int[][] array. 
     * 
     * @return the new, immutable array.
     */
    public abstract GfxArray commitToIntArray();
    
    /**
     * Starts a new structure in this mutable array.
     */
    public abstract void newStructure();
    
    /**
     * Assigns the closed attribute to the current structure.
     * 
     * @param closed the value of the Closed attribute for the current structure.
     */
    public abstract void closeStructure( boolean closed );
    
    
    
    /* A simple implementation of GfxMutableArray that manages the data
     * using an ArrayList for each structure.
     */
    private static final class ArrayListMutableArray extends GfxMutableArray {
        /**
         * One ArrayList per structure, kept in creation order. Each element is a two-element
         * double[], float[] or int[] point, and formats may be mixed within one structure.
         */
        private ArrayList structures;
        /**
         * Bit i holds the Closed flag of structure i. Bits past the last structure read as false.
         */
        private BitSet closed;
        
        public ArrayListMutableArray() {
            this.structures = new ArrayList();
            this.closed = new BitSet();
        }
        
        private ArrayList getStructure( int structure ) {
            return (ArrayList) this.structures.get( structure );
        }
        
        /**
         * The current structure is always the last one added. With no structures this asks for
         * index -1, and ArrayList throws IndexOutOfBoundsException.
         */
        private ArrayList getCurrentStructure() {
            return (ArrayList) this.structures.get( this.structures.size() - 1 );
        }
        
        private boolean[] getClosedArray( int from, int to ) {
            // Both ends are inclusive: from 1 to 3 yields three flags, for structures 1, 2 and 3.
            boolean[] b = new boolean[ to - from + 1 ];
            for ( int i = 0; i < b.length; i++ ) {
                b[i] = this.closed.get( i + from );
            }
            return b;
        }
        
        public void closeStructure( boolean closed ) {
            // This acts on the last structure only, so an earlier structure cannot be closed
            // through this method. With no structures the index is -1, and BitSet throws
            // IndexOutOfBoundsException.
            this.closed.set( this.structures.size()-1, closed );
        }
        
        public void newStructure() {
            // The size is read before add, so it equals the new structure's index. With two
            // structures, bit 2 is cleared and the new list lands at index 2, so every new
            // structure starts open.
            this.closed.set( this.structures.size(), false );
            this.structures.add( new ArrayList() );
        }
        
        public GfxArray commitToDoubleArray() {
            // This commits every structure, 0 through count-1. With exactly one structure it takes
            // the single-structure path.
            return this.commitToDoubleArray( 0, this.getStructureCount()-1 );
        }
        
        public GfxArray commitToDoubleArray( int from, int to ) {
            this.rangeCheck( from, to );
            GfxArray array = null;
            // A range covering one structure produces a single-structure array, not a
            // multi-structure array of length one.
            if ( from == to ) {
                // Array.getDouble widens int and float elements, so structures holding any of the
                // three point formats convert here.
                array = GfxArray.createSingleStructureArrayD( this.getStructureDvv( from ), this.closed.get( from ) );
            } else {
                if ( this.getStructureCount() > 1 ) {
                    double[][][] dvvv = new double[ to - from + 1 ][][]; 
                    for ( int i = 0; i < dvvv.length; i++ ) {
                        dvvv[i] = this.getStructureDvv( i + from );
                    }
                    array = GfxArray.createMultiStructureArrayD( dvvv, this.getClosedArray( from, to ) );
                }
            }
            return array;
        }
        
        public GfxArray commitToFloatArray() {
            return this.commitToFloatArray( 0, this.getStructureCount()-1 );
        }
        
        public GfxArray commitToFloatArray( int from, int to ) {
            this.rangeCheck( from, to );
            GfxArray array = null;
            if ( from == to ) {
                array = GfxArray.createSingleStructureArrayF( this.getStructureFvv( from ), this.closed.get( from ) );
            } else {
                if ( this.getStructureCount() > 1 ) {
                    float[][][] fvvv = new float[ to - from + 1 ][][]; 
                    for ( int i = 0; i < fvvv.length; i++ ) {
                        fvvv[i] = this.getStructureFvv( i + from );
                    }
                    array = GfxArray.createMultiStructureArrayF( fvvv, this.getClosedArray( from, to ) );
                }
            }
            return array;
        }
        
        public GfxArray commitToIntArray() {
            return this.commitToIntArray( 0, this.getStructureCount()-1 );
        }
        
        public GfxArray commitToIntArray( int from, int to ) {
            this.rangeCheck( from, to );
            GfxArray array = null;
            if ( from == to ) {
                array = GfxArray.createSingleStructureArrayI( this.getStructureIvv( from ), this.closed.get( from ) );
            } else {
                int[][][] ivvv = new int[ to - from + 1 ][][]; 
                for ( int i = 0; i < ivvv.length; i++ ) {
                    ivvv[i] = this.getStructureIvv( i+from );
                }
                array = GfxArray.createMultiStructureArrayI( ivvv, this.getClosedArray( from, to ) );
            }
            return array;
        }

        public void setValue2D( int structure, int index, double x, double y ) {
            // ArrayList.set only replaces an existing point. It throws IndexOutOfBoundsException
            // unless index is below the structure's size, so it cannot append.
            this.getStructure( structure ).set( index, new double[] {x,y} );
        }

        public void setValue2D( int index, double x, double y ) {
            // This always targets structure 0, not the current structure.
            this.getStructure( 0 ).set( index, new double[] {x,y} );
        }
        
        public void setValue2F( int index, float x, float y ) {
            this.getStructure( 0 ).set( index, new float[] {x,y} );
        }

        public void deleteValue( int structure, int index, int count ) {
            this.getStructure( structure ).subList( index, index + count ).clear();
        }

        public void appendValue2D( int structure, double x, double y ) {
            // Appending to a structure other than the last is allowed. The point format is not
            // checked against the points already stored.
            this.getStructure( structure ).add( new double[] {x,y} );
        }

        public void appendValue2F( int structure, float x, float y ) {
            this.getStructure( structure ).add( new float[] {x,y} );
        }

        public void appendValue2I( int structure, int x, int y ) {
            this.getStructure( structure ).add( new int[] {x,y} );
        }

        public void appendValue2D( double x, double y ) {
            // newStructure must have been called at least once before this.
            this.getCurrentStructure().add( new double[] {x,y} );
        }

        public void appendValue2F( float x, float y ) {
            this.getCurrentStructure().add( new float[] {x,y} );
        }

        public void appendValue2I( int x, int y ) {
            this.getCurrentStructure().add( new int[] {x,y} );
        }
        
        /* Helper method for the getValueD methods */
        private double getValueD0( int structure, int dim, int index ) {
            ArrayList list = this.getStructure( structure );
            Object point = list.get( index );
            // Array.getDouble throws ArrayIndexOutOfBoundsException unless dim is below the
            // point's length of two.
            return Array.getDouble( point, dim );
        }

        /* Helper method for the getValueF methods */
        private float getValueF0( int structure, int dim, int index ) {
            ArrayList list = this.getStructure( structure );
            Object point = list.get( index );
            return (float) Array.getDouble( point, dim );
        }

        /* Helper method for the getValueI methods */
        private int getValueI0( int structure, int dim, int index ) {
            ArrayList list = this.getStructure( structure );
            Object point = list.get( index );
            return (int) Array.getDouble( point, dim );
        }

        /* The format of the first point in fromStructure selects the array type */
        public GfxArray getSubArray( int fromStructure, int toStructure ) {
            this.rangeCheck( fromStructure, toStructure );
            GfxArray array = null;
            ArrayList list = this.getStructure( fromStructure );
            // An empty first structure makes get(0) throw IndexOutOfBoundsException.
            Object point = list.get( 0 );
            if ( point instanceof int[] ) {
                array = this.commitToIntArray( fromStructure, toStructure );
            } else if ( point instanceof float[] ) {
                array = this.commitToFloatArray( fromStructure, toStructure );
            } else if ( point instanceof double[] ) {
                array = this.commitToDoubleArray( fromStructure, toStructure );
            } 
            return array;
        }
        
        /* GfxArrayDouble methods */
        
        public double[][] getStructureDvv( int structure ) {
            // Two rows, x then y, each holding count values, so three points give a 2-by-3 array.
            // Each call builds new arrays, so the result shares nothing with the stored points.
            double[][] dvv = new double[2][];
            int count = this.getValueCount( structure );
            dvv[0] = new double[count];
            dvv[1] = new double[count];
            for ( int i = 0; i < count; i++ ) {
                dvv[X_DIM_INDEX][i] = this.getValueD0( structure, X_DIM_INDEX, i );
                dvv[Y_DIM_INDEX][i] = this.getValueD0( structure, Y_DIM_INDEX, i );
            }
            return dvv;
        }
        
        public double[][] getStructure2Dvv( int structure ) {
            return this.getStructureDvv( structure );
        }

        public double[][] getStructure3Dvv( int structure ) {
            return this.getStructureDvv( structure );
        }
        
        public double[] getPoint2Dv( int structure, int index ) {
            // A new array is built on each call, so later changes to the structure do not affect
            // it.
            return new double[] { this.getXValueD( structure, index ), this.getYValueD( structure, index ) };
        }
        
        public double[] getPoint3Dv( int structure, int index ) {
            return new double[] { this.getXValueD( structure, index ), this.getYValueD( structure, index ), this.getZValueD( structure, index ) };
        }
        
        public double[] getDimensionDv( int structure, GfxDimension dim ) {
            int count = this.getValueCount( structure );
            double[] dv = new double[count];
            for ( int i = 0; i < count; i++ ) {
                dv[i] = this.getValueD0( structure, dim.getIndex(), i );
            }
            return dv;
        }
        
        public double getValueD( int structure, GfxDimension dim, int index ) {
            return this.getValueD0( structure, dim.getIndex(), index );
        }
        
        public double getXValueD( int structure, int index ) {
            return this.getValueD0( structure, X_DIM_INDEX, index );
        }

        public double getYValueD( int structure, int index ) {
            return this.getValueD0( structure, Y_DIM_INDEX, index );
        }

        public double getZValueD( int structure, int index ) {
            return this.getValueD0( structure, Z_DIM_INDEX, index );
        }

        
        /* GfxArrayFloat methods */
        
        public float[][] getStructureFvv( int structure ) {
            float[][] fvv = new float[2][];
            int count = this.getValueCount( structure );
            fvv[0] = new float[count];
            fvv[1] = new float[count];
            for ( int i = 0; i < count; i++ ) {
                fvv[X_DIM_INDEX][i] = this.getValueF0( structure, X_DIM_INDEX, i );
                fvv[Y_DIM_INDEX][i] = this.getValueF0( structure, Y_DIM_INDEX, i );
            }
            return fvv;
        }
        
        public float getValueF( int structure, GfxDimension dim, int index ) {
            return this.getValueF0( structure, dim.getIndex(), index );
        }
        
        public float getXValueF( int structure, int index ) {
            return this.getValueF0( structure, X_DIM_INDEX, index );
        }

        public float getYValueF( int structure, int index ) {
            return this.getValueF0( structure, Y_DIM_INDEX, index );
        }

        public float getZValueF( int structure, int index ) {
            return this.getValueF0( structure, Z_DIM_INDEX, index );
        }

        
        /* GfxArrayInt methods */
        
        public int[][] getStructureIvv( int structure ) {
            int[][] ivv = new int[2][];
            int count = this.getValueCount( structure );
            ivv[0] = new int[count];
            ivv[1] = new int[count];
            for ( int i = 0; i < count; i++ ) {
                ivv[X_DIM_INDEX][i] = this.getValueI0( structure, X_DIM_INDEX, i );
                ivv[Y_DIM_INDEX][i] = this.getValueI0( structure, Y_DIM_INDEX, i );
            }
            return ivv;
        }
        
        public int getValueI( int structure, GfxDimension dim, int index ) {
            return this.getValueI0( structure, dim.getIndex(), index );
        }
        
        public int getXValueI( int structure, int index ) {
            return this.getValueI0( structure, X_DIM_INDEX, index );
        }

        public int getYValueI( int structure, int index ) {
            return this.getValueI0( structure, Y_DIM_INDEX, index );
        }

        public int getZValueI( int structure, int index ) {
            return this.getValueI0( structure, Z_DIM_INDEX, index );
        }

        /* Common methods */
        
        public int getStructureCount() {
            return this.structures.size();
        }
        
        public int getValueCount( int structure ) {
            return this.getStructure( structure ).size();
        }

        public boolean isClosed( int structure ) {
            return this.closed.get( structure );
        }
    }

}
