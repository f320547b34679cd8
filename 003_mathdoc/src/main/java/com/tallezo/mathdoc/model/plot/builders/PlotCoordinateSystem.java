package com.tallezo.mathdoc.model.plot.builders;

/**
 * The coordinates of a plot view: how a point (u, v) of the view lies in the cartesian plane.
 */
public abstract class PlotCoordinateSystem {

    public static final PlotCoordinateSystem cartesianCoordinateSystem = new PlotCoordinateSystem() {
        public double[] toCartesian(double u, double v) {
            return new double[] {u, v};
        }

        public double[] toCartesianExtents(double[] extents) {
            return extents.clone();
        }
    };

    /**
     * u is the radius, v the angle in radians.
     */
    public static final PlotCoordinateSystem polarCoordinateSystem = new PlotCoordinateSystem() {
        public double[] toCartesian(double r, double theta) {
            return new double[] {r * Math.cos(theta), r * Math.sin(theta)};
        }

        public double[] toCartesianExtents(double[] extents) {
            double r = Math.max(Math.abs(extents[0]), Math.abs(extents[1]));
            return new double[] {-r, r, -r, r};
        }
    };

    public abstract double[] toCartesian(double u, double v);

    /**
     * The cartesian bounds {xmin, xmax, ymin, ymax} of the view range {umin, umax, vmin, vmax}.
     */
    public abstract double[] toCartesianExtents(double[] extents);
}
