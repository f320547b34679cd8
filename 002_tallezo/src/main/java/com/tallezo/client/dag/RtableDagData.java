/*
 * Stores the elements of an rtable as an array of dags, either read one by one from a dotm stream
 * or handed to the constructor. It serves typed reads and writes by flat index or by
 * multi-dimensional positions, which the inherited getPosition turns into flat indexes.
 * calculatedMultipliers derives per-dimension multipliers from the bound pairs in sizes. Elements
 * are written back in order through DagBuilder and printed as a bracketed list.
 */
package com.tallezo.client.dag;

import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RtableDagData extends RtableData {
    private Dag[] theData;
    private String theName;
    
    public RtableDagData() {
        
    }
    
    /**
     * Stores all four arguments by reference and computes the multipliers at once, so sizes must
     * hold a bound pair for every dimension but the last.
     */
    public RtableDagData(Dag[] theData, String theName, int[] sizes, int[] dims)
    {
        this.theDimensions = dims;
        this.sizes = sizes;
        this.theData = theData;
        this.theName = theName;
        calculatedMultipliers();
    }
      
    @Override
    public void readDotm(WmiByteArrayInputStream bs, int[] sizes, int[] dims)
        throws IOException
    {
        super.readDotm(bs, sizes, dims);
        // The first entry of sizes is the element count; zero yields an empty array, and a
        // negative count is rejected before any dag is read.
        int count = sizes[0];
        if (count < 0)
            throw new IOException("Invalid rtable element count: " + count);
        // Elements are collected as they are read so that storage grows
        // with the data actually present in the stream.
        List<Dag> elements = new ArrayList<Dag>();
        for (int i = 0; i < count; i++)
            elements.add(DagBuilder.create(bs));
        theData = elements.toArray(new Dag[elements.size()]);
    }
            
    @Override
    public StringBuffer writeDotm()
    {
        // Elements are appended in array order with no count or separator, so a reader must learn
        // the count elsewhere, as readDotm takes it from sizes.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < theData.length; i++)
            DagBuilder.writeDotm(sb, theData[i]);
        return sb;
    }
    
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer("[ ");
        
        for (int i = 0; i < theData.length; i++)
        { 
            DagBuilder.linePrint(sb, theData[i]);
            // A separator goes only between elements, so two elements a and b print as "[ a, b] ".
            if (i < theData.length - 1)
                sb.append(", ");
        }
        sb.append("] ");
        return sb.toString();
    }
    
    @Override
    public int getIntegerAt(int[] positions)
    {
        int position = getPosition(positions);
        
        return DagUtil.parseInt(theData[position]);
    }
    
    @Override
    public double getDoubleAt(int[] positions)
    {
        int position = getPosition(positions);
        return DagUtil.parseDouble(theData[position]);
    }
    
    @Override
    public float getFloatAt(int[] positions)
    {
        int position = getPosition(positions);
        return DagUtil.parseFloat(theData[position]);
    }
    
    @Override
    public Dag getDagAt(int[] positions)
    {
        int position = getPosition(positions);
        return theData[position];
    }
    
    /**
     * The flat-index getters index theData directly, so an index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public int getIntegerAt(int positions)
    {
        return DagUtil.parseInt(theData[positions]);
    }
    
    @Override
    public double getDoubleAt(int positions)
    {
        return DagUtil.parseDouble(theData[positions]);
    }
    
    @Override
    public float getFloatAt(int positions)
    {
        return DagUtil.parseFloat(theData[positions]);
    }
    
    @Override
    public Dag getDagAt(int position)
    {
        // Unlike the other getters, an index outside the array returns null instead of throwing.
        return position >= 0 && position < theData.length ? theData[position] : null;
    }
    
    @Override
    public String getNamedArray()
    {
        return theName;
    }
    
    @Override
    public Dag getDagAt(int x, int y)
    {
        int position = getPosition(x, y);
        
        return theData[position];
    }

	public void setDagAt(int[] position, Dag value) {
		int pos = getPosition(position);
		theData[pos] = value;
	}

	public void setDagAt(int x, int y, Dag value) {
		int pos = getPosition(x, y);
		theData[pos] = value;
	}

	@Override
	protected void calculatedMultipliers() {
		// Each multiplier is the product of the extents (upper minus lower plus one) of dimensions
		// i through n-2, and the last is 0; for example, bounds 1..2, 1..3, 1..4 give {6, 3, 0}.
		theMultipliers = new int[theDimensions.length];
		for (int i = 0; i < theDimensions.length; i++)
		{
			if (i != theDimensions.length - 1)
			{
				theMultipliers[i] = 1;
				for (int j = i; j < theDimensions.length - 1; j++)
				{
					theMultipliers[i] *= (sizes[2 * j + 2] - sizes[2 * j + 1] + 1 );
				}
			}
			else
				theMultipliers[i] = 0;
		}
	}
}
