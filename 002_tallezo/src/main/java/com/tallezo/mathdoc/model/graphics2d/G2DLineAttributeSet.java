package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.model.WmiAttributeSet;

/**
 * The attributes of a line: its arrowheads, the models its ends are pinned to and its thickness.
 */
public interface G2DLineAttributeSet extends WmiAttributeSet {

    public G2DArrowhead getStartArrowhead();

    public G2DArrowhead getEndArrowhead();

    public G2DModel getStartPin();

    public G2DModel getEndPin();

    public float getLineThickness();
}
