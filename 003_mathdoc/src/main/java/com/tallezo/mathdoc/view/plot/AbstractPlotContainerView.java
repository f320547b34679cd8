/*
 * Base for plot views that hold other plot views: it keeps a render state read from the model's
 * plot attributes and passes work down the child tree. setupAllStates refreshes the state of this
 * view and then, recursively, of each container child. preLayoutCalculations copies this view's
 * width and height into each container child before recursing, so sizes flow from the top down.
 * Nearest-component searches go to each PlotView child, and a rollover draws a gray outline.
 */
package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.Collection;

/**
 * Base of the plot views that hold other plot views.
 */
public abstract class AbstractPlotContainerView extends AbstractPlotView {

    /**
     * The colour and stroke this view draws with.
     */
    protected PlotRenderState renderState = new PlotRenderState();

    public AbstractPlotContainerView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public AbstractPlotContainerView(WmiModel model, WmiMathDocumentView docView, WmiCompositeView parent) {
        super(model, docView, parent);
    }

    public boolean isSelectable() {
        return false;
    }

    public void drawRollover(Graphics2D g, WmiRenderPath rc) {
        Color old = g.getColor();
        g.setColor(Color.GRAY);
        // The origin adds the render path's offset and shift to the view's own offset; width and
        // height are one less, so a 100x50 view is outlined over pixels 0..99 by 0..49, inside its
        // bounds.
        g.drawRect((rc.getHorizontalOffset() + rc.getHorizontalShift()) + getHorizontalOffset(), (rc.getVerticalOffset() + rc.getVerticalShift()) + getVerticalOffset(),
            getWidth() - 1, getHeight() - 1);
        g.setColor(old);
    }

    public void collectNearestComponentCandidates(Collection<NearestCandidate> candidates, Point2D pixelPoint, float bestDistance) {
        // Children that are not PlotView are skipped, and each one gets the same bestDistance.
        for (int i = 0; i < getChildCount(); i++) {
            WmiView child = getChild(i);
            if (child instanceof PlotView) {
                ((PlotView) child).collectNearestComponentCandidates(candidates, pixelPoint, bestDistance);
            }
        }
    }

    /**
     * Takes the colour and stroke of the view's attributes.
     */
    protected void setRenderState() throws WmiNoReadAccessException {
        WmiModel model = getModel();
        // With no model, or attributes that are not a PlotAttributeSet, the render state keeps its
        // previous colour and stroke.
        WmiAttributeSet attributes = model != null ? model.getAttributesForRead() : null;
        if (attributes instanceof PlotAttributeSet) {
            renderState.setFromAttributes((PlotAttributeSet) attributes);
        }
    }

    /**
     * Sets the render state of this view and of every plot container below it.
     */
    protected void setupAllStates() throws WmiNoReadAccessException {
        setRenderState();
        // Only container children recurse; other children keep their own state.
        for (int i = 0; i < getChildCount(); i++) {
            WmiView child = getChild(i);
            if (child instanceof AbstractPlotContainerView) {
                ((AbstractPlotContainerView) child).setupAllStates();
            }
        }
    }

    /**
     * Gives every plot container below this one the size of this one before layout.
     */
    protected void preLayoutCalculations() throws WmiNoReadAccessException {
        for (int i = 0; i < getChildCount(); i++) {
            WmiView child = getChild(i);
            if (child instanceof AbstractPlotContainerView) {
                AbstractPlotContainerView container = (AbstractPlotContainerView) child;
                // The size is set before the recursion, so a 400x300 container gives 400x300 to
                // every container level below it.
                container.setWidth(width);
                container.setHeight(height);
                container.preLayoutCalculations();
            }
        }
    }
}
