package com.tallezo.mathdoc.view.graphics2d.highlighter;

import java.awt.Graphics;
import java.awt.geom.Point2D;

/**
 * A handle shown by a highlighter that the user drags to change a drawing
 * object. A hotspot has a location on the object and a location where it is
 * drawn; the two differ only where the drawing is transformed.
 */
public abstract class G2DHotspot {

    private Point2D location = new Point2D.Double();

    private Point2D drawLocation = null;

    /**
     * @return the location of the hotspot
     */
    public Point2D getLocation() {
        return location;
    }

    /**
     * Sets the location of the hotspot.
     */
    public void setLocation(Point2D location) {
        this.location = location;
    }

    /**
     * @return the location the hotspot is drawn at; its location if none was set
     */
    public Point2D getDrawLocation() {
        return drawLocation != null ? drawLocation : location;
    }

    /**
     * Sets the location the hotspot is drawn at.
     */
    public void setDrawLocation(Point2D drawLocation) {
        this.drawLocation = drawLocation;
    }

    /**
     * @return the position of the hotspot among the hotspots of its kind, -1 if they have no order
     */
    public int ordinal() {
        return -1;
    }

    /**
     * Draws the hotspot.
     */
    public abstract void paint(Graphics g);
}
