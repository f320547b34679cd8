package com.tallezo.util;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Small geometry helpers for the drawing canvas.
 */
public class GeometryUtil {

    private static final double TWO_PI = 2 * Math.PI;

    private GeometryUtil() {
    }

    /**
     * @return the angle in radians brought into the range [0, 2&pi;).
     */
    public static double normalizeAngle(double theta) {
        double angle = theta % TWO_PI;
        if (angle < 0) {
            angle += TWO_PI;
        }
        return angle;
    }

    /**
     * @return the signed angle in radians that turns angle "from" into angle
     *         "to" by the shorter way, in the range (-&pi;, &pi;].
     */
    public static double angleDistance(double to, double from) {
        double delta = normalizeAngle(to - from);
        if (delta > Math.PI) {
            delta -= TWO_PI;
        }
        return delta;
    }

    /**
     * @return the square of the distance between the two points.
     */
    public static double distanceSq(Point2D p1, Point2D p2) {
        return p1.distanceSq(p2);
    }

    /**
     * @return a copy of the rectangle that can be changed.
     */
    public static Rectangle2D createMutableRectangle(Rectangle2D r) {
        return new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    /**
     * @return a copy of the rectangle that cannot be changed: its setters throw
     *         UnsupportedOperationException.
     */
    public static Rectangle2D createImmutableRectangle(Rectangle2D r) {
        return new ImmutableRectangle(r);
    }

    private static class ImmutableRectangle extends Rectangle2D.Double {

        private final boolean sealed;

        ImmutableRectangle(Rectangle2D r) {
            super(r.getX(), r.getY(), r.getWidth(), r.getHeight());
            this.sealed = true;
        }

        public void setRect(double x, double y, double w, double h) {
            if (this.sealed) {
                throw new UnsupportedOperationException("immutable rectangle");
            }
            super.setRect(x, y, w, h);
        }

        public void setRect(Rectangle2D r) {
            setRect(r.getX(), r.getY(), r.getWidth(), r.getHeight());
        }
    }
}
