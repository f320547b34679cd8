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
 * Handles the conversion of a WmiM:alignMark model to a view.
 * This is an internal model that exists to make navigation and view hierarchy transformations work properly.
 *
 */
public class WmiMathAlignMarkView extends WmiNonSplitableInlineView {

    /**
     * Constructor
     *
     * @param model
     */
    public WmiMathAlignMarkView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    /**
     * An alignMark has no visual representation, so drawing just does nothing.
     *
     * @param g    The <code>Graphics</code> device to draw the content on.
     * @param path The <code>RenderPath</code> for this view relative to the root document view.
     * @param bounds
     */
    public void draw(Graphics g, WmiRenderPath path, Rectangle bounds) {
    }

    /**
     * There is nothing to do here, since we have no width and no height.
     *
     * @throws WmiNoReadAccessException
     */
    public void layoutView() throws WmiNoReadAccessException {
        // Zeroing after the superclass layout means the mark never adds width or height to its
        // line.
        super.layoutView();
        this.width = 0;
        this.height = 0;
    }

    /**
     * We can not be navigated to, so we return an offset of 0 which dictates there is no navigable spots
     * in this view.
     *
     * @param p the point to match.
     *
     * @return the offset into this view for the given point.
     */
    public int getOffset(Point p) {
        // Always 0, consistent with having no traversable positions.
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
        // Zero positions, so caret navigation passes over the mark.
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
        // Reporting false keeps select-all by triple click working across these marks.
        return false;
    }
}
