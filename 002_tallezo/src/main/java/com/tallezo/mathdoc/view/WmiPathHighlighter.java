package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.controller.WmiDocumentScroller;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

/**
 * WmiPathHighlighter is responsible for highlighting a rectangular
 * region corresponding to a selection on a math document.  It paints
 * the highlighted region and can scroll it visible.
 */
public class WmiPathHighlighter {

    /**
     * In start mode the search uses the first child and the left edge. In end mode it uses the
     * last child and the right edge.
     */
    private static final int SELECTION_START_MODE = 0;
    private static final int SELECTION_END_MODE = 1;

    /** "top" piece of the highlighted region */
    private Rectangle top;

    /** "bottom" piece of the highlighted region */
    private Rectangle bottom;

    /** optional filled in region between the "top" and "bottom" pieces */
    private Rectangle fill;

    /** the view of the document we're highlighting */
    private WmiMathDocumentView docView;

    /** the dirty region that we'll need to repaint */
    private Rectangle dirtyRegion;


    /**
     * Constructs a new path highlighter.
     * @param docView the view of the document we're highlighting
     * @param selectionPath the path that we're highlighting
     */
    public WmiPathHighlighter(WmiMathDocumentView docView, WmiViewPathInterval selectionPath) {
        this(docView, selectionPath, null);
    }

    /**
     * Constructs a new path highlighter including calculation of the
     * dirty region relative to the previous path highlighter.
     * @param docView the view of the document we're highlighting
     * @param selectionPath the path that we're highlighting
     * @param oldHighlighter the previous path highlighter. If this
     * value is specified, it implies that the boundary of the
     * selection is being changed so we'll compute the dirty region
     * only relative to those locations instead of performing a single
     * overall call to <code>repaint()</code>.
     */
    public WmiPathHighlighter(WmiMathDocumentView docView, WmiViewPathInterval selectionPath, WmiPathHighlighter oldHighlighter) {
        this.docView = docView;
        WmiViewPath start = selectionPath.getSelectionStartPath();
        WmiViewPath end = selectionPath.getSelectionEndPath();
        WmiCompositeView parent;
        // One-element array that receives, as an out-parameter, the path level at which
        // findSelectionParent stopped descending.
        int[] depthref = new int[1];

        // find the common ancestor between the start and end of the paths
        parent = findSelectionParent(start, end, depthref);
        int depth = depthref[0];

        // resolve the inlines of the starting and ending locations
        WmiInlineView startInline = findInline(parent, start, depth, SELECTION_START_MODE);
        WmiInlineView endInline = findInline(parent, end, depth, SELECTION_END_MODE);

        // If either end has no inline, top, bottom and fill all stay null. Nothing is then
        // painted, and computeBounds returns null.
        if (startInline != null && endInline != null) {
            int startOffset = findHorizontalOffset(parent, start, depth, SELECTION_START_MODE);
            int endOffset = findHorizontalOffset(parent, end, depth, SELECTION_END_MODE);

            Point pt = WmiViewUtil.getAbsoluteOffset(startInline);
            Point parentPosition = WmiViewUtil.getAbsoluteOffset((WmiPositionedView)parent);
            int left = parentPosition.x;
            int fullWidth = ((WmiPositionedView)parent).getWidth();
            // On one inline the top piece spans startOffset to endOffset. Otherwise it runs to the
            // parent's right edge: with left=100, fullWidth=400 and startOffset=150, topWidth is
            // 350 and it ends at x=500.
            int topWidth = endInline == startInline ? endOffset - startOffset :
                           fullWidth - (startOffset - left);
            // The bottom piece runs from the parent's left edge to the end offset: with left=100
            // and endOffset=220, bottomWidth is 120.
            int bottomWidth = endInline == startInline ? 0 : endOffset - left;
            top = new Rectangle(startOffset, pt.y, topWidth, startInline.getHeight());

            if (endInline != startInline) {
                pt = WmiViewUtil.getAbsoluteOffset(endInline);
                bottom = new Rectangle(left, pt.y, bottomWidth, endInline.getHeight());

                // Fill is only created when there is a vertical gap between the two pieces. With
                // top.y=10, top.height=20 and bottom.y=50, fill covers y=30 to 50. Adjacent rows
                // get no fill.
                if (bottom.y > top.y + top.height) {
                    fill = new Rectangle(left, top.y + top.height, fullWidth, bottom.y - (top.y + top.height));
                }
            }
        }

        // compute the dirty region we'll need to call repaint on.
        computeDirtyRegions(oldHighlighter);
    }

    /**
     * Pieces are painted in order top, fill, bottom. The caller's colour is restored afterwards so
     * later painting is not affected.
     */
    public void paint(Graphics g) {
        Color saveColor = g.getColor();
        Color background = getHighlightColor();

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
     * A null dirty region falls back to repainting the whole view.
     */
    public void repaintDirtyRegions() {
        if (dirtyRegion != null) {
            docView.repaint(dirtyRegion);
        } else {
            docView.repaint();
        }
    }

    /**
     * Ensure that the highlighted region is visible in the view.
     */
    public void scrollVisible() {
        Rectangle bounds = computeBounds();
        WmiDocumentScroller.scrollVisible(docView, bounds);
    }

    /**
     * Find the left boundary of the selected piece of the view.
     * @param yOffset the offset of the y-value that we're looking for
     * the left boundary on.
     * @return the left boundary of the highlighted row containing the
     * y-value or -1 if it isn't painted on that row.
     */
    public int getLeftBoundary(int yOffset) {
        // Rows above top return -1. The top band is tested first, then fill, then bottom, and rows
        // below them all return -1.
        int start = -1;

        if (top != null && yOffset >= top.y) {
            if (yOffset < top.y + top.height) {
                start = top.x;
            } else if (fill != null && yOffset < fill.y + fill.height) {
                start = fill.x;
            } else if (bottom != null && yOffset < bottom.y + bottom.height) {
                start = bottom.x;
            }
        }

        return start;
    }

    /**
     * Find the right boundary of the selected piece of the view.
     * @param yOffset the offset of the y-value that we're looking for
     * the right boundary on.
     * @return the right boundary of the highlighted row containing the
     * y-value or -1 if it isn't painted on that row.
     */
    public int getRightBoundary(int yOffset) {
        int end = -1;

        if (top != null && yOffset >= top.y) {
            if (yOffset < top.y + top.height) {
                end = top.x + top.width;
            } else if (fill != null && yOffset < fill.y + fill.height) {
                end = fill.x + fill.width;
            } else if (bottom != null && yOffset < bottom.y + bottom.height) {
                end = bottom.x + bottom.width;
            }
        }

        return end;
    }

    protected Color getHighlightColor() {
        return docView.getColor(WmiMathDocumentView.SELECTION_BACKGROUND_COLOR_INDEX);
    }

    /**
     * Descends from the document view while both paths use the same child index at a level. It
     * stops at the first differing index, at a non-composite child, or at the shorter path's
     * depth. With a null path the depth is 0 and the document view is returned. Switchable
     * composites are replaced by their root physical view when one exists.
     */
    private WmiCompositeView findSelectionParent(WmiViewPath start, WmiViewPath end, int[] depthref) {
        WmiCompositeView parent = null;
        int depth = 0;

        int startDepth = start != null ? start.depth() : 0;
        int endDepth = end != null ? end.depth() : 0;
        int minDepth = startDepth < endDepth ? startDepth : endDepth;
        parent = docView;
        for (; depth < minDepth; depth++) {
            int index = start.peek(depth);

            if (index == end.peek(depth)) {
                if (parent instanceof WmiSwitchableCompositeView) {
                    WmiCompositeView physical = ((WmiSwitchableCompositeView)parent).getRootPhysicalView();

                    if (physical != null) {
                        parent = physical;
                    }
                }

                WmiView child = parent.getChild(index);
                if (child instanceof WmiCompositeView) {
                    parent = (WmiCompositeView)child;
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        if (depthref != null && depthref.length > 0) {
            depthref[0] = depth;
        }

        return parent;
    }

    /**
     * Follows the path from level start. Past the end of the path it descends to the first child
     * (start mode) or last child (end mode) until it reaches an inline. If a non-composite,
     * non-inline child stops the walk, the nearest inline enclosing the last composite is used. A
     * null path yields null.
     */
    private WmiInlineView findInline(WmiCompositeView parent, WmiViewPath path, int start, int selectionMode) {
        WmiInlineView inline = null;
        int n = start;

        if (path != null) {
            int depth = path.depth();

            while (true) {
                WmiView child;

                if (parent instanceof WmiSwitchableCompositeView) {
                    WmiCompositeView physical = ((WmiSwitchableCompositeView)parent).getRootPhysicalView();

                    if (physical != null) {
                        parent = physical;
                    }
                }
                if (n < depth) {
                    child = parent.getChild(path.peek(n));
                } else {
                    if (selectionMode == SELECTION_START_MODE) {
                        child = parent.getChild(0);
                    } else {
                        child = parent.getChild(parent.getChildCount() - 1);
                    }
                }

                if (child instanceof WmiInlineView) {
                    inline = (WmiInlineView)child;
                    break;
                } else if (child instanceof WmiCompositeView) {
                    parent = (WmiCompositeView)child;
                    n++;
                    continue;
                } else {
                    break;
                }
            }

            if (inline == null) {
                // the path doesn't lead to an inline, so search the ancestors
                inline = findParentInline(parent);
            }
        }

        return inline;
    }

    /**
     * The view itself is tested first. Returns null if neither it nor any ancestor is an inline.
     */
    private WmiInlineView findParentInline(WmiCompositeView view) {
        WmiInlineView inline = null;

        while (view != null) {
            if (view instanceof WmiInlineView) {
                inline = (WmiInlineView)view;
                break;
            }

            view = view.getParentView();
        }

        return inline;
    }

    /**
     * Returns an absolute x coordinate. The path must be non-null; the constructor only calls this
     * once both inlines were found, which requires non-null paths.
     */
    private int findHorizontalOffset(WmiCompositeView parent, WmiViewPath path, int start, int selectionMode) {
        int offset = 0;
        WmiView child = null;

        int depth = path.depth();
        int i = start;
        for (; ; i++) {
            if (parent instanceof WmiSwitchableCompositeView) {
                WmiCompositeView physical = ((WmiSwitchableCompositeView)parent).getRootPhysicalView();

                if (physical != null) {
                    parent = physical;
                }
            }
            if (i >= depth) {
                child = null;
                // The path ended on a composite, so its left edge is used for start mode and its
                // right edge for end mode.
                Point pt = WmiViewUtil.getAbsoluteOffset((WmiPositionedView)parent);
                offset = selectionMode == SELECTION_START_MODE ? pt.x : pt.x + ((WmiPositionedView)parent).getWidth();
                break;
            } else {
                child = parent.getChild(path.peek(i));
                if (child instanceof WmiCompositeView) {
                    parent = (WmiCompositeView)child;
                    continue;
                } else {
                    break;
                }
            }
        }

        if (child instanceof WmiPositionedView) {
            Point pt = WmiViewUtil.getAbsoluteOffset((WmiPositionedView)child);

            offset = pt.x;
        }

        if (child instanceof WmiTextView) {
            // The index after the text view's own index is a position inside the text. If the path
            // ends at the text view, end mode takes its right edge.
            if (++i < depth) { // Move to the next level
                offset += ((WmiTextView)child).getHorizontalOffset(path.peek(i));
            } else {
                if (selectionMode == SELECTION_END_MODE) {
                    offset += ((WmiPositionedView)child).getWidth();
                }
            }
        } else if (child != null) {
            if (selectionMode == SELECTION_END_MODE) {
                offset += ((WmiPositionedView)child).getWidth();
            }
        }

        return offset;
    }

    /**
     * If the new bounds are null, the old bounds are repainted. If the old bounds are null, the
     * new bounds stand. Otherwise only the area that differs between the two highlighters is
     * marked, where possible.
     */
    private void computeDirtyRegions(WmiPathHighlighter oldHighlighter) {
        dirtyRegion = computeBounds();

        if (dirtyRegion == null && oldHighlighter != null) {
            dirtyRegion = oldHighlighter.computeBounds();
        } else if (oldHighlighter != null) {
            Rectangle oldBounds = oldHighlighter.computeBounds();

            if (oldBounds == null) {
                return;
            }

            if (oldBounds.x != dirtyRegion.x || oldBounds.width != dirtyRegion.width) {
                // horizontal extent changed so repaint both areas
                dirtyRegion = SwingUtilities.computeUnion(oldBounds.x, oldBounds.y, oldBounds.width, oldBounds.height, dirtyRegion);
            } else if (oldBounds.y != dirtyRegion.y || oldBounds.height != dirtyRegion.height) {
                // selection extended over different vertical range
                if (dirtyRegion.y != oldBounds.y) {
                    // selection changed at start
                    if (dirtyRegion.y + dirtyRegion.height != oldBounds.y + oldBounds.height) {
                        dirtyRegion = SwingUtilities.computeUnion(oldBounds.x, oldBounds.y, oldBounds.width, oldBounds.height, dirtyRegion);
                    } else {
                        // the bottoms are the same so just invalidate the
                        // area between the tops.
                        int top1 = dirtyRegion.y;
                        int top2 = oldBounds.y;
                        int yMin = Math.min(top1, top2);

                        // top and oldHighlighter.top are non-null here, because computeBounds is
                        // only non-null when top is.
                        top1 += top.height;
                        top2 += oldHighlighter.top.height;
                        int yMax = Math.max(top1, top2);

                        int xMin = Math.min(dirtyRegion.x, oldBounds.x);
                        int xMax = Math.max(dirtyRegion.x + dirtyRegion.width, oldBounds.x + oldBounds.width);

                        // Example: new top at y=40 and old top at y=60, both with height 20, gives
                        // yMin=40 and yMax=80. The +1 extends the region one pixel past xMax and
                        // yMax.
                        dirtyRegion = new Rectangle(xMin, yMin, xMax - xMin + 1, yMax - yMin + 1);
                    }
                } else {
                    // end changed (new end below previous end, or vice versa)
                    int bottom1 = dirtyRegion.y + dirtyRegion.height;
                    // The region spans from the higher of the two bottom pieces' tops down to the
                    // lower of the two bottoms. Without a bottom piece, the region's bottom edge
                    // is used instead.
                    int bottom2 = oldBounds.y + oldBounds.height;
                    int yMax = Math.max(bottom1, bottom2);

                    if (bottom != null) {
                        bottom1 -= bottom.height;
                    }
                    if (oldHighlighter.bottom != null) {
                        bottom2 -= oldHighlighter.bottom.height;
                    }
                    int yMin = Math.min(bottom1, bottom2);

                    int xMin = Math.min(dirtyRegion.x, oldBounds.x);
                    int xMax = Math.max(dirtyRegion.x + dirtyRegion.width, oldBounds.x + oldBounds.width);

                    dirtyRegion = new Rectangle(xMin, yMin, xMax - xMin + 1, yMax - yMin + 1);
                }
            } else if (top.x != oldHighlighter.top.x || top.width != oldHighlighter.top.width) {
                // top piece changed size
                dirtyRegion = SwingUtilities.computeUnion(top.x, top.y, top.width, top.height, oldHighlighter.top);
            } else if (bottom != null && oldHighlighter.bottom != null) {
                // top piece unchanged, so only repaint the bottom pieces
                dirtyRegion = SwingUtilities.computeUnion(bottom.x, bottom.y, bottom.width, bottom.height, oldHighlighter.bottom);
            } else {
                // Null leaves repaintDirtyRegions to repaint the whole view.
                dirtyRegion = null;
            }
        }
    }

    /**
     * Returns null exactly when top is null. top is copied because computeUnion writes into the
     * rectangle it is given, and the pieces must stay unchanged.
     */
    private Rectangle computeBounds() {
        Rectangle r = top != null ? new Rectangle(top.x, top.y, top.width, top.height) : null;

        if (r != null) {
            if (fill != null) {
                r = SwingUtilities.computeUnion(fill.x, fill.y, fill.width, fill.height, r);
            }

            if (bottom != null) {
                r = SwingUtilities.computeUnion(bottom.x, bottom.y, bottom.width, bottom.height, r);
            }
        }
        return r;
    }

    /**
     * Returns the point at the end of the highlighted region
     * @return the point at the end of the highlighted region
     */
    public Point getPointAtEnd() {
        Point answer = null;
        // The bottom piece is preferred because, when there is one, it holds the end of the
        // selection. x is the piece's right edge; y is the piece's bottom edge.
        if (bottom != null) {
            Rectangle r = bottom.getBounds();
            answer = new Point(r.x + r.width, r.y + r.height);
        } else if (top != null) {
            Rectangle r = top.getBounds();
            answer = new Point(r.x + r.width, r.y + r.height);
        }
        return answer;
    }
}
