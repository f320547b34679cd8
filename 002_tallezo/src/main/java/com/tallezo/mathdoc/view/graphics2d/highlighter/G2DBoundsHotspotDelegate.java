package com.tallezo.mathdoc.view.graphics2d.highlighter;

import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The delegate is a simple facade to all of the internal hotspot
 * instances. 
 * 
 */ 
public class G2DBoundsHotspotDelegate {

    /**
     * Holds one hotspot per ordinal, where index i holds the hotspot whose ordinal is i.
     */
    private G2DBoundsHotspot[] hotspots;

    public G2DBoundsHotspotDelegate() {
        hotspots = new G2DBoundsHotspot[G2DBoundsHotspot.VALUES.length];

        for(int i=0; i<hotspots.length; i++) {
            // Each hotspot starts at (0, 0) until setBoundHotspotPositions places it.
            hotspots[i] = G2DBoundsHotspot.createBoundsHotspot(G2DBoundsHotspot.VALUES[i], new Point2D.Float());
        }
    }

    public Point2D getWorldPosition() {
        // Returns the NORTHWEST world location, which is the top-left corner of the last world
        // rectangle after the transform.
        return hotspots[G2DBoundsHotspot.NORTHWEST].getLocation();
    }

    /**
     * Hit testing uses draw locations. When hotspots overlap, as on a tiny rectangle, the first in
     * ordinal order wins. Returns null on a miss.
     */
    public G2DHotspot getHotspot(Point2D p) {
    	for (int i = 0; i < hotspots.length; i++)
    		if (G2DAbstractViewHighlighter.inHotspotRange(p, hotspots[i].getDrawLocation()))
    			return hotspots[i];
        
        return null;
    }

    public int getHotspotCount() {
        return this.hotspots.length;    	
    }
    
    /**
     * Valid indices are 0..7, and any other index throws ArrayIndexOutOfBoundsException.
     */
    public G2DHotspot getHotspot(int i) {
    	return hotspots[i];
    }
    
    public void setHotspotWorldPosition(G2DHotspot h, Point2D p) {
        // The draw location and world location are set to the same point.
        setHotspotWorldBoundAndDrawLocation(h, p, p);
    }
    
    /**
     * Sets the bound location (world) position and its draw location 
     * independently. The draw location depends on the world location,
     * and the visual hook (e.g. applied trans. to glyphs, etc.).
     * 
     * @param drawLocation  Location used to draw the hotspot in the
     *                      graphics context.
     * @param worldLocation Actual location of the hotspot on the bound.
     */
    private void setHotspotWorldBoundAndDrawLocation(G2DHotspot h, Point2D drawLocation, Point2D worldLocation) {
    	h.setLocation(worldLocation);
        h.setDrawLocation(drawLocation);
    }

    /**
     * Forces the drawing all of the hotspot to a given graphics
     * context of wrappers. 
     * 
     * @param g Wrapper context to use for all paints (handles alt.
     *           rendering hooks e.g. g2d or wmi...).
     */
    public void paintAllHotspots(Graphics g) {
        for(int i = 0; i < hotspots.length; i++) {
            hotspots[i].paint(g);
        }

    }

    /**
     * Creates the bound hotspots based on the given bounds. This is normally
     * straightforward, save for the rotation of the shape. The rotation actually
     * flips the hotspots, and if the user has rotated the graphic by some
     * degree represented by the AffineTransformation, we need to rotate the
     * hotspots by that same amount about the center point. This results in
     * two positions for the hotspots, one which draws it on the screen
     * and one which where the hotspot is actually located.
     * 
     * @param rect is the bounding rectangle to use.
     * @param transform is the transform to use for the positions of the hotspots.
     */
    public void setBoundHotspotPositions(final Rectangle2D rect, 
    		                            AffineTransform transform) {
        this.setBoundHotspotPositions(rect, rect, transform);
    }

    /**
     * Creates the bounds hotspots based on the given bounds.
     * This differs from the previous by having 2 sets of bounds
     * (one for the draw position, one for the world position).
     * This differentiates the actual bounds used on the screen,
     * versus the "real" world bounds used elsewhere.
     * 
     * @see #setBoundHotspotPositions(Rectangle2D, AffineTransform)
     */
    public void setBoundHotspotPositions(final Rectangle2D drawRect,
                                         final Rectangle2D worldRect,
                                         AffineTransform transform) {

         Point2D location, worldLocation;

         // The loop relies on the ordinals being contiguous from NORTH to NORTHWEST.
         for (int i = G2DBoundsHotspot.NORTH; i <= G2DBoundsHotspot.NORTHWEST; ++i) {
             location = this.getHotspotLocationForRect(drawRect, i, new Point2D.Float(), transform);

             // Compute the actual world location if required. 
             // Calculates the same thing if no distinct rect
             // has been specified for world bounds.
             if (worldRect != drawRect) {
                 worldLocation = this.getHotspotLocationForRect(worldRect, i, new Point2D.Float(), transform);
             }
             else {
                 worldLocation = location;
             }

             this.updateHotspot(i, location, worldLocation);
         }
     }

    /**
     * Returns the location for a hotspot set made up off a rectangle.
     */
    private Point2D getHotspotLocationForRect(Rectangle2D rect,
                                              int index,
                                              Point2D location, 
                                              AffineTransform transform) {
        
        // These starting values from location survive only for an index outside 0..7.
        double x=location.getX();
        double y=location.getY();

        // Calculates the locations and removes the rotation offset
        switch(index) {
            // Example for rect (10, 20, 40, 30): NORTH is (30, 20), EAST is (50, 35) and SOUTHWEST
            // is (10, 50).
            case G2DBoundsHotspot.NORTH:
                x = rect.getCenterX(); 
                y = rect.getY();
                break;

            case G2DBoundsHotspot.NORTHEAST:
                x = rect.getX() + rect.getWidth(); 
                y = rect.getY();
                break;

            case G2DBoundsHotspot.EAST:
                x = rect.getX() + rect.getWidth(); 
                y = rect.getCenterY();
                break;

            case G2DBoundsHotspot.SOUTHEAST:
                x = rect.getX() + rect.getWidth(); 
                y = rect.getY() + rect.getHeight();
                break;

            case G2DBoundsHotspot.SOUTH:
                x = rect.getCenterX(); 
                y = rect.getY() + rect.getHeight();
                break;

            case G2DBoundsHotspot.SOUTHWEST:
                x = rect.getX(); 
                y = rect.getY() + rect.getHeight();
                break;

            case G2DBoundsHotspot.WEST:
                x = rect.getX(); 
                y = rect.getCenterY();
                break;

            case G2DBoundsHotspot.NORTHWEST:
                x = rect.getX(); 
                y = rect.getY();
                break;
        }
       
        // Applies the transform
        location.setLocation(x, y);
        // The transform is applied in place after the corner is chosen, so a rotation moves every
        // hotspot around the rectangle.
        if (transform != null) {
            transform.transform(location, location);
        }

        return location;
    }

    /**
     * Updates a given hotspot.
     * 
     * @param index The index,ordinal, of the Hotspot to update.
     * @param drawPos Position used for the drawing.
     * @param worldPos Actual position of the hotspot (whether the
     *       hotspot is actually there or not).
     */
    private void updateHotspot(int index, Point2D drawPos, Point2D worldPos) {
        this.setHotspotWorldBoundAndDrawLocation(getHotspot(index), drawPos, worldPos);
    }
}
