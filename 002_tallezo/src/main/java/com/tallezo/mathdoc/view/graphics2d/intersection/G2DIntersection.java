package com.tallezo.mathdoc.view.graphics2d.intersection;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Finds where a line meets the outline of a shape. The line runs from the
 * centre of the shape's bounds through a given point; of the crossings with
 * the (flattened) outline, the one nearest that point is returned.
 */
public class G2DIntersection {

    private static final double FLATNESS = 0.5;

    /**
     * @param shape the shape whose outline is crossed
     * @param x horizontal position of the point the line passes through
     * @param y vertical position of the point the line passes through
     * @return the crossing nearest to (x, y), or null if the line does not meet the outline
     */
    public static Point2D findIntersections(Shape shape, double x, double y) {
        Rectangle2D bounds = shape.getBounds2D();
        double cx = bounds.getCenterX();
        double cy = bounds.getCenterY();
        double dx = x - cx;
        double dy = y - cy;
        if (dx == 0.0 && dy == 0.0) {
            return null;
        }
        Point2D best = null;
        double bestDistance = Double.MAX_VALUE;
        double[] coords = new double[6];
        double startX = 0, startY = 0, lastX = 0, lastY = 0;
        for (PathIterator it = shape.getPathIterator(null, FLATNESS); !it.isDone(); it.next()) {
            int type = it.currentSegment(coords);
            double nextX, nextY;
            if (type == PathIterator.SEG_MOVETO) {
                startX = lastX = coords[0];
                startY = lastY = coords[1];
                continue;
            } else if (type == PathIterator.SEG_CLOSE) {
                nextX = startX;
                nextY = startY;
            } else {
                nextX = coords[0];
                nextY = coords[1];
            }
            // Solve centre + t*(dx,dy) = last + u*(segment) with t >= 0 and u in [0,1].
            double sx = nextX - lastX;
            double sy = nextY - lastY;
            double denom = dx * sy - dy * sx;
            if (denom != 0.0) {
                double t = ((lastX - cx) * sy - (lastY - cy) * sx) / denom;
                double u = ((lastX - cx) * dy - (lastY - cy) * dx) / denom;
                if (t >= 0.0 && u >= 0.0 && u <= 1.0) {
                    double px = cx + t * dx;
                    double py = cy + t * dy;
                    double distance = Point2D.distanceSq(px, py, x, y);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = new Point2D.Double(px, py);
                    }
                }
            }
            lastX = nextX;
            lastY = nextY;
        }
        return best;
    }
}
