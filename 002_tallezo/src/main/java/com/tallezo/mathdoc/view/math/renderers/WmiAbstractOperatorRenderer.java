package com.tallezo.mathdoc.view.math.renderers;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.math.WmiMathOperatorView;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Base for operator renderers. Every hook has a neutral default, so subclasses override only what
 * they need; only draw must be implemented.
 */
public abstract class WmiAbstractOperatorRenderer implements WmiOperatorRenderer {

    public abstract void draw(Graphics g, WmiRenderPath renderPath, Rectangle boundsToRepaint, WmiMathOperatorView view);

    /**
     * The hint is dropped here. Renderers that ignore hints override the one-argument form, which
     * by default accepts every view.
     */
    public boolean applyRenderer(WmiMathOperatorView view, int hint) throws WmiNoReadAccessException {
        return applyRenderer(view);
    }

    public boolean applyRenderer(WmiMathOperatorView view) throws WmiNoReadAccessException {
        return true;
    }

    public boolean isLayoutOnly() {
        return false;
    }

    /**
     * Relayout all sibling views. This is useful if the size of the operator makes the siblings need
     * to align themselves differently.
     *
     * @param view The view for which we are trying to apply rendering rules; we don't relayout this view.
     * @throws WmiNoReadAccessException
     */
    protected void layoutSiblings(WmiMathOperatorView view) throws WmiNoReadAccessException {
        // A view with no parent has no siblings, so nothing is laid out. Null children, the view
        // itself and children that are not WmiPositionedView are skipped.
        WmiCompositeView pview = view.getParentView();
        if (pview != null) {
            int length = pview.getChildCount();
            for (int i =0; i < length; i++) {
                WmiView child = pview.getChild(i);
                if (child != null && child != view) {
                    if (child instanceof WmiPositionedView) {
                        ((WmiPositionedView)child).layoutView();
                    }
                }
            }
        }
    }

    /**
     * Derive an appropriate font to use when rendering this view.
     *
     * @param view the operator view whose font size is used
     * @return the operator renderer font of that size
     */
    protected Font getFont(WmiMathOperatorView view) {
        // Only the size is kept from the view's font and the face comes from the resolver, so a
        // 14pt view gets the 14pt operator renderer font.
        Font font = view.getFont();
        int size = font.getSize();
        font = WmiFontResolver.getOperatorRendererFont(size);
        return font;
    }

    public void layoutView(WmiMathOperatorView view, int hint) throws WmiNoReadAccessException {
        layoutView(view);
    }

    public void layoutView(WmiMathOperatorView view) throws WmiNoReadAccessException {
        // Template method.
    }

    /**
     * By default no kerning or vertical space is added and none is forced. Bracket renderers
     * override the force flags for their own side.
     */
    public int computePostKernAdjustment(WmiMathOperatorView view) {
        return 0;
    }

    public int computePreKernAdjustment(WmiMathOperatorView view) {
        return 0;
    }

    public int computeSpaceAbove(WmiMathOperatorView view) {
        return 0;
    }

    public int computeSpaceBelow(WmiMathOperatorView view) {
        return 0;
    }

    public boolean forcePostKernAdjustment(WmiMathOperatorView view) {
        return false;
    }

    // Template methods for space adjustment.
    public boolean forcePreKernAdjustment(WmiMathOperatorView view) {
        return false;
    }

    /**
     * Renderers are stretchy unless a subclass overrides this.
     */
    public boolean isStretchy() {
        // Defaults to true.
        return true;
    }
}
