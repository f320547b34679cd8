package com.tallezo.mathdoc.model.graphics;

import java.awt.geom.AffineTransform;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.BitSet;

/**
 * The GfxMutableArray implementation based on the ArrayList.  For more information see the doc-comment in GfxMutableArray.
 * @see GfxMutableArray
 **/
public final class GfxArrayListMutableArray extends GfxMutableArray {

	/**
	 * Each element of structures is one structure: an ArrayList of points, each point a new
	 * two-element int[], float[] or double[]. Bit i of closed belongs to structure i. Point types
	 * may be mixed inside one structure.
	 */
	private ArrayList structures;
	private BitSet closed;


    /**
     * Starts with zero structures. newStructure must run before closeStructure or any append that
     * has no structure index.
     */
    public GfxArrayListMutableArray() {
        structures = new ArrayList();
        closed = new BitSet();
    }


    /**
     * Get the index-th structure, which includes all of the values it contains.
     * The structure contains sub-arrays of a specific primitive type, such as 
     * int[], float[], or double[].
     */
    private ArrayList getStructure(int index) {
        // Every element is the ArrayList added by newStructure, so the cast cannot fail. An index
        // outside 0..size-1 throws IndexOutOfBoundsException.
        return (ArrayList)structures.get(index);
    }


    /**
     * Get the structure that is currently being added to via a call to
     * appendValue*.
     */
    private ArrayList getCurrentStructure() {
        // The current structure is always the last one added. With no structures this asks for
        // index -1 and throws.
        return (ArrayList)structures.get(structures.size() - 1);
    }


    /**
     * Get an array of boolean's from firstStructure to lastStructure 
     * inclusive representing for each Structure whether or not it is
     * closed.
     */
    private boolean[] getClosedArray(int firstStructure, int lastStructure) {
        // Maps the range onto a 0-based array. For example, first 2 and last 4 give length 3, and
        // result[0] holds the flag of structure 2.
        boolean[] result = new boolean[lastStructure - firstStructure + 1];
        for(int i = 0; i < result.length; i++) {
            result[i] = closed.get(i + firstStructure);
        }
        return result;
    }


    /**
     * Sets a boolean representing whether or not the current structure is closed.
     * If the argument is true then an appropriate value for {@link #isClosed(int)} 
     * of the current structure will be retrieved as true.
     */
    public void closeStructure(boolean isClosed) {
        // Applies to the last structure only. With no structures the index is -1, and BitSet
        // throws IndexOutOfBoundsException for a negative index.
        closed.set(structures.size() - 1, isClosed);
    }


    /**
     * Add a new structure to this array.  Subsequent calls to the
     * appendValue* methods will be set in this new structure.
     */
    public void newStructure() {
        // The flag is written before the add, while size() still equals the new structure's index.
        // Swapping the two lines would put the flag one slot too high. Writing false also clears
        // any bit left at that index.
        closed.set(structures.size(), false);
        structures.add(new ArrayList());
    }


	/* 
	 * @return GfxArray (guaranteed to be backed by double[][][])
	 */
	public GfxArray commitToArray() {
		return commitToDoubleArray();
	}


	/**
	 * Create an appropriate GfxArray for this model storing
	 * all data points as double[] arrays.  The argument AffineTransform
	 * is not applied to the newly created GfxArray.
	 *
	 * @param trans an AffineTransform to apply when converting
	 *              the model coordinates to view coordinates. Use null
	 *              to specify no transformation.
	 * @return GfxArray (guaranteed to be backed by double[][][])
	 */
	public GfxArray commitToArray(AffineTransform trans) {
		return commitToDoubleArray();
	}


	/**
	 * Create an appropriate GfxArray for this model storing
	 * this data points as double[] arrays.
	 * @return GfxArray (guaranteed to be backed by double[][][])
	 */
	public GfxArray commitToDoubleArray() {
        // Create a GfxArray with all of the Structures
        return commitToDoubleArray(0, getStructureCount() - 1);
	}


	/**
	 * Create a GfxArray for this model storing this data points
     * as double[] arrays.  The structures specified from
     * firstStructure to lastStructure (inclusive) will be returned.
	 * @param firstStructure the structure to start including in the array
     * @param lastStructure the structure to stop including in the array (inclusive) 
	 * @return GfxArray (guaranteed to be backed by double[][][])
	 */
    public GfxArray commitToDoubleArray(int firstStructure, int lastStructure) {
        GfxArray result = null;

        // This branch handles every one-structure range, including the default (0, 0) range when
        // exactly one structure exists.
        if(firstStructure == lastStructure) {
            // if firstStructure == lastSTructure then build and return a single structure array
            result = GfxArrayFactory.createSingleStructureArrayD(getStructureDvv(firstStructure), 
                                                                    closed.get(firstStructure));
        }
        else if(getStructureCount() > 1) {
            // if we have multiple structures then build and return a multi-structure array.
            double[][][] dvvv = new double[lastStructure - firstStructure + 1][][];
            // Output slot i holds structure i + firstStructure. For example, range 2..4 fills
            // slots 0, 1, 2 from structures 2, 3, 4.
            for(int i = 0; i < dvvv.length; i++) {
                dvvv[i] = getStructureDvv(i + firstStructure);
            }
            result = GfxArrayFactory.createMultiStructureArrayD(dvvv, getClosedArray(firstStructure, lastStructure));
        }

        // Stays null when first != last and at most one structure exists. With no structures the
        // default range is (0, -1), so commitToDoubleArray() returns null.
        return result;
    }


	/**
	 * Create an appropriate GfxArray for this model storing
	 * this data points as float[] arrays.
	 * @return GfxArray (guaranteed to be backed by float[][][])
	 */
	public GfxArray commitToFloatArray() {
		return commitToFloatArray(0, getStructureCount() - 1);
	}


	/**
	 * Create a GfxArray for this model storing this data points
     * as float[] arrays.  The structures specified from
     * firstStructure to lastStructure (inclusive) will be returned.
	 * @param firstStructure the structure to start including in the array
     * @param lastStructure the structure to stop including in the array (inclusive) 
	 * @return GfxArray (guaranteed to be backed by float[][][])
	 */
    public GfxArray commitToFloatArray(int firstStructure, int lastStructure) {
        GfxArray result = null;

        // Same branching as commitToDoubleArray. The float read widens int[] and float[] points
        // and throws IllegalArgumentException on a double[] point.
        if(firstStructure == lastStructure) {
            // if firstStructure == lastSTructure then build and return a single structure array
            result = GfxArrayFactory.createSingleStructureArrayF(getStructureFvv(firstStructure), 
                                                                    closed.get(firstStructure));
        }
        else if(getStructureCount() > 1) {
            // if we have multiple structures then build and return a multi-structure array.
            float[][][] fvvv = new float[lastStructure - firstStructure + 1][][];
            for(int i = 0; i < fvvv.length; i++) {
                fvvv[i] = getStructureFvv(i + firstStructure);
            }
            result = GfxArrayFactory.createMultiStructureArrayF(fvvv, getClosedArray(firstStructure, lastStructure));
        }

        return result;
    }


	/**
	 * Create an appropriate GfxArray for this model storing
	 * this data points as int[] arrays.
	 * @return GfxArray
	 */
	public GfxArray commitToIntArray() {
		return commitToIntArray(0, getStructureCount() - 1);
	}


	/**
	 * Create a GfxArray for this model storing this data points
     * as int[] arrays.  The structures specified from
     * firstStructure to lastStructure (inclusive) will be returned.
     * A single structure is stored as float[] arrays.
	 * @param firstStructure the structure to start including in the array
     * @param lastStructure the structure to stop including in the array (inclusive) 
	 * @return GfxArray
	 */
    public GfxArray commitToIntArray(int firstStructure, int lastStructure) {
        GfxArray result = null;
        int[][][] ivvv = null;

        if(firstStructure == lastStructure) {
            // A single structure is built from float rows here, not int rows. int[] and float[]
            // points convert, while a double[] point throws.
            result = GfxArrayFactory.createSingleStructureArrayF(getStructureFvv(firstStructure), 
                                                                    closed.get(firstStructure));
        }
        else {
            // Unlike the double and float versions, this has no structure-count check. Zero
            // structures give the range (0, -1) and a zero-length array reaches the factory.
            ivvv = new int[lastStructure - firstStructure + 1][][];
            for(int i = 0; i < ivvv.length; i++) {
                // Every point in the range must be an int[]. A float[] or double[] point cannot be
                // narrowed and throws IllegalArgumentException.
                ivvv[i] = getStructureIvv(i + firstStructure);
            }
            result = GfxArrayFactory.createMultiStructureArrayI(ivvv, getClosedArray(firstStructure, lastStructure));
        }

        return result;
    }

        
    /**
	 * Set the x and y values at the specified index, in the
     * specified structure
     * @param structureIndex index of the structure
     * @param index index of the point to set.
     * @param x x value to set
     * @param y y value to set
	 */
    public void setValue2D(int structureIndex, int index, double x, double y) {
        // ArrayList.set replaces an existing point and never grows the structure, so index must be
        // in 0..size-1. A new array is stored, so no caller array is shared.
        getStructure(structureIndex).set(index, new double[] { x, y });
    }


    /**
     * Set the x and y values at the specified index,
     * in the first structure
     * @param index index of the point to set.
     * @param x x value to set
     * @param y y value to set
     */
     public void setValue2D(int index, double x, double y) {
         // set into structure 0
         getStructure(0).set(index, new double[] { x, y });
     }


    /**
     * Set the x and y values at the specified index, in the
     * first structure
     * @param index index of the point to set.
     * @param x x value to set
     * @param y y value to set
     */
    public void setValue2I(int index, int x, int y) {
        // set into structure 0
        getStructure(0).set(index, new int[] { x, y });
    }


    /**
     * Set the x and y values at the specified index, in the
     * first structure
     * @param index index of the point to set.
     * @param x x value to set
     * @param y y value to set
     */
    public void setValue2F(int index, float x, float y) {
        // set into structure 0
        getStructure(0).set(index, new float[] { x, y });
    }


    /**
	 * Append x and y point values to the specified structure.
     * @param structureIndex the index of the structure into which the point is appended.
     * @param x x value to append
     * @param y y value to append
	 */
    public void appendValue2D(int structureIndex, double x, double y) {
        // Grows the named structure by one point. structureIndex need not be the current
        // structure, but it must already exist.
        getStructure(structureIndex).add(new double[] { x, y });
    }


	/**
	 * Append x and y point values to the specified structure.
     * @param structureIndex the index of the structure into which the point is appended.
     * @param x x value to append
     * @param y y value to append
	 */
    public void appendValue2F(int structureIndex, float x, float y) {
        getStructure(structureIndex).add(new float[] { x, y });
    }


	/**
	 * Append x and y point values to the specified structure.
     * @param structureIndex the index of the structure into which the point is appended.
     * @param x x value to append
     * @param y y value to append
	 */
    public void appendValue2I(int structureIndex, int x, int y) {
        getStructure(structureIndex).add(new int[] { x, y });
    }


    /**
     * Append x and y point values to the current structure.  The current
     * structure is the most recent structure created by a call to
     * {@link #newStructure}.
     * @param x x value to append
     * @param y y value to append
     */
    public void appendValue2D(double x, double y) {
        // Goes to the last structure created, whatever structure index was used before. It throws
        // if newStructure was never called.
        getCurrentStructure().add(new double[] { x, y });
    }


    /**
     * Append x and y point values to the current structure.  The current
     * structure is the most recent structure created by a call to
     * {@link #newStructure}.
     * @param x x value to append
     * @param y y value to append
     */
    public void appendValue2F(float x, float y) {
        getCurrentStructure().add(new float[] { x, y });
    }


    /**
     * Append x and y point values to the current structure.  The current
     * structure is the most recent structure created by a call to
     * {@link #newStructure}.
     * @param x x value to append
     * @param y y value to append
     */
    public void appendValue2I(int x, int y) {
        getCurrentStructure().add(new int[] { x, y });
    }

     
    /**
     * Delete the values from the specified index.  This will remove
     * the specified number of x and y values.  This will cause the
     * x and y values that follow those removed to be shifted down
     * the array. If the structure contains multiple dimensions for
     * each point then the removed points will be removed from all
     * dimensions.
     * @param structureIndex the index of the structure from which to remove points.
     * @param index position from which items are removed.
     * @param numValues number of values to remove
     */
    public void deleteValue(int structureIndex, int index, int numValues) {
        // Removes at the same index each time, because every removal shifts the later points down.
        // For example, index 2 with numValues 3 removes the original points 2, 3 and 4. Running
        // past the end throws.
        for(int i = 0; i < numValues; i++) {
            getStructure(structureIndex).remove(index);
        }
    }


 	/**
	 * Returns the x or y value at the specified index
     * @param structureIndex index of the structure to query
     * @param dimension the dimension index, X_DIMENSION, Y_DIMENSION, or Z_DIMENSION
     * @param index index of the value to return.
	 */
    private double getValueD0(int structureIndex, int dimension, int index) {
        // java.lang.reflect.Array widens the element, so int[], float[] and double[] points all
        // read as double.
        return Array.getDouble(getStructure(structureIndex).get(index), dimension);
    }


 	/**
	 * Returns the x or y value at the specified index
     * @param structureIndex index of the structure to query
     * @param dimension the dimension index, X_DIMENSION, Y_DIMENSION, or Z_DIMENSION
     * @param index index of the value to return.
	 */
    private float getValueF0(int structureIndex, int dimension, int index) {
        // int[] and float[] points widen to float. A double[] point throws
        // IllegalArgumentException, since Array does not narrow.
        return Array.getFloat(getStructure(structureIndex).get(index), dimension);
    }


 	/**
	 * Returns the x or y value at the specified index
     * @param structureIndex index of the structure to query
     * @param dimension the dimension index, X_DIMENSION, Y_DIMENSION, or Z_DIMENSION
     * @param index index of the value to return.
	 */
    private int getValueI0(int structureIndex, int dimension, int index) {
        // Only int[] points can be read. float[] and double[] points throw
        // IllegalArgumentException.
        return Array.getInt(getStructure(structureIndex).get(index), dimension);
    }


    /**
     * Retrieve a sub-array of this array.  Each of the structures from
     * firstStructure to lastStructure inclusive will be present in the
     * created sub-array.  The point data type is chosen from the first
     * point of the first structure.
     * See {@link GfxArrayFactory}.
     * @param firstStructureIndex the index of the first structure in the sub-array
     * @param lastStructureIndex the index of the last structure in the sub-array
     * @return sub-array representing the specified range of points
     */
    public GfxArray getSubArray(int firstStructureIndex, int lastStructureIndex) {
        GfxArray result = null;

        // determine the type of data this structure holds and pass it to 
        // the appropriate commit method.
        Object value = getStructure(firstStructureIndex).get(0);
        // The type comes from point 0 of the first structure only. An empty first structure makes
        // get(0) throw. Later points must still be readable as the chosen type, or the commit
        // throws.
        if(value instanceof int[]) {
            result = commitToIntArray(firstStructureIndex, lastStructureIndex);
        }
        else if(value instanceof float[]) {
            result = commitToFloatArray(firstStructureIndex, lastStructureIndex);
        }
        else if(value instanceof double[]) {
            result = commitToDoubleArray(firstStructureIndex, lastStructureIndex);
        }

        return result;
    }
 

	/**
	 * Get the x and y values of the given structure using double[][] arrays.
     * @param structureIndex index of the structure to retrieve
	 * @return double[][] dvv where X_DIM_INDEX is the x values and Y_DIM_INDEX
     * is the y values.  The data are not touched.
	 */
	public double[][] getStructureDvv(int structureIndex) {
        double[][] result = new double[2][];
        // create enough room for the values
        int numValues = getValueCount(structureIndex);
        // Both rows are sized to the point count, so an empty structure gives two zero-length
        // rows. Every point is read separately into new arrays, so the stored points are not
        // exposed.
        result[0] = new double[numValues];
        result[1] = new double[numValues];
        for(int i = 0; i < numValues; i++) {
            // The double read widens, so this works for any stored point type.
            result[X_DIM_INDEX][i] = getValueD0(structureIndex, X_DIM_INDEX, i);
            result[Y_DIM_INDEX][i] = getValueD0(structureIndex, Y_DIM_INDEX, i);
        }
        return result;
	}


	/**
	 * Get the x and y values of the given structure using double[][] arrays.
	 * @return double[][] dvv where X_DIM_INDEX is the x values and Y_DIM_INDEX
     * is the y values.  The data are not touched.
	 */
	public double[][] getStructure2Dvv(int structureIndex) {
		return getStructureDvv(structureIndex);
	}


	/**
	 * Get the x and y values of the given structure using double[][] arrays.
	 * @return double[][] dvv where X_DIM_INDEX is the x values and Y_DIM_INDEX
     * is the y values.  The data are not touched.
	 */
	public double[][] getStructure3Dvv(int structureIndex) {
		return getStructureDvv(structureIndex);
	}


	/**
	 * Get the x and y values at the specified index from the given structure.
     * The returned array contains the x value at index X_DIM_INDEX and the 
     * y value at Y_DIM_INDEX.
     * @param structureIndex index of the structure to get data from.
     * @param index index of the point to retrieve
	 * @return double[] dv.
	 */
	public double[] getPoint2Dv(int structureIndex, int index) {
		return new double[] { getXValueD(structureIndex, index), getYValueD(structureIndex, index) };
	}


	/**
	 * Get the x, y, and z values at the specified index from the given structure.
     * The returned array contains the x value at index X_DIM_INDEX and the 
     * y value at Y_DIM_INDEX and the z value at Z_DIM_INDEX.
     * @param structureIndex index of the structure to get data from.
     * @param index index of the point to retrieve
	 * @return double[] dv
	 */
	public double[] getPoint3Dv(int structureIndex, int index) {
		return new double[] { getXValueD(structureIndex, index), 
								getYValueD(structureIndex, index),
								getZValueD(structureIndex, index) };
	}


	/**
	 * Get the values from the specified dimension of the given structure.  This
     * will return a new array that contains the values for only one dimension
     * (ie x or y or z values) of every point present in this structure.
     * @param structureIndex index of the structure to get the data from
	 * @param dimension dimension index, X_DIMENSION, Y_DIMENSION, or Z_DIMENSION.
     * @return double[] dv from the specified structure
	 */
	public double[] getDimensionDv(int structureIndex, GfxDimension dimension) {
        // Reads one component from each point into a new array. The dimension index must exist in
        // every point of the structure.
        int numValues = getValueCount(structureIndex);
        double[] result = new double[numValues];
        for(int i = 0; i < numValues; i++) {
            result[i] = getValueD0(structureIndex, dimension.getIndex(), i);
        }
        return result;
	}


	/**
	 * Get the values at the specified dimension and index.
     * @param structureIndex index of the structure
	 * @param dimension the dimension index, X_DIMENSION, Y_DIMENSION, or Z_DIMENSION
     * @param index index of the value to return
	 */
	public double getValueD(int structureIndex, GfxDimension dimension, int index) {
		return getValueD0(structureIndex, dimension.getIndex(), index);
	}


 	/**
	 * Returns the x value at the specified index
     * @param structureIndex index of the structure
     * @param index index of the value to return
	 */
    public double getXValueD(int structureIndex, int index) {
        return getValueD0(structureIndex, X_DIM_INDEX, index);
    }


 	/**
	 * Returns the y value at the specified index
     * @param structureIndex index of the structure
     * @param index index of the value to return
	 */
    public double getYValueD(int structureIndex, int index) {
        return getValueD0(structureIndex, Y_DIM_INDEX, index);
    }


 	/**
	 * Returns the z value at the specified index
     * @param structureIndex index of the structure
     * @param index index of the value to return
	 */
    public double getZValueD(int structureIndex, int index) {
        return getValueD0(structureIndex, Z_DIM_INDEX, index);
    }


	/**
	 * Get the x and y float values of the given structure
	 * @return float [][] fvv where X_DIM_INDEX is the x values and Y_DIM_INDEX
     * is the y values.
	 */
	public float[][] getStructureFvv(int structureIndex) {
        float[][] result = new float[2][];
        // create enough room for the values
        int numValues = getValueCount(structureIndex);
        // The float read fails on double[] points, so this needs every point to be int[] or
        // float[].
        result[0] = new float[numValues];
        result[1] = new float[numValues];
        for(int i = 0; i < numValues; i++) {
            result[X_DIM_INDEX][i] = getValueF0(structureIndex, X_DIM_INDEX, i);
            result[Y_DIM_INDEX][i] = getValueF0(structureIndex, Y_DIM_INDEX, i);
        }
        return result;
	}


 	/**
	 * Returns the x or y value at the specified index
     * @param structureIndex index of the structure
	 * @param dimension the dimension index, X_DIMENSION, Y_DIMENSION, or Z_DIMENSION
     * @param index index of the value to return
	 */
	public float getValueF(int structureIndex, GfxDimension dimension, int index) {
		return getValueF0(structureIndex, dimension.getIndex(), index);
	}


 	/**
	 * Returns the x value at the specified index
     * @param structureIndex index of the structure
     * @param index index of the value to return
	 */
    public float getXValueF(int structureIndex, int index) {
        return getValueF0(structureIndex, X_DIM_INDEX, index);
    }


 	/**
	 * Returns the y value at the specified index
     * @param structureIndex index of the structure
     * @param index index of the value to return
	 */
    public float getYValueF(int structureIndex, int index) {
        return getValueF0(structureIndex, Y_DIM_INDEX, index);
    }


 	/**
	 * Returns the z value at the specified index
     * @param structureIndex index of the structure
     * @param index index of the value to return
	 */
    public float getZValueF(int structureIndex, int index) {
        return getValueF0(structureIndex, Z_DIM_INDEX, index);
    }


	/**
	 * Get the x and y int values of the given structure
	 * @return int [][] ivv where X_DIM_INDEX is the x values and Y_DIM_INDEX
     * is the y values.
	 */
	public int[][] getStructureIvv(int structureIndex) {
        int[][] result = new int[2][];

        // create enough room for the values
        int numValues = getValueCount(structureIndex);
        result[0] = new int[numValues];
        result[1] = new int[numValues];
        for(int i = 0; i < numValues; i++) {
            // The int read fails on float[] and double[] points, so every point here must be an
            // int[].
            result[X_DIM_INDEX][i] = getValueI0(structureIndex, X_DIM_INDEX, i);
            result[Y_DIM_INDEX][i] = getValueI0(structureIndex, Y_DIM_INDEX, i);
        }
        return result;
	}


	/**
	 * Returns the x, y or z int value at the specified index and dimension
     * @param structureIndex the structure from which to retrieve the data
	 * @param dimension the dimension index, X_DIMENSION, Y_DIMENSION, or Z_DIMENSION
     * @param index index of the value to return
	 */
	public int getValueI(int structureIndex, GfxDimension dimension, int index) {
		return getValueI0(structureIndex, dimension.getIndex(), index);
	}


 	/**
	 * Returns the x value at the specified index
     * @param structureIndex index of the structure
     * @param index index of the value to return
	 */
    public int getXValueI(int structureIndex, int index) {
        return getValueI0(structureIndex, X_DIM_INDEX, index);
    }


 	/**
	 * Returns the y value at the specified index
     * @param structureIndex index of the structure
     * @param index index of the value to return
	 */
    public int getYValueI(int structureIndex, int index) {
        return getValueI0(structureIndex, Y_DIM_INDEX, index);
    }


 	/**
	 * Returns the z value at the specified index
     * @param structureIndex index of the structure
     * @param index index of the value to return
	 */
    public int getZValueI(int structureIndex, int index) {
        return getValueI0(structureIndex, Z_DIM_INDEX, index);
    }


    /**
     * Get the number of structures in this array
     * @return number of structures
     */
	public int getStructureCount() {
        return structures.size();
	}


    /**
     * Get the number of values (points) in this structure
     * of the array
     * @param structureIndex index of the structure to query
     * @return number of values in this structure
     */
	public int getValueCount(int structureIndex) {
        return getStructure(structureIndex).size();
	}


    /**
     * Checks to see if the specified structure is closed.
     * @param structureIndex the number of the structure being checked.
     * @return true if the structure is indeed closed.
     */
    public boolean isClosed(int structureIndex) {
        // BitSet.get returns false for bits never set and throws for a negative index.
        return closed.get(structureIndex) == true;
    }


}
