package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;

/**
 * A drawn part of a 2-D plot, with its legend: either the text the user gave or, when there is
 * none, a default legend.
 */
public abstract class AbstractPlot2DComponentModel extends AbstractPlotComponentModel {

    private static final String LEGEND = "legend";
    private static final String DEFAULT_LEGEND = "defaultlegend";

    protected AbstractPlot2DComponentModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    /**
     * The legend text model given for this component, or null.
     */
    public WmiModel getLegend() throws WmiNoReadAccessException {
        return (WmiModel) getAttributesForRead().getAttribute(LEGEND);
    }

    public void setLegend(WmiModel legend) throws WmiNoWriteAccessException {
        addAttribute(LEGEND, legend);
    }

    /**
     * True when the component shows a default legend ("Curve 1", ...) rather than its own.
     */
    public boolean getHasDefaultLegend() throws WmiNoReadAccessException {
        Object value = getAttributesForRead().getAttribute(DEFAULT_LEGEND);
        return value == null || Boolean.TRUE.equals(value);
    }

    public void setHasDefaultLegend(boolean hasDefault) throws WmiNoWriteAccessException {
        addAttribute(DEFAULT_LEGEND, Boolean.valueOf(hasDefault));
    }
}
