package com.tallezo.mathdoc.model.graphics;

/**
 * Contains index literals for geometry dimensions.
 */
public class GfxDimension {
    
    //  Stored index value
    int index;
    
    //  Hide the constructor (our ctor is private)
    private GfxDimension(int index) {
        this.index = index;
    }
    
    /**
     * Returns the index for this dimension.
     * @return The index for this dimension.
     */
    public int getIndex() {
        return index;
    }
    
    /**
     * The constructor is private, so these three are the only instances. Their indices 0, 1 and 2
     * are the row positions in [dimension].
     */
    public static final GfxDimension X_DIMENSION = new GfxDimension(0);
    public static final GfxDimension Y_DIMENSION = new GfxDimension(1);
    public static final GfxDimension Z_DIMENSION = new GfxDimension(2);
    
}
