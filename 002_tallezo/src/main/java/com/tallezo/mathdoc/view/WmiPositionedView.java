package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * Defines an interface that must be implemented by all postioned view instances;
 * defines basic positioning properties as well as various methods that heavily
 * affect the formatting engine.
 */
public interface WmiPositionedView extends WmiView
{
    public static final int PAINT_OFFSET = 1;

    /**
     * Directions are consecutive from 0, so they can index per-direction storage;
     * TRAVERSAL_DIRECTIONS must stay equal to their count.
     */
    public static final int DIRECTION_UP          = 0;
    public static final int DIRECTION_DOWN        = DIRECTION_UP + 1;
    public static final int DIRECTION_LEFT        = DIRECTION_DOWN + 1;
    public static final int DIRECTION_RIGHT       = DIRECTION_LEFT + 1;

    /** Directly available child navigation paths */
    public static final int TRAVERSAL_DIRECTIONS = 4;

    // Location enumerated types; used to return pixel
    // location for some pre-computed internal locations
    // for views
    public static final int LOCATION_TOP   = -2;
    /**
     * LOCATION_TOP -2 and LOCATION_BOTTOM -1; each is derived from its neighbour, so moving one
     * shifts the other.
     */
    public static final int LOCATION_BOTTOM = LOCATION_TOP + 1;
    /**
     * LOCATION_START -4 and LOCATION_END -3; all four location values are distinct and negative.
     */
    public static final int LOCATION_START = -4;
    public static final int LOCATION_END = LOCATION_START + 1;

    /**
     * Equals the number of location constants above.
     */
    public static final int LOCATION_POINTS = 4;

    /**
     * FORCE_PAINT_VALIDITY 4 and CHECK_PAINT_VALIDITY 8 are distinct single bits; doubling keeps
     * the second bit separate from the first.
     */
    public static final int FORCE_PAINT_VALIDITY = 4;
    public static final int CHECK_PAINT_VALIDITY = FORCE_PAINT_VALIDITY*2;

    /**
     * These 0, 1 and 2 are the return values documented for doExplicitLinebreak and
     * doImplicitLinebreak; renumbering changes what callers test.
     */
    public static final int LINEBREAK_FAIL = 0;
    public static final int LINEBREAK_SUCCESS_NO_INCREMENT = 1;
    public static final int LINEBREAK_SUCCESS_INCREMENT = LINEBREAK_SUCCESS_NO_INCREMENT + 1;

    /**
     * -1 marks a dimension with no limit, distinct from any real width or height of zero or more.
     */
    public static final int DIMENSION_UNCONSTRAINED = -1;

    /**
     * Reset and selection flags which will cause the paint
     * method to also repaint the position view selection
     * flags
     */
    public static final int SELECTION_NO_OP = 0;

    /**
     * Set the select flag on a recursive set flag operation
     */
    public static final int SELECTION_ADD = SELECTION_NO_OP + 1;

    /**
     * Clear the select flag on a recursive clear flag operation
     */
    public static final int SELECTION_SUBTRACT   = SELECTION_ADD + 1;

    /**
     * Get a dimension for the view that is used by the 
     * layout manager to determine how the component
     * fits in between other components
     * @return A dimension object that stores the height
     * and width of this view
     */
    public Dimension getSize();

    
    /**
     * Get a bounding rectangle for the view
     * @return A bounding rectangle for the dimension
     */
    public Rectangle getBounds();
    
    /**
     * Get the height for this view
     * @return Vertical height (in pixels)
     */
    public int getHeight();

    
    /**
     * Set the height for this view; supporting
     * views may/will get a repaint .. and the
     * parent may get a layout
     */
    public void setHeight(int height);
    
    /**
     * Set the width for the view; supporting
     * views may/will get a repaint ... and the
     * parent may get a layout
     * @param width Width (in points) of the view
     */
    public void setWidth(int width);
    
    
    /**
     * Get the width of the view
     * @return Pixel width of the view
     */
    public int getWidth();
    
    /**
     * Used to set the view baseline; supporting
     * views may need to relayout if their
     * width is constrained by their contents
     */
    public void setBaseline(int baseline);
    
    /**
     * Get baseline pixel offset in view; where the pixel
     * offset is calculated from the top of the bounding
     * rectangle towards the bottom
     * @return Baseline offset in pixels
     */
    public int getBaseline();
    
    
    /**
     * Set the horizontal offset in pixels the view should
     * be from its parent view; supporting views may then
     * need to generate a layout
     * @param offset Pixel offset where the offset is from
     * the origin of the parent bounding rectangle
     */
    public void setHorizontalOffset(int offset);
    
    /**
     * Get the horizontal origin pixel offset for this view
     * @return Horizontal origin offset
     */
    public int getHorizontalOffset();
    
    /**
     * Set the vertical offset in pixels the view should
     * be from its parent view; supporting  views may then
     * need to generate a layout
     * @param offset Pixel offset where the offset is from
     * the origin of the parent bounding rectangle
     */
    public void setVerticalOffset(int offset);
    
    /**
     * Get the vertical origin pixel offset for this view
     * @return Vertical origin offset (in pixels)
     */
    public int getVerticalOffset();
    
    /**
     * Called by EVERY view to paint itss screen
     * representation into the given Graphics
     * context
     * @param g Graphics object to paint for
     * @param renderPath WmiRenderPath; this can
     * be used to track which paths have been
     * rendered
     * @param clip Clip rectangle; which can be
     * used to eliminate part of a paint in the
     * case of a partial repaint; this can be
     * null
     */
    public void draw(Graphics g, WmiRenderPath renderPath, Rectangle clip);

    /**
     * Lay out this view.
     *
     * @throws WmiNoReadAccessException
     */
    public void layoutView() throws WmiNoReadAccessException;
    
    /**
     * Some supporting views paint diferently depending on
     * how the view was dirtied; RenderPath.checkLayout()
     * will only cause the view to repaint if the forceRepaint
     * bit is set or there is a negative position marker offset
     */
    public void paintDirty();
    
    /**
     * Many views have forceRepaint and resetRepaint
     * flags; which define a forced option, and after 
     * a paint, the flag can be removed 
     */
    public void forceRepaint();
    
    /**
     * Get the forceRepaint boolean flag
     * @return Force repaint flag value
     */
    public boolean getForceRepaint();
    
    /**
     * Get the resetRepaint boolean flag
     * @return Check force repaint flag value
     */
    public boolean getCheckRepaint();
    
    /**
     * A check repaint has been requested for this 
     * view; the callee has changed something above
     * the should trigger the next repaint
     */
    public void checkRepaint();

    /**
     * Reset the repaint flags of this view
     */
    public void resetPaintFlags();
    
    
    /**
     * Get a direct child view containing the given point;
     * the given point must be relative to this views 
     * origin
     * @return Direct child view containing the given point
     * and null if there is no such view
     */
    public WmiPositionedView getChildView(Point p);
    

    /**
     * Get the parent, or set of parents, intersecting with
     * the given clip rectangle; the rectangle given must
     * be relative to this views origin; this lets the core
     * traversal methods (paint,  view lookup, etc ...) scan
     * only the required child subset
     * @param clip Clip rectangle (from some paint/refresh operation)
     * relative to this views origin
     * @param aggr Small list of matching child views, which will
     * trigger a child paint ... the given list must be cleared so
     * it can act as the return storage for this optimized lookup
     * method
     * @param flags Used to reset/set/unset view flags 
     * requiring a paint for a specified subset of the 
     * child views; used for synchronizing the view with 
     * underlying view state/state state
     * @return boolean set to true when the list contains a 
     * single view/composite view overlapping the given region; 
     * the given list may have other intersecting views but they 
     * are not required to be in the list only one must be 
     * reported; returns false if there are no intersecting views
     */
    public boolean getIntersectingChildViews(Shape clip, WmiAggregateSelection aggr, int flags);    

    /**
     * Used during keyboard navigation to obtain the next view
     * in the provided direction
     * @param dir Navigation direction constant
     * @param point Current selection point used to obtain new
     * navigable view
     * @return A non null view
     */
    public WmiPositionedView getViewForNavigation(int dir, Point point);
    
    /**
     * Get the child view nearest to the given point
     * @param p Point used to find the nearest child view
     * @return A calculated view or null if there is no such view
     */
    public WmiPositionedView getNearestChildView(Point p);
    
    /**
     * Get the next view in the navigation sequence;
     * 
     * @param dir Client determines the direction they
     * want to navigate to
     * @return The next ajdacent view in the provided
     * direction; __without__ any recursive introspection
     * in the document itself
     */
    public WmiPositionedView getNextView(int dir);
    
    /**
     * Set the next view in the navigation sequence for
     * the given direction.
     */
    public void setNextView(WmiPositionedView next, int dir);
    
    /**
     * Add navigation links to each descendant view.
     */
    public void addNavigationLinks();

    
    /**
     * Set the caret position horizontal offset for this view;
     * this is used to track equiviant position lea during
     * repeated up/down keyboard navigation activity; when
     * the caret moves, the spatial offset location does
     * change .. but does not from equivient left/right
     * position shifts during keyboard navigation activity
     * 
     * @param offset Positive value used to store the last
     * offset value or -1 for a reset
     */
    public void setPositionMarker(int offset);
    
    /**
     * Some views are only interested in a cursor nudge 
     * depending on view get navigation/navigationInsets 
     * should only interate through navigatable views
     */
    public boolean isNavagableView();

    /**
     * <p>
     * Attempts to break the WmiCompositeView at a WmiLinebreakView.
     * At present there can be only one WmiLinebreakView per
     * WmiCompositeView, so only that break will be registered.
     * @param paragraphView the view that this view is trying to
     * connect itself to. If an explicit linebreak is found, a
     * fragment view is created and added to the paragraph. This can only
     * be set if the operation suceeded.
     * @return 1 if the break succeeded, and the offset does not need to be
     * changed. 2 is the break succeded, and the offset needs to be incremented
     * by 1. 0 if the break failed.
     */
    public int doExplicitLinebreak(WmiParagraphView paragraphView) throws WmiNoReadAccessException;

    /**
     * Attempt to linebreak the WmiCompositeView. This method will first call
     * doExplicitLinebreak to see if there is a forced break within this view.
     * Failing that it will try to do an implicit break.
     * @param paragraphView the view that this view is trying to
     * connect itself to. If an explicit linebreak is found, a
     * fragment view is created and added to the paragraph. This can only
     * be set if the operation suceeded.
     * @return 1 if the break succeeded, and the offset does not need to be
     * changed. 2 is the break succeded, and the offset needs to be incremented
     * by 1. 0 if the break failed.
     */
    public int doImplicitLinebreak(WmiParagraphView paragraphView, int startOffset, int endOffset, int widthLimit) throws WmiNoReadAccessException;

    /**
     * If doImplicitLinebreak has failed and we are at the end of a line,
     * to force at least one view into the fragment, then this method is
     * called.
     * @param paragraphView the fragment view.
     */
    public int doForcedLinebreak(WmiParagraphView paragraphView, int layoutStartPos, int layoutLimitPos) throws WmiNoReadAccessException;


    /**
     * Determine whether there is a suitable location for the fragment
     * boundary to be placed that is in a position within the proposed
     * fragment that is not part of a tight libke view.
     * @param splitIndex the breakpoint in the current paragraph.
     * @return <code>true</code> if there is a suitable breakpoint;
     * <code>false</code> otherwise
     */
    public boolean hasGoodBreakpoint(int splitIndex, int layoutStartPos, int layoutLimitPos) throws WmiNoReadAccessException;


    /**
     * Get the maximum fragment view width; the
     * returned value does not matter if this is
     * not a fragment view or there is no
     * embedding paragraph view
     * @param strict Some views will change their
     * format depending if the constraint is
     * stationary or the constraint is changing
     * @return Horizontal pixel offset represnting
     * the maximum alllowed fragment width during
     * both language and mathematics segments of
     * the fragment
     */
    public int getWidthConstraint(boolean strict);
    
    /**
     * Get the maximum vertical drawing height the
     * paragraph can be on a particular row
     * 
     * @return A number representing the maximum vertical
     * drawing length for just one row; the method
     * may return the integer size or an upper bound .. 
     * keeping the interface as simple as possible
     */
    public int getHeightConstraint();

    
    /**
     * Get the renderer zoom factor for the given view
     * @return Zoom factor represented as a pre-defined
     * client define integer
     */
    public int getZoomFactor();
}
