/*
 * Lays out and navigates a math expression made of a base followed by a lowered subscript. The
 * subscript sits immediately to the right of the base and drops by the amount from
 * getSubscriptVOffset, which the sub-superscript view also calls and then adds its own base shift
 * to. Layout places both children, sets this view's size and baseline from the base, then rebuilds
 * the caret links between them. Kerning and spacing queries are answered by the base on the
 * leading and top edges and by the subscript on the trailing and bottom edges. Line breaking
 * reuses the superscript view's script-break routine, which depends on the same child order.
 */
package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiSubscriptModel;
import com.tallezo.mathdoc.view.WmiAdjustableTextBounds;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiParagraphView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiTextAdjustmentUtils;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.Point;

public class WmiSubscriptView extends WmiTraversableCompositeMathView implements WmiAdjustableTextBounds {

    /**
     * The child order is fixed: the base is child 0 and the subscript is child 1. The superscript
     * view's script-break and inline conversion read children 0 and 1 directly, so these values
     * must stay in step with them.
     */
    public static final int BASE_INDEX = 0;
    public static final int SUBSCRIPT_INDEX = 1;


    /**
     * Create a subscript view.
     * 
     * @param model the model for the view.
     * @param docView the document view to which the subscript will belong
     */
    public WmiSubscriptView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    @Override
    public void layoutView() throws WmiNoReadAccessException {
        if (isLayoutValid()) {
            return;
        }

        validateChildren();
        super.layoutView();
        try {

            WmiFontMetrics metrics = WmiViewUtil.getFontMetrics(this);

            WmiPositionedView base = (WmiPositionedView)getChild(BASE_INDEX);
            WmiPositionedView subscript = (WmiPositionedView)getChild(SUBSCRIPT_INDEX);

            // If either child is missing, the method returns without setting height, width,
            // baseline or links.
            if (base == null || subscript == null) {
                return; // Cannot calculate in a bad state
            }

            int subscriptWidth = subscript.getWidth();
            int hoffs = base.getWidth();


            // The subscript starts where the base ends. For example, a base 20 wide puts the
            // subscript at x 20, and the total width becomes 20 plus the subscript width.
            subscript.setHorizontalOffset(hoffs);

            // If the base is a multiscript view, we need to adjust which view is being used
            // to make the calculations
            WmiPositionedView adjustedBase = base;
            // With prescripts, the multiscript's first child is the real base, so that child, not
            // the whole multiscript, decides how far the subscript drops.
            if (base instanceof WmiMultiscriptView) {
                adjustedBase = (WmiPositionedView)((WmiCompositeView)adjustedBase).getChild(0);
            }

            int subsVoffs = getSubscriptVOffset(this, adjustedBase, subscript, metrics);

            // If the prescripts are being used, we need to offset the additional height
            if (base != adjustedBase) {
                // The inner base sits lower inside the multiscript by its own vertical offset, so
                // the subscript drops by that much more to stay level with it.
                subsVoffs += adjustedBase.getVerticalOffset();
            }

            // The base stays at the top, so the height is the subscript's drop plus its height,
            // and the baseline is the base's own baseline.
            base.setVerticalOffset(0);
            subscript.setVerticalOffset(subsVoffs);

            height = subsVoffs + subscript.getHeight();
            width = hoffs + subscriptWidth;

            baseline = base.getBaseline() + base.getVerticalOffset();

            addNavigationLinks();
        } catch (WmiNoReadAccessException e) {
            // A read-access failure is logged and swallowed, so if it happens before height, width
            // and baseline are assigned, they keep their earlier values.
            WmiErrorLog.log(e);
        }

    }

    /**
     * Returns how far below the parent's top the subscript starts: the base height, raised to at
     * least the font height, minus half the font height, plus the model's subscript shift scaled
     * by zoom. For example, a font height of 12, a base height of 10 and no shift give max(10, 12)
     * - 6 = 6, while a base 30 tall gives 30 - 6 = 24.
     */
    public static int getSubscriptVOffset(WmiView parent, WmiPositionedView base, WmiPositionedView subscript, WmiFontMetrics metrics) throws WmiNoReadAccessException {
        // Get height of assumed font
        int fontHeight = metrics.getFontProperty(WmiFontMetrics.FONT_HEIGHT, parent.getDocumentView().isPrintView());
        int minLowerBound = fontHeight / 2; // pick somewhere close to mid-way

        int additionalOffset = 0;

        try {
            // A missing shift attribute or a read failure leaves the extra offset at zero, and the
            // font-based drop is still returned.
            WmiAttributeSet parentAtts = parent.getModel().getAttributes();
            if (parentAtts instanceof WmiSubscriptModel.WmiSubscriptAttributeSet) {
                additionalOffset = ((WmiSubscriptModel.WmiSubscriptAttributeSet) parentAtts).getSubscriptShift();
            }
            
            // Scale the shift by the document zoom factor
            WmiMathDocumentView doc = base.getDocumentView();
            if (doc != null) {
                int zoom = doc.getZoomFactor();
                // Divides in floating point before rounding: zoom 150 and a shift of 3 give 4.5,
                // which rounds to 5.
                additionalOffset = Math.round(zoom * additionalOffset / 100.0f);
            }
        } catch (WmiNoReadAccessException wnra) {
            WmiErrorLog.log(wnra);
        }

        int baseHeight = base.getHeight();

        if (baseHeight < fontHeight) {
            baseHeight = fontHeight;
        }

        return baseHeight - minLowerBound + additionalOffset;
    }
                
    @Override
    public void addNavigationLinks() {
        WmiPositionedView base = (WmiPositionedView)getChild(BASE_INDEX);
        WmiPositionedView subscript = (WmiPositionedView)getChild(SUBSCRIPT_INDEX);
        if (base == null || subscript == null) {
            return; // Cannot calculate with a bad state
        }           
        // Only horizontal links join base and subscript. This view's top and start entries lead to
        // the base, its bottom entry has none, and its end entry leads to the subscript.
        base.setNextView(subscript, DIRECTION_RIGHT);
        subscript.setNextView(base, DIRECTION_LEFT);
        setNextView(base, LOCATION_TOP);
        setNextView(null, LOCATION_BOTTOM);
        setNextView(base, LOCATION_START);
        setNextView(subscript, LOCATION_END);
    }

    @Override
    public WmiPositionedView getNextView(int direction) {
        WmiMathDocumentView docView = getDocumentView();
        boolean inSubscript = false;

        if(docView != null) {
            WmiPositionMarker marker = docView.getPositionMarker();
            if(marker != null) {
                inSubscript = (marker.getView() == getChild(SUBSCRIPT_INDEX));
            }
        }

        // When the caret is in the subscript, an upward request is looked up as a rightward one;
        // every other request passes through unchanged.
        int lookupDirection = (inSubscript && direction == DIRECTION_UP) ?
            DIRECTION_RIGHT :
            direction;
        return super.getNextView(lookupDirection);
    }

    /* 
     * Get the view pointer to the next logical view element in the given direction
     */
    @Override
    public WmiPositionedView getViewForNavigation(int location, Point pt) {
        WmiPositionedView view = getNextView(location);
        // When no link is stored for the location, the child nearest the point is chosen, using
        // search rule 2 from getNearestSearchRule.
        if (view == null) {
            return getNearestChildView(pt);
        }
        return view;
    }

    @Override
    public int computePreKernAdjustment() {
        return WmiTextAdjustmentUtils.computePreKernAdjustment(this, BASE_INDEX);
    }


    @Override
    public int computePostKernAdjustment() {
        return WmiTextAdjustmentUtils.computePostKernAdjustment(this, SUBSCRIPT_INDEX);
    }


    @Override
    public int computeSpaceAbove() {
        return WmiTextAdjustmentUtils.computeSpaceAbove(this, BASE_INDEX);
    }


    @Override
    public int computeSpaceBelow() {
        return WmiTextAdjustmentUtils.computeSpaceBelow(this, SUBSCRIPT_INDEX);
    }


    /**
     * Overrides the rule 3 that the shared math composite parent uses when picking the nearest
     * child.
     */
    @Override
    public int getNearestSearchRule() {
        return 2;
    }


    /**
     * Converts this view into an inline pair of padded children when the base offers a good break
     * or the threshold cost exceeds 1; otherwise it reports failure.
     */
    @Override
    public int doImplicitLinebreak(WmiParagraphView paragraph, int horizontalOffset, int breakWidth, int thresholdCost) throws WmiNoReadAccessException {
        return WmiSuperscriptView.doImplicitScriptBreak(this, paragraph, horizontalOffset, breakWidth, thresholdCost);
    }
}
