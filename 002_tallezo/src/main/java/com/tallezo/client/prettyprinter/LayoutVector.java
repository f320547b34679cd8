package com.tallezo.client.prettyprinter;

/**
 * This class represents a point on a boxes perimeter.
 * Valid values run from 0.0x to 1.0x and 0.0y to 1.0y.  This vector type is used for
 * aligning components to each other.
 */
public class LayoutVector {
    // Some common vectors

    public final static LayoutVector NORTH = new LayoutVector("center", "bottom");
    /**
     * "bottom" maps to height 0.0 and "top" to 1.0, so the NORTH vectors have height 0 and the
     * SOUTH vectors height 1.
     */
    public final static LayoutVector NORTHEAST = new LayoutVector("right","bottom");
    public final static LayoutVector EAST = new LayoutVector("right","center");
    public final static LayoutVector SOUTHEAST = new LayoutVector("right","top");
    public final static LayoutVector SOUTH = new LayoutVector("center","top");
    public final static LayoutVector SOUTHWEST = new LayoutVector("left","top");
    public final static LayoutVector WEST = new LayoutVector("left","center");
    public final static LayoutVector NORTHWEST = new LayoutVector("left","bottom");

    private String origWidth = "";
    private String origHeight = "";

    private double width;
    private double height;

    public LayoutVector(String w, String h) {

        this.origWidth = w;
        this.origHeight = h;

        // w and h must be non-null, since equals is called on them. Any other string leaves that
        // component at 0.0.
        if (origWidth.equals("left")) {
            width = 0.0;
        } 
        else if (origWidth.equals("center")) {
            width = 0.5;
        } 
        else if (origWidth.equals("right")) {
            width = 1.0;
        }

        if (origHeight.equals("top")) {
            height = 1.0;
        }
        else if (origHeight.equals("center")) {
           height = 0.5;
        }
        else if (origHeight.equals("bottom")) {
            height = 0.0;
        }
    }

    /**
     * No range check is made, and the labels stay empty, so toString shows only the numbers.
     */
    public LayoutVector(double x, double y) {
        
        this.width = x;
        this.height = y;
    }

    public String toString() {

        String result = "LayoutVector: ";
        result += origWidth + " " + width + " ";
        result += origHeight + " " + height + "\n";

        return result;
    }

    /**
    Subtract two Layout vectors.
    */
    public LayoutPoint subtract(LayoutVector second) {
        LayoutPoint result;
         
        // Returns a new point; neither vector changes.
        result = new LayoutPoint(this.width - second.getWidth(), this.height - second.getHeight() );
 
        return result;
    }

    /**
    Add a point to this Layout vector.
    */
    public LayoutVector add(LayoutPoint second) {
        LayoutVector result;
         
        // Returns a new vector; this one is unchanged.
        result = new LayoutVector(this.width + second.getX(), this.height + second.getY());
 
        return result;
    }

    /**
    Returns the WIDTH component.
    */
    public double getWidth() { return width; }

        
    /**
    Returns the HEIGHT component.
    */
    public double getHeight() {return height;}
}
