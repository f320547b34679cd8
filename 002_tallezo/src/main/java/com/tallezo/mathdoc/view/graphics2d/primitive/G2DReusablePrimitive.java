package com.tallezo.mathdoc.view.graphics2d.primitive;

import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractView;

/**
 * Represents any G2DPrimitive whose underlying model may be reused without rebuilding the entire primitive.
 */
interface G2DReusablePrimitive extends G2DDrawingPrimitive {

    /**
     * Updates the primitive's state using the model provided.
     * @param view
     * @param model
     */
    public void update(G2DAbstractView view, GfxArray model);

}
