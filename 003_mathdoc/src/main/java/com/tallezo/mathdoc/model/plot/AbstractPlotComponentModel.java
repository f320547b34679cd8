package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;

/**
 * A drawn part of a plot (curves, points, polygons): its data and the bounds of that data.
 */
public abstract class AbstractPlotComponentModel extends AbstractPlotModel {

    private static final String DATA = "data";
    private static final String EXTENTS = "extents";

    protected AbstractPlotComponentModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    /**
     * Whether the structures of the data are closed shapes (polygons).
     */
    protected boolean isClosedData() {
        return false;
    }

    /**
     * The data as data[structure][dimension][value].
     */
    public void setData(double[][][] data) {
        boolean[] closed = new boolean[data.length];
        java.util.Arrays.fill(closed, isClosedData());
        setData(GfxArrayFactory.createMultiStructureArrayD(data, closed));
    }

    public void setData(GfxArray data) {
        try {
            addAttribute(DATA, data);
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        }
    }

    public GfxArray getData() throws WmiNoReadAccessException {
        return (GfxArray) getAttributesForRead().getAttribute(DATA);
    }

    /**
     * The bounds {min, max} per dimension of the data.
     */
    public void setExtents(double[] extents) {
        try {
            addAttribute(EXTENTS, extents);
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        }
    }

    public double[] getExtents() throws WmiNoReadAccessException {
        return (double[]) getAttributesForRead().getAttribute(EXTENTS);
    }
}
