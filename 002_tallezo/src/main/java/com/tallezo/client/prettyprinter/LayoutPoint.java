/*
 * Holds a mutable x, y pair of doubles.
 */
package com.tallezo.client.prettyprinter;

/**
 * A generic point class.
 */
public class LayoutPoint {

    /** x coordinate */
    private double xvalue;

    /** y coordinate */
    private double yvalue;

    public LayoutPoint(double x, double y) {

        xvalue = x;
        yvalue = y;
    }

    public String toString() {
        return String.valueOf(xvalue) + " " + yvalue + " ";
    }

    public double getX() {
        return xvalue;
    }

    public double getY() {
        return yvalue;
    }

    /**
     * Adds the other point's coordinates into this one in place and returns this same object, so
     * every holder of it sees the change.
     */
    public LayoutPoint add(LayoutPoint p) {

        xvalue += p.getX();
        yvalue += p.getY();

        return this;
    }
}
