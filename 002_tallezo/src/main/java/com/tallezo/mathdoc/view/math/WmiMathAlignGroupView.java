package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiNonSplitableInlineView;
import com.tallezo.mathdoc.view.WmiRenderPath;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Handles the conversion of a WmiM:alignGroup model to a view.
 * This is an internal model that exists to make navigation and view hierarchy transformations work properly.
 *
 */
public class WmiMathAlignGroupView extends WmiNonSplitableInlineView {

    public boolean containsEmbeddedAlignMark = false;

    /**
     * Constructor
     *
     * @param model
     */
    public WmiMathAlignGroupView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    /**
     * An align group has no visual representation, so we do nothing on draw.
     *
     * @param g    The <code>Graphics</code> device to draw the content on.
     * @param path The <code>RenderPath</code> for this view relative to the root document view.
     * @param bounds
     */
    public void draw(Graphics g, WmiRenderPath path, Rectangle bounds) {
    }

    /**
     * There is nothing to do here, since align groups have no width and height.
     *
     * @throws WmiNoReadAccessException
     */
    public void layoutView() throws WmiNoReadAccessException {
        // The superclass runs first and its size is then overwritten. Groups take no space but
        // still pass through the normal layout.
        super.layoutView();
        this.width = 0;
        this.height = 0;
    }

    /**
     * We can not be navigated to, so we return an offset of 0 which dictates there is no navigable spots
     * in this view.
     *
     * @param p the point to match.
     * @return the offset into this view for the given point.
     */
    public int getOffset(Point p) {
        // Matches the zero traversable count: no position exists inside this view.
        return 0;
    }

    /**
     * There is no where to place the position marker in these views, so we just do no work.
     *
     * @param offset is a 0 based offset into the view.
     */
    public void setPositionMarker(int offset) {
    }

    public int getTraversableCount() {
        // With no positions the caret never stops in this view.
        return 0;
    }

    /**
     * Overridden so that the document view can see we are not navigable.  This keeps the
     * triple click to select the entire document functionality to work as expected.
     *
     * @return <code>true</code> if this view can be navigated to
     *         <code>false<code> if it can not.
     */
    public boolean isNavagableView() {
        // Returning false keeps the document's select-all by triple click from treating this view
        // as a target.
        return false;
    }

}
