/*
 * Base of plot nodes tied to one axis, such as gridlines. It keeps the axis given at construction,
 * which never changes, and gives its nodes axis attribute sets instead of plain plot attribute
 * sets.
 */
package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;

/**
 * A node that marks positions along an axis (its gridlines).
 */
public abstract class AbstractPlot2DAxisMarkerModel extends AbstractPlotModel {

    private final PlotCoordinate axis;

    protected AbstractPlot2DAxisMarkerModel(WmiMathDocumentModel doc, PlotCoordinate axis) {
        super(doc);
        this.axis = axis;
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new PlotAxisAttributeSet();
    }

    public PlotCoordinate getAxis() {
        return axis;
    }
}
