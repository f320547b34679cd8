package com.tallezo.mathdoc.view.math.renderers;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.font.WmiTextLayout;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.math.WmiMathInlineView;
import com.tallezo.mathdoc.view.math.WmiMathOperatorView;
import com.tallezo.mathdoc.view.math.WmiOverView;
import com.tallezo.mathdoc.view.math.WmiUnderOverView;
import com.tallezo.mathdoc.view.math.WmiUnderView;

import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Base for operators stretched horizontally to span an over, under or under-over layout, such as
 * accents, arrows and braces. Glyphs are cached by font and width, so views of the same width
 * share one outline.
 */
public abstract class WmiHorizontalStretchyRenderer extends WmiGlyphRenderer {

    public static final char NULL_CHARACTER = '\0';

    public static final float MIN_STRETCH_SCALE = 0.7f;

    /**
     * Membership is by single char only. Any text longer than one character is never treated as
     * stretchy, even if it starts with a listed char.
     */
    public static ArrayList stretchyOperators = new ArrayList();
    static {
        stretchyOperators.add(new Character((char)0x00AF)); // MACRON
        stretchyOperators.add(new Character((char)0x005E)); // CIRCUMFLEX
        stretchyOperators.add(new Character((char)0x007E)); // TILDE
        stretchyOperators.add(new Character((char)0x2190)); // LEFTWARDS ARROW
        stretchyOperators.add(new Character((char)0x2192)); // RIGHTWARDS ARROW
        stretchyOperators.add(new Character((char)0x2194)); // LEFT RIGHT ARROW
        stretchyOperators.add(new Character((char)0x21C0)); // RIGHTWARDS HARPOON WITH BARB UPWARDS
        stretchyOperators.add(new Character((char)0x21C1)); // RIGHTWARDS HARPOON WITH BARB DOWNWARDS
        stretchyOperators.add(new Character((char)0x21BC)); // LEFTWARDS HARPOON WITH BARB UPWARDS
        stretchyOperators.add(new Character((char)0x21BD)); // LEFTWARDS HARPOON WITH BARB DOWNWARDS
        stretchyOperators.add(new Character((char)0x0305)); // COMBINING OVERLINE
        stretchyOperators.add(new Character((char)0x21CC)); // RIGHTHARPOON ABOVE LEFT HARPOON
        stretchyOperators.add(new Character((char)0x21CB)); // LEFTHARPOON RIGHT HARPOON
        stretchyOperators.add(new Character((char)0x21D0)); // LEFT DOUBLE ARROW
        stretchyOperators.add(new Character((char)0x21D2)); // RIGHT DOUBLE ARROW
        stretchyOperators.add(new Character((char)0x21DA)); // LEFT TRIPLE ARROW 
        stretchyOperators.add(new Character((char)0x21DB)); // RIGHT TRIPLE ARROW 
        stretchyOperators.add(new Character((char)0x219A)); // LEFT ARROW WITH LONG STROKE
        stretchyOperators.add(new Character((char)0x219B)); // RIGHT ARROW WITH LONG STROKE
        stretchyOperators.add(new Character((char)0x21C7)); // LEFT TWO ARROWS
        stretchyOperators.add(new Character((char)0x21C9)); // RIGHT TWO ARROWS
        stretchyOperators.add(new Character((char)0x21C6)); // LEFT TOP ARROW AND RIGHT BOTTOM ARROW
        stretchyOperators.add(new Character((char)0x21C4)); // RIGHT TOP ARROW AND LEFT BOTTOM ARROW
        stretchyOperators.add(new Character((char)0x21D4)); // LEFT AND RIGHT DOUBLE ARROW
        stretchyOperators.add(new Character((char)0x21CD)); // LEFT DOUBLE ARROW WITH STROKE
        stretchyOperators.add(new Character((char)0x21CF)); // RIGHT DOUBLE ARROW WITH LONG STROKE
        stretchyOperators.add(new Character((char)0x21CE)); // LEFT RIGHT DOUBLE ARROW WITH STROKE
        stretchyOperators.add(new Character((char)0x21A6)); // RIGHTWARDS ARROW FROM BAR
        stretchyOperators.add(new Character((char)0x2905)); // RIGHTWARDS TWO-HEADED ARROW FROM BAR
        stretchyOperators.add(new Character((char)0x219E)); // LEFT TWO HEADED ARROW
        stretchyOperators.add(new Character((char)0x21A0)); // RIGHT TWO HEADED ARROW
        stretchyOperators.add(new Character((char)0x21A2)); // LEFT ARROW WITH TAIL
        stretchyOperators.add(new Character((char)0x21A3)); // RIGHT ARROW WITH TAIL
        stretchyOperators.add(new Character((char)0x21AD)); // LEFT RIGHT WAVE ARROW
        stretchyOperators.add(new Character((char)0x21DD)); // RIGHT SQUIGGLE ARROW
        stretchyOperators.add(new Character((char)0x22C0)); // N-ARY LOGICAL AND
        stretchyOperators.add(new Character((char)0x2227)); // LOGICAL AND
        stretchyOperators.add(new Character((char)0x02C6)); // MODIFIER LETTER CIRCUMFLEX ACCENT
        stretchyOperators.add(new Character((char)0xFE37)); // PRESENTATION FORM FOR VERTICAL LEFT CURLY BRACKET (AKA OVERBRACE)
        stretchyOperators.add(new Character((char)0xFE38)); // PRESENTATION FORM FOR VERTICAL RIGHT CURLY BRACKET (AKA UNDERBRACE)
    }

    /**
     * Returns false for non-operator models and for operator text that is not exactly one
     * character, including empty text.
     */
    public static boolean isStretchyOperator(WmiModel model)
        throws WmiNoReadAccessException
    {
        boolean isStretchy = false;

        if (model instanceof WmiMathOperatorModel) {
            String opName = ((WmiMathOperatorModel)model).getText();
            if (opName.length() == 1) {
                isStretchy = stretchyOperators.contains(new Character(opName.charAt(0)));
            }
        }

        return isStretchy;
    }

    /**
     * Zeroing the width keeps the old stretched width from being reported until layout runs again.
     * Returns false when no stretchy operator is found, leaving the view untouched.
     */
    public static boolean resetStretchyOperator(WmiView view) 
        throws WmiNoReadAccessException
    {
        boolean reset = false;
        WmiMathOperatorView operator = getStretchyOperator(view);
        if (operator != null) {
            operator.markInvalid(WmiView.LAYOUT_VALIDITY);
            operator.setWidth(0);
            reset = true;
        }

        return reset;
    }

    /**
     * Accepts either a stretchy operator view itself, or a MATH_ROW made only of zero-width
     * identifiers plus exactly one stretchy operator. An empty row, a row with no operator, or any
     * other child type gives null.
     */
    public static WmiMathOperatorView getStretchyOperator(WmiView view)
        throws WmiNoReadAccessException
    {
        WmiMathOperatorView operator = null;
        
        WmiModel model = view.getModel();
        WmiModelTag tag = model.getTag();

        if (tag == WmiModelTag.MATH_ROW) {
            WmiCompositeView composite = (WmiCompositeView)view;
            int size = composite.getChildCount();
            WmiModelTag operatorTag = null;
            WmiView operatorView = null;
            WmiModel operatorModel = null;
            for (int i = 0;i < size;i++) {
                WmiPositionedView child = (WmiPositionedView)composite.getChild(i);
                model = child.getModel();
                tag = model.getTag();
                if (tag == WmiModelTag.MATH_IDENTIFIER) {
                    if (child.getWidth() > 0) {
                        operatorTag = null;  // identifer with non-zero width, we can't assume row is only childen are 0 width identifiers and single operator
                        break;
                    }
                } else if (tag == WmiModelTag.MATH_OPERATOR) {
                    if (operatorTag != null) {
                        operatorTag = null; // only 1 operator allowed in set of 0 width identifiers
                        break;
                    }
                    operatorTag = tag;
                    operatorView = child;
                    operatorModel = model;
                } else {
                    operatorTag = null;    // this isn't an identifier or an operator, so we can't assume row is only childen are 0 width identifiers and single operator
                    break;
                }
            }
            // After the scan, tag, view and model describe the lone operator, or tag is null. The
            // single check below then serves both the row case and the direct case.
            tag = operatorTag;
            view = operatorView;  
            model = operatorModel;
        }

        if (tag == WmiModelTag.MATH_OPERATOR) {
            if (isStretchyOperator((WmiMathModel)model)) {
                operator = (WmiMathOperatorView)view;
            }
        }

        return operator;
    }


    /**
     * The walk stops at the first over, under or under-over ancestor. The result is true only for
     * an over view, and only when the branch holding this view is child 1. The over script of an
     * under-over view is therefore never reported here.
     */
    public static boolean isOverElement(WmiView view)
    {
        // Determine if this is a valid under or over element.  These have to come from
        // a particular under/over container, and have to appear in a specific position.
        WmiCompositeView parent = view.getParentView();
        WmiView child = view;
        
        while (parent != null && !(parent instanceof WmiOverView)) {
            if (parent instanceof WmiUnderView ||
                parent instanceof WmiUnderOverView) {
                break;
            }

            child = parent;
            parent = parent.getParentView();
        }
        
        if (parent instanceof WmiOverView &&
            parent.indexOf(child) == 1) {

            return true;
        } 
        
        return false;
    }

    /**
     * This uses the same walk as isOverElement. Reaching an over view first always gives false,
     * and child 1 of an under or under-over view counts as the under script.
     */
    public static boolean isUnderElement(WmiView view)
    {
        WmiCompositeView parent = view.getParentView();
        WmiView child = view;
        
        while (parent != null && !(parent instanceof WmiOverView)) {
            if (parent instanceof WmiUnderView ||
                parent instanceof WmiUnderOverView) {
                break;
            }

            child = parent;
            parent = parent.getParentView();
        }
        
        if ((parent instanceof WmiUnderView &&
             parent.indexOf(child) == 1) || 
            (parent instanceof WmiUnderOverView &&
             parent.indexOf(child) == 1)) {

            return true;
        }
        
        return false;
    }

    /**
     * Returned by getGlyphOutline and getStretchRules. Both stay null until a subclass assigns
     * them.
     */
    protected float[][] outline = null;
    protected int[] morphRules = null;

    
    /**
     * Indicates if the renderer always just lays out the operator,
     * and never actually renders it.
     *
     * @return true if the renderer does not render anything, only performs layout
     */
    @Override
    public boolean isLayoutOnly()
    {
        return false;
    }

    @Override
	public void layoutView(WmiMathOperatorView view, int hint) throws WmiNoReadAccessException{
		//discard the hint.
		layoutView(view);
	}
	
    @Override
    protected float[][] getGlyphOutline()
    {
        return this.outline;
    }

    @Override
    protected int[] getStretchRules()
    {
        return this.morphRules;
    }

    /**
     * Determines how much extra space to leave between the character
     * and the over script.
     */
    public int extraPaddingAbove(RenderedGlyph glyph)
    {
        return 0;
    }

    /**
     * Lookup, creation and insertion all happen while holding the cache lock. Another caller
     * locking the same cache cannot slip in between them and create a second glyph for the same
     * key.
     */
    @Override
    public void layoutView(WmiMathOperatorView view) throws WmiNoReadAccessException
    {
        Font renderFont = getFont(view);
        int width = computeStretchySize(view, renderFont);

        synchronized(cache) {
            
            // Try to lift a glyph based on the requested width from the cache.
            RenderedGlyph glyph = cache.getGlyph(renderFont, width);
            
            // If that failed, we'll have to generate it.
            if (glyph == null) {
                glyph = createGlyph(renderFont, width);
                
                // Cache the glyph
                if (glyph != null) {
                    // Compute its actual width.
                    Rectangle2D.Float bounds = glyph.getBounds();
                    // The glyph is stored under both the requested width and its rounded-up actual
                    // width, so a request for either width hits the cache. For example, a request
                    // for 40 with bounds 41.3 stores it at 40 and at 42.
                    int adjustedWidth = (int)Math.ceil(bounds.width);
                    cache.setGlyph(renderFont, width, glyph);
                    if (adjustedWidth != width) {
                        cache.setGlyph(renderFont, adjustedWidth, glyph);
                    }
                    
                    // Compute padding.
                    WmiTextLayout layout = view.getLayout();
                    int paddingAbove = layout.computeSpaceAbove();
                    int paddingBelow = layout.computeSpaceBelow();
                    // Padding is set only when the glyph is created. A cached glyph keeps the
                    // padding from the layout of the view that first created it.
                    glyph.setVerticalPadding(paddingAbove + this.extraPaddingAbove(glyph),
                                             paddingBelow);
                }
            }
            
            // If createGlyph returns null, height and width keep their previous values, but the
            // stretch width is still updated below.
            if (glyph != null) {
                Rectangle2D.Float bounds = glyph.getBounds();
                view.setHeight((int)Math.ceil(bounds.height));
                // The width includes the left and right padding of the view.
                view.setWidth((int)Math.ceil(bounds.width) +
                              view.getLeftPadding() +
                              view.getRightPadding());
                view.setStretchHeight((int)Math.ceil(bounds.height));
            }

        }

        // This records the requested width rather than the glyph's actual width. getStretchySize
        // reports this value for operator views.
        view.setStretchWidth(width);
    }

    /**
     * Determines if the renderer should be applied.
     * @param view
     *       The view onto which the renderer will be applied.
     * @return
     *       <code>true</code> if the renderer should be applied; <code>false</code> otherwise.
     * @throws WmiNoReadAccessException
     *       If read access to the model is denied.
     */
    @Override
	public boolean applyRenderer(WmiMathOperatorView view, int hint)
		throws WmiNoReadAccessException {
		//discard the hint.
		return applyRenderer(view);
	}
    
    /**
     * Determines if the renderer should be applied.
     * @param view
     *       The view onto which the renderer will be applied.
     * @return
     *       <code>true</code> if the renderer should be applied; <code>false</code> otherwise.
     * @throws WmiNoReadAccessException
     *       If read access to the model is denied.
     */
    @Override
    public boolean applyRenderer(WmiMathOperatorView view)
        throws WmiNoReadAccessException
    {
        boolean apply = false;

        WmiCompositeView parentView = view.getParentView();

        // The inline wrapper is skipped only when it holds a stretchy operator. Otherwise its own
        // model tag decides the result.
        if (parentView instanceof WmiMathInlineView && getStretchyOperator(parentView) != null) {  
            // look past the inline view that wraps the stretchy operator
            parentView = parentView.getParentView();
        }

        // Only the container type is checked. Base and script positions both qualify.
        WmiModel model = parentView.getModel();
        WmiModelTag tag = model.getTag();
        if (tag == WmiModelTag.MATH_OVER ||
            tag == WmiModelTag.MATH_UNDER ||
            tag == WmiModelTag.MATH_UNDER_OVER) {
            
            apply = true;
        }

        return apply;
    }

    /**
     * Child 0 of the container is the base. Any other parent, including null, gives null.
     */
    protected WmiPositionedView getBaseView(WmiView parent)
    {
        WmiPositionedView baseView = null;
        int charCount = 0;

        if (parent instanceof WmiOverView) {
            baseView = (WmiPositionedView)((WmiOverView)parent).getChild(0);
        } else if (parent instanceof WmiUnderOverView) {
            baseView = (WmiPositionedView)((WmiUnderOverView)parent).getChild(0);
        } else if (parent instanceof WmiUnderView) {
            baseView = (WmiPositionedView)((WmiUnderView)parent).getChild(0);
        }

        return baseView;
    }

    /**
     * Finds the nearest over, under or under-over ancestor, or null if there is none.
     */
    protected WmiCompositeView getParentView(WmiView view)
    {
        WmiCompositeView parent = view.getParentView();

        while(parent != null &&
              !(parent instanceof WmiOverView) &&
              !(parent instanceof WmiUnderOverView) &&
              !(parent instanceof WmiUnderView)) {

            parent = parent.getParentView();
        }

        return parent;
    }


    protected boolean drawAsCharacter(WmiMathOperatorView view)
    {
        boolean drawAsCharacter = false;

        WmiView parent = getParentView(view);
        WmiView baseView = getBaseView(parent);

        int charCount = 0;
        WmiModel model = baseView.getModel();
        // The result of readLock guards the try block, so readUnlock runs only when the lock was
        // actually taken. If locking fails, the method returns false.
        if (model instanceof WmiTextModel &&
            WmiModelLock.readLock(model, true)) {

            try {
                charCount = ((WmiTextModel)model).getText().length();
                if (charCount == 1) {
                    char c = ((WmiTextModel)model).getText().charAt(0);
                    if (!stretchyOperators.contains(new Character(c))) {
                        drawAsCharacter = true;
                    }
                }
            } catch (WmiNoReadAccessException ex) {
                WmiErrorLog.log(ex);
            } finally {
                WmiModelLock.readUnlock(model);
            }
        }

        return drawAsCharacter;
    }

    /**
     * A zero layout width falls back to the font metrics value for the first mapped character.
     * That value depends on whether the document is a print view.
     */
    protected int getCharacterWidth(WmiMathOperatorView view, WmiTextLayout layout)
    {
        int charWidth = layout.getWidth();
        if (charWidth == 0) {
            // Fall back to the metrics of the first mapped character.
            char ch = layout.getMappedCharacter(0);
            Font f = layout.getMappedFont(0);
            WmiFontMetrics metrics = WmiFontResolver.getFontMetrics(f);
            charWidth = metrics.getCharacterProperty(WmiFontMetrics.CHARACTER_WIDTH, ch, view.getDocumentView().isPrintView());
        }
        return charWidth;
    }

    /**
     * Ceiling division: a width of 25 with a charWidth of 10 gives 3. charWidth must be non-zero,
     * since zero throws ArithmeticException.
     */
    protected int getCharacterCount(int width, int charWidth)
    {
        // round up to the nearest whole number
        int fillCount = width / charWidth;
        if (fillCount * charWidth < width) {
            fillCount++;
        }
        return fillCount;
    }

    /**
     * Operator views report their stretch width rather than the laid-out width, which also
     * includes left and right padding.
     */
    @Override
    protected int getStretchySize(WmiPositionedView source)
    {
        int width = source.getWidth();
        if (source instanceof WmiMathOperatorView) {
            width = ((WmiMathOperatorView)source).getStretchWidth();
        }
        return width;
    }

    /**
     * Walks up from source to the nearest over, under or under-over ancestor. If source sits on
     * the base branch, the result is the widest script plus the font size. For example, scripts of
     * 30 and 45 with a 12pt font give 57, with the fraction truncated. If source sits on a script
     * branch, the result is the base width. If no such ancestor exists, source's current width is
     * returned.
     */
    protected int computeStretchySize(WmiPositionedView source, Font font)
        throws WmiNoReadAccessException
    {
        int width = source.getWidth();

        WmiView view = source;
        WmiCompositeView parent = source.getParentView();

        boolean done = false;

        while(!done) {
            WmiModel model = view.getModel();
            WmiCompositeModel parentModel = (WmiCompositeModel)parent.getModel();
            WmiModelTag tag = parentModel.getTag();

            if (tag == WmiModelTag.MATH_OVER ||
                tag == WmiModelTag.MATH_UNDER ||
                tag == WmiModelTag.MATH_UNDER_OVER) {

                // Models are compared by identity against the direct child on the walked path. An
                // operator nested inside a row that is the base still counts as the base.
                if (parentModel.getChild(0) == model) {
                    // The operator is the base, so stretch it to the widest script.
                    width = 0;
                    int size = parent.getChildCount();
                    for(int i = 1; i < size; i++) {
                        WmiPositionedView child = (WmiPositionedView)parent.getChild(i);
                        if (width < child.getWidth()) {
                            width = child.getWidth();
                        }
                    }
                    // pad the width by the font size
                    width = (int)(width + font.getSize2D());
                } else {
                    // The operator is a script, so stretch it to the width of the base.
                    WmiPositionedView reference = (WmiPositionedView)parent.getChild(0);
                    width = reference.getWidth();
                }

                done = true;
            }

            // A null tag marks the root. The walk ends there, keeping whatever width was computed
            // so far.
            if (tag == null) {
                // we have reached the root
                done = true; 
            }

            view = parent;
            parent = view.getParentView();
        }

        return width;
    }



    @Override
	public int computePostKernAdjustment(WmiMathOperatorView view) {
		return 0;
	}
	
    @Override
	public int computePreKernAdjustment(WmiMathOperatorView view) {
		return 0;
	}

    // Stretch the outline, but never below MIN_STRETCH_SCALE of the font size.
    @Override
    protected void morphGlyph(float[][] data, Font f, int size)
    {
        float fontSize = f.getSize2D();
        int limit = Math.round(fontSize * MIN_STRETCH_SCALE);
        if (size < limit) {
            size = limit;
        }
        stretchScale(data, fontSize, size, getStretchRules());
    }

}
