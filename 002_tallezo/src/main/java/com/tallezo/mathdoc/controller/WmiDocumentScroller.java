package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiScrollableContainerView;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

/**
 * Holds miscelaneous utility routines related to scrolling.
 * 
 */
public final class WmiDocumentScroller
{
    /**
     * This buffer is used around the caret to make sure that the caret
     * is not one pixel at the very edge of the screen.
     */
    private static final int BUFFER = 2;


    /**
     * Only static routines are offered, so the class is never instantiated.
     */
    private WmiDocumentScroller()
    {
    }


    /**
     * Scrolls the parent scrollable container view to

     ensure that the marker associated with the given model is visible.
     */
    public static void scrollVisible(WmiScrollableContainerView scrollable, Rectangle markerBounds)
    {
        Rectangle r= scrollable.getVisibleRect();
        boolean doScroll= false;
        int x= r.x;
        int y= r.y;

        // Make sure the bounds make sense
        final int markerTop= constrain(markerBounds.y, scrollable.getHeight());
        // Each edge is clamped into 0..size of the scrollable, e.g. y -5 and height 12 in a
        // 100-high view give top 0 and bottom 7.
        final int markerBottom= constrain(markerBounds.y + markerBounds.height, scrollable.getHeight());
        final int markerLeft= constrain(markerBounds.x, scrollable.getWidth());
        final int markerRight= constrain(markerBounds.x + markerBounds.width, scrollable.getWidth());

        if (r != null) {
            // Compare with the visible area in the scrollPane.
            // If bounds are not in the visible rect, scroll as little as possible to show the marker

            if (r.y + r.height < markerBottom - BUFFER) { // check bottom
                // Scroll just far enough that the marker bottom meets the lower edge, e.g. visible
                // height 300 and bottom 950 give y 650; the bottom only counts as hidden when it
                // is more than BUFFER pixels past the edge.
                y= markerBottom - r.height;
                doScroll= true;
            } else if (r.y > markerTop) { // check top
                // A marker above the view is aligned with the top edge.
                y= markerTop;
                doScroll= true;
            }

            // The horizontal check is independent of the vertical one, so both axes may move in
            // one call.
            if (r.x + r.width < markerRight - BUFFER) { // check right
                x= markerRight - r.width;
                doScroll= true;
            } else if (r.x > markerLeft) { // check left
                x= markerLeft;
                doScroll= true;
            }
        }

        if (doScroll) {
            // A document view scrolls at once; other scrollables are deferred.
            if (scrollable instanceof WmiMathDocumentView) {
                ((WmiMathDocumentView)scrollable).setVisibleRegion(x, y);
            } else {
                // Deferred so that pending events, such as the current layout cycle, are processed
                // first.
                SwingUtilities.invokeLater(new WmiDelayedScroll(scrollable, x, y));
            }
        }
    }
    
    
    /**
     * Scrolls the parent scrollable container view so that the marker
     * is placed at the top of the visible area, where possible.
     */
    public static void scrollToTop(WmiScrollableContainerView scrollable, Rectangle markerBounds)
    {
        Rectangle r= scrollable.getVisibleRect();
        int x= r.x;
        int y= r.y;

        if (r != null) {
            // Compare with the visible area in the scrollPane.
            if (markerBounds.y > (scrollable.getHeight() - r.height)) { // check bottom
                // Clamp so the view never scrolls past the end, e.g. height 1000, visible 300 and
                // marker at 900 give y 700.
                y =  (scrollable.getHeight() - r.height);
            } else { // check top
                y =  markerBounds.y;
            }

            // x changes only when the marker lies beyond the last scroll position; otherwise the
            // horizontal position is kept.
            if (markerBounds.x > (scrollable.getWidth() - r.width)) { // check right
                x =  (scrollable.getWidth() - r.width);
            }

            SwingUtilities.invokeLater(new WmiDelayedScroll(scrollable, x, y));
        }
    } 

    /**
     * returns a value between 0 and max.
     * 
     * @param x
     *            the value to clamp
     * @param max
     *            the max value.
     * @return the clamped value
     */
    private static int constrain(int x, int max)
    {
        // The min is applied last, so a negative max is returned as is.
        x= Math.max(x, 0);
        x= Math.min(x, max);
        return x;
    }

    /**
     * The WmiDelayedScroll class is used to delay scrolling until the
     * pending events (such as the current layout cycle) have been processed.
     */
    private static class WmiDelayedScroll implements Runnable
    {
        private int x;
        private int y;
        private WmiScrollableContainerView scrollable;


        private WmiDelayedScroll(WmiScrollableContainerView scrollable, int x, int y)
        {
            this.scrollable= scrollable;
            this.x= x;
            this.y= y;
        }


        /**
         * Runs on the event dispatch thread, since it is only queued through invokeLater.
         */
        public void run()
        {
            scrollable.setScrollPosition(x, y);
        }
    }


    /**
     * Utility function for accessing the bounds of a view.
     * 
     * @param view the view to measure
     * @return the bounds of the view in absolute coordinates
     */
    public static Rectangle getViewBounds(WmiPositionedView view)
    {
        // Absolute offsets make these bounds comparable with other bounds from this method.
        Point pt= WmiViewUtil.getAbsoluteOffset(view);

        return new Rectangle(pt.x, pt.y, view.getWidth(), view.getHeight());
    }

}
