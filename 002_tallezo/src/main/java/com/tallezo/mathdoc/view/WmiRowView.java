package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * View underlying a fragment of most 2-D composite views. Consists of a 
 * vertical sequence of views. Supports fragments such as sequence of 
 * mrow(s) underlying an mfrac. 
 */
public class WmiRowView extends WmiArrayCompositeView implements WmiPositionedView {

    private String debugName = null;

    /**
     * Creates a new row view for a particular MathML element or attribute.
     * @param model Model element or attribute mapped to this view.
     */
    public WmiRowView(WmiModel model, WmiMathDocumentView docView) {
        this(model, docView, null);
    }

    /**
     * A non-null name replaces the inherited debug name.
     */
    public WmiRowView(WmiModel model, WmiMathDocumentView docView, String name) {
        super(model, docView);
        this.debugName = name;
    }

    public String getDebugName() {
    	return (this.debugName != null) ? this.debugName : super.getDebugName();
    }
    
    /**
     * Layout the children one below the other, each indented by the
     * left indent. Compute the bounding box.
     *
     * @throws WmiNoReadAccessException 
     */
    public void layoutView() throws WmiNoReadAccessException {
        // All work is skipped while the current layout is still valid.
        if (!isLayoutValid()) {
            WmiPositionedView child;

            validateChildren();
            checkRepaint();

            int oldHeight = height;
            int oldWidth = width;
            int childOffset;
            int childIndent;

            width = 0;
            // Children are stacked below the top margin, each offset by the running height. With
            // margin 0 and heights 10, 15 and 12, the offsets are 0, 10 and 25, and the height is
            // 37.
            height = getTopMargin();
            // In this loop each child is positioned relative to the row view. 
            // Note: Parent view is responsible for positioning WmiRowView relative to itself. 
            // We are at liberty to position each child as we like within the row view, but
            // we are obligated to return the width of the row view and the baseline 
            // so the parent can position the row view correctly relative to itself.
            boolean previousHeightChanged = false;
            for (int i = 0; i < length; i++) {    			
                child = (WmiPositionedView)children[i];
                if (child != null) {
                    childOffset = child.getVerticalOffset();
                    childIndent = child.getHorizontalOffset();
                    child.setVerticalOffset(height);
                    child.setHorizontalOffset(getLeftIndent());
                    // The row is as wide as its widest child plus both indents.
                    int childWidth = child.getWidth() + getLeftIndent() + getRightIndent();
                    if(childWidth > width){
                    	width = childWidth;
                    }
                    // Once one child has moved vertically, every later child is repainted too,
                    // since each one shifted with it. A changed indent repaints only that child.
                    if(previousHeightChanged || childIndent != child.getHorizontalOffset()) {
                        child.forceRepaint();
                    } else if(height != childOffset) {
                    	child.forceRepaint();
                    	previousHeightChanged = true;
                    }
                    
                    height += child.getHeight();
                }
            }
            if (length > 0) {
                child = (WmiPositionedView)children[0];
                // The row's baseline is the first child's baseline, measured from the top of the
                // row.
                baseline = child.getVerticalOffset() + child.getBaseline();
            }
            addNavigationLinks();

            super.layoutView();

            // A change in row size forces a repaint of the whole row.
            if (height != oldHeight || width != oldWidth) {
                forceRepaint();
            }
        }
    }

    public void paintDirty() {
        WmiMathDocumentView docView = getDocumentView();
        if (docView != null) {
            WmiPositionedView child;
            Point pt;
            if (getForceRepaint()) {
                pt = WmiViewUtil.getAbsoluteOffset(this);
                // The repaint area extends one pixel past each edge of the row.
                docView.repaint(pt.x - 1, pt.y - 1, width + 2, height + 2);
            } else if (getCheckRepaint()) {
                // paint any dirty children
                pt = WmiViewUtil.getAbsoluteOffset(this);
                for (int i = 0; i < length; i++) {
                    child = (WmiPositionedView)children[i];
                    if (child.getForceRepaint()) { 
                        // Each dirty child repaints a band spanning the full row width, one pixel
                        // wider all round.
                        docView.repaint(pt.x - 1, pt.y + child.getVerticalOffset() - 1, width + 2,
                            child.getHeight() + 2);
                        child.resetPaintFlags();
                    } else {
                        child.paintDirty();
                    }
                }
            }
        }
        resetPaintFlags();
    }

    public void draw(Graphics g, WmiRenderPath path, Rectangle bounds) {
        // Null bounds leave the range vertically unbounded; the graphics clip narrows it below.
        int topBounds = (bounds != null ? bounds.y : Integer.MIN_VALUE);
        int bottomBounds = (bounds != null ? topBounds + bounds.height : Integer.MAX_VALUE);

        int topView = path.getVerticalOffset() + y;

        // Clamp the top/bottom bounds to the clip settings for the graphics context
        Rectangle clip = g.getClipBounds();
        if (clip != null) {
            if (topBounds < clip.y) {
                topBounds = clip.y;
            }
            if (bottomBounds > clip.y + clip.height) {
                bottomBounds = clip.y + clip.height;
            }
        }

        int bottomView = topView + height;

        // Simple case where we don't intersect the bounds
        if ((topView >= bottomBounds) || (bottomView <= topBounds)) {
            return;
        }

        // We intersect bounds, render

        path.push(x, y);
        WmiPositionedView child;
        int topChild, bottomChild;
        for (int i = 0; i < length; i++) {
            child = (WmiPositionedView)children[i];
            if (child != null) {
                topChild = topView + child.getVerticalOffset();
                bottomChild = topChild + child.getHeight();
                if ((topChild < bottomBounds) && (bottomChild > topBounds)) {
                    child.draw(g, path, bounds);
                }
            }
            // next() runs for every index, including null children, so render path positions stay
            // aligned with child indices.
            path.next();
        }
        path.pop();
    }

    /**
     * Returns the left indent amount, the amount in pixels that is used for 
     * indenting each child of the row. 
     * @return int
     */
    public int getLeftIndent() {
        // These three base values are zero; subclasses override them to add spacing.
        return 0;
    }

    /**
     * Returns the right indent amount, the amount in pixels that is added to 
     * the right of each child when computing the width of the row.
     * @return The number of pixels.
     */
    public int getRightIndent() {
        return 0;
    }    

    /**
     * Returns the top margin, number of pixels between top of row and top of above content.
     * @return The number of pixels.
     */
    public int getTopMargin() {
        return 0;
    }

    /**
     * @see com.tallezo.mathdoc.view.WmiView#addNavigationLinks()
     */
    public void addNavigationLinks() {
        WmiPositionedView child;
        WmiPositionedView next;
        int size = getChildCount();

        for (int i = 0; i < size; i++) {
            child = (WmiPositionedView) getChild(i);

            // Link the current child to its next sibling (directions 1 and 3)
            if (i < size - 1) {
                next = (WmiPositionedView) getChild(i + 1);
                child.setNextView(next, DIRECTION_DOWN);
                child.setNextView(next, DIRECTION_RIGHT);
            }
            // Link the current child to its previous sibling (directions 0 and 2)
            if (i > 0) {
                next = (WmiPositionedView) getChild(i - 1);
                child.setNextView(next, DIRECTION_UP);
                child.setNextView(next, DIRECTION_LEFT);
            }

            // the first and last children have no sibling beyond the row
            if (size > 0) {
                child = (WmiPositionedView) getChild(0);
                child.setNextView(null, DIRECTION_UP);
                child.setNextView(null, DIRECTION_LEFT);

                child = (WmiPositionedView) getChild(size - 1);
                child.setNextView(null, DIRECTION_DOWN);
                child.setNextView(null, DIRECTION_RIGHT);
            }
        }
    }

    public WmiPositionedView getNearestChildView(Point pt){
    	return getNearestChildView(pt, SEARCH_VERTICAL);
    }
    
    /**
     * Calculate and return an available width. Take available 
     * width and subtract left and right indent space.
     * @param ignoreTopLevelView Ignore top level view width. Normally false. Set to true when calculating
     * the width while inside the view when testing whether it would fit on the next line.
     * @return The available width.
     */
    public int getWidthConstraint(boolean ignoreTopLevelView) {
    	int widthConstraint = super.getWidthConstraint(ignoreTopLevelView);
    	// A negative constraint is returned as is. A non-negative one loses both indents and never
    	// drops below 0.
    	if(widthConstraint >= 0){
        	widthConstraint -= getLeftIndent();
        	widthConstraint -= getRightIndent();
        	
            if(widthConstraint < 0){
            	widthConstraint = 0;
            }
        }
        return widthConstraint;
    }
}
