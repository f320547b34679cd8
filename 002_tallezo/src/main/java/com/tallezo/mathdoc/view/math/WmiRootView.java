package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathTokenModel;
import com.tallezo.mathdoc.model.math.WmiSuperscriptModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiGenericView;
import com.tallezo.mathdoc.view.WmiHighlightPainter;
import com.tallezo.mathdoc.view.WmiInlineView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiParagraphView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.math.renderers.WmiGlyphRenderer;
import com.tallezo.mathdoc.view.math.renderers.WmiSquareRootRenderer;
import com.tallezo.util.RuntimePlatform;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

/**
 * The class <code>WmiRootView</code> represents the visual/interactive version
 * of the math square root
 * 
 */
public class WmiRootView extends WmiTraversableCompositeMathView
{

    protected static final boolean SQUARE_ROOT_UNDERLINE_ENABLED = true;
    public static final int RADICAND_INDEX = 0;
    public static final int NTH_INDEX = 1;
    public static final int SURD_MODEL_SIZE = 2;

    /**
     * One renderer is shared by every root view.
     */
    private static final WmiSquareRootRenderer renderer = new WmiSquareRootRenderer();

    /**
     * Rebuilt on each layout. It stays null until the first layout, and draw skips it while null.
     */
    private WmiSquareRootSignView rootSignView = null;

    /**
     * The class <code>WmiSquareRootSignView</code> represents the glyph which
     * is the square root sign.
     */
    public static class WmiSquareRootSignView extends WmiGenericView implements WmiPositionedView
    {

        /**
         * The sign view is not a child view. The root view positions it and draws it before its
         * children.
         */
        private static final float HEIGHT_SCALE_FACTOR = 4f;
        private static final float WIDTH_SCALE_FACTOR = .5f;
        private static final float ROOT_TOP_WIDTH_SCALE = 0.055f;

        private WmiFontAttributeSet attributes = null;
        private Color drawColor = null;
        private WmiGlyphRenderer.RenderedGlyph glyph;
        private Rectangle2D.Float topLine;
        private int vPadding;

        /**
         * This is the constructor for the WmiSquareRootSignView object.
         * 
         * @param model
         *            the model that the root sign is based on.
         * @param docView
         *            the <code>WmiDocumentView</code> into which this view will
         *            be layed out
         */
        public WmiSquareRootSignView(WmiModel model, WmiMathDocumentView docView)
        {

            super(model, docView);
        }

        /**
         * Returns the rounded width of the radical glyph without the overline. It is 0 until
         * createGlyph has run.
         */
        protected int getLeadWidth()
        {

            int leadWidth = 0;

            if (this.glyph != null) {

                Rectangle2D.Float bounds = this.glyph.getBounds();

                leadWidth = Math.round(bounds.width);
            }

            return leadWidth;
        }

        protected void createGlyph(Font f, int height, int width)
        {

            // The overline thickness scales with the font but is at least 1. A 12 pt font gives
            // 0.66, raised to 1, so vPadding = ceil(4 * 1) = 4. A 36 pt font gives 1.98 and
            // vPadding 8.
            float topLineThickness = ROOT_TOP_WIDTH_SCALE * f.getSize2D();

            if (topLineThickness < 1) {
                topLineThickness = 1;
            }
            this.vPadding = (int) Math.ceil(HEIGHT_SCALE_FACTOR * topLineThickness);
            // The glyph is sized to the content height. vPadding is added on top so the overline
            // fits above it.
            this.glyph = renderer.createGlyph(f, height);

            Rectangle2D.Float bounds = this.glyph.getBounds();

            // Extra width, scaled by the font size, is added to the overline.
            width += Math.round(WIDTH_SCALE_FACTOR * f.getSize2D());
            this.topLine = new Rectangle2D.Float(bounds.width, this.vPadding, width, topLineThickness);

            // The view width is the size of the sqrt glyph plus the overline.
            this.setWidth(Math.round(width + bounds.width));
            // The glyph is drawn vPadding lower than the view top, so the height includes that
            // padding.
            this.setHeight(height + this.vPadding);
        }

        @Override
        public Dimension getSize()
        {

            return new Dimension(this.width, this.height);
        }

        public void addTraversableLinks()
        {

        }

        /**
         * Draws the view and applies highlighting as required.
         * 
         * @param g
         *            A graphics context, into which the view's rendered output
         *            should be applied.
         * @param renderPath
         *            A object that contains the list of view transformations
         *            that have led to the current rendering context. Provides a
         *            mechanism for successively building up the absolute
         *            position, and clip, from a succesive series of relative
         *            positions/clips.
         * @param viewAllocation
         *            In some contexts, drawing will need to take place on a
         *            region smaller than the allocation region for this view.
         *            An example of this is when drawing regions of a view
         *            corresponding to a partial selection. This region is
         *            communicated to the drawing method through the
         *            viewAllocation parameter.
         */
        @Override
        public void draw(Graphics g, WmiRenderPath renderPath, Rectangle viewAllocation)
        {

            if (g != null) {
                Graphics2D g2D = (Graphics2D) g;

                // Save the stroke so we can replace it after drawing
                Stroke saveStroke = g2D.getStroke();

                // Get the appropriate colour and dimension info.
                int frontLineX = renderPath.getHorizontalOffset() + this.getHorizontalOffset();

                int yOffset = renderPath.getVerticalOffset() + this.getVerticalOffset();
                int horizontalShift = renderPath.getHorizontalShift();
                int verticalShift = renderPath.getVerticalShift();

                Color tempColor = this.drawColor;

                WmiSelection selection = renderPath.getSelection();
                WmiHighlightPainter highlighter = (selection != null) ? selection.getSelectionHighlighter() : null;
                // The selection is intersected in absolute coordinates, including the render
                // shift. The shift is removed again when filling or clipping.
                Rectangle[] selVector = (highlighter != null)
                        ? highlighter.intersect(this.x + frontLineX + horizontalShift, this.y + yOffset + verticalShift, this.width, this.height)
                        : null;

                Color saveColor = g.getColor();
                boolean highlighted = false;
                boolean underline = false;
                boolean composedFeedback = false;
                boolean convertedFeedback = false;
                Color backColor = Color.WHITE;

                if (this.attributes != null) {
                    // Style bits on the model attributes choose the background, underline and
                    // feedback drawing. With no font attributes none of them apply.
                    highlighted = this.attributes.hasStyle(WmiFontAttributeSet.OPAQUE_STYLE);
                    underline = this.attributes.hasStyle(WmiFontAttributeSet.UNDERLINE_STYLE);
                    composedFeedback = this.attributes.hasStyle(WmiFontAttributeSet.COMPOSED_STYLE);
                    convertedFeedback = this.attributes.hasStyle(WmiFontAttributeSet.CONVERTED_STYLE);

                    if (highlighted) {
                        backColor = new Color(this.attributes.getBackground());
                    }
                }

                if (highlighted) {
                    g2D.setColor(backColor);
                    g2D.fillRect(frontLineX, yOffset, this.width, this.height);

                    if (selVector != null) {
                        // Selected parts of a highlighted sign get the selection background before
                        // the glyph is drawn over it.
                        g.setColor(this.getDocumentView().getColor(WmiMathDocumentView.SELECTION_BACKGROUND_COLOR_INDEX));

                        for (int i = 0; i < selVector.length; i++) {
                            g.fillRect(selVector[i].x - horizontalShift, selVector[i].y - verticalShift, selVector[i].width, selVector[i].height);
                        }
                    }
                }

                // drawColor is set in layoutView, so draw expects layout to have run first. The
                // same applies to glyph and topLine from createGlyph.
                g.setColor(tempColor);
                this.glyph.draw((Graphics2D) g, frontLineX, yOffset + this.vPadding);

                // topLine is in view-local coordinates. The translate must be undone right after
                // filling.
                g.translate(frontLineX, yOffset);
                ((Graphics2D) g).fill(this.topLine);
                g.translate(-frontLineX, -yOffset);

                WmiMathDocumentView docView = this.getDocumentView();
                boolean shouldDrawUnderline = underline || composedFeedback;

                // On the mac we have extra underlines to consider
                // in addition to the regular underlines.
                shouldDrawUnderline |= (convertedFeedback && RuntimePlatform.isMac());
                
                if (shouldDrawUnderline) {
                    if (composedFeedback) {
                        // Composed feedback is drawn with the composed stroke in gray.
                        g2D.setStroke(WmiTextView.COMPOSED_STROKE);
                        g.setColor(Color.GRAY);
                    } else if (convertedFeedback) {
                        g2D.setStroke(WmiTextView.CONVERTED_STROKE);
                        g.setColor(Color.BLUE.brighter());
                    }

                    // The line is drawn one pixel below the view bottom. A plain underline uses
                    // the current stroke and drawColor.
                    g.drawLine(frontLineX, yOffset + this.height + 1, frontLineX + this.width, yOffset + this.height + 1);
                }

                // Selected regions are drawn again in the selection colour, clipped to each
                // rectangle. The clip is restored after each one so later drawing is not cut.
                if ((selVector != null) && (docView != null)) {

                    g.setColor(docView.getColor(WmiMathDocumentView.SELECTION_FOREGROUND_COLOR_INDEX));

                    for (int i = 0; i < selVector.length; i++) {
                        Rectangle saveClip = g.getClipBounds();

                        g.clipRect(selVector[i].x - horizontalShift, selVector[i].y - verticalShift, selVector[i].width, selVector[i].height);
                        this.glyph.draw((Graphics2D) g, frontLineX, yOffset + this.vPadding);
                        g.translate(frontLineX, yOffset);
                        ((Graphics2D) g).fill(this.topLine);
                        g.translate(-frontLineX, -yOffset);

                        g.setClip(saveClip);
                    }
                }

                // Colour and stroke are put back so views drawn after this one are unaffected.
                g2D.setColor(saveColor);
                g2D.setStroke(saveStroke);
            }
        }

        @Override
        public void layoutView() throws WmiNoReadAccessException
        {

            // If the attributes are not font attributes, the sign is drawn in black with no
            // styles. If reading fails, the error is logged and the earlier colour is kept.
            super.layoutView();

            try {
                WmiModel model = this.getModel();

                if (model != null) {
                    WmiAttributeSet attr = model.getAttributesForRead();

                    if (attr instanceof WmiFontAttributeSet) {
                        this.attributes = (WmiFontAttributeSet) attr;
                        this.drawColor = new Color(this.attributes.getForeground());
                    } else {
                        this.drawColor = Color.BLACK;
                    }
                }
            } catch (WmiNoReadAccessException nrae) {
                WmiErrorLog.log(nrae);
            }
        }

    }

    /**
     * This is the constructor for the WmiRootView object.
     * 
     * @param model
     *            the model that the root view is based on.
     * @param docView
     *            the <code>WmiDocumentView</code> into which this view will be
     *            layed out
     */
    public WmiRootView(WmiModel model, WmiMathDocumentView docView)
    {
        super(model, docView);
    }

    /**
     * This method is used to layout the view relative to the other views in the
     * document, as well as construct any renderers for this view. If the
     * current layout is no longer valid, the layout will be recomputed. In
     * order to achieve this, this method locates the individual pieces of the
     * root display construct and lays them out.
     * 
     * @throws WmiNoReadAccessException
     *             if no read access on the model attributes is granted.
     */
    @Override
    public void layoutView() throws WmiNoReadAccessException
    {
        if (!this.isLayoutValid()) {
            // A surd is a root with a degree child.
            boolean surd = (this.getChildCount() > 1);
            WmiModel model = this.getModel();

            WmiPositionedView base = (WmiPositionedView) this.getChild(RADICAND_INDEX);
            // The radicand must be laid out first, because the glyph is sized from its width and
            // height.
            base.layoutView();
            // Set the display sizes for the symbol and get metrics
            this.rootSignView = new WmiSquareRootSignView(this.getModel(), this.getDocumentView());
            this.rootSignView.layoutView();

            // Grab the metrics
            WmiFontAttributeSet attributes = (WmiFontAttributeSet) model.getAttributesForRead();
            boolean forPrint = this.getDocumentView().isPrintView();
            int zoom = this.getCorrectedZoomFactor();
            Font font = WmiFontResolver.getFont(attributes, zoom, forPrint);

            int baseWidth = base.getWidth();
            int baseHeight = base.getHeight();
            this.rootSignView.createGlyph(font, baseHeight, baseWidth);

            int signLeaderWidth = this.rootSignView.getLeadWidth();
            int signHeight = this.rootSignView.getHeight();
            int signWidth = this.rootSignView.getWidth();
            int xShift = 0;
            int yShift = 0;

            if (surd) {
                WmiPositionedView power = (WmiPositionedView) this.getChild(NTH_INDEX);
                power.layoutView();

                int powWidth = power.getWidth();
                int powHeight = power.getHeight();

                // The sign is shifted right by the degree width minus 40% of the glyph width. For
                // example, a degree 10 wide and a glyph 20 wide give xShift 2. A degree 5 wide
                // gives -3, so the degree is moved right by 3 instead and xShift becomes 0.
                xShift = Math.round(powWidth - .4f * signLeaderWidth);

                if (xShift < 0) {
                    power.setHorizontalOffset(-xShift);
                    xShift = 0;
                } else {
                    power.setHorizontalOffset(0);
                }
                // The degree should rise above the upper half of the sign. A degree 12 high on a
                // sign 30 high gives -3, so the degree moves down 3 and the sign stays at the top.
                yShift = Math.round(powHeight - .5f * signHeight);

                if (yShift < 0) {
                    power.setVerticalOffset(-yShift);
                    yShift = 0;
                } else {
                    power.setVerticalOffset(0);
                }
            }
            this.rootSignView.setHorizontalOffset(xShift);
            this.rootSignView.setVerticalOffset(yShift);

            // The radicand is centred in the space right of the glyph. With xShift 2, glyph 20,
            // sign 66 and radicand 40, the offset is 2 + 20 + 3 = 25.
            base.setHorizontalOffset(xShift + signLeaderWidth + (signWidth - signLeaderWidth - baseWidth) / 2);
            // The radicand's bottom is aligned with the sign's bottom.
            base.setVerticalOffset(yShift + signHeight - baseHeight);

            // The size covers the degree shift plus the sign. The radicand always lies inside the
            // sign's box.
            this.height = yShift + signHeight;
            this.width = xShift + signWidth;
            this.baseline = base.getBaseline() + base.getVerticalOffset();

            this.addNavigationLinks();
            super.layoutView();
        }
    }

    /**
     * Provides the zoom factor of the model, reduced when the model is nested
     * in a position of a math ancestor that uses script size.
     * 
     * @return the zoom factor corrected for script size
     * 
     * @throws WmiNoReadAccessException
     */
    public int getCorrectedZoomFactor() throws WmiNoReadAccessException
    {
        // Walks up through math ancestors only. The first one that puts the path's child in script
        // size scales the zoom by 0.8 once, for example 100 to 80. The scaling does not compound
        // across further ancestors.
        int zoom = this.getZoomFactor();
        boolean useScript = false;
        WmiModel model = this.getModel();

        for (WmiModel parent = model.getParent(); parent instanceof WmiMathModel; parent = model.getParent()) {
            useScript = ((WmiMathModel) parent).useScriptSize(model);

            if (useScript) {
                zoom = Math.round(zoom * 0.8f);
                break;
            }
            model = parent;
        }

        return zoom;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addNavigationLinks()
    {
        WmiPositionedView baseView = (WmiPositionedView) this.getChild(RADICAND_INDEX);
        WmiPositionedView nthView = (this.getChildCount() > 1) ? (WmiPositionedView) this.getChild(NTH_INDEX) : null;

        // With a degree, the degree and radicand are linked to each other. Entry location -4 goes
        // to the degree, and -2 and -1 are cleared.
        if (nthView != null) {
            nthView.setNextView(baseView, DIRECTION_RIGHT);
            baseView.setNextView(nthView, DIRECTION_LEFT);

            this.setNextView(null, LOCATION_TOP);
            this.setNextView(null, LOCATION_BOTTOM);
            this.setNextView(nthView, LOCATION_START);
            this.setNextView(baseView, LOCATION_END);
        } else {
            this.setNextView(null, LOCATION_TOP);
            this.setNextView(null, LOCATION_BOTTOM);
            this.setNextView(baseView, LOCATION_START);
            this.setNextView(baseView, LOCATION_END);
        }
    }

    @Override
    public WmiPositionedView getNearestChildView(Point pointInParentCoordinates)
    {
        return super.getNearestChildView(pointInParentCoordinates);
    }

    /**
     * Gets the view to enter for the given navigation location. If no view is
     * linked to that location, the child view nearest to the point is returned.
     * 
     * @param location
     *            the navigation location
     * @param pt
     *            the point used to find the nearest child view
     * 
     * @return the view where the positioner should be placed.
     */
    @Override
    public WmiPositionedView getViewForNavigation(int location, Point pt)
    {
        WmiPositionedView view;
        view = this.getNextView(location);
        if (view == null) {
            view = this.getNearestChildView(pt);
        }

        return view;
    }

    /**
     * Draws the view and applies highlighting as required.
     * 
     * @param g
     *            A graphics context, into which the view's rendered output
     *            should be applied.
     * @param renderPath
     *            A object that contains the list of view transformations that
     *            have led to the current rendering context. Provides a
     *            mechanism for successively building up the absolute position,
     *            and clip, from a succesive series of relative positions/clips.
     * @param viewAllocation
     *            In some contexts, drawing will need to take place on a region
     *            smaller than the allocation region for this view. An example
     *            of this is when drawing regions of a view corresponding to a
     *            partial selection. This region is communicated to the drawing
     *            method through the viewAllocation parameter.
     */
    @Override
    public void draw(Graphics g, WmiRenderPath renderPath, Rectangle viewAllocation)
    {
        if (this.rootSignView != null) {
            renderPath.push(this.getHorizontalOffset(), this.getVerticalOffset());
            this.rootSignView.draw(g, renderPath, viewAllocation);
            renderPath.pop();
        }

        super.draw(g, renderPath, viewAllocation);
    }

    /**
     * {@inheritDoc} <p>Either the line is broken before the root, or the whole
     * math root is converted to a superscript.
     */
    @Override
    public int doImplicitLinebreak(WmiParagraphView paragraphView, int availableWidth, int widthThreshold, int cost)
        throws WmiNoReadAccessException
    {

        // Returns 0 when nothing changes, 2 when the line is split before the root, and 1 when the
        // root is replaced by a power. A cost of zero or less always returns 0.
        int status = LINEBREAK_FAIL;

        // either we can break before the root, or we need to convert
        // the current root into a superscript with a fractional exponent
        if (cost > 0) {
            
            // A split only helps if the root is not already first on the line and fits in the
            // available width. Otherwise the root is converted.
            if (!paragraphView.isStartOfLine(this) && (this.getWidth() < availableWidth)) {

                WmiCompositeView parentView = this.getParentView();
                int myIndex = parentView.indexOf(this);
                if (myIndex >= 0) {
                    paragraphView.split(parentView, myIndex, 0);
                    status = LINEBREAK_SUCCESS_INCREMENT;
                }

            } else {
                // convert the radical into a superscript
                WmiSuperscriptView powerView = this.convertToPower();
                if (powerView != null) {
                    status = LINEBREAK_SUCCESS_NO_INCREMENT;
                }
            }

        }

        return status;
    }

    /**
     * Replaces this root in its parent with base^(1/n). A square root uses the degree "2". For
     * example, the square root of x+1 becomes (x+1)^(1/2).
     */
    private WmiSuperscriptView convertToPower() throws WmiNoReadAccessException
    {
        WmiSuperscriptView power = null;

        WmiModel math = this.getModel();
        WmiMathDocumentModel mathDoc = math.getDocument();
        WmiMathDocumentView mathDocView = this.getDocumentView();
        WmiModel mathMLWrapper = WmiModelUtil.findAncestorOfTag(math, WmiModelTag.MATH);

        // find out the math style used for dealing with tokens
        WmiAttributeSet attrs = (mathMLWrapper != null) ? mathMLWrapper.getAttributesForRead() : null;
        String styleName = (attrs != null) ? (String) attrs.getAttribute("font_style_name") : null;
        WmiMathContext ctx = new WmiMathContext(mathDoc.getFontStyle(styleName));

        WmiCompositeView parentView = this.getParentView();
        // The index is taken before any change, because the replacement goes back into the same
        // slot.
        int myIndex = parentView.indexOf(this);

        // part 1. get the base expression we're going to carry forward
        WmiPositionedView basePos = (WmiPositionedView) this.getChild(WmiRootView.RADICAND_INDEX);
        WmiModel baseModel = basePos.getModel();

        // A multi-token radicand needs parentheses so the exponent applies to the whole base.
        if (WmiRootView.areBracketsRequired(baseModel)) {
            // we need brackets, so add them in now
            basePos = this.addBrackets(basePos);
        }

        // part 2. get the exponent expression.
        // the exponent contains '1' '/' degree_expr in a single row
        WmiInlineView exponentView = null;
        // The root is a surd only when it has exactly SURD_MODEL_SIZE children.
        boolean exponentIsSurd = (this.getChildCount() == WmiRootView.SURD_MODEL_SIZE);
        WmiMathModel exponentModel = (exponentIsSurd) ? (WmiMathModel) this.getChild(WmiRootView.NTH_INDEX).getModel()
                : WmiMathFactory.createMathNumericToken(mathDoc, "2", ctx);

        WmiMathTokenModel numerToken = WmiMathFactory.createMathNumericToken(mathDoc, "1", ctx);

        WmiMathTokenModel fractionToken = WmiMathFactory.createMathOperatorToken(mathDoc, "/", ctx);
        WmiMathModel[] numChildren = new WmiMathModel[] { numerToken, fractionToken, exponentModel };
        WmiCompositeModel numExpModel = WmiInlineMathModel.createLinebreakingMathRow(mathDoc, numChildren, ctx);
        try {
            numerToken.setParent(numExpModel);

            // only a newly created degree token is reparented to the exponent row
            if (!exponentIsSurd) {
                exponentModel.setParent(numExpModel);
            }
        } catch (WmiNoWriteAccessException nwae) {
            WmiErrorLog.log(nwae);
        }

        exponentView = new WmiInlineView(numExpModel, mathDocView);
        exponentView.appendView(new WmiMathTextView(numerToken, mathDocView));
        exponentView.appendView(new WmiMathTextView(fractionToken, mathDocView));

        // if we're using a surd, just forward the existing degree view
        if (exponentIsSurd) {
            // The existing degree view moves into the exponent row instead of being rebuilt.
            exponentView.appendView(this.getChild(WmiRootView.NTH_INDEX));
        } else {
            exponentView.appendView(new WmiMathTextView(exponentModel, mathDocView));
        }

        // part 3. Construct the new superscript view
        WmiCompositeModel superModel = new WmiSuperscriptModel(mathDoc);

        try {
            numExpModel.setParent(superModel);
        } catch (WmiNoWriteAccessException nwae) {
            WmiErrorLog.log(nwae);
        }

        power = new WmiSuperscriptView(superModel, mathDocView);
        power.appendView(basePos);
        power.appendView(exponentView);

        // do a quick lay out to set the sizes correctly
        power.layoutView();

        // part 4. Replace this view in the parent with the new superscript view,
        // and set the parent of the new view
        parentView.replaceChild(power, myIndex);
        power.setParentView(parentView);

        return power;
    }

    /**
     * Determines whether the base of the root view needs to be surrounded with
     * parentheses, in order to comply with the syntax of x1/z
     * 
     * @param model
     *            the base model to be tested
     * @return <code>true</code> if the base has more than one token,
     *         <code>false</code> if the base is a single token
     * 
     * @throws WmiNoReadAccessException
     */
    public static boolean areBracketsRequired(WmiModel model) throws WmiNoReadAccessException
    {
        // A single token needs no brackets. A row with one child depends on that child, an empty
        // row needs none, and any other composite needs them. For example, [x] gives false and [x,
        // +, 1] gives true.
        boolean requireBrackets = false;

        if (model instanceof WmiCompositeModel) {
            if (WmiModelTag.MATH_ROW == model.getTag()) {
                int childCount = ((WmiCompositeModel) model).getChildCount();

                if (childCount == 1) {
                    // a single child row depends on that child
                    requireBrackets = WmiRootView.areBracketsRequired(((WmiCompositeModel) model).getChild(0));
                } else if (childCount > 1) {
                    requireBrackets = true;
                }

            } else {
                requireBrackets = true;
            }
        }

        return requireBrackets;
    }
}
