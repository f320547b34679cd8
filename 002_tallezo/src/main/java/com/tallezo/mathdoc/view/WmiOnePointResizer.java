package com.tallezo.mathdoc.view;

import java.awt.Rectangle;

public class WmiOnePointResizer extends WmiResizeDecorator {
    public final static int BORDER_THICKNESS = 2;
    
    public final static int HOTSPOT_THICKNESS = 40;

    public WmiOnePointResizer(WmiMathDocumentView docView)
    {
        super(docView);
    }

    /**
     * This method returns the hotspot associated with x and y for the
     * one point resizer. Hotspot is considered to be a rectangular area
     * positioned on the right bottom corner of the controlled component.
     * 
     * @bounds - bounds of controlled component
     * @x - point of interest in component represented with bounds
     * @y - point of interest in component represented with bounds
     */
    protected int selectedHotspot(int x, int y, Rectangle bounds)
    {
        int dir = 0;
        
        int curWidth = bounds.width;
        int curHeight = bounds.height;
        
        // Only points strictly inside the bounds count; a point on an edge returns 0.
        if (x > 0 && y > 0 && x < curWidth && y < curHeight) {
            // The hotspot is the bottom-right 40x40 square. For example, in a 100x60 component, x
            // from 61 to 99 with y from 21 to 59 gives 8, and any other point gives 0.
            if (y > curHeight - HOTSPOT_THICKNESS ) {
                if (x > curWidth - HOTSPOT_THICKNESS) {
                    dir = 8; 
                }
            }
        }
        
        return dir;
    }
}
