/*
 * Walks several shapes stored back to back in one point array, where shape k's points begin at
 * startIndices[k]. The cursor starts before the first shape, so next must be called before each
 * read. G2DGeneralBoundsUpdateDelegate.update uses it to get each shape's start, span, bounds and
 * spatial state.
 */
package com.tallezo.mathdoc.view.graphics2d.highlighter;

import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;

import java.awt.geom.Rectangle2D;

/**
 * Utility class used to iterate over a shape.
 */
public class G2DCompoundShapeIterator
{

    private int totalLength;
    private int[] startIndices;
    private Rectangle2D[] bounds;
    private G2DSpatialState[] states;
    private int currentIndex;


    /**
     * Construct an iterator for the provided shape information.
     */
    public G2DCompoundShapeIterator(int totalLength, int[] startIndices, Rectangle2D[] bounds, G2DSpatialState[] states)
    {
        this.totalLength = totalLength;
        this.startIndices = startIndices;
        this.bounds = bounds;
        this.states = states;
        this.currentIndex = -1;
    }


    public boolean hasNext()
    {
        return this.currentIndex < this.startIndices.length - 1;
    }


    public void next()
    {
        this.currentIndex++;
    }


    public int getStartIndex()
    {
        return this.startIndices[this.currentIndex];
    }


    public int getSpan()
    {
        // The span is the gap to the next start index, or, for the last shape, whatever remains of
        // totalLength; with starts {0, 2, 4} and totalLength 6, each span is 2.
        return this.currentIndex < this.startIndices.length - 1 ? this.startIndices[this.currentIndex + 1] - this.startIndices[this.currentIndex] : this.totalLength - this.startIndices[this.currentIndex];
    }


    public Rectangle2D getBounds()
    {
        return this.bounds[this.currentIndex];
    }


    public G2DSpatialState getSpatialState()
    {
        return this.states[this.currentIndex];
    }
}
