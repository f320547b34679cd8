package com.tallezo.mathdoc.model.graphics2d;

/**
 * <code>G2DCanvasModel</code> represents a 2D scene of objects.
 */
public interface G2DCanvasModel extends G2DCompositeModel {

}
