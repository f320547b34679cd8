package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.graphics.GfxDimension;

/**
 * An axis of a 3-D plot view: the coordinate it shows, where it lies and its subtick positions.
 */
public class Plot3DAxisModel extends AbstractPlotModel {

    private static final String POSITION = "position";
    private static final String SUBTICKS = "subticks";

    private final GfxDimension axis;

    public Plot3DAxisModel(WmiMathDocumentModel doc, GfxDimension axis) {
        super(doc);
        this.axis = axis;
    }

    public WmiModelTag getTag() {
        return PlotModelTag.PLOT_3D_AXIS;
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new PlotAxisAttributeSet();
    }

    public GfxDimension getAxis() {
        return axis;
    }

    /**
     * The view the axis belongs to, or null.
     */
    public PlotViewModel get3DViewModel() throws WmiNoReadAccessException {
        WmiModel model = getParent();
        while (model != null && !(model instanceof PlotViewModel)) {
            model = model.getParent();
        }
        return (PlotViewModel) model;
    }

    /**
     * The point {x, y, z} where the axis label goes: the middle of the axis on the low edges of
     * the other coordinates, unless a position was set.
     */
    public double[] getAxisPosition() throws WmiNoReadAccessException {
        double[] position = (double[]) getAttributesForRead().getAttribute(POSITION);
        if (position != null) {
            return position;
        }
        PlotViewModel view = get3DViewModel();
        double[] e = view != null ? view.getCoordinateExtents() : new double[] {-1, 1, -1, 1, -1, 1};
        double[] result = {e[0], e[2], e[4]};
        int d = axis.getIndex();
        result[d] = (e[2 * d] + e[2 * d + 1]) / 2;
        return result;
    }

    /**
     * The subtick positions: row k holds coordinate k of every subtick.
     */
    public double[][] getSubtickPositions() throws WmiNoReadAccessException {
        double[][] subticks = (double[][]) getAttributesForRead().getAttribute(SUBTICKS);
        return subticks != null ? subticks : new double[3][0];
    }
}
