package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;

/**
 * A view of a plot: a coordinate range shown on the canvas, with its axes and components.
 */
public abstract class PlotViewModel extends AbstractPlotModel {

    protected PlotViewModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    /**
     * The view's range as {min, max} per coordinate, in the view's own coordinates.
     */
    public abstract double[] getCoordinateExtents();

    /**
     * The view's range as {min, max} per coordinate, in cartesian coordinates.
     */
    public abstract double[] getCartesianExtents();
}
