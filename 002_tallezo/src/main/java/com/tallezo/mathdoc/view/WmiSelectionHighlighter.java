package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.controller.WmiDocumentScroller;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.font.WmiTextLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * Class used to highlight a selection region. This class actually stores three
 * rectangles
 * - a rectangle that corresponds to the first partial row of the selection
 * - a rectangle that corresponds to the last partial row of the selection
 * - a rectangle that corresponds to all of the full rows in the selection. If the
 *   selection only spans one row, this rectangle and the last row rectangle are null
 */
public class WmiSelectionHighlighter extends WmiAbstractSelectionHighlighter {

    // an integer indicating that the view paths used to create the selection
    // visual correspond to the start of the selection
    private static final int SELECTION_START_MODE = 0;

    // an integer indicating that the view paths used to create the selection
    // visual correspond to the end of the selection
    private static final int SELECTION_END_MODE = 1;

    public static final int REPAINT_BORDER = 1;
    /**
     * All rectangles hold absolute document coordinates taken from WmiViewUtil.getAbsoluteOffset.
     * top is null only when no row view was found. bottom and fill are null for a single-row
     * selection, and fill is also null when the first and last rows touch.
     */
    private Rectangle top;
    private Rectangle bottom;
    private Rectangle fill;
    private WmiMathDocumentView docView;
    /**
     * Area invalidated when the highlighter is built. Null makes repaintDirtyRegions repaint the
     * whole document view.
     */
    private Rectangle dirtyRegion;

    /**
     * Constructs a selection highlighting using the given start and end
     * view paths and an old highlighter. The old highlighter, if non-null,
     * is used to limit the region that is repainted.
     *
     * @param docView A parent WmiMathDocumentView
     * @param interval A WmiViewPathInterval corresponding to the start and
     *                 end of the selection
     * @param oldHighlighter An old highlighter
     */
    public WmiSelectionHighlighter(WmiMathDocumentView docView, WmiViewPathInterval interval, WmiSelectionHighlighter oldHighlighter) {

        this.docView = docView;

        WmiViewPath start = interval.getSelectionStartPath();
        WmiViewPath end = interval.getSelectionEndPath();

        // One-element output slot. findSelectionParent writes into it the first path index at
        // which the two paths stop sharing views.
        int[] depthref = new int[1];

        WmiCompositeView parent = findSelectionParent(start, end, depthref);
        int depth = depthref[0];

        // Both offsets are absolute x-coordinates, so they stay valid after parent is replaced by
        // its physical view below.
        int startOffset = findHorizontalOffset(parent, start, depth, SELECTION_START_MODE);
        int endOffset = findHorizontalOffset(parent, end, depth, SELECTION_END_MODE);

        // If the parent has a physical (line broken) view, that view
        // is used instead.
        if (parent instanceof WmiSwitchableCompositeView) {
            WmiCompositeView physical = ((WmiSwitchableCompositeView)parent).getRootPhysicalView();
            if (physical != null) {
                parent = physical;
            }
        }

        // Rows, the document and inline wrappers can hold several lines, so they get the
        // first/fill/last shape. Any other parent yields one rectangle.
        if (parent instanceof WmiRowView ||
            parent instanceof WmiMathDocumentView ||
            parent instanceof WmiAbstractInlineWrapperView) {
            // The selection spans more than a row or wraps a row
            // so find the first and last rows. If the selection is
            // one line, then the first and the last row will be equal.
            createMultiRowSelection(parent, start, end, depth, startOffset, endOffset);
        } else {
            // The selection occurs within a single row. The first view
            // on which the two view paths diverge is found, and the
            // selection visual is composed of a single rectangle.
            createWithinRowSelection(parent, start, end, depth, startOffset, endOffset);
        }

        // Must run after top, fill and bottom are set, because it compares the new bounds with
        // those of the old highlighter.
        computeDirtyRegions(oldHighlighter);
        repaintDirtyRegions();
    }


    /**
     * Create a selection that spans more than one WmiRow
     *
     * @param parent A parent of the selection
     * @param start Starting view path
     * @param end End view path
     * @param depth The depth at which these paths diverge
     * @param startOffset Offset into the row at which the selection begins
     * @param endOffset Offset into the row at which the selection ends
     */
    private void createMultiRowSelection(WmiCompositeView parent, WmiViewPath start, WmiViewPath end, int depth, int startOffset, int endOffset ) {
        // find the first and last rows of the selection
        WmiPositionedView topView = findRow(parent, start, depth, SELECTION_START_MODE);
        WmiPositionedView bottomView = findRow(parent, end, depth, SELECTION_END_MODE);

         bottom = null;
         fill = null;
         top = null;

        // If either row cannot be found, all three rectangles stay null and paint draws nothing.
        if (topView != null && bottomView != null) {
            // 'parent' is the first common WmiRow ancestor. Determine
            // the absolute coordinate of the top of the view, so an offset
            // can be imposed.

            Point topPoint = WmiViewUtil.getAbsoluteOffset(topView);
            // Start and end fall on the same row, so one rectangle from startOffset to endOffset
            // is enough.
            if (topView == bottomView) {
                top = constructRect(topView, startOffset, endOffset);

            } else {
                Point parentPoint = WmiViewUtil.getAbsoluteOffset((WmiPositionedView)parent);
                // The first row runs from the start offset to the parent's right edge. The last
                // row runs from the parent's left edge to the end offset.
                top = constructRect(topView, startOffset, parentPoint.x + ((WmiPositionedView)parent).getWidth());
                bottom = constructRect(bottomView, parentPoint.x, endOffset);
                // Fill exists only when there is a vertical gap between the first and last rows,
                // and it spans the parent's full width.
                if (bottom.y > top.y + top.height) {
                    fill = new Rectangle(
                            parentPoint.x,
                            top.y + top.height,
                            ((WmiPositionedView)parent).getWidth(),
                            (bottom.y - (top.y + top.height)));
                }
            }
        }
    }

    /**
     * Create a selection that lies within a single row
     *
     * @param parent A parent of the selection
     * @param start Starting view path
     * @param end End view path
     * @param depth The depth at which the search for diverging paths begins
     * @param startOffset Offset into the row at which the selection begins
     * @param endOffset Offset into the row at which the selection ends
     */
    private void createWithinRowSelection(WmiCompositeView parent, WmiViewPath start, WmiViewPath end, int depth, int startOffset, int endOffset) {
        // Descend while both paths agree, so that topView is the deepest shared view. Its vertical
        // extent gives the rectangle's top and height.
        WmiView reference = parent;
        int minDepth = (start.depth() < end.depth()) ? start.depth() : end.depth();

        // descend while both view paths share the same index
        while (depth < minDepth && reference instanceof WmiCompositeView) {
            int index = start.peek(depth);
            if (index != end.peek(depth)) {
                break;
            }

            // A negative index selects the last child.
            if (index < 0) {
                index = ((WmiCompositeView)reference).getChildCount() - 1;
            }

            reference = ((WmiCompositeView)reference).getChild(index);
            depth++;
        }

        // The cast requires the deepest shared view to be a WmiPositionedView.
        WmiPositionedView topView = (WmiPositionedView)reference;

        bottom = null;
        fill = null;
        top = null;

        top = constructRect(topView, startOffset, endOffset);
    }


    /**
     * A utility method used to build a rectangle from a view and two x-offsets
     *
     * @param view The view from which to obtain the top and height
     * @param startOffset The x-offset of the left end of the rectangle
     * @param endOffset The x-offset of the right end of the rectangle
     * @return The rectangle, or null if the view is null
     */
    private Rectangle constructRect(WmiPositionedView view, int startOffset, int endOffset) {
        Rectangle rect = null;
        if (view != null) {
            Point pt = WmiViewUtil.getAbsoluteOffset(view);
            boolean useTextMetrics = false;
            if (view instanceof WmiTextView) {
                WmiTextLayout layout = ((WmiTextView)view).getLayout();
                if (layout != null) {
                    Font font = layout.getFont();
                    FontRenderContext frc = layout.getFontRenderContext();
                    WmiFontMetrics metrics = WmiFontResolver.getFontMetrics(font);

                    // For text, the top is the adjusted baseline minus a property of the layout's
                    // font. The highlight then follows the text height rather than the row height.
                    int topOffset = ((WmiTextView)view).getAdjustedBaseline() - metrics.getFontProperty(WmiFontMetrics.MAXIMUM_ASCENT, frc);
                    // x is startOffset as given, since the offsets are already absolute. Width
                    // includes both ends: startOffset 10 and endOffset 20 give width 11.
                    rect = new Rectangle(startOffset,                 // start of the selection on the row
                        pt.y + topOffset,              // compute top of the selection
                        endOffset - startOffset + 1,   // length of the selection on this row
                        layout.getHeight());           // height of the text
                    useTextMetrics = true;
                }
            }

            // Used for non-text views and for text views without a layout.
            if (!useTextMetrics) {
                // If you couldn't get text layout stuff, just make it
                // the full height of the row.
                rect = new Rectangle(startOffset,                // start of the selection on the row
                                             pt.y,                       // top of the selection on this row
                                             endOffset - startOffset + 1,// length of the selection on this row
                                             view.getHeight());
            }
        }

        return rect;
    }

    public void paint(Graphics g) {
        // The caller's colour is restored at the end, so later painting is unaffected.
        Color saveColor = g.getColor();

        Color background = this.docView.getColor(WmiMathDocumentView.SELECTION_BACKGROUND_COLOR_INDEX);
        g.setColor(background);
        if (top != null) {
            g.fillRect(top.x, top.y, top.width, top.height);
        }
        if (fill != null) {
            g.fillRect(fill.x, fill.y, fill.width, fill.height);
        }
        if (bottom != null) {
            g.fillRect(bottom.x, bottom.y, bottom.width, bottom.height);
        }
        g.setColor(saveColor);
    }



    /**
     * Repaints the dirty region by invalidating the screen in that area
     */
    public void repaintDirtyRegions() {

        if (dirtyRegion != null) {
            // Grown by one pixel on every side, so edge pixels are also covered. Region
            // (10,20,30,40) repaints (9,19,32,42).
            docView.repaint(dirtyRegion.x - 1, dirtyRegion.y - 1, dirtyRegion.width + 2, dirtyRegion.height + 2);
        }
        else {
            // if the dirty region is null we repaint everything
            docView.repaint();
        }
    }


    public void scrollVisible() {
        WmiDocumentScroller.scrollVisible(this.docView, getBounds());
    }


    /**
     * Determine the left boundary for this selection.
     *
     * @param yOffset A y-offset specifying the row
     * @return An x-offset into the view where this selection begins in
     *         the given row (specified by a y-offset), or -1 if that y
     *         offset is not contained in this selection.
     */
    public int getLeftBoundary(int yOffset) {
        int start = -1;

        // Rectangles are tested top to bottom: top, fill, then bottom. A y above top.y, or below
        // every rectangle, yields -1.
        if (top != null && yOffset >= top.y) {
            if (yOffset < top.y + top.height) {
                start = top.x;
            }
            else if (fill != null && yOffset < fill.y + fill.height) {
                start = fill.x;
            }
            else if (bottom != null && yOffset < bottom.y + bottom.height) {
                start = bottom.x;
            }
        }

        return start;
    }

    /**
     * Determine the right boundary for this selection
     *
     * @param yOffset A y-offset specifying the row
     *
     * @return An x-offset into a view where this selection ends in
     *         the given row (specified by a y-offset), or -1 if that y
     *         offset is not contained in this selection.
     */
    public int getRightBoundary(int yOffset) {
        int end = -1;
        if (top != null && yOffset >= top.y) {
            if (yOffset < top.y + top.height) {
                // The right edge is exclusive, at x + width.
                end = top.x + top.width;
            }
            else if (fill != null && yOffset < fill.y + fill.height) {
                end = fill.x + fill.width;
            }
            else if (bottom != null && yOffset < bottom.y + bottom.height) {
                end = bottom.x + bottom.width;
            }
        }

        return end;
    }

    public int getTopBoundary(int xOffset) {
        int boundary = -1;

        // Only the first rectangle whose left edge lies before xOffset is examined. If xOffset is
        // past its right edge, -1 is returned and the later rectangles are not tried. Both edges
        // are strict.
        if (top != null && top.x < xOffset) {
            if (xOffset < top.x + top.width) {
                boundary = top.y;
            }
        } else if (fill != null && fill.x < xOffset) {
            if (xOffset < fill.x + fill.width) {
                boundary = fill.y;
            }
        } else if (bottom != null && bottom.x < xOffset && xOffset < bottom.x + bottom.width ) {
            boundary = bottom.y;
        }

        return boundary;
    }

    public int getBottomBoundary(int xOffset) {
        int boundary = -1;

        // Mirror of getTopBoundary, but bottom is checked first and its lower edge is returned.
        if (bottom != null && bottom.x < xOffset) {
            if (xOffset < bottom.x + bottom.width) {
                boundary = bottom.y + bottom.height;
            }
        } else if (fill != null && fill.x < xOffset) {
            if (xOffset < fill.x + fill.width) {
                boundary = fill.y + fill.height;
            }
        } else if (top != null && top.x < xOffset && xOffset < top.x + top.width) {
            boundary = top.y + top.height;
        }

        return boundary;
    }

    /**
     * Find the deepest common composite ancestor of the start and end view path
     *
     * @param start The first view path from ancestors will be computed
     * @param end The second view path from ancestors will be computed
     * @param depthref An output parameter used to return the depth of the
     *                 of the parent among the view path (for use with the
     *                 caller)
     * @return The deepest common composite ancestor of the view paths
     */
    private WmiCompositeView findSelectionParent(WmiViewPath start, WmiViewPath end, int[] depthref) {
        WmiCompositeView parent = null;
        int depth = 0;

        // A null path counts as depth 0. The loop then does not run, and docView is returned with
        // depth 0.
        int startDepth = start != null ? start.depth() : 0;
        int endDepth = end != null ? end.depth() : 0;
        int minDepth = (startDepth < endDepth) ? startDepth : endDepth;

        // parent has to be well defined
        parent = docView;

        for( ; depth < minDepth; depth++ ) {
            int index = start.peek(depth);
            if (index != end.peek(depth)) {
                break;
            }

            // Indices in the path refer to the line-broken children when a physical view exists.
            if (parent instanceof WmiSwitchableCompositeView) {
                WmiCompositeView linebroken = ((WmiSwitchableCompositeView)parent).getRootPhysicalView();
                if (linebroken != null) {
                    parent = linebroken;
                }
            }


            // A negative index selects the last child.
            if ( index < 0 ) {
                index = parent.getChildCount() - 1;
            }

            WmiView child = parent.getChild(index);
            // Stops at a leaf. parent stays the last composite, and depth stays at the path index
            // that pointed to the leaf.
            if (!(child instanceof WmiCompositeView)) {
                break;
            }

            parent = (WmiCompositeView)child;
        }
        // depth is the first path index not consumed: where the paths differ, where a leaf was
        // met, or the shorter path's length.
        if (depthref != null && depthref.length > 0) {
            depthref[0] = depth;
        }
        return parent;
    }

    /**
     * Recursive method used to find the first, or the last row in the selection
     *
     * @param parent A parent of the selection
     * @param path The path of the for which a row is desired
     * @param depth The top-level index in the view path where this parent is found
     * @param mode Either SELECTION_START_MODE or SELECTION_END_MODE. The mode determines whether
     *             the left-most, or right-most ancestors of the view path are found. The former
     *             is desired when computing the left-boundary of the selection, the latter
     *             when computing the right-boundary.
     * @return The first or last WmiPositionedView corresponding to the selection
     */
    private WmiPositionedView findRow(WmiView parent,  WmiViewPath path, int depth, int mode) {
        WmiPositionedView row = null;
        if(path != null) {
            int pathDepth = path.depth();
            if (parent instanceof WmiSwitchableCompositeView) {
                WmiCompositeView linebroken = ((WmiSwitchableCompositeView)parent).getRootPhysicalView();
                if (linebroken != null) {
                    parent = linebroken;
                }
            }

            // Only rows and the document are descended. Any other view is itself treated as the
            // row.
            if (parent instanceof WmiRowView ||
                parent instanceof WmiMathDocumentView) {
                WmiCompositeView cparent = (WmiCompositeView)parent;
                // While inside the path, follow its index. Past the end of the path, take the
                // first child in start mode or the last child in end mode.
                if (depth < pathDepth) {
                    int index = path.peek(depth);
                    // A negative index selects the last child.
                    if ( index < 0 ) {
                        index = cparent.getChildCount() - 1;
                    }
                    row = findRow(cparent.getChild(index), path, depth + 1, mode);
                } else {
                    if (cparent.getChildCount() > 0) {
                        if (mode == SELECTION_START_MODE) {
                            row = findRow(cparent.getChild(0), path, depth + 1, mode);
                        } else {
                            row = findRow(cparent.getChild(cparent.getChildCount() - 1), path, depth + 1, mode);
                        }
                    }
                }
            }

            // An empty composite or a non-row view makes parent the result, so parent must be a
            // WmiPositionedView.
            if (row == null) {
                row = (WmiPositionedView)parent;
            }
        }
        return row;
    }

    /**
     * Determine the horizontal offset of a view path, starting at a given parent
     *
     * @param parent A parent view
     * @param path A view path, of which the hoz offset is desired
     * @param startLevel An integer indicate the level at which the given parent appears in
     *                   the view path
     * @param selectionMode An integer that indicates whether start- or end-offsets
     *                      are being determined
     * @return The horizontal offset of the view path from the given parent
     */
    private int findHorizontalOffset(WmiCompositeView parent, WmiViewPath path, int startLevel, int selectionMode) {
        WmiView child = null;
        int offset = 0;
        int depth = path.depth();
        int i = startLevel;

        // The loop ends at a sub-container, at the end of the path, at an index out of range, or
        // at a leaf child.
        for(;; i++) {
            boolean parentIsSubcontainer = false;

            if (parent instanceof WmiScrollableContainerView) {
                parentIsSubcontainer = !((WmiScrollableContainerView)parent).isDocumentView();
            }

            if (parentIsSubcontainer) {
                // if the parent of the current view path is a subcontainer, all we can say about the selection
                // is that the offset is at the left (start) or right (end) of that container
                child = null;
                Point pt = WmiViewUtil.getAbsoluteOffset((WmiPositionedView)parent);
                offset = (selectionMode == SELECTION_START_MODE) ? pt.x : pt.x + ((WmiPositionedView)parent).getWidth();
                break;
            }

            if (parent instanceof WmiSwitchableCompositeView) {
                WmiCompositeView physical = ((WmiSwitchableCompositeView)parent).getRootPhysicalView();
                if (physical != null) {
                    parent = physical;
                }
            }

            if (i >= depth) {
                child = null;
                // if we've walked out of the view path, then we cannot descend any deeper
                // into the document using this path, so the boundary is taken from the parent
                Point pt = WmiViewUtil.getAbsoluteOffset((WmiPositionedView)parent);
                offset = (selectionMode == SELECTION_START_MODE) ? pt.x : pt.x + ((WmiPositionedView)parent).getWidth();
                break;
            }

            int index = path.peek(i);

            // if the index is negative or lies beyond the children of a non-empty
            // parent, the boundary is derived from the right of the parent
            int limit = parent.getChildCount();
            // A negative index gives the parent's right edge in both modes.
            if (index < 0 || (index >= limit && limit > 0) ) {
                child = null;
                Point pt = WmiViewUtil.getAbsoluteOffset((WmiPositionedView)parent);
                // right boundary
                offset = pt.x + ((WmiPositionedView)parent).getWidth();
                break;
            }

            // The parent has no children. child still refers to this parent from the previous
            // pass, or is null on the first pass. The offset below is then the parent's own x, or
            // 0.
            if (index >= limit) {
                break;
            }

            child = parent.getChild(index);
            if (!(child instanceof WmiCompositeView)) {
                break;
            }

            parent = (WmiCompositeView)child;
        }

        // child is null after the sub-container, end-of-path and out-of-range exits, so their
        // offsets are kept as computed.
        if (child instanceof WmiPositionedView) {

            Point pt = WmiViewUtil.getAbsoluteOffset((WmiPositionedView)child);
            offset = pt.x;

            if (child instanceof WmiTextView) {
                // Selection offsets in WmiTextView are the indices of the characters.
                if (++i < depth) {
                    int index = path.peek(i);
                    // A negative index selects the whole element
                    if ( index < 0 ) {
                        offset += ((WmiPositionedView)child).getWidth();
                    } else {
                        // 'index' is a character offset into the text view.
                        offset += ((WmiTextView)child).getHorizontalOffset(index);
                    }
                }
                else if (selectionMode == SELECTION_END_MODE) {
                    offset += ((WmiPositionedView)child).getWidth();
                }
            }

            else if (child != null && selectionMode == SELECTION_END_MODE) {
                // The end of the selection is at the right of the view.
                offset += ((WmiPositionedView)child).getWidth();
            }
        }

        return offset;
    }


    /**
     * dirtyRegion starts as the new bounds and is then narrowed or widened by comparison with the
     * old highlighter. A null result repaints the whole view.
     */
    public void computeDirtyRegions(WmiHighlightPainter oldHighlighter) {
        dirtyRegion = computeBounds();

        // The new selection is empty, so only the old area needs repainting.
        if (dirtyRegion == null && oldHighlighter != null) {
            dirtyRegion = oldHighlighter.getBounds();
        } else if (oldHighlighter != null) {

            Rectangle oldBounds = oldHighlighter.getBounds();
            // The old bounds are null, so dirtyRegion keeps the new bounds.
            if (oldBounds == null) {
                return;
            }

            //check if the local occupies the same horizontal area.
            if (oldBounds.x == dirtyRegion.x && oldBounds.width == dirtyRegion.width &&
                    oldHighlighter instanceof WmiSelectionHighlighter) {

                // With identical overall bounds, only the first or last row can differ.
                if(oldBounds.y == dirtyRegion.y && oldBounds.height == dirtyRegion.height) {
                    // Same overall bounds
                    WmiSelectionHighlighter oldSelectionHighlighter =
                            (WmiSelectionHighlighter)oldHighlighter;

                    // Check if top or bottom dirty
                    if (this.top.x == oldSelectionHighlighter.top.x &&
                        this.top.width == oldSelectionHighlighter.top.width) {

                        // The top row is unchanged, so only the old and new bottom rows are
                        // repainted. If either has no bottom row, dirtyRegion becomes null and
                        // everything is repainted.
                        if (this.bottom != null && oldSelectionHighlighter.bottom != null)
                        {
                            Rectangle newRect = this.bottom; // local bottom, never fill.

                            dirtyRegion = SwingUtilities.computeUnion(
                                newRect.x,
                                newRect.y,
                                newRect.width,
                                newRect.height,
                                oldSelectionHighlighter.bottom);
                        } else {
                            dirtyRegion = null;
                        }
                    } else { //  Top dirty, maybe all
                        Rectangle newRect = this.top;
                        dirtyRegion = SwingUtilities.computeUnion(
                            newRect.x,
                            newRect.y,
                            newRect.width,
                            newRect.height,
                            oldSelectionHighlighter.top);
                    }
                } else {
                    WmiSelectionHighlighter oldSelectionHighlighter =
                            (WmiSelectionHighlighter)oldHighlighter;
                    // Will deal with height cases.
                    // No horizontal offset cases.

                    int top, bottom;

                    // The tops differ but the bottoms match, so the change lies in the top rows.
                    // Example: new y 100 and old y 80, both with top height 20, give y 80 and
                    // height 120-80+1 = 41.
                    if (dirtyRegion.y != oldBounds.y) {
                        if (dirtyRegion.y + dirtyRegion.height ==
                            oldBounds.y + oldBounds.height) {

                            int lymax, symax, min, max;
                            int lxmin, lxmax, sxmin, sxmax, xmin, xmax;

                            lymax = dirtyRegion.y;
                            symax = oldBounds.y;

                            min = Math.min(lymax, symax);
                            top = min;

                            lymax += this.top.height;
                            symax += (oldSelectionHighlighter.top.height);

                            max = Math.max(lymax, symax);
                            bottom = max;

                            lxmin = dirtyRegion.x;
                            sxmin = oldBounds.x;

                            xmin = Math.min(lxmin, sxmin);
                            lxmax = dirtyRegion.x + dirtyRegion.width;
                            sxmax = oldBounds.x + oldBounds.width;
                            xmax = Math.max(lxmax,sxmax);

                            dirtyRegion = new Rectangle(xmin, top, xmax-xmin+1, bottom-top+1);


                        } else { // union of both regions
                            dirtyRegion = SwingUtilities.computeUnion(
                                oldBounds.x,
                                oldBounds.y,
                                oldBounds.width,
                                oldBounds.height,
                                dirtyRegion);
                        }
                    } else { // Bottom Dirty
                        // The tops match, so the change lies in the bottom rows: from the higher
                        // of the two bottom-row tops to the lower bottom edge. Example: new height
                        // 100 and old height 80 from y 0, each with bottom height 20, give y 60
                        // and height 41. With no bottom row, the full height counts.
                        int lymax, symax, min, max;
                        int lxmin, lxmax, sxmin, sxmax, xmin, xmax;

                        lymax = dirtyRegion.y + dirtyRegion.height;
                        symax = oldBounds.y + oldBounds.height;

                        max = Math.max(lymax, symax);
                        bottom = max;

                        if (this.bottom != null)
                        {
                            lymax -= this.bottom.height;
                        }

                        if (oldSelectionHighlighter.bottom != null)
                        {
                            symax -= oldSelectionHighlighter.bottom.height;
                        }



                        min = Math.min(lymax, symax);
                        top = min;

                        lxmin = dirtyRegion.x;
                        sxmin = oldBounds.x;

                        xmin = Math.min(lxmin, sxmin);
                        lxmax = dirtyRegion.x + dirtyRegion.width;
                        sxmax = oldBounds.x + oldBounds.width;
                        xmax = Math.max(lxmax,sxmax);

                        dirtyRegion = new Rectangle(xmin, top, xmax-xmin+1, bottom-top+1);

                    }
                }
            } else { // union of both regions
                dirtyRegion = SwingUtilities.computeUnion(
                    oldBounds.x,
                    oldBounds.y,
                    oldBounds.width,
                    oldBounds.height,
                    dirtyRegion);
            }
        }

        return;
    }


    private Rectangle computeBounds() {
        // Copied so that computeUnion, which writes into its rectangle argument, never alters top.
        // The result is null whenever top is null.
        Rectangle r = (top != null) ? new Rectangle(top.x, top.y, top.width, top.height) : null;

        if (r!=null) {
            if (fill !=null) {
                r = SwingUtilities.computeUnion(
                    fill.x,
                    fill.y,
                    fill.width,
                    fill.height,
                    r);
            }

            if (bottom !=null) {
                r = SwingUtilities.computeUnion(
                    bottom.x,
                    bottom.y,
                    bottom.width,
                    bottom.height,
                    r);
            }
        }
        return r;
    }

    /**
     * Returns the overlap with each highlight rectangle in top, fill, bottom order. Returns null,
     * not an empty array, when nothing overlaps.
     */
    public Rectangle[] intersect(int x,int y,int width, int height) {

        ArrayList rArray = new ArrayList();

        Rectangle r = intersection(x, y, width, height, top);
        if (r != null) rArray.add(r);

        r = intersection(x, y, width, height,  fill);
        if (r != null) rArray.add(r);

        r = intersection(x, y, width, height,  bottom);
        if (r != null) rArray.add(r);

        Rectangle[] result = null;

        if (rArray.size() > 0) {
            result = new Rectangle[rArray.size()];

            for (int i=0; i < rArray.size(); i++) {
                result[i] = (Rectangle)rArray.get(i);
            }

            return result;
        }

        return result;
    }

    private Rectangle intersection(int x,int y,int width, int height, Rectangle r) {

        Rectangle result = null;

        if (r!=null) {

            result = new Rectangle(x,y,width,height);

            SwingUtilities.computeIntersection(
                    r.x,
                    r.y,
                    r.width,
                    r.height,
                    result);

            // computeIntersection leaves a zero width when the rectangles do not overlap.
            if (result.width == 0) {
                result = null;
            }
        }

        return result;
    }

    /**
    * Computes the bounds used for the left margin: the union of the bottom and
    * fill rectangles, plus the top rectangle when it starts at the same x-offset.
    *
    **/
    public Rectangle computeLeftMarginBounds()
    {

        // Null for a single-row selection, since bottom and fill are both null then.
        Rectangle r = (this.bottom != null) ? new Rectangle(bottom.x, bottom.y, bottom.width, bottom.height): null;

        if (fill!=null)
        {
            r = SwingUtilities.computeUnion(
                fill.x,
                fill.y,
                fill.width,
                fill.height,
                r);
        }

        if (top != null && r!=null)
        {
            // top is included only when it begins at the same left edge as the lower rows.
            if (top.x == r.x)
            {
                r = SwingUtilities.computeUnion(
                    top.x,
                    top.y,
                    top.width,
                    top.height,
                    r);
            }
        }

        return r;
    }


    public Rectangle getBounds() {
        return computeBounds();
    }


    public Color getSelectionForeground(){
       return this.docView.getColor(WmiMathDocumentView.SELECTION_FOREGROUND_COLOR_INDEX);
    }

    public Point getPointAtEnd() {
        Point answer = null;
        Rectangle r;
        // End point is the right edge of the last row, at that row's top.
        if (this.bottom != null) {
           r = bottom.getBounds();
           answer = new Point(r.x + r.width, r.y);
        } else if (this.top != null) {
           r = top.getBounds();
           answer = new Point(r.x + r.width, r.y);
        }

        return answer;
    }
}
