package com.tallezo.mathdoc.view;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * The class <CODE>WmiEightPointResizer</CODE> is a resize decoration
 * that supports resizing from the corners and from the midpoints of the
 * component boundaries as well.
 */

public class WmiEightPointResizer extends WmiResizeDecorator {

    public static final int BORDER_THICKNESS = 0;
    public static final int HOTSPOT_DRAWING_SIZE = 5;
    public static final int HOTSPOT_GRAB_SIZE = HOTSPOT_DRAWING_SIZE + 5;

    public WmiEightPointResizer(WmiMathDocumentView view) {
        super(view);
    }

    /**
     * Hotspots are 1 top-left, 2 top middle, 3 top-right, 4 left middle, 5 right middle, 6
     * bottom-left, 7 bottom middle, 8 bottom-right, and 0 for none. Points on or outside the edges
     * of the bounds give 0.
     */
    @Override
    protected int selectedHotspot(int x, int y, Rectangle bounds) {
    	
        int hotspot = 0;
        // The drag point should be on a corner or edge of the rectangle.
        // This is determined relative to the current grab distance.
        int curWidth = bounds.width;
        int curHeight = bounds.height;
        if (x > BORDER_THICKNESS && y > BORDER_THICKNESS && x < curWidth && y < curHeight) {
            // Corners and side handles reach HOTSPOT_GRAB_SIZE (10) pixels in, and corners are
            // tested first, so they win on narrow bounds. Midpoints accept only points within
            // HOTSPOT_DRAWING_SIZE of centre; a width of 100 takes x from 46 to 54 for the top
            // middle.
            if (y < HOTSPOT_GRAB_SIZE) {
                if (x < HOTSPOT_GRAB_SIZE) {
                    hotspot = 1;
                } else if (x > curWidth - HOTSPOT_GRAB_SIZE) {
                    hotspot = 3;
                } else if (x > curWidth / 2 - HOTSPOT_DRAWING_SIZE && x < curWidth / 2 + HOTSPOT_DRAWING_SIZE) {
                    hotspot = 2;
                }
            } else if (y > curHeight - HOTSPOT_GRAB_SIZE) {
                if (x < HOTSPOT_GRAB_SIZE) {
                    hotspot = 6;
                } else if (x > curWidth - HOTSPOT_GRAB_SIZE) {
                    hotspot = 8;
                } else if (x > curWidth / 2 - HOTSPOT_DRAWING_SIZE && x < curWidth / 2 + HOTSPOT_DRAWING_SIZE) {
                    hotspot = 7;
                }
            } else if (y > curHeight / 2 - HOTSPOT_DRAWING_SIZE && y < curHeight / 2 + HOTSPOT_DRAWING_SIZE) {
                if (x < HOTSPOT_GRAB_SIZE) {
                    hotspot = 4;
                } else if (x > curWidth - HOTSPOT_GRAB_SIZE) {
                    hotspot = 5;
                }
            }
        }

        return hotspot;
    }

    @Override
    public void drawBounds(Graphics g, int xPos, int yPos, int xSize, int ySize) {
        // The outline comes first and the 5 by 5 handles are filled over it. Translating to one
        // pixel before the origin and drawing at 1 puts the top-left handle at xPos, yPos.
        super.drawBounds(g, xPos, yPos, xSize, ySize);

        // Now draw a handle at each corner and at each edge midpoint.
        g.translate(xPos - 1, yPos - 1);

        // Top row of drag handles
        g.fillRect(1, 1, HOTSPOT_DRAWING_SIZE, HOTSPOT_DRAWING_SIZE);
        g.fillRect(xSize / 2 - HOTSPOT_DRAWING_SIZE / 2, 1, HOTSPOT_DRAWING_SIZE, HOTSPOT_DRAWING_SIZE);
        g.fillRect(xSize - HOTSPOT_DRAWING_SIZE, 1, HOTSPOT_DRAWING_SIZE, HOTSPOT_DRAWING_SIZE);

        // side drag handles
        g.fillRect(1, ySize / 2 - HOTSPOT_DRAWING_SIZE / 2, HOTSPOT_DRAWING_SIZE, HOTSPOT_DRAWING_SIZE);
        g.fillRect(xSize - HOTSPOT_DRAWING_SIZE, ySize / 2 - HOTSPOT_DRAWING_SIZE / 2, HOTSPOT_DRAWING_SIZE, HOTSPOT_DRAWING_SIZE);

        // Bottom row
        g.fillRect(1, ySize - HOTSPOT_DRAWING_SIZE, HOTSPOT_DRAWING_SIZE, HOTSPOT_DRAWING_SIZE);
        g.fillRect(xSize / 2 - HOTSPOT_DRAWING_SIZE / 2, ySize - HOTSPOT_DRAWING_SIZE, HOTSPOT_DRAWING_SIZE, HOTSPOT_DRAWING_SIZE);
        g.fillRect(xSize - HOTSPOT_DRAWING_SIZE, ySize - HOTSPOT_DRAWING_SIZE, HOTSPOT_DRAWING_SIZE, HOTSPOT_DRAWING_SIZE);

        // Undoes the translation so the caller's Graphics keeps its origin.
        g.translate(-xPos + 1, -yPos + 1);
    }

    /**
     * Check whether an event occurred within the border region used for
     * resizing.
     * @param e the mouse event, whose source is a WmiPositionedView
     * @return true if the event point lies within the resize border
     */
    public static boolean isEventInResizeRegion(MouseEvent e) {
        // The band is HOTSPOT_DRAWING_SIZE (5) pixels wide on each side, narrower than the grab
        // size selectedHotspot uses. The event source must be a WmiPositionedView, or the cast
        // fails.
        boolean isWithinHandle = false;
        Point p = e.getPoint();

        if (p.x < HOTSPOT_DRAWING_SIZE || p.y < HOTSPOT_DRAWING_SIZE ||
            p.x > ((WmiPositionedView) e.getSource()).getWidth() - HOTSPOT_DRAWING_SIZE ||
            p.y > ((WmiPositionedView) e.getSource()).getHeight() - HOTSPOT_DRAWING_SIZE) {
           isWithinHandle = true;
        }

        return isWithinHandle;
    }
}
