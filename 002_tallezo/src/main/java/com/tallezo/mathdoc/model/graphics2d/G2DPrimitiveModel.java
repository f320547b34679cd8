package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.graphics.GfxArray;

/**
 * A closed shape of a drawing (oval, rectangle, ...): its data array holds the position (value 0)
 * and size (value 1) of its bounds, its primitive type says which shape fills them.
 */
public class G2DPrimitiveModel extends G2DBoundedModel {

    public static final WmiModelTag DRAWING_PRIMITIVE = new WmiModelTag("Drawing-Primitive") {};

    private final int primitiveType;

    public G2DPrimitiveModel(WmiMathDocumentModel doc, GfxArray data, int primitiveType) {
        super(doc, data);
        this.primitiveType = primitiveType;
        this.attributes = createCompatibleAttributeSet();
    }

    public int getPrimitiveType() {
        return primitiveType;
    }

    public WmiModelTag getTag() {
        return DRAWING_PRIMITIVE;
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new G2DDefaultAttributeSet();
    }

    public G2DSpatialState getSpatialStateForRead() throws WmiNoReadAccessException {
        return ((G2DDefaultAttributeSet) this.getAttributesForRead()).getSpatialState();
    }

    /**
     * The state is written to the pending model's attribute set.
     */
    public void setSpatialState(G2DSpatialState state) throws WmiNoWriteAccessException {
        this.prepareForAttributeAddition();
        G2DPrimitiveModel pendingModel = (G2DPrimitiveModel) this.pending;
        if (pendingModel != null && pendingModel.attributes != null) {
            ((G2DDefaultAttributeSet) pendingModel.attributes).setSpatialState(state);
        }
    }
}
