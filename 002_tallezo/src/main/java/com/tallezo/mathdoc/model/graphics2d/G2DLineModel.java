package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.graphics.GfxArray;

import java.awt.geom.Rectangle2D;

/**
 * A line (or polyline, or closed polygon) of a drawing: its points are the data array, its
 * arrowheads and pins are in its G2DDefaultLineAttributeSet.
 */
public class G2DLineModel extends G2DAbstractModel {

    public static final WmiModelTag DRAWING_LINE = new WmiModelTag("Drawing-Line") {};

    public G2DLineModel(WmiMathDocumentModel doc, GfxArray data) {
        super(doc, data);
        this.attributes = createCompatibleAttributeSet();
    }

    public WmiModelTag getTag() {
        return DRAWING_LINE;
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new G2DDefaultLineAttributeSet();
    }

    /**
     * The smallest rectangle holding all points of the line, null when it has none.
     */
    public Rectangle2D getBounds2D() throws WmiNoReadAccessException {
        GfxArray data = this.getDataArrayForRead();
        Rectangle2D bounds = null;
        if (data != null) {
            for (int s = 0; s < data.getStructureCount(); s++) {
                for (int i = 0; i < data.getValueCount(s); i++) {
                    double x = data.getXValueD(s, i);
                    double y = data.getYValueD(s, i);
                    if (bounds == null) {
                        bounds = new Rectangle2D.Double(x, y, 0, 0);
                    } else {
                        bounds.add(x, y);
                    }
                }
            }
        }
        return bounds;
    }

    /**
     * The state is written to the pending model's attribute set.
     */
    public void setSpatialState(G2DSpatialState state) throws WmiNoWriteAccessException {
        this.prepareForAttributeAddition();
        G2DLineModel pendingModel = (G2DLineModel) this.pending;
        if (pendingModel != null && pendingModel.attributes != null) {
            ((G2DDefaultAttributeSet) pendingModel.attributes).setSpatialState(state);
        }
    }

    public G2DSpatialState getSpatialStateForRead() throws WmiNoReadAccessException {
        return (G2DSpatialState) this.getAttributesForRead().getAttribute(G2DAttributeKeys.SPATIAL_STATE_KEY);
    }
}
