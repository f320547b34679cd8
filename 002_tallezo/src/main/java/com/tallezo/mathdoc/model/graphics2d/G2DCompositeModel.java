package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.model.WmiCompositeModel;

/**
 * <code>G2DCompositeModel</code> describes graphics components that
 * differ from a <code>G2DDataModel</code> in that they represent
 * grouped components rather than data.
 */
public interface G2DCompositeModel extends G2DModel, WmiCompositeModel {

}
