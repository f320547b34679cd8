package com.tallezo.mathdoc.view.graphics2d.highlighter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Point2D;

/**
 * The hotspots displayed around the bounds. The hotspots are managed
 * internally by the class, including their respective positions.
 * 
 */ 
public class G2DBoundsHotspot extends G2DHotspot {

    /**
     * The ordinals run clockwise from NORTH (0) to NORTHWEST (7). They double as array indices in
     * G2DBoundsHotspotDelegate.
     */
    public static final int NORTH     = 0;

    public static final int NORTHEAST = 1;

    public static final int EAST      = 2;

    public static final int SOUTHEAST = 3;

    public static final int SOUTH     = 4;

    public static final int SOUTHWEST = 5;

    public static final int WEST      = 6;

    public static final int NORTHWEST = 7;

    /**
     * The order must match the ordinal values, so VALUES[i] == i. The delegate indexes its array
     * by ordinal.
     */
    public static final int[] VALUES = {
        NORTH,
        NORTHEAST,
        EAST,
        SOUTHEAST,
        SOUTH,
        SOUTHWEST,
        WEST,
        NORTHWEST
    };

    public static final int HOTSPOT_SIZE = 5;

    /**
     * Integer division makes this 2 for a size of 5.
     */
    public static final int HOTSPOT_HALF_SIZE = HOTSPOT_SIZE / 2;

    /**
     * Ordinal to be associated. The ordinal acts more or less like
     * an enum.
     */
    private int ord;

    /*
     * Deltai* members provide a set of delta values that can be added
     * on the Rectangle2D i values to obtain proper i rel. positioning.
     * Where i can be x, y, width, or height.
     *  
     * These values allow to define the hotspot locations along the
     * bounds of any given rectangle. (or extended rectangle, if
     * values are bigger than 1)
     */
    private int dx, dy, dw, dh;

    /**
     * Instantiates a new bound hotspot.
     * 
     * @param ord The order of that hotspot. (i.e. in the 8 points
     *            of the rectangle bounds, where does it fit?).
     * @param dx Relative position off the bounded rectangle on the X.
     * @param dy Relative position off the bounded rectangle on the Y.
     * @param dw Relative width dim. off the bounded rectangle.
     * @param dh Relative height dim. off the bounded rectangle.
     */
    private G2DBoundsHotspot(int ord, int dx, int dy, int dw, int dh) {
        this.ord = ord;
        this.dx  = dx;
        this.dy  = dy;
        this.dw  = dw;
        this.dh  = dh;
    }
    
    /**
     * Instantiates a new bound hotspot with world and draw position.
     * 
     * @param index The order of that hotspot among the bounded
     *              rectangle hotspots.
     * @param pos Position of the hotspot.
     */
    public static G2DBoundsHotspot createBoundsHotspot(int index, Point2D pos) {
        G2DBoundsHotspot hotspot;

        switch(index) {
            // The columns are dx, dy, dw, dh. North-side spots pair dy 1 with dh -1, and west-side
            // spots pair dx 1 with dw -1, so a position change comes with an opposite size change.
            case NORTH:     hotspot = new G2DBoundsHotspot(NORTH,     0, 1, 0, -1); break;
            case NORTHEAST: hotspot = new G2DBoundsHotspot(NORTHEAST, 0, 1, 1, -1); break;
            case EAST:      hotspot = new G2DBoundsHotspot(EAST,      0, 0, 1,  0); break;
            case SOUTHEAST: hotspot = new G2DBoundsHotspot(SOUTHEAST, 0, 0, 1,  1); break;
            case SOUTH:     hotspot = new G2DBoundsHotspot(SOUTH,     0, 0, 0,  1); break;
            case SOUTHWEST: hotspot = new G2DBoundsHotspot(SOUTHWEST, 1, 0,-1,  1); break;
            case WEST:      hotspot = new G2DBoundsHotspot(WEST,      1, 0,-1,  0); break;
            case NORTHWEST: hotspot = new G2DBoundsHotspot(NORTHWEST, 1, 1,-1, -1); break;
            default:
                // Only ordinals 0..7 are accepted.
                throw new IllegalArgumentException("invalid hotspot:" + index);
        }

        hotspot.setLocation(pos);
        return hotspot;
    }

    /**
     * Returns the horizontal delta value to add to Rectangle2D.dx to
     * obtain the actual location of the hotspot along the horiz. axis.
     * 
     * @return Delta value, that goes from 0 to 1 inclusively.
     */
    public int getDeltaX() {
        return this.dx;
    }

    /**
     * Returns the vertical delta value to add to Rectangle2D.dy to
     * obtain the actual location of the hotspot along the vertical
     * axis.
     * 
     * @return Delta value, that goes from 0 to 1 inclusively.
     */
    public int getDeltaY() {
        return this.dy;
    }

    /**
     * Returns the horizontal delta value to add to Rectangle2D.dw to
     * obtain the actual width dim. of the hotspot.
     * 
     * @return Delta value, that goes from -1 to 1 inclusively.
     */
    public int getDeltaWidth() {
        return this.dw;
    }

    /**
     * Returns the vertical delta value to add to Rectangle2D.dh to
     * obtain the actual height of the hotspot.
     * 
     * @return Delta value, that goes from -1 to 1 inclusively.
     */
    public int getDeltaHeight() {
        return this.dh;
    }


    /**
     * @see com.tallezo.mathdoc.view.graphics2d.highlighter.G2DHotspot#ordinal()
     */
    public int ordinal() {
        return ord;
    }


    /**
     * Draws the hotspot centered at its draw location. The size of the
     * hotspot is determined buy an internal constant.
     * 
     * @param g  Graphic context that will draw the hotspot.
     */
    public void paint(Graphics g) {
        Point2D location = this. getDrawLocation();

        // The draw location is truncated to int before centering, so the square's top-left is 2
        // pixels up and left of it.
        int x = (int)location.getX()-HOTSPOT_HALF_SIZE,
            y = (int)location.getY()-HOTSPOT_HALF_SIZE;

        // Fill first, then the outline on top. drawRect covers one pixel more than fillRect, so
        // the black border encloses the white fill.
        g.setColor(Color.WHITE);
        g.fillRect(x, y, HOTSPOT_SIZE, HOTSPOT_SIZE);
        g.setColor(Color.BLACK);
        g.drawRect(x, y, HOTSPOT_SIZE, HOTSPOT_SIZE);
    }

}
