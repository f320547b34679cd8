package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.Point;

/**
 * Class that represents a view with a center element, a subscript and a superscript.
 * Children are ordered as center, subscript (bottom), superscript (top).
 */
public class WmiSubSupView extends WmiTraversableCompositeMathView {

    /**
     * Positions of the children within this view: center, then subscript, then superscript.
     */
    private static final int CENTER_INDEX = 0;
    private static final int BOTTOM_INDEX = 1;
    private static final int TOP_INDEX    = 2;


    /**
     * Fractions of the integral sign's width. The subscript moves left by 0.3 of it and the
     * superscript moves right by 0.2 of it. The 0.3 also scales the font height in the subscript
     * drop.
     */
    public static final float SUBSCRIPT_INTEGRAL_ADJUST = 0.3f;
    public static final float SUPERSCRIPT_INTEGRAL_ADJUST = 0.2f;
    
   
   /**
    * Create a subsup view.
    *
    * @param model The model for the view
    * @param docView The root view for the document
    */
    public WmiSubSupView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }


    /**
     * Process the layout of the view.
     *
     * @throws WmiNoReadAccessException if we don't have permission to read
     * the model.
     */
    @Override
    public void layoutView() throws WmiNoReadAccessException {
        if (isLayoutValid()) {
            return;
        }

        validateChildren();
        super.layoutView();

        WmiFontMetrics metrics = WmiViewUtil.getFontMetrics(this);

        WmiPositionedView superscript = (WmiPositionedView) getChild(TOP_INDEX);
        WmiPositionedView center = (WmiPositionedView) getChild(CENTER_INDEX);
        WmiPositionedView subscript = (WmiPositionedView) getChild(BOTTOM_INDEX);

        if (superscript == null || center == null || subscript == null) {
            return; // Cannot calculate in a bad state
        }

        // Children are laid out first because the helpers below read their widths, heights and
        // baselines.
        if (!superscript.isLayoutValid()) {
            superscript.layoutView();
        }

        if (!subscript.isLayoutValid()) {
            subscript.layoutView();
        }

        if (!center.isLayoutValid()) {
            center.layoutView();
        }

        // If center is a multiscript view, lets get the base item
        WmiPositionedView adjustedCenter = center;
        if (center instanceof WmiMultiscriptView) {
            adjustedCenter = (WmiPositionedView)((WmiCompositeView)adjustedCenter).getChild(0);
        }

        int superHOffset = WmiSuperscriptView.getSuperscriptHOffset(center, superscript);
        int baseVOffset = WmiSuperscriptView.getBaseVOffset(this, adjustedCenter, superscript, metrics);
        // The width is read before the math style unwrap below, so the subscript is placed after
        // the full width of the wrapper.
        int centerWidth = center.getWidth();
        // Add in the base VOffset since the center is shifted down by it
        int subVOffset = WmiSubscriptView.getSubscriptVOffset(this, adjustedCenter, subscript, metrics) + baseVOffset;
        int subHOffset = 0;

        WmiModel centerModel = center.getModel();
        WmiModelTag centerTag = centerModel != null ? centerModel.getTag() : null;

        // If the center is a math style wrapper around a single child, use that child as the center
        if (centerTag == WmiModelTag.MATH_STYLE) {
            WmiCompositeView comp = (WmiCompositeView)center;
            if (comp.getChildCount() == 1) {
                center = (WmiPositionedView)comp.getChild(0);
            }
        }
    
        // This also runs when a math style wrapper was unwrapped above, because center then no
        // longer equals adjustedCenter.
        if (center != adjustedCenter) { // If the center is a multiscript view, then adjust the vertical offset
            superscript.setVerticalOffset(center.getBaseline() - adjustedCenter.getBaseline());
            subVOffset += adjustedCenter.getVerticalOffset();
        }

        // Some custom adjustments if the integral is being used as the center
        if (center instanceof WmiMathOperatorView) {
            WmiMathOperatorView centerOp = (WmiMathOperatorView)center;
            if(centerOp.getText().equals("\u222b")) {
                // Example: an integral of width 10 moves the subscript left by 3, and line 115
                // moves the superscript right by 2.
                subHOffset = -1 * Math.round(centerOp.getWidth() * SUBSCRIPT_INTEGRAL_ADJUST);
                baseVOffset = superscript.getHeight() - metrics.getFontProperty(WmiFontMetrics.MAXIMUM_DESCENT)
                    - centerOp.computeSpaceAbove();
                // Example: baseVOffset 5, center height 20 and a font height of 10 give round(5 +
                // 20 - 3) = 22.
                subVOffset = Math.round(baseVOffset + center.getHeight() - SUBSCRIPT_INTEGRAL_ADJUST * metrics.getFontProperty(WmiFontMetrics.FONT_HEIGHT));
                superHOffset += Math.round(centerOp.getWidth() * SUPERSCRIPT_INTEGRAL_ADJUST);
            }
        }

        superscript.setHorizontalOffset(superHOffset);
        
        // When a single-child math style wrapper was unwrapped, this applies to the inner child,
        // not the wrapper.
        center.setVerticalOffset(baseVOffset);

        subscript.setHorizontalOffset(centerWidth + subHOffset);
        subscript.setVerticalOffset(subVOffset);

        // The subscript is the lowest child, so its bottom sets the height. The width covers
        // whichever row reaches farther right.
        height = subVOffset + subscript.getHeight();
        int width1 = superHOffset + superscript.getWidth();
        int width2 = centerWidth + subscript.getWidth();
        width = Math.max(width1, width2);
 
        baseline = center.getBaseline() + center.getVerticalOffset();

        addNavigationLinks();
    }

    @Override
    public void addNavigationLinks() {
        WmiPositionedView root = (WmiPositionedView)getChild(CENTER_INDEX);
        WmiPositionedView sup = (WmiPositionedView)getChild(TOP_INDEX);
        WmiPositionedView sub = (WmiPositionedView)getChild(BOTTOM_INDEX);
        if (root == null || sup == null || sub == null) {
            return; // Cannot calculate in a bad state
        }

        // Links are rebuilt on every layout so they follow the current children.
        root.setNextView(sup, DIRECTION_UP);
        root.setNextView(sub, DIRECTION_DOWN);
        sup.setNextView(sub, DIRECTION_DOWN);
        sup.setNextView(root, DIRECTION_LEFT);
        sub.setNextView(sup, DIRECTION_UP);
        sub.setNextView(root, DIRECTION_LEFT);
        setNextView(null, LOCATION_TOP);
        setNextView(null, LOCATION_BOTTOM);
        setNextView(root, LOCATION_START);
        setNextView(root, LOCATION_END);
    }
    
    /* 
     * Get the view pointer to the next logical view element in the given direction
     */
    @Override
    public WmiPositionedView getViewForNavigation(int location, Point pt) {
        // When there is no link in that direction, the child nearest the point is used.
        WmiPositionedView view = getNextView(location);
        if (view == null) {
            return getNearestChildView(pt);
        }
        return view;
    }
}
