package com.tallezo.mathdoc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * A helper class for drawing a resize border.
 */
public class WmiThickResizer extends WmiResizeDecorator {

    // The size of the border: 8px
    public static final int BORDER_THICKNESS = 8;

    /**
     * Constructor
     * @param view the <code>WmiView</code> that this class will be
     * drawing a resize border around
     */
    public WmiThickResizer(WmiMathDocumentView view){
        super(view);
    }

    /**
     * Determines which resize handle the mouse pointer is hovering over, if any.
     * @param x the x-coordinate of the mouse cursor
     * @param y the y-coordinate of the mouse cursor
     * @param bounds the <code>Rectangle</code> which defines the current bounds of
     * this <code>WmiMathDocumentView</code>
     * @return the number of the resize handle (hotspot) that the mouse is over.
     * Numbering starts at 1 from the upper left-hand corner and increases going right
     * along each row.
     */
    protected int selectedHotspot(int x, int y, Rectangle bounds){
        // Zero means no handle. It is returned outside the bounds, and also inside the border but
        // away from every handle.
        int hotspot = 0;
        int curWidth = bounds.width;
        int curHeight = bounds.height;

        // First, check to see that the mouse cursor is within the bounds of this object
        if( x > 0 && y > 0 && x < curWidth && y < curHeight ){
            // Divide into 8 regions: top, bottom, left, right + 4 corners
            if( y < BORDER_THICKNESS ){
                // Top region (or top left/right corners)
                if( x < BORDER_THICKNESS ){
                    hotspot = 1;
                }else if( x > curWidth - BORDER_THICKNESS){
                    hotspot = 3;
                }else{
                    // Only a handle near the horizontal middle counts
                    if( x > curWidth/2 - BORDER_THICKNESS/2 && x < curWidth/2 + BORDER_THICKNESS/2 ){
                        hotspot = 2;
                    }
                }
            }else if( y > curHeight - BORDER_THICKNESS ){
                // Bottom region (or bottom left/right corners)
                if( x < BORDER_THICKNESS ){
                    hotspot = 6;
                }else if( x > curWidth - BORDER_THICKNESS){
                    hotspot = 8;
                }else{
                    // Only a handle near the horizontal middle counts
                    if( x > curWidth/2 - BORDER_THICKNESS/2 && x < curWidth/2 + BORDER_THICKNESS/2 ){
                        hotspot = 7;
                    }
                }
            }else{
                // Here, we're in the middle (vertically)... only a handle near the vertical middle counts
                if( y > curHeight/2 - BORDER_THICKNESS/2 && y < curHeight/2 + BORDER_THICKNESS/2 ){
                    // The side handles count only inside the same centred band vertically.
                    // Elsewhere along the left and right edges the result stays 0.
                    if( x < BORDER_THICKNESS ){
                        // We're off to the left
                        hotspot = 4;
                    }else if( x > curWidth - BORDER_THICKNESS ){
                        // We're off to the right
                        hotspot = 5;
                    }
                }
            }
        }

        return hotspot;
    }

    /**
     * Draws the resize borders on screen.
     * @param g the <code>Graphics</code> object on which to draw
     * @param xPos the x-coordinate at which to start drawing
     * @param yPos the y-coordinate at which to start drawing
     * @param xSize the width for the border to be drawn
     * @param ySize the height for the border to be drawn
     */
    public void drawBounds(Graphics g, int xPos, int yPos, int xSize, int ySize){
        super.drawBounds(g, xPos, yPos, xSize, ySize);

        // The origin is shifted one pixel up and left, so a rectangle drawn at 1 lands at xPos.
        // The reverse shift at the end must match it exactly.
        g.translate(xPos-1, yPos-1);
        // drawRect covers size+1 pixels, so 7 gives handles that are BORDER_THICKNESS (8) pixels
        // across.
        int size = BORDER_THICKNESS-1;

        // Draw the 8 resize handles
        // Top row
        g.drawRect(1, 1, size, size);
        // size/2 is 3 by integer division, which centres the handle on xSize/2.
        g.drawRect(xSize/2 - size/2, 1, size, size);
        // The right-hand handles end at xSize in shifted coordinates.
        g.drawRect(xSize - size, 1, size, size);
        // Middle
        g.drawRect(1, ySize/2 - size/2, size, size);
        g.drawRect(xSize - size, ySize/2 - size/2, size, size);
        // Bottom row
        g.drawRect(1, ySize - size, size, size);
        g.drawRect(xSize/2 - size/2, ySize - size, size, size);
        g.drawRect(xSize - size, ySize - size, size, size);

        // Translate the graphics object back to its original position
        g.translate(-xPos+1, -yPos+1);
    }
}
