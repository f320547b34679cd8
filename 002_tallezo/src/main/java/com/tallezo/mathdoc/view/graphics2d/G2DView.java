package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.view.WmiPositionedView;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * This is the public interface that defines the base functionality
 * for graphics views.
 * 
 */
public interface G2DView extends WmiPositionedView {

    /**
     * Highlight type for selection.
     */
    int HIGHLIGHT_SELECTED = 1;
    
    /**
     * Highlight type for an underlying pin
     */
    int HIGHLIGHT_PIN  = 2;

    /*
     * = /\ = Contract Methods = /\ =
     * 
     * Definition of the methods that need to be implemented
     *  into each view.
     */

    AffineTransform getTransform();

    /**
     * Bounds are in this view's own coordinates, before its transform.
     */
    Rectangle2D getBounds2D();

    Rectangle2D getTransformedBounds(AffineTransform at);

    /**
     * The point is in the parent's coordinates, and implementations map it back through the view
     * transform.
     */
    boolean contains(Point2D p);
    
    boolean intersects(Shape s);

    G2DView getChildView2D(Point2D p);
    
    void setHighlightState(int type);
    
    void clearHighlightState(int type);
}
