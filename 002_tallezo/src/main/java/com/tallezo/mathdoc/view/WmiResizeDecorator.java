package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/*
 * A bounds marker that lets the user resize its view by dragging one of the
 * hotspots along the edges of the view's bounds.
 */
public abstract class WmiResizeDecorator extends WmiBoundsMarker {
    // The following constants identify which hotspot of the bounding rectangle represents
    // the relative location of the mouse cursor.
    protected final static int HOTSPOT_NONE = 0;
    protected final static int HOTSPOT_NW = 1;
    protected final static int HOTSPOT_N = 2;
    protected final static int HOTSPOT_NE = 3;
    protected final static int HOTSPOT_W = 4;
    protected final static int HOTSPOT_E = 5;
    protected final static int HOTSPOT_SW = 6;
    protected final static int HOTSPOT_S = 7;
    protected final static int HOTSPOT_SE = 8;

    // Widths and heights are never resized below this limit.
    private final static int MINIMUM_DIMENSION = 20;

    private Rectangle startBounds = null;
    private Point startPoint = null;
    private Object parentAlignment = null;
    private boolean moveUp = false;
    private boolean moveDown = false;
    private boolean moveLeft = false;
    private boolean moveRight = false;

    /**
     * Construct a new resize decorator.
     * 
     * @param doc the document view of this Marker
     */
    protected WmiResizeDecorator(WmiMathDocumentView doc) {
        super(doc);
    }

    /**
     * Computes the new size of the view for a mouse drag.
     */
    public Dimension onMouseDragged(MouseEvent e) {
        WmiPositionedView view = getView();
        Point p = WmiViewUtil.getAbsoluteOffset(view);
        // Event coordinates are relative to the view. Adding the absolute offset puts them in the
        // same document space as startPoint.
        int x = p.x + e.getX();
        int y = p.y + e.getY();

        // Until a press on a hotspot sets startBounds, the current size is returned unchanged.
        Rectangle bounds = (startBounds != null) ? startBounds : getBounds();
        int newWidth = bounds.width;
        int newHeight = bounds.height;
        if (startBounds != null) {

            // How far have we moved since the mouse was pressed?
            int deltaX = x - startPoint.x;
            int deltaY = y - startPoint.y;

            // The top edge grows as the mouse moves up, so a negative deltaY adds height. For
            // example, a height of 100 dragged up 15 becomes 115.
            if (moveUp) {
                newHeight -= deltaY;
            } else if (moveDown) {
                newHeight += deltaY;
            }

            if (moveLeft || moveRight) {
                // In a centred paragraph the view widens on both sides, so the delta is doubled to
                // keep the dragged edge under the cursor. Dragging right by 10 widens the view by
                // 20.
                if("centred".equals(parentAlignment)) {
                    deltaX *= 2;
                }
                if(moveLeft) {
                    newWidth -= deltaX;
                } else if (moveRight) {
                    newWidth += deltaX;
                }
            }
            // This minimum is applied before the Shift constraint, and the dimension derived there
            // is clamped again.
            newWidth = Math.max(newWidth, MINIMUM_DIMENSION);
            newHeight = Math.max(newHeight, MINIMUM_DIMENSION);
            
            // Shift keeps the width/height ratio the view had when the mouse was pressed.
            if(e.isShiftDown()) {
                Dimension d = constrainResize(startBounds, newWidth, newHeight, moveLeft || moveRight);
                newWidth = Math.max(d.width, MINIMUM_DIMENSION);
                newHeight = Math.max(d.height, MINIMUM_DIMENSION);
            }
        }
        return new Dimension(newWidth, newHeight);
    }

    /**
     * Returns the cursor for the current mouse location.
     */
    public Cursor onMouseMoved(MouseEvent e) {
        // The current mouse pointer location.
        int x = e.getX();
        int y = e.getY();

        return getCursorForPoint(x, y);
    }

    public Cursor getCursorForPoint(int x, int y) {
        int cursorIdx = 0;
        Rectangle bounds = getBounds();
        int hotspot = selectedHotspot(x, y, bounds);
        switch (hotspot) {
        case HOTSPOT_N:
        case HOTSPOT_S: {        	
        	cursorIdx = Cursor.N_RESIZE_CURSOR;
            break;
        }
        case HOTSPOT_E:
        case HOTSPOT_W: {
        	cursorIdx = Cursor.E_RESIZE_CURSOR;
            break;
        }
        case HOTSPOT_NE: {
        	cursorIdx = Cursor.NE_RESIZE_CURSOR;
            break;
        }
        case HOTSPOT_SE: {
        	cursorIdx = Cursor.SE_RESIZE_CURSOR;
            break;
        }
        case HOTSPOT_SW: {
        	cursorIdx = Cursor.SW_RESIZE_CURSOR;
            break;
        }
        case HOTSPOT_NW: {
        	cursorIdx = Cursor.NW_RESIZE_CURSOR;
            break;
        }
        }

        // Zero means no case matched, which includes HOTSPOT_NONE. Callers then get null rather
        // than a cursor.
        if(cursorIdx == 0) {
        	return null;           	 
        } else {
        	return Cursor.getPredefinedCursor(cursorIdx);
        }        
    }

 
    /**
     * Starts a resize if the mouse is pressed on a hotspot.
     */
    public boolean onMousePressed(MouseEvent e) {
        int x = e.getX();
        int y = e.getY();
        boolean mouseHold = false;

        Rectangle bounds = getBounds();
        int hotspot = selectedHotspot(x, y, bounds);
        // Corner hotspots set one horizontal and one vertical flag. Edge hotspots set only one.
        if (hotspot > HOTSPOT_NONE) {
            moveLeft = hotspot == HOTSPOT_NW || hotspot == HOTSPOT_W || hotspot == HOTSPOT_SW;
            moveRight = hotspot == HOTSPOT_NE || hotspot == HOTSPOT_E || hotspot == HOTSPOT_SE;
            moveUp = hotspot == HOTSPOT_NW || hotspot == HOTSPOT_N || hotspot == HOTSPOT_NE;
            moveDown = hotspot == HOTSPOT_SW || hotspot == HOTSPOT_S || hotspot == HOTSPOT_SE;

            // Prepare for processing Drag events
            WmiPositionedView view = getView();
            Point p = WmiViewUtil.getAbsoluteOffset(view);
            // Only the size comes from the current bounds. The position is the view's absolute
            // offset, so startBounds and startPoint share coordinates.
            startBounds = new Rectangle(p.x, p.y, bounds.width, bounds.height);
            startPoint = new Point(p.x + x, p.y + y);
            
            // Read once per press and reused by every drag until release.
            parentAlignment = getAlignment();

            // This is the "Hold" event that will redirect any Drag actions
            // to this Marker.
            mouseHold = true;
        }

        return mouseHold;
    }

    /**
     * Ends the current resize.
     */
    public void onMouseReleased(MouseEvent e) {
        // After this, drags report the current size until the next press on a hotspot.
        startBounds = null;
        startPoint = null;
        parentAlignment = null;
    }

    /**
     * @see com.tallezo.mathdoc.view.WmiMarker#hide()
     */
    public void hide() {
        // Only a WmiResizableContainerView records its marker. It is cleared before the superclass
        // hides, and set only after the superclass shows.
        WmiPositionedView view = getView();

        // Reset the decorator property on the decorated view
        if (view instanceof WmiResizableContainerView) {
            ((WmiResizableContainerView) view).setMarker(null);
        }
        super.hide();
    }

    /**
     * @see com.tallezo.mathdoc.view.WmiMarker#show()
     */
    public void show() {
        super.show();
        WmiPositionedView view = getView();
        // Let the decorated view know about this decorator
        if (view instanceof WmiResizableContainerView) {
            ((WmiResizableContainerView) view).setMarker(this);
        }
    }

    /**
     * Identify which hotspot (one of the triples of points along the top, bottom, left, and right edges
     * of a rectangular bounds) lies nearest to the specified mouse coordinates.
     * 
     * @param x coordinate of the mouse
     * @param y coordinate of the mouse
     * @param bounds the Rectangle that limits the Marker's extent
     * @return A constant from one of the WmiResizeDecorator.HOTSPOT_* values. 
     */
    protected abstract int selectedHotspot(int x, int y, Rectangle bounds);
    
    /**
     * Returns the "alignment" attribute of the nearest enclosing paragraph view. It returns null
     * if there is no paragraph, the read lock is not granted, or the read fails.
     */
    private Object getAlignment() {
        final WmiParagraphView paragraphView = (WmiParagraphView) WmiViewUtil.findAncestorOfClass(
                getView(), WmiParagraphView.class);
        // retrieve the alignment attribute
        Object result = null;
        if (paragraphView != null) {
            final WmiModel model = getView().getModel();
            // The unlock sits inside this branch, so it runs only when the lock was taken.
            if(WmiModelLock.readLock(model, true)) {
                try {
                    result = paragraphView.getAttribute("alignment");
                } catch (WmiNoReadAccessException nrae) {
                    WmiErrorLog.log(nrae);
                } finally {
                    WmiModelLock.readUnlock(model);
                }
            }
        }
        return result;
            
    }
    
    /**
     * The dragged axis wins and the other follows the start ratio; casting truncates. With a
     * 200x100 start (ratio 2.0), width 301 gives height 150, and height 50 gives width 100.
     */
    private static Dimension constrainResize(Rectangle startBounds, int newWidth, int newHeight, boolean canMoveHorizontally) {
        float ratio = (float)startBounds.width / startBounds.height;
        
        if(canMoveHorizontally) {
            newHeight = (int)(newWidth / ratio);
        } else {
            newWidth = (int)(newHeight * ratio);
        }
        return new Dimension(newWidth, newHeight);
    }
}
