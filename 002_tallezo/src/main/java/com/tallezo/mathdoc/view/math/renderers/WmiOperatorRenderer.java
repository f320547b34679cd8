package com.tallezo.mathdoc.view.math.renderers;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.math.WmiMathOperatorView;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Lays out and draws an operator view in a special way (stretched brackets,
 * integrals, accents, arrows) instead of as plain text.
 */
public interface WmiOperatorRenderer {

    /**
     * Draws the operator.
     */
    public void draw(Graphics g, WmiRenderPath renderPath, Rectangle boundsToRepaint, WmiMathOperatorView view);

    /**
     * Determines if this renderer is used for the view.
     *
     * @param view the operator view
     * @param hint the height the operator is to stretch to, 0 for its natural size
     */
    public boolean applyRenderer(WmiMathOperatorView view, int hint) throws WmiNoReadAccessException;

    /**
     * Returns <code>true</code> if the renderer only sizes the view and the
     * operator is drawn as text.
     */
    public boolean isLayoutOnly();

    /**
     * Sizes the view for the given hint.
     *
     * @param view the operator view
     * @param hint the height the operator is to stretch to, 0 for its natural size
     */
    public void layoutView(WmiMathOperatorView view, int hint) throws WmiNoReadAccessException;

    public int computePostKernAdjustment(WmiMathOperatorView view);

    public int computePreKernAdjustment(WmiMathOperatorView view);

    public int computeSpaceAbove(WmiMathOperatorView view);

    public int computeSpaceBelow(WmiMathOperatorView view);

    public boolean forcePostKernAdjustment(WmiMathOperatorView view);

    public boolean forcePreKernAdjustment(WmiMathOperatorView view);

    /**
     * Returns <code>true</code> if the operator stretches to the size of its
     * surroundings.
     */
    public boolean isStretchy();
}
