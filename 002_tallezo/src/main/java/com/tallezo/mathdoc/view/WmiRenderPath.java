/*
 * Tracks the state of a recursive draw down the view tree. It keeps a stack of cumulative origin
 * offsets that runs in parallel with a WmiViewPath of child indices, along with accumulated
 * shifts, drawing flags and an optional container offset. Before descending into a child, callers
 * push with that child's delta; they call next to move to the following sibling and pop when they
 * return. The offset getters read the top of the stack and add the container offset. Selection
 * queries go to the selection's highlight painter, which is evaluated at the current vertical
 * offset; with no painter they return -1, false or null.
 */
package com.tallezo.mathdoc.view;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Encapsulates information about the current rendering path, which is information required
 * to continue recursively rendering down the view tree.
 */
public class WmiRenderPath {

    private static final int DEFAULT_ARRAY_SIZE = 10;

    private WmiSelection selection;
    private WmiViewPath activePath;
    /**
     * Entry i holds the cumulative origin at nesting level i, and the current origin is always at
     * index depth - 1.
     */
    private int[] xOffset;
    private int[] yOffset;
    private int xShift;
    private int yShift;
    /**
     * Counts the stack entries in use and starts at 1, so the root entry 0 is always readable;
     * each pop must match an earlier push.
     */
    private int depth;
    private boolean drawStringsWithGlyphVectors;
    private boolean cloneGCForClip;
    private boolean isDrawingToScreen;

    private WmiScrollableContainerView container;
    /**
     * Added only when an offset is read and never stored in the stacks, so pushes and pops stay
     * relative to the container.
     */
    private Point containerOffset;
    
    public WmiRenderPath(WmiMathDocumentView docView) {
        selection = null;
        activePath = new WmiViewPath();
        xOffset = new int[DEFAULT_ARRAY_SIZE];
        yOffset = new int[DEFAULT_ARRAY_SIZE];
        xShift = 0;
        yShift = 0;
        depth = 1;
        drawStringsWithGlyphVectors = true;
        isDrawingToScreen = true;
        container = null;
        containerOffset = new Point(0,0);

        xOffset[0] = 0;
        yOffset[0] = 0;

        if (docView != null) {
        	selection = docView.getSelection();
        }
    }


    /**
     * New top is the old top plus the delta, so a top of (10, 20) followed by push(5, 3) gives
     * (15, 23); the path gets a new level starting at child index 0.
     */
    public void push(int deltaX, int deltaY) {
        activePath.push(0);
        // Grows both arrays before the write at index depth, so deep trees beyond ten levels still
        // fit.
        xOffset = ensureCapacity(xOffset, depth + 1);
        yOffset = ensureCapacity(yOffset, depth + 1);

        xOffset[depth] = xOffset[depth-1] + deltaX;
        yOffset[depth] = yOffset[depth-1] + deltaY;
        depth++;
    }


    public void pop() {
        activePath.pop();
        depth--;
    }


    public void next() {
        activePath.next();
    }


    public void applyShift(int deltaX, int deltaY) {
        xShift += deltaX;
        yShift += deltaY;
    }


    public int getHorizontalShift() {
        return xShift;
    }


    public int getVerticalShift() {
        return yShift;
    }


    /**
     * Changes only the top entry, so the move lasts until the matching pop, and children pushed
     * afterwards inherit it.
     */
    public void translateOrigin(int deltaX, int deltaY) {
        xOffset[depth - 1] += deltaX;
        yOffset[depth - 1] += deltaY;
    }


    // Check if the specified range is selected
    public boolean isSelected(int x, int width) {
        // Both conditions must hold, so the range must sit wholly inside the boundaries: with
        // boundaries 10 to 50, x = 20 and width 30 give 50 <= 50 and select, while width 31 does
        // not.
        boolean selected = false;

        int selectionStart = getLeftSelectionBoundary();
        // A negative left boundary means no highlighter, so the range counts as unselected.
        if (selectionStart >= 0) {
            int limits = 0;
            if (selectionStart <= x) {
                limits++;
            }
            int selectionEnd = getRightSelectionBoundary();
            if (selectionEnd >= x + width) {
                limits++;
            }
            selected = (limits == 2);
        }

        return selected;
    }


    public void setSelection(WmiSelection selection) {
        this.selection = selection;
    }


    public WmiSelection getSelection() {
        return selection;
    }


    public WmiViewPath getActivePath() {
        return activePath;
    }


    public int getHorizontalOffset() {
        return xOffset[depth - 1] + containerOffset.x;
    }


    public int getVerticalOffset() {
        return yOffset[depth - 1] + containerOffset.y;
    }


    /**
     * Doubles the length, or jumps straight to the requested size when doubling is not enough; a
     * length of 10 that needs 11 becomes 20 and keeps the old values.
     */
    private int[] ensureCapacity(int[] data, int size) {
        if (data == null) {
            data = new int[size];
        } else if (data.length < size) {
            int newSize = 2 * data.length;
            if (newSize < size) {
                newSize = size;
            }
            int[] newPath = new int[newSize];
            System.arraycopy(data, 0, newPath, 0, data.length);
            data = newPath;
        }

        return data;
    }


    public String toString() {

        // Prints the raw top offsets without the container offset.
        return new StringBuilder("pos:(").append(Integer.toString(xOffset[depth-1])).append(", ").append(Integer.toString(yOffset[depth-1])).append(")  ").append(activePath).append(" (").append(selection).append(")").toString();
    }


    // Return the x position of the left selection boundary in absolute coordinates
    public int getLeftSelectionBoundary() {
    	return getLeftSelectionBoundary(0);
    }
    
    public int getLeftSelectionBoundary(int yAdjust) {
        int start = -1;

    	WmiHighlightPainter highlighter = selection != null ? selection.getSelectionHighlighter() : null;
    	if (highlighter != null) {
    		// The painter takes a vertical coordinate, namely the top stack offset plus yAdjust,
    		// so a boundary can depend on which row is being drawn.
    		start = highlighter.getLeftBoundary(yOffset[depth - 1] + yAdjust);
    	}

        return start;
    }


    // Return the x position of the right selection boundary in absolute coordinates
    public int getRightSelectionBoundary() {
    	return getRightSelectionBoundary(0);
    }
    
    public int getRightSelectionBoundary(int yAdjust) {
        int end = -1;

    	WmiHighlightPainter highlighter = selection != null ? selection.getSelectionHighlighter() : null;
    	if (highlighter != null) {
    		end = highlighter.getRightBoundary(yOffset[depth - 1] + yAdjust);
    	}

        return end;
    }


    /**
     * This method checks if the selection midpoint of a <code>WmiPositionedView</code> is inside
     * the current selection. This is a refinement of the <code>isSelected</code> method.
     */
    public boolean isMidpointSelected(WmiPositionedView view) {

        int selectionStart;
        int selectionEnd;
        int midpoint;
        int offsetAdjustment;

        boolean selected = false;

        // Queries the boundaries at the view's vertical middle, not at its top.
        offsetAdjustment = view.getHeight() / 2;
        selectionStart = getLeftSelectionBoundary(offsetAdjustment);
        selectionEnd = getRightSelectionBoundary(offsetAdjustment);
        // For example, a view offset of 4 with a path offset of 100 and width 20 gives a midpoint
        // of 114, which must lie strictly between the boundaries.
        midpoint = view.getHorizontalOffset() + getHorizontalOffset() + view.getWidth() / 2;

        if (selectionEnd > midpoint && selectionStart < midpoint) {
            selected = true;
        }

        return selected;
    }


    /**
     * Check if the given point is encompassed by the current selection. 
     */
    public boolean isPointInSelection(int x, int y) {
        boolean contains = false;

    	WmiHighlightPainter highlighter = selection != null ? selection.getSelectionHighlighter() : null;
    	if (highlighter != null) {
    		contains = highlighter.isInsideHighlight(new Point(x, y));
    	}

        return contains;
    }


    /**
     * Returns the extent of the current selection highlighter, if there is one installed. 
     * Otherwise it returns <code>null</code>.
     */
    public Rectangle getSelectionBoundary() {
        Rectangle bounds = null;

    	WmiHighlightPainter highlighter = selection != null ? selection.getSelectionHighlighter() : null;
    	if (highlighter != null) {
    		bounds = highlighter.getBounds();
    	}

        return bounds;
    }

    
    /**
     * Returns the extent of the left margin of the current selection highlighter, if there is one installed. 
     * Otherwise it returns <code>null</code>. The method only applies to the <code>WmiSelectionHighlighter</code>
     * class, other selection highlighters will return <code>null</code>.
     */
    public Rectangle getLeftMarginBoundary() {
        Rectangle bounds = null;

    	WmiHighlightPainter highlighter = selection != null ? selection.getSelectionHighlighter() : null;
    	// Other painter types leave the result null even when a selection is installed.
    	if (highlighter instanceof WmiSelectionHighlighter) {
    		bounds = ((WmiSelectionHighlighter)highlighter).computeLeftMarginBounds();
    	}

        return bounds;
    }
    

    public boolean drawStringsWithGlyphVectors() {
        return drawStringsWithGlyphVectors;
    }


    public void drawStringsWithGlyphVectors(boolean doDraw) {
        drawStringsWithGlyphVectors = doDraw;
    }


    /**
     * A render path draws the content of every layer in the one pass down the view tree.
     */
    public boolean isLayerActive(int layer) {
        // Every layer is reported active, whatever value is passed.
        return true;
    }

    public void setScreenDraw(boolean onScreen) {
        isDrawingToScreen = onScreen;
    }


    public boolean isScreenDraw() {
        return isDrawingToScreen;
    }


    public void setCloneGCForClip(boolean value) {
        cloneGCForClip = value;
    }


    public boolean cloneGCForClip() {
        return cloneGCForClip;
    }

    
    public WmiScrollableContainerView getContainer() {
        return container;
    }

    
    public void setContainer(WmiScrollableContainerView container) {
        this.container = container;
        // When the container is null or is the document view, the previous offset is kept, which
        // is (0, 0) unless an earlier call set it.
        if (container != null && !container.isDocumentView()) {
        	containerOffset = WmiViewUtil.getAbsoluteOffset(container);
        }
    }

    
    /**
     * Copies only the three rendering flags; offsets, path, selection and container stay with this
     * instance.
     */
    public void copyDrawingFlags(WmiRenderPath other) {
    	if (other != null) {
    		cloneGCForClip = other.cloneGCForClip;
    		drawStringsWithGlyphVectors = other.drawStringsWithGlyphVectors;
    		isDrawingToScreen = other.isDrawingToScreen;
    	}
    }
    
}
