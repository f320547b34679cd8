package com.tallezo.mathdoc.view.graphics2d;

import java.awt.geom.Point2D;

/**
 * The <code>G2DBoundaryView</code> interface is implemented by views whose
 * boundary determines where connections must terminate if they are to
 * terminate on or within this node.
 */
public interface G2DBoundaryView extends G2DView {

    /**
     * Find the point at which a line should intersect with the boundary
     * of this shape, in order to connect, or finish connecting with
     * this node.
     * 
     * @param otherPoint the other end of the line used in the connection of 
     * this shape.
     * @return the intersection point.
     */
    public Point2D findIntersection(Point2D otherPoint);
}
