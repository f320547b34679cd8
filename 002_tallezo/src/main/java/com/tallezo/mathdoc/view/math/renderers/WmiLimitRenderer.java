/*
 * Lays out an operator view without ever drawing it: layout sets the height to the baseline,
 * drawing does nothing, and isLayoutOnly reports true.
 */
package com.tallezo.mathdoc.view.math.renderers;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.math.WmiMathOperatorView;

import java.awt.Graphics;
import java.awt.Rectangle;

public class WmiLimitRenderer extends WmiAbstractOperatorRenderer
{
    @Override
    public void layoutView(WmiMathOperatorView view) throws WmiNoReadAccessException
    {
        // Height equal to the baseline leaves the view no depth below its baseline.
        view.setHeight(view.getBaseline());
    }

    @Override
    public void draw(Graphics g, WmiRenderPath context, Rectangle bounds, WmiMathOperatorView view)
    {
        // Do nothing.
    }

    @Override
    public boolean isLayoutOnly()
    {
        return true;
    }

}
