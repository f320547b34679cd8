package com.tallezo.mathdoc.view;

import java.awt.Point;

/**
 * An implementation of the <code>WmiHighlightPainter</code> interface for
 * selection related painting.
 */
public abstract class WmiAbstractSelectionHighlighter implements WmiHighlightPainter {

    /**
     * Both comparisons are strict, so a point exactly on the row's left or right boundary is
     * outside the highlight.
     */
    public boolean isInsideHighlight(Point pt){
    	boolean enabled = false;
        if ((getLeftBoundary(pt.y) < pt.x) && (getRightBoundary(pt.y) > pt.x)) {
        	enabled = true;
        }
        return enabled;
    }
    
    public int getDrawingLayer(){
    	return 0;
    }
}
