package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiSuperscriptModel;
import com.tallezo.mathdoc.view.WmiAdjustableTextBounds;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiGenericView;
import com.tallezo.mathdoc.view.WmiInlineView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiParagraphView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiTextAdjustmentUtils;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.Point;

/**
 * Lays out a base with an exponent raised to its right. The base is pushed down to leave room
 * above it. Children are the base, then the exponent.
 */
public class WmiSuperscriptView extends WmiTraversableCompositeMathView implements WmiAdjustableTextBounds {

    private static final int BASE_INDEX = 0;
    private static final int EXPONENT_INDEX = 1;
    public static final double ITALICS_ADJUSTMENT_FACTOR = 0.19438030913772;
    // Fraction of the font height used to raise the superscript
    private static final double FONT_VERTICAL_ADJUSTMENT_FACTOR = 0.55;

    
    /**
     * Create a superscript view.
     *
     * @param model the model for the view
     * @param docView the document view to which the superscript will belong
     */
    public WmiSuperscriptView(WmiModel model, WmiMathDocumentView docView) {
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
        
        WmiPositionedView base = (WmiPositionedView)getChild(BASE_INDEX);
        WmiPositionedView superscript = (WmiPositionedView)getChild(EXPONENT_INDEX);

        if (base == null || superscript == null) {
            return; // Cannot calculate in a bad state
        }

        // Horizontal position of the superscript
        int superHOffset = getSuperscriptHOffset(base, superscript);
         
        superscript.setHorizontalOffset(superHOffset);

        WmiPositionedView adjustedBase = base;
        // If the base is a multiscript view, we need to adjust which view is being used
        // to make the calculations
        if (base instanceof WmiMultiscriptView) {
            adjustedBase = (WmiPositionedView)((WmiCompositeView)adjustedBase).getChild(0);
        }
        
        
        // Computed from the first child of a multiscript, so prescripts do not change how far the
        // base is pushed down.
        int baseVOffset = getBaseVOffset(this, adjustedBase, superscript, metrics);

        // If the prescripts are being used, we need to offset the additional height
        if (base != adjustedBase) {
            // Moves the exponent by the baseline difference between the multiscript and its first
            // child.
            superscript.setVerticalOffset(base.getBaseline() - adjustedBase.getBaseline());
        }

        base.setVerticalOffset(baseVOffset);

        // The superscript's vertical offset is subtracted, but this method sets it only for a
        // multiscript base. The width assumes the exponent ends to the right of the base.
        height = baseVOffset + base.getHeight() - superscript.getVerticalOffset();
        width = superHOffset + superscript.getWidth();        
        baseline = base.getBaseline() + baseVOffset;
        addNavigationLinks();
    }


    /**
     * Get the horizontal offset for a superscript
     *
     * @param base The base area of the superscript
     * @param superscript The superscript area
     *
     * @return the horizontal offset for the two areas
     */
    public static int getSuperscriptHOffset(WmiPositionedView base, WmiPositionedView superscript) {
        // Starts at the base width, then adds the base's trailing kern and the exponent's leading
        // kern when those views supply them. The subsup layout uses this too.
        int hOffset = base.getWidth();
        if (base instanceof WmiAdjustableTextBounds) {
            // adjust for the italics of the base
            hOffset += ((WmiAdjustableTextBounds)base).computePostKernAdjustment();
        }
        
        if (superscript instanceof WmiAdjustableTextBounds) {
            // adjust for the italics being used in the superscript
            // as a means of keeping this element close to what we
            // expect (e.g., if the base or the exponent is italic,
            // we let the view know, so it can make small adustments)
            hOffset += ((WmiAdjustableTextBounds)superscript).computePreKernAdjustment();
        }
        return hOffset;
    }

    
    /**
     * If the parent is not a generic view, no metrics are found and the four-argument form uses a
     * font height of 8.
     */
    public static int getBaseVOffset(WmiView parent, WmiPositionedView base, WmiPositionedView superscript) throws WmiNoReadAccessException {
        WmiFontMetrics metrics = null;
        if(parent instanceof WmiGenericView) {
            metrics = WmiViewUtil.getFontMetrics((WmiGenericView)parent);
        }

        return getBaseVOffset(parent, base, superscript, metrics);
    }

    
    /**
     * Returns how far the base is pushed down: the exponent's full height, minus 0.55 of the font
     * height, plus any attribute shift scaled by zoom. Example: exponent height 10 and font height
     * 12 give round(6.6) = 7, so the result is 3. Exponents shorter than that give a negative
     * result.
     */
    public static int getBaseVOffset(WmiView parent, WmiPositionedView base, WmiPositionedView superscript, WmiFontMetrics metrics) throws WmiNoReadAccessException {
        // We get the height of the superscript, in terms of its ascent and descent
        int superAscent = superscript.getBaseline();
        int superDescent = superscript.getHeight() - superAscent;

        int voffset = 0;
        int additionalOffset = 0;
        
        // Get the height of the assumed font
        int fheight = (metrics != null) ? metrics.getFontProperty(WmiFontMetrics.FONT_HEIGHT, parent.getDocumentView().isPrintView()) : 8;
        
        int standardFontOffset = (int)Math.round(fheight * FONT_VERTICAL_ADJUSTMENT_FACTOR);

        // Unlike the subscript calculation, a read-access failure here goes to the caller.
        WmiAttributeSet parentAtts = parent.getModel().getAttributes();
        if (parentAtts instanceof WmiSuperscriptModel.WmiSuperscriptAttributeSet) {
            additionalOffset = ((WmiSuperscriptModel.WmiSuperscriptAttributeSet)parentAtts).getSuperscriptShift();
        }

        WmiMathDocumentView doc = base.getDocumentView();
        if (doc != null) {
            int zoom = doc.getZoomFactor();
            // Divides in floating point before rounding, as in the subscript shift.
            additionalOffset = Math.round((zoom * additionalOffset) / 100.0f);
        }

        // we need to adjust by the ascent height of the superscript
        voffset = superAscent;

        // and take away the offset derived from the standard font
        voffset -= standardFontOffset;

        // plus the descent of the superscript
        voffset += superDescent;


        return voffset + additionalOffset;
    }


    @Override
    public void addNavigationLinks() {
        WmiPositionedView base = (WmiPositionedView)getChild(BASE_INDEX);
        WmiPositionedView superscript = (WmiPositionedView)getChild(EXPONENT_INDEX);
        if (base == null || superscript == null) {
            return; // Cannot calculate in a bad state
        }
        
        base.setNextView(superscript, DIRECTION_RIGHT);
        superscript.setNextView(base, DIRECTION_LEFT);
        setNextView(null, LOCATION_TOP);
        setNextView(base, LOCATION_BOTTOM);
        setNextView(base, LOCATION_START);
        setNextView(superscript, LOCATION_END);
    }
    

    @Override
    public WmiPositionedView getNextView(int direction) {
        WmiMathDocumentView docView = getDocumentView();
        boolean inSuperscript = false;
        
        if(docView != null) {
            WmiPositionMarker marker = docView.getPositionMarker();
            if(marker != null) {
                inSuperscript = (marker.getView() == getChild(EXPONENT_INDEX));
            }
        }

        // While the marker is on the exponent, direction 1 is looked up as direction 3.
        int lookupDirection = (inSuperscript && direction == DIRECTION_DOWN) ?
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
        return WmiTextAdjustmentUtils.computePostKernAdjustment(this, EXPONENT_INDEX);
    }


    @Override
    public int computeSpaceAbove() {
        // Space above comes from the exponent and space below from the base, the reverse of the
        // subscript view.
        return WmiTextAdjustmentUtils.computeSpaceAbove(this, EXPONENT_INDEX);
    }


    @Override
    public int computeSpaceBelow() {
        return WmiTextAdjustmentUtils.computeSpaceBelow(this, BASE_INDEX);
    }


    @Override
    public int getNearestSearchRule() {
        return 2;
    }


    @Override
    public int doImplicitLinebreak(WmiParagraphView paragraph, int horizontalOffset, int breakWidth, int thresholdCost) throws WmiNoReadAccessException {
        return doImplicitScriptBreak(this, paragraph, horizontalOffset, breakWidth, thresholdCost);
    }


    /**
     * Replaces a sub or superscript view in its parent with an inline view of its two children, so
     * the line can break inside it. It converts when the base is composite and has a good
     * breakpoint, or whenever thresholdCost exceeds 1. Returns 1 when the replacement is made and
     * 0 otherwise.
     */
    public static int doImplicitScriptBreak(WmiCompositeView script, WmiParagraphView paragraph, int horizontalOffset, int breakWidth, int thresholdCost) throws WmiNoReadAccessException {
        int success = LINEBREAK_FAIL;
        WmiInlineView inline = null;

        WmiPositionedView base = (WmiPositionedView)script.getChild(BASE_INDEX);
        if (base instanceof WmiCompositeView && base.hasGoodBreakpoint(horizontalOffset, breakWidth, thresholdCost)) {
            inline = convertToInline(script);
        } else if (thresholdCost > 1) {
            inline = convertToInline(script);
        }
        
        if (inline != null) {
            // Wrap in an inline view and replace child in the parent view
            WmiCompositeView parent = script.getParentView();
            // If the script is not found in its parent, the inline view already built is dropped
            // and 0 is returned.
            int index = parent.indexOf(script);
            // Read before the replacement so the inline view takes over the script's position.
            int offset = ((WmiPositionedView)script).getHorizontalOffset();
            if (index >= 0) {
                parent.replaceChild(inline, index);
                inline.setParentView(parent);
                // Keep the horizontal position of the replaced view
                inline.setHorizontalOffset(offset);
                success = LINEBREAK_SUCCESS_NO_INCREMENT;
            }
        }

        return success;
    }


    // Converts a sub or superscript view into an inline view holding its two children,
    // each wrapped so that its position relative to the script baseline is kept.
    private static WmiInlineView convertToInline(WmiCompositeView parent) throws WmiNoReadAccessException {
        WmiModel model = parent.getModel();
        WmiMathDocumentView docView = parent.getDocumentView();
        WmiInlineView inline = new WmiInlineView(model, docView);
        inline.releaseObserver();
        
        WmiPositionedView base = (WmiPositionedView)parent.getChild(0);
        WmiPositionedView exponent = (WmiPositionedView)parent.getChild(1);

        // The base is appended before the exponent, so the inline order matches the script order.
        inline.appendView(createPaddedView(parent, base));
        inline.appendView(createPaddedView(parent, exponent));
        inline.layoutView();

        return inline;
    }


    // Wraps the view in an inline view whose baseline adjustment aligns it with the
    // baseline of the parent, taking the view's vertical offset and baseline into account.
    private static WmiInlineView createPaddedView(WmiCompositeView parent, WmiPositionedView view) throws WmiNoReadAccessException {
        WmiInlineView inline = new WmiInlineView(view.getModel(), view.getDocumentView());
        inline.releaseObserver();
        
        inline.appendView(view);
        
        // Reads current layout values, so the script must already be laid out. Example: parent
        // baseline 20, view offset 12 and view baseline 6 give an adjustment of 2.
        int baselineAdj = ((WmiPositionedView)parent).getBaseline() - view.getVerticalOffset() - view.getBaseline();
        inline.setBaselineAdjustment(baselineAdj);
        inline.layoutView();
        return inline;
    }
}
