package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.math.WmiFractionModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.model.math.WmiNumericModel;
import com.tallezo.mathdoc.view.WmiArrayCompositeView;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiGenericView;
import com.tallezo.mathdoc.view.WmiHighlightPainter;
import com.tallezo.mathdoc.view.WmiInlineView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiParagraphView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiTraversableView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewPath;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.WmiViewlessPositionMarker;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;

public class WmiFractionView extends WmiArrayCompositeView implements WmiTraversableView
{

    /**
     * A lightweight view representing the bar that separates the numerator
     * from the denominator. It stores no child views; its size is set by the
     * enclosing fraction during layout.
     */
    public class WmiFractionBarView extends WmiGenericView implements WmiPositionedView
    {

        private boolean bevelled = false;

        public WmiFractionBarView(WmiModel model, WmiMathDocumentView docView)
        {
            super(model, docView);
        }


        public Dimension getSize()
        {
            // The height comes from the enclosing fraction's line thickness, not from the height
            // field, so it reflects the value read at the last layout even for a bevelled bar.
            return new Dimension(this.width, linethickness);
        }


        public void setBevelled(boolean bevelled)
        {
            this.bevelled = bevelled;
        }


        public boolean isBevelled()
        {
            return this.bevelled;
        }


        public void addTraversableLinks()
        {
            // The fraction bar should not be linked
        }


        public void draw(Graphics g, WmiRenderPath path, Rectangle bounds)
        {
            Graphics2D g2 = (g instanceof Graphics2D) ? (Graphics2D) g : null;

            // Save the color because we will be changing it
            // befor drawing.
            final Color saveColor = g.getColor();

            // First, draw the fraction bar line.
            Color drawColor = foreground;
            WmiSelection selection = path.getSelection();
            WmiHighlightPainter highlighter = (selection != null) ? selection.getSelectionHighlighter() : null;
            Rectangle[] selectionBounds = (Rectangle[]) null;

            g.setColor(drawColor);
            // The bar is inset 2 pixels at the left, and the drawn length below is getWidth() - 4.
            // For a bar 30 pixels wide, the line runs from 2 to 28.
            int horiz = getHorizontalOffset() + path.getHorizontalOffset() + 2;
            int vert = getVerticalOffset() + path.getVerticalOffset();

            if (highlighter != null)
            {
                // The highlighter works in shifted coordinates. The shift is added here and
                // subtracted again when clipping below.
                selectionBounds = highlighter.intersect(horiz + path.getHorizontalShift(), vert + path.getVerticalShift(), width, height);
            }

            // Now we actually draw the bar, which is "width" pixels long
            WmiMathDocumentView docView = getDocumentView();
            // A thickness of zero or less draws nothing, but the saved colour is still restored.
            if (linethickness > 0)
            {
                Stroke saveStroke = null;
                if (g2 != null)
                {
                    saveStroke = g2.getStroke();
                    WmiPositionMarker marker = docView.getPositionMarker();
                    int zoom = this.getZoomFactor();
                    // When the caret sits on this bar and nothing is selected, a thicker stroke
                    // marks the caret position.
                    if ( (marker != null) && (marker.getView() == this) && (docView.getSelection() == null))
                    {
                        g2.setStroke(zoom > THRESHOLD_ZOOM_FACTOR ? ZOOM_MARKER_STROKE : MARKER_STROKE);
                    }
                    else
                    {
                        if (lineStroke != null)
                        {
                            g2.setStroke(lineStroke);
                        }
                        else
                        {
                            // Use a thinner stroke when printing
                            g2.setStroke(zoom > THRESHOLD_ZOOM_FACTOR ? ZOOM_STROKE : (getDocumentView().isPrintView() ? DEFAULT_PRINT_STROKE : DEFAULT_STROKE));
                        }
                    }
                }


                int width = this.getWidth() - 4;

                // A fraction may have zero width; draw a short bar in that case.
                if (this.getWidth() == 0)
                {
                    // The fallback length scales with the document zoom: 5 pixels at zoom 100 and
                    // 10 pixels at zoom 200.
                    width = (int) (EMPTY_FRACTION_BAR_WIDTH * docView.getZoomFactor() / 100.0F);
                }

                if (bevelled)
                {
                    // A bevelled bar is a slash from the bottom-left corner to the top-right
                    // corner.
                    g.drawLine(horiz, vert + this.getHeight(), horiz + width, vert);
                }
                else
                {
                    g.drawLine(horiz, vert, horiz + width, vert);
                }

                // If we need to draw any selections, then we do that here.
                if (selectionBounds != null)
                {
                    // The bar is redrawn over itself in the selection colour, limited to the
                    // selected area.
                    g.setColor(getDocumentView().getColor(WmiMathDocumentView.SELECTION_FOREGROUND_COLOR_INDEX));
                    for (int i = 0; i < selectionBounds.length; i++)
                    {
                        // Restrict the drawing to just the selected area.
                        Rectangle saveClip = g.getClipBounds();
                        // clipRect intersects with the current clip, so the clip is saved and
                        // restored for each rectangle. Otherwise successive rectangles would
                        // narrow each other away.
                        g.clipRect(selectionBounds[i].x - path.getHorizontalShift(), selectionBounds[i].y - path.getVerticalShift(), selectionBounds[i].width, selectionBounds[i].height);

                        if (bevelled)
                        {
                            g.drawLine(horiz, vert + this.getHeight(), horiz + width, vert);
                        }
                        else
                        {
                            g.drawLine(horiz, vert, horiz + width, vert);
                        }
                        g.setClip(saveClip);
                    }
                }

                if (g2 != null)
                {
                    g2.setStroke(saveStroke);
                }
            }

            // Reset color to what we got it as
            g.setColor(saveColor);
        }


        public void setPositionMarker(int offset)
        {
            WmiMathDocumentView docView = getDocumentView();
            if (docView != null)
            {
                // The offset is ignored; this marker always reports offset 0 on the bar.
                WmiPositionMarker marker = new FractionBarMarker(this);
                docView.setPositionMarker(marker);
                docView.notifyMarkerPositionChanged();
                marker.show();
            }
            else
            {
                WmiErrorLog.log(new Exception("unable to find document view"));
            }
        }


        public boolean isNavagableView()
        {
            return false;
        }


        public int doImplicitLinebreak(WmiParagraphView paragraph, int horizontalOffset, int breakWidth, int thresholdCost) throws WmiNoReadAccessException
        {
            int success = LINEBREAK_FAIL;
            // If the bar fits before the break width, the paragraph is split right after it and 2
            // is returned. A return of 0 means no break was made.
            if (horizontalOffset + this.getWidth() < breakWidth)
            {
                WmiCompositeView parent = this.getParentView();
                int index = parent.indexOf(this);
                if (index >= 0)
                {
                    paragraph.split(parent, index + 1, 0);
                    success = LINEBREAK_SUCCESS_INCREMENT;
                }
            }
            else if (thresholdCost > 0)
            {
                success = super.doImplicitLinebreak(paragraph, horizontalOffset, breakWidth, thresholdCost);
            }

            return success;
        }
    }

    /**
     * Alignment offset calculation to be done for individual fragments.
     */
    private interface WmiAlignCalculation
    {

        int calculateHOffset(int fracWidth, int targetWidth);
    }

    /**
     * Calculates offsets for centre-aligned fractions.
     */
    private static class WmiCenterAlignment implements WmiAlignCalculation
    {

        public int calculateHOffset(int fracWidth, int targetWidth)
        {
            // Integer division rounds down, so an odd difference leaves the extra pixel on the
            // right. For example, width 41 with a part of width 30 gives an offset of 5.
            return (fracWidth - targetWidth) / 2;
        }
    }

    /**
     * Calculates offsets for left-aligned fractions.
     */
    private static class WmiLeftAlignment implements WmiAlignCalculation
    {

        public int calculateHOffset(int fracWidth, int targetWidth)
        {
            return 0;
        }
    }

    /**
     * Calculates offsets for a right-aligned fraction.
     */
    private static class WmiRightAlignment implements WmiAlignCalculation
    {

        public int calculateHOffset(int fracWidth, int targetWidth)
        {
            return fracWidth - targetWidth;
        }
    }

    /**
     * A position marker that has a fraction bar view as a target.
     */
    protected static class FractionBarMarker extends WmiViewlessPositionMarker
    {

        /**
         * The parent fraction bar view.
         */
        private WmiFractionBarView view;
        /**
         * Determines whether the marker is visible or not.
         */
        private boolean visible = false;

        protected FractionBarMarker(WmiFractionBarView view)
        {
            this.view = view;
        }


        public Rectangle getBounds()
        {
            Rectangle bounds = null;
            if (view != null)
            {
                // The bounds are absolute document coordinates, which is what repaint expects.
                Point pt = WmiViewUtil.getAbsoluteOffset(view);
                bounds = new Rectangle(pt.x, pt.y, view.getWidth(), view.getHeight());
            }
            return bounds;
        }


        public WmiModelPosition getModelPosition()
        {
            // This is only approximate. The bar is rendered, but not actually
            // in the model.
            WmiModelPosition position = null;
            if (view != null)
            {
                WmiModel model = view.getModel();
                position = new WmiModelPosition(model, getOffset());
            }
            return position;
        }


        public WmiViewPath getViewPath() throws WmiNoReadAccessException
        {
            return (view != null) ? new WmiViewPath(view) : null;
        }


        public void hide()
        {
            visible = false;
            repaint();
        }


        public boolean isVisible()
        {
            return visible;
        }


        public void paint(Graphics g)
        {
        }


        public void resync() throws WmiNoReadAccessException
        {
            show();
        }


        public void show()
        {
            visible = true;

            if (view != null)
            {
                // Give the bar the focus in the document.
                WmiMathDocumentView docView = view.getDocumentView();
                if (docView != null)
                {
                    docView.setFocusedView(view);
                }
            }

            repaint();
        }


        public void updateMarkerPosition(WmiModel model, int offset) throws WmiNoReadAccessException
        {
            // We ignore updates because we are always located
            // on the fraction bar.
        }


        public WmiPositionedView getView()
        {
            return view;
        }


        public int getOffset()
        {
            return 0;
        }


        public boolean isReadOnly() throws WmiNoReadAccessException
        {
            return true;
        }


        protected void repaint()
        {
            if (view != null)
            {
                WmiMathDocumentView docView = view.getDocumentView();
                Rectangle bounds = getBounds();

                // Add an extra pixel on each edge of the bounding box for
                // good measure.
                docView.repaint(bounds.x - 1, bounds.y - 1, bounds.width + 2, bounds.height + 2);
            }
        }
    }

    public static class LeadingRationalView extends WmiInlineView
    {

        public LeadingRationalView(WmiModel model, WmiView numerator, WmiView bar, WmiView denominator, WmiMathDocumentView docView)
        {
            super(model, docView);
            try
            {
                // The model must be a WmiFractionModel. Child 0 is a new fraction built from the
                // denominator model, child 1 an invisible-times operator and child 2 a copy of the
                // numerator.
                WmiFractionModel fracModel = (WmiFractionModel) model;
                WmiFractionModel innerFracModel = WmiFractionModel.createDenominatorModel(fracModel);
                WmiMathTextView innerNumerator = new WmiMathTextView(innerFracModel.getChild(0), docView);
                WmiFractionView innerFrac = new WmiFractionView(innerFracModel, innerNumerator, bar.copyView(), denominator.copyView(), docView);
                this.appendView(innerFrac);
                this.appendView(constructInvisibleTimes(numerator));
                this.appendView(numerator.copyView());
            }
            catch (WmiNoReadAccessException e)
            {
            }
        }


        public int getLeadWidth()
        {
            WmiView widthSource = (WmiCompositeView) getChild(0);
            widthSource = ((WmiCompositeView) widthSource).getChild(DENOMINATOR_INDEX);
            return ((WmiPositionedView) widthSource).getWidth();
        }


        private WmiView constructInvisibleTimes(WmiView numerator) throws WmiNoReadAccessException
        {
            WmiView rView = null;

            WmiModel numModel = numerator.getModel();
            WmiFontAttributeSet attrs = (WmiFontAttributeSet) numModel.getAttributes();
            WmiMathContext context = new WmiMathContext(attrs);
            // The operator uses the numerator's font attributes and parent, so it matches the
            // numerator's size.
            WmiMathOperatorModel invOp = new WmiMathOperatorModel(numModel.getDocument(), "&InvisibleTimes;", "&InvisibleTimes;", context, numModel.getParent());

            rView = new WmiMathOperatorView(invOp, numerator.getDocumentView());

            return rView;
        }


        public void layoutView() throws WmiNoReadAccessException
        {
            super.layoutView();

            height = 0;
            WmiPositionedView leadFrac = (WmiPositionedView) getChild(0);
            WmiPositionedView invOp = (WmiPositionedView) getChild(1);
            WmiPositionedView numerator = (WmiPositionedView) getChild(2);
            int greatestFracWidth = leadFrac.getWidth();
            leadFrac.setVerticalOffset(0);
            leadFrac.setHorizontalOffset(0);
            int opWidth = invOp.getWidth();
            // The operator follows the lead fraction and the numerator follows the operator, so
            // the total width is the sum of all three.
            invOp.setHorizontalOffset(greatestFracWidth);
            numerator.setHorizontalOffset(greatestFracWidth + opWidth);

            width = greatestFracWidth;
            width += opWidth;
            width += numerator.getWidth();

            height = Math.max(leadFrac.getVerticalOffset() + leadFrac.getHeight(), invOp.getVerticalOffset() + invOp.getHeight());
            height = Math.max(height, numerator.getVerticalOffset() + numerator.getHeight());
        }
    }

    /**
     * Line drawing thicknesses.
     */
    private static final Stroke DEFAULT_PRINT_STROKE = new BasicStroke(0.5f);
    private static final Stroke DEFAULT_STROKE = new BasicStroke(1.0f);
    private static final Stroke ZOOM_STROKE = new BasicStroke(2.0f);
    private static final Stroke MARKER_STROKE = new BasicStroke(2.0f);
    private static final Stroke ZOOM_MARKER_STROKE = new BasicStroke(3.0f);
    /*
     * Alignment has 3 potential values:
     *    0=center
     *    1=left
     *    2=right
     */
    private static final int ALIGN_CENTER = 0;
    private static final int ALIGN_LEFT = 1;
    private static final int ALIGN_RIGHT = 2;

    /**
     * The array order must match ALIGN_CENTER, ALIGN_LEFT and ALIGN_RIGHT, because the alignment
     * constant is used directly as the index.
     */
    private static final WmiAlignCalculation[] ALIGNMENT_CALCULATORS = { new WmiCenterAlignment(), new WmiLeftAlignment(), new WmiRightAlignment() };

    // There are exactly two children to a fraction, all the time:
    // 0:  numerator
    // 1:  denominator

    public static final int FRACTION_VIEW_SIZE = 2;

    public static final int NUMERATOR_INDEX = 0;

    public static final int DENOMINATOR_INDEX = 1;

    private static final int BEVELLED_PADDING_TERM = 2;

    private static final int FRACTION_VERTICAL_PADDING_TERM = 1;

    private static final int FRACTION_HORIZONTAL_PADDING_TERM = 2;

    private static final float BASELINE_SCALE_FACTOR = 0.35f;

    private static final int THRESHOLD_ZOOM_FACTOR = 250;

    private static final int EMPTY_FRACTION_BAR_WIDTH = 5;

    private static final float LEADING_RATIONAL_CONVERT_THRESHOLD = 0.5f;

    /**
     * These are temporary attributes that are calculated once per layout
     */
    private Color foreground = null;
    private int linethickness = 1;
    private Stroke lineStroke = null;
    private int baselineShift = 0;
    private boolean inLeadRationalLinebreak = false;

    WmiFractionBarView bar = null;

    public WmiFractionView(WmiModel model, WmiMathDocumentView docView)
    {
        super(model, docView);
        this.inLeadRationalLinebreak = false;
    }


    private WmiFractionView(WmiModel model, WmiView numerator, WmiView bar, WmiView denominator, WmiMathDocumentView docView)
    {
        super(model, docView);
        // This view always has exactly two children; the bar is never one of them.
        this.children = new WmiView[FRACTION_VIEW_SIZE];
        this.children[NUMERATOR_INDEX] = numerator;
        this.children[DENOMINATOR_INDEX] = denominator;
        this.bar = (WmiFractionBarView) bar;
        this.inLeadRationalLinebreak = true;
        this.length = FRACTION_VIEW_SIZE;
    }


    public void layoutView() throws WmiNoReadAccessException
    {
        // Children are validated before this fraction's geometry is computed, because that
        // computation lays out and measures them.
        if (!isLayoutValid())
        {
            this.validateChildren();
            this.layoutStackOrInline();
            super.layoutView();
        }

    }


    /**
     * Lays out the numerator, bar and denominator either stacked or, for a
     * bevelled fraction, side by side.
     */
    private void layoutStackOrInline()
    {
        try
        {
            WmiModel model = this.getModel();

            // Create the fraction bar on first layout.
            if (bar == null)
            {
                // The bar is created once and reused across layouts. It is kept outside the
                // children array and drawn separately.
                bar = new WmiFractionBarView(model, getDocumentView());
            }
            WmiAttributeSet set = model.getAttributesForRead();
            // Non-font attribute sets fall back to the default font attributes for metrics and
            // colour.
            WmiFontAttributeSet attributes = (set instanceof WmiFontAttributeSet) ? (WmiFontAttributeSet) set : WmiFontAttributeSet.DEFAULT_FONT_ATTRIBUTES;
            int numeratorAlignment = ALIGN_CENTER;
            int denominatorAlignment = ALIGN_CENTER;
            boolean bevelled = false;

            int zoom = getCorrectedZoomFactor();

            // When the attributes are not a fraction attribute set, alignment stays centred and
            // the fraction is stacked, but linethickness and lineStroke keep whatever the previous
            // layout stored in these fields.
            if (set instanceof WmiFractionModel.WmiFractionAttributeSet)
            {
                WmiFractionModel.WmiFractionAttributeSet fset = (WmiFractionModel.WmiFractionAttributeSet) set;
                // Both alignment attributes must be present: mapAlignment calls equals on the
                // value, so a null numalign or denomalign throws NullPointerException.
                String numAlign = (String) fset.getAttribute("numalign");
                String denomAlign = (String) fset.getAttribute("denomalign");
                numeratorAlignment = mapAlignment(numAlign);
                denominatorAlignment = mapAlignment(denomAlign);
                linethickness = fset.getLineThickness();
                bevelled = fset.isBevelled();
                // A thickness of exactly 1 leaves lineStroke null so draw picks the default, print
                // or zoom stroke. Any other thickness gets its own stroke, one unit thicker above
                // zoom 250; for example, thickness 3 at zoom 300 gives a stroke of width 4.
                if (linethickness != 1)
                {
                    int thickness = linethickness;
                    if (zoom > THRESHOLD_ZOOM_FACTOR)
                    {
                        thickness += 1;
                    }
                    lineStroke = new BasicStroke(thickness);
                }
                else
                {
                    lineStroke = null;
                }
            }

            // Calculate the metrics of the viewing font.

            boolean forPrint = getDocumentView().isPrintView();
            Font font = WmiFontResolver.getFont(attributes, zoom, forPrint);
            WmiFontMetrics metrics = WmiFontResolver.getFontMetrics(font);
            int fontHeight = metrics.getFontProperty(WmiFontMetrics.FONT_HEIGHT, forPrint);
            int fontWidth = metrics.getFontProperty(WmiFontMetrics.MAXIMUM_WIDTH, forPrint);


            // Shift the baseline below the numerator by an amount
            // proportional to the font height.
            baselineShift = Math.round(BASELINE_SCALE_FACTOR * fontHeight);

            // Lay out the children first so their sizes are known.
            WmiPositionedView numerator = (WmiPositionedView) getChild(NUMERATOR_INDEX);
            // The children are laid out first because both configure methods read their final
            // sizes.
            numerator.layoutView();
            WmiPositionedView denominator = (WmiPositionedView) getChild(DENOMINATOR_INDEX);
            denominator.layoutView();

            // the numerator and denominator have *their* layout finalized,
            // so we can now adjust where they are located.
            if (bevelled)
            {
                configureViewsForBevelled(numerator, bar, denominator);
            }
            else
            {
                configureViewsForFraction(numerator, bar, denominator, numeratorAlignment, denominatorAlignment, fontHeight, fontWidth);
            }

            foreground = new Color(attributes.getForeground());

            // Links are added after the configure step because they depend on the bar's bevelled
            // flag.
            addNavigationLinks();
        }
        catch (WmiNoReadAccessException e)
        {
            WmiErrorLog.log(e);
        }
    }


    private void configureViewsForBevelled(WmiPositionedView numerator, WmiPositionedView bar, WmiPositionedView denominator)
    {

        //Calculate height
        height = numerator.getHeight();
        if (height < denominator.getHeight())
        {
            height = denominator.getHeight();
        }

        //Calculate fraction bar length automatically
        bar.setHeight(height);
        // The slash is half as wide as it is tall; for example, height 30 gives a bar width of 15.
        int barWidth = height / 2;
        bar.setWidth(barWidth);

        numerator.setHorizontalOffset(0);
        int numeratorWidth = numerator.getWidth();
        // With a numerator width of 20 and a bar width of 15, the bar starts at 22 and the
        // denominator at 39, leaving 2 pixels of padding on each side of the bar.
        bar.setHorizontalOffset(numeratorWidth + BEVELLED_PADDING_TERM);
        denominator.setHorizontalOffset(numeratorWidth + barWidth + 2 * BEVELLED_PADDING_TERM);
        width = numeratorWidth + barWidth + denominator.getWidth() + 2 * BEVELLED_PADDING_TERM;

        //Calculate vertical offsets
        baseline = numerator.getBaseline();
        if (denominator.getBaseline() > baseline)
        {
            baseline = denominator.getBaseline();
        }
        // Both parts share the larger baseline, so the part with the smaller baseline is pushed
        // down.
        numerator.setVerticalOffset(baseline - numerator.getBaseline());
        denominator.setVerticalOffset(baseline - denominator.getBaseline());

        // This equals the fraction's baseline, so the bar's vertical offset is always 0 and it
        // spans the full height.
        int barBaseline = (numerator.getBaseline() > denominator.getBaseline()) ? numerator.getBaseline() : denominator.getBaseline();
        bar.setBaseline(barBaseline);
        bar.setVerticalOffset(baseline - bar.getBaseline());

        ((WmiFractionBarView) bar).setBevelled(true);
    }


    private void configureViewsForFraction(WmiPositionedView numerator, WmiPositionedView bar, WmiPositionedView denominator, int numeratorAlignment, int denominatorAlignment, int fontHeight, int fontWidth)
    {
        final int numeratorWidth = numerator.getWidth();
        final int denominatorWidth = denominator.getWidth();

        final int numeratorHeight = numerator.getHeight();
        final int denominatorHeight = denominator.getHeight();


        // Ensure that numerator is at least 1 line high
        final int numadj = (numeratorHeight < fontHeight) ? fontHeight : numeratorHeight;

        // The fraction is as wide as its wider part.
        if (numeratorWidth > denominatorWidth)
        {
            width = numeratorWidth;
        }
        else
        {
            width = denominatorWidth;
        }

        // Add a few pixels of slop if the bar is drawn, and more
        // if the numerator or denominator is itself a fraction.
        if (linethickness > 0)
        {
            // Padding is added only when a bar is drawn, and more is added when either part is
            // itself a fraction. With part widths 30 and 50 and fontWidth 9, the width is 50 + 3 =
            // 53, or 62 if a part is a nested fraction.
            width += fontWidth / 3;
            if (fractionPadding(numerator) || fractionPadding(denominator))
            {
                width += fontWidth;
            }
        }

        // Offsets are computed against the padded width, so a centred part keeps half of the
        // padding on each side.
        int numeratorHOffs = ALIGNMENT_CALCULATORS[numeratorAlignment].calculateHOffset(width, numeratorWidth);
        numerator.setHorizontalOffset(numeratorHOffs);

        int denominatorHOffs = ALIGNMENT_CALCULATORS[denominatorAlignment].calculateHOffset(width, denominatorWidth);

        denominator.setHorizontalOffset(denominatorHOffs);

        // Set the baseline.
        baseline = numadj + baselineShift;
        // Exception for phantom views: use the numerator's baseline.
        if ((numerator instanceof WmiMathPhantomView) || (denominator instanceof WmiMathPhantomView))
        {
            baseline = numerator.getBaseline();
        }

        // position the fraction bar
        bar.setHorizontalOffset(0);
        bar.setVerticalOffset(numadj + 1);
        bar.setWidth(width);
        bar.setHeight(linethickness);

        // position the denominator
        int denominatorOffset = numadj + linethickness + 2 - 1;
        denominator.setVerticalOffset(denominatorOffset);

        ((WmiFractionBarView) bar).setBevelled(false);

        // Don't forget to set the full height.
        height = denominatorOffset + denominatorHeight;
    }


    private boolean fractionPadding(WmiPositionedView view)
    {
        boolean extraPadding = false;

        // Nested fractions need padding to correctly accommodate the bar drawing,
        // which is a little short.

        if (view instanceof WmiFractionView)
        {
            extraPadding = true;
        }

        return extraPadding;
    }


    /**
     * @param input
     * @return <code>ALIGN_LEFT</code> if input equals "left",
     *         <code>ALIGN_RIGHT</code> if input equals "right",
     *         <code>ALIGN_CENTER</code> otherwise
     */
    private int mapAlignment(String input)
    {
        int alignment = ALIGN_CENTER;
        if (input.equals("left"))
        {
            alignment = ALIGN_LEFT;
        }
        else if (input.equals("right"))
        {
            alignment = ALIGN_RIGHT;
        }

        return alignment;
    }


    /**
     * Link the children and traversable nodes. Note that special links are
     * required when the fraction is bevelled or normal.
     */
    public void addNavigationLinks()
    {
        WmiPositionedView numerator = (WmiPositionedView) getChild(NUMERATOR_INDEX);
        WmiPositionedView denominator = (WmiPositionedView) getChild(DENOMINATOR_INDEX);

        // Bevelled parts sit side by side and stacked parts sit one above the other, so the two
        // layouts link the children through different direction codes. Directions without a
        // neighbour are set to null so links from a previous layout do not survive a switch.
        if (bar.isBevelled())
        {
            numerator.setNextView(denominator, DIRECTION_RIGHT);
            numerator.setNextView(null, DIRECTION_DOWN);
            denominator.setNextView(numerator, DIRECTION_LEFT);
            denominator.setNextView(null, DIRECTION_UP);

            setNextView(null, LOCATION_TOP);
            setNextView(null, LOCATION_BOTTOM);
            setNextView(numerator, LOCATION_START);
            setNextView(denominator, LOCATION_END);
        }
        else
        {
            numerator.setNextView(denominator, DIRECTION_DOWN);
            numerator.setNextView(null, DIRECTION_RIGHT);
            numerator.setNextView(null, DIRECTION_LEFT);
            denominator.setNextView(numerator, DIRECTION_UP);
            denominator.setNextView(null, DIRECTION_LEFT);
            denominator.setNextView(null, DIRECTION_RIGHT);

            setNextView(numerator, LOCATION_TOP);
            setNextView(denominator, LOCATION_BOTTOM);
            setNextView(numerator, LOCATION_START);
            setNextView(denominator, LOCATION_END);
        }
    }


    public WmiPositionedView getViewForNavigation(int location, Point pt)
    {
        // When no link exists for this direction, the child nearest the point is used.
        WmiPositionedView view = getNextView(location);
        if (view == null)
        {
            view = getNearestChildView(pt);
        }

        return view;
    }


    /**
     * Returns the zoom factor for this view, scaled down when an enclosing
     * math model uses script size for it.
     *
     * @return the zoom factor, adjusted for this view
     */
    protected int getCorrectedZoomFactor() throws WmiNoReadAccessException
    {
        int zoom = this.getZoomFactor();

        boolean scriptSize = false;
        WmiModel model = getModel();
        WmiModel parent = model.getParent();
        // The walk continues only through math ancestors, and the 0.8 scale is applied at most
        // once. For example, zoom 100 becomes 80, and zoom 150 becomes 120.
        while (parent instanceof WmiMathModel)
        {
            scriptSize = ((WmiMathModel) parent).useScriptSize(model);

            // Apply the scaling once, at the first ancestor that uses
            // script size, and stop there.
            if (scriptSize)
            {
                zoom = Math.round(zoom * 0.8F);
                break;
            }
            model = parent;
            parent = model.getParent();
        }

        return zoom;
    }


    /**
     * Define the draw() method so that the fraction bar actually gets drawn.
     */

    public void draw(Graphics g, WmiRenderPath path, Rectangle bounds)
    {
        super.draw(g, path, bounds);

        // Render the actual fraction bar separately
        path.push(getHorizontalOffset(), getVerticalOffset());
        if (bar != null)
        {
            bar.draw(g, path, bounds);
        }
        path.pop();
    }


    public WmiFractionBarView getBar()
    {
        return this.bar;
    }


    /**
     * Set the position of the navigation marker caret within a Fraction, using
     * WmiMathCaret.setBoundaryCaret() so the caret is placed according to the
     * fraction's boundaries.
     *
     * @param offset the caret offset
     */
    public void setPositionMarker(int offset)
    {
        WmiMathCaret.setBoundaryCaret(this, offset);
    }


    /**
     * Return the nearest of the two children for a specified point.
     *
     * @param pt The location used to determine the nearest child view.
     * @return The nearest of the two children.
     */
    public WmiPositionedView getNearestChildView(Point pt)
    {
        return getNearestChildView(pt, SEARCH_VERTICAL);
    }


    /*
     * Methods from WmiTraversableView interface.  A fraction supports navigation
     * to its numerator and denominator.
     */
    /**
     * Returns the traversal offset for a particular point, which is always
     * the start.
     *
     * @param pt unused
     * @return the starting offset
     */
    public int getOffset(Point pt)
    {
        // Traversal always starts at the numerator, whatever the point.
        return NUMERATOR_INDEX;
    }


    /*
     * Returns the traversal type of the fraction.
     */
    public int getTraversalType()
    {
        return 6;
    }


    /**
     * @return the total number of traversable views.
     */
    public int getTraversableCount()
    {
        return FRACTION_VIEW_SIZE;
    }


    /**
     * The fraction traversal does not repeat.
     *
     * @return <code>false</code>
     */
    public boolean isRepeatable()
    {
        return false;
    }


    public int doImplicitLinebreak(WmiParagraphView paragraph, int horizontalOffset, int breakWidth, int thresholdCost) throws WmiNoReadAccessException
    {
        // Result. Please note that by default we will fail.
        int success = LINEBREAK_FAIL;

        // The bar must already exist, so this runs only after a layout has created it.
        if (this.bar.isBevelled())
        {
            // A bevelled fraction is replaced in its parent by an inline holding the padded
            // numerator, the bar and the padded denominator, and the break is delegated to that
            // inline. If this fraction is not a child of its parent, the result stays 0.
            WmiInlineView inline = convertToInline();
            WmiCompositeView parent = getParentView();
            int index = parent.indexOf(this);
            if (index >= 0)
            {
                // We can now neatly replace this fraction with the inline.
                parent.replaceChild(inline, index);
                inline.setParentView(parent);

                success = inline.doImplicitLinebreak(paragraph, horizontalOffset, breakWidth, thresholdCost);
            }
        }
        else if ((thresholdCost != 0) || (getWidth() > breakWidth))
        {
            // Break if a threshold cost is given or the fraction is wider than the break width
            WmiPositionedView numerator = (WmiPositionedView) getChild(NUMERATOR_INDEX);
            WmiPositionedView denominator = (WmiPositionedView) getChild(DENOMINATOR_INDEX);

            boolean convertToLeadingRational = false; // Will we convert?

            // A leading rational is used only when the denominator is under half the break width
            // and the numerator is composite. For example, a break width of 400 allows
            // denominators narrower than 200.
            if ((denominator.getWidth() < (LEADING_RATIONAL_CONVERT_THRESHOLD * breakWidth)) && (numerator instanceof WmiCompositeView))
            {
                convertToLeadingRational = true;
            }

            if (convertToLeadingRational)
            {
                if (areBracketsRequired(numerator.getModel()))
                {
                    numerator = addBrackets(numerator);
                }
                WmiInlineView inline = convertToLeadingRationalInline();
                if (inline != null)
                {
                    success = LINEBREAK_SUCCESS_NO_INCREMENT;
                }
            }
            else
            {
                if (areBracketsRequired(numerator.getModel()))
                {
                    numerator = addBrackets(numerator);
                }
                if (areBracketsRequired(denominator.getModel()))
                {
                    denominator = addBrackets(denominator);
                }
                // Otherwise the stacked fraction switches to a bevelled layout in place. This also
                // sets the bar's bevelled flag, so draw renders a slash and a later break takes
                // the bevelled branch.
                configureViewsForBevelled(numerator, this.bar, denominator);
                // The bevelled fraction is wider: the row is laid out again around it (this view's
                // layout stays valid), so what follows is not drawn over it.
                getParentView().invalidate(LAYOUT_VALIDITY);
                success = LINEBREAK_SUCCESS_NO_INCREMENT;
            }
        }
        return success;
    }


    private WmiInlineView convertToInline() throws WmiNoReadAccessException
    {
        WmiModel model = getModel();
        WmiMathDocumentView docView = getDocumentView();

        WmiInlineView inline = new WmiInlineView(model, docView);
        inline.releaseObserver();

        WmiPositionedView numerator = (WmiPositionedView) getChild(NUMERATOR_INDEX);
        WmiPositionedView denominator = (WmiPositionedView) getChild(DENOMINATOR_INDEX);

        inline.appendView(createPaddedView(numerator));
        // The same bar instance moves into the inline rather than a copy.
        inline.appendView(this.bar);
        inline.appendView(createPaddedView(denominator));

        inline.layoutView();
        return inline;
    }


    private WmiInlineView convertToLeadingRationalInline() throws WmiNoReadAccessException 
    {
        WmiModel model = getModel();
        WmiAttributeSet attributes = model.getAttributesForRead();  // Only needed for WmiFontAttributeSet
        WmiMathDocumentView docView = getDocumentView();
        WmiMathDocumentModel docModel = (WmiMathDocumentModel) docView.getModel();

        WmiInlineView inline = new WmiInlineView(model, docView);
        inline.releaseObserver();

        WmiPositionedView numerator = (WmiPositionedView) getChild(NUMERATOR_INDEX);
        WmiPositionedView denominator = (WmiPositionedView) getChild(DENOMINATOR_INDEX);

        // The fraction becomes 1 over the denominator, followed by the
        // original numerator.
        WmiModel wrapper = WmiModelUtil.findAncestorOfTag(model, WmiModelTag.MATH);
        WmiAttributeSet set = (wrapper != null) ? wrapper.getAttributesForRead() : null;
        String styleName = (set != null) ? (String) set.getAttribute("font_style_name") : null;
        WmiMathContext context = new WmiMathContext(docModel.getFontStyle(styleName));
        WmiModel one = new WmiNumericModel(docModel, "1", "1", context);
        WmiPositionedView oneView = new WmiMathTextView(one, docView);
        oneView.setParentView(this);
        oneView.layoutView();

        boolean forPrint = getDocumentView().isPrintView();
        int zoom = getCorrectedZoomFactor();
        // The cast requires the fraction's attributes to be a WmiFontAttributeSet.
        Font font = WmiFontResolver.getFont((WmiFontAttributeSet) attributes, zoom, forPrint);
        WmiFontMetrics metrics = WmiFontResolver.getFontMetrics(font);
        int fontHeight = metrics.getFontProperty(WmiFontMetrics.FONT_HEIGHT, forPrint);
        int fontWidth = metrics.getFontProperty(WmiFontMetrics.MAXIMUM_WIDTH, forPrint);

        // The child must be replaced before configureViewsForFraction, so the layout positions the
        // "1" rather than the original numerator.
        replaceChild(oneView, 0);
        markInvalid(LAYOUT_VALIDITY);

        configureViewsForFraction(oneView, bar, denominator, ALIGN_CENTER, ALIGN_CENTER, fontHeight, fontWidth);
        //Add the replacement elements to the end
        WmiCompositeView parent = getParentView();
        // If this fraction is no longer in its parent, the inline is still laid out but never
        // attached.
        int index = parent.indexOf(this);
        if (index >= 0)
        {
            inline.appendView(this);
            inline.appendView(numerator);

            // Both views are re-parented so the inline owns them before it replaces this fraction
            // in the parent.
            setParentView(inline);
            numerator.setParentView(inline);

            parent.replaceChild(inline, index);
            inline.setParentView(parent);
        }

        inline.layoutView();

        parent = inline.getParentView();
        // Every ancestor up to the paragraph is invalidated so the wider result is laid out again.
        // The loop stops only at a WmiParagraphView.
        while (parent instanceof WmiParagraphView == false)
        {
            parent.markInvalid(LAYOUT_VALIDITY);
            parent = parent.getParentView();
        }
        return inline;
    }


    private WmiInlineView createPaddedView(WmiPositionedView view) throws WmiNoReadAccessException
    {
        WmiInlineView inline = new WmiInlineView(view.getModel(), view.getDocumentView());
        inline.releaseObserver();
        inline.appendView(view);

        // The adjustment is derived from where the part sat inside the fraction. For example,
        // fraction baseline 20, vertical offset 0 and part baseline 12 give 8.
        inline.setBaselineAdjustment(this.getBaseline() - view.getVerticalOffset() - view.getBaseline());

        inline.layoutView();

        return inline;
    }
}
