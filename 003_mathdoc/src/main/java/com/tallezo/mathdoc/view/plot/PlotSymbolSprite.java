package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.view.WmiRenderPath;

import java.awt.Graphics2D;

/**
 * A plot symbol (cross, circle, ...) drawn centred on a point.
 */
public interface PlotSymbolSprite {

    public void draw(float x, float y, Graphics2D g2d, WmiRenderPath caller);
}
