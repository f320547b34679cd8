package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.plot.builders.PlotCoordinateSystem;

/**
 * A 2-D view of a plot: the coordinate range shown, its two axes and the components drawn in
 * it. A range that was not given explicitly is calculated from the components' data.
 */
public class Plot2DViewModel extends PlotViewModel {

    private static final String[] RANGE = {"xrange", "yrange"};

    private final PlotCoordinateSystem coordinateSystem;

    public Plot2DViewModel(WmiMathDocumentModel doc) {
        this(doc, PlotCoordinateSystem.cartesianCoordinateSystem);
    }

    public Plot2DViewModel(WmiMathDocumentModel doc, PlotCoordinateSystem coordinateSystem) {
        super(doc);
        this.coordinateSystem = coordinateSystem;
    }

    public WmiModelTag getTag() {
        return coordinateSystem == PlotCoordinateSystem.polarCoordinateSystem
            ? PlotModelTag.PLOT_2D_POLAR_VIEW : PlotModelTag.PLOT_2D_VIEW;
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new PlotAxisAttributeSet();
    }

    public PlotCoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    /**
     * The axis child of this view for the given coordinate, or null.
     */
    public Plot2DAxisModel getAxisModel(AbstractPlotModel.PlotCoordinate coordinate) throws WmiNoReadAccessException {
        for (int i = 0; i < getChildCount(); i++) {
            WmiModel child = getChild(i);
            if (child instanceof Plot2DAxisModel && ((Plot2DAxisModel) child).getAxis() == coordinate) {
                return (Plot2DAxisModel) child;
            }
        }
        return null;
    }

    /**
     * True when the range of the axis was given explicitly rather than calculated from the data.
     */
    public boolean isRangeCalculated(AbstractPlotModel.PlotCoordinate axis) throws WmiNoReadAccessException {
        return getAttributesForRead().getAttribute(RANGE[axis.ordinal()]) != null;
    }

    /**
     * Drops the explicit range of the axis, so it is calculated from the data again.
     */
    public void clearRangeCalculated(AbstractPlotModel.PlotCoordinate axis) throws WmiNoWriteAccessException {
        addAttribute(RANGE[axis.ordinal()], null);
    }

    public void setRangeExtents(AbstractPlotModel.PlotCoordinate axis, double min, double max) throws WmiNoWriteAccessException {
        addAttribute(RANGE[axis.ordinal()], new double[] {Math.min(min, max), Math.max(min, max)});
    }

    /**
     * Sets the range {xmin, xmax, ymin, ymax}.
     */
    public void setRangeExtents(double[] extents) throws WmiNoWriteAccessException {
        setRangeExtents(AbstractPlotModel.PlotCoordinate.X_COORDINATE, extents[0], extents[1]);
        setRangeExtents(AbstractPlotModel.PlotCoordinate.Y_COORDINATE, extents[2], extents[3]);
    }

    /**
     * Sets a range of the sizes of {xmin, xmax, ymin, ymax}, keeping the centre of the current
     * range.
     */
    public void setRangeExtentsAboutCentre(double[] extents) throws WmiNoWriteAccessException {
        double[] current;
        try {
            current = getRangeExtents();
        } catch (WmiNoReadAccessException e) {
            current = extents;
        }
        // the centre and sizes on the axes' scales: a logarithmic axis keeps its centre decade
        current = toAxisScale(current, false);
        extents = toAxisScale(extents, false);
        double xCentre = (current[0] + current[1]) / 2;
        double yCentre = (current[2] + current[3]) / 2;
        double halfWidth = Math.abs(extents[1] - extents[0]) / 2;
        double halfHeight = Math.abs(extents[3] - extents[2]) / 2;
        setRangeExtents(toAxisScale(new double[] {xCentre - halfWidth, xCentre + halfWidth, yCentre - halfHeight, yCentre + halfHeight}, true));
    }

    /**
     * The values {x, x, y, y} (a range {xmin, xmax, ymin, ymax}) on the scales of the axes: log10
     * of the coordinate of a logarithmic axis (its mode in the axis properties) whose range is
     * positive, the coordinate of a linear one; with inverse, the coordinates of values on those scales.
     */
    public double[] toAxisScale(double[] values, boolean inverse) {
        double[] scaled = values.clone();
        try {
            PlotAxisAttributeSet attributes = (PlotAxisAttributeSet) getAttributesForRead();
            double[] range = getRangeExtents();
            for (int i = 0; i < scaled.length; i++) {
                if ((i < 2 ? attributes.isXLogAxis() : attributes.isYLogAxis()) && range[i < 2 ? 0 : 2] > 0) {
                    scaled[i] = inverse ? Math.pow(10, values[i]) : Math.log10(values[i]);
                }
            }
        } catch (WmiNoReadAccessException e) {
            // linear scales without the model, as getCoordinateExtents answers its default
        }
        return scaled;
    }

    public void setCartesianExtents(double[] extents) throws WmiNoWriteAccessException {
        setRangeExtents(extents);
    }

    public void setCartesianExtentsAboutCentre(double[] extents) throws WmiNoWriteAccessException {
        setRangeExtentsAboutCentre(extents);
    }

    /**
     * The range {xmin, xmax, ymin, ymax}: an explicit range where one is set, otherwise the
     * bounds of the components' data. An empty or flat range is widened so it can be shown.
     */
    public double[] getRangeExtents() throws WmiNoReadAccessException {
        double[] data = getDataExtents();
        WmiAttributeSet attributes = getAttributesForRead();
        double[] result = new double[4];
        for (int axis = 0; axis < 2; axis++) {
            double[] range = (double[]) attributes.getAttribute(RANGE[axis]);
            double min = range != null ? range[0] : data[2 * axis];
            double max = range != null ? range[1] : data[2 * axis + 1];
            if (Double.isNaN(min) || Double.isNaN(max) || Double.isInfinite(min) || Double.isInfinite(max)) {
                min = 0;
                max = 1;
            } else if (min == max) {
                double pad = min == 0 ? 1 : Math.abs(min) * 0.1;
                min -= pad;
                max += pad;
            }
            result[2 * axis] = min;
            result[2 * axis + 1] = max;
        }
        return result;
    }

    /**
     * The bounds {xmin, xmax, ymin, ymax} of the data of all components of this view and of its
     * animation frames (NaN when there is none).
     */
    public double[] getDataExtents() throws WmiNoReadAccessException {
        double[] bounds = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        addDataExtents(this, bounds);
        return bounds;
    }

    /**
     * Widens bounds by the data of the components of the node and of its animation frames.
     */
    private static void addDataExtents(AbstractPlotModel node, double[] bounds) throws WmiNoReadAccessException {
        for (int i = 0; i < node.getChildCount(); i++) {
            WmiModel child = node.getChild(i);
            if (child instanceof Plot2DAnimationFrameModel) {
                addDataExtents((Plot2DAnimationFrameModel) child, bounds);
            } else if (child instanceof AbstractPlot2DComponentModel) {
                double[] extents = ((AbstractPlot2DComponentModel) child).getExtents();
                if (extents != null) {
                    for (int axis = 0; axis < 2; axis++) {
                        double min = extents[2 * axis];
                        double max = extents[2 * axis + 1];
                        if (Double.isNaN(bounds[2 * axis]) || min < bounds[2 * axis]) {
                            bounds[2 * axis] = min;
                        }
                        if (Double.isNaN(bounds[2 * axis + 1]) || max > bounds[2 * axis + 1]) {
                            bounds[2 * axis + 1] = max;
                        }
                    }
                }
            }
        }
    }

    public double[] getCoordinateExtents() {
        try {
            return getRangeExtents();
        } catch (WmiNoReadAccessException e) {
            return new double[] {0, 1, 0, 1};
        }
    }

    public double[] getCartesianExtents() {
        double[] extents = getCoordinateExtents();
        return coordinateSystem.toCartesianExtents(extents);
    }

    /**
     * Recalculates the tickmarks of both axes from the current range.
     */
    public void updateAxesTickmarks() throws WmiNoReadAccessException, WmiNoWriteAccessException {
        double[] extents = getCartesianExtents();
        for (int i = 0; i < getChildCount(); i++) {
            WmiModel child = getChild(i);
            if (child instanceof Plot2DAxisModel) {
                Plot2DAxisModel axis = (Plot2DAxisModel) child;
                int index = axis.getAxis().ordinal();
                axis.updateTickmarks(extents[2 * index], extents[2 * index + 1]);
            }
        }
    }
}
