/*
 * Lays out one paragraph of document content as a vertical stack of rows. Each invalid layout
 * first rebuilds the paragraph's child views from the model's visible children, reusing existing
 * views where it can. It then moves every child onto a single row and asks each row for explicit
 * breaks and, unless the linebreak attribute is "newline", for width-driven breaks; those calls
 * come back into split to cut views and add rows. After breaking, observers, padding, empty rows,
 * inline shifts and navigation links are repaired in a fixed order. Rows are then offset
 * vertically and aligned horizontally from the model's attributes, and the inner row class tracks
 * a math indent level that widens math rows and shifts their children.
 */
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.view.math.WmiFencedView;

import java.awt.Font;
import java.awt.Insets;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.util.ArrayList;

/**
 * As an InputMethodListener it takes input method events but does nothing with them; its state is
 * the insets, first-line indent and break-width settings read on each layout.
 */
public class WmiParagraphView extends WmiLinebrokenView implements InputMethodListener
{
    /**
     * Returned by getDebugName of every row this paragraph creates.
     */
    private static final String DEBUG_ROW_NAME = "Row";
    
    // A limit on how bad a linebreak we will (attempt to) accept if
    // there is no better linebreak spot.
    private static final int COST_LIMIT = 3;
    
    // These constants define how much confidence we have in a linebreak spot
    public static final int GOOD_BREAK = 0;
    public static final int MID_BREAK = 1;
    public static final int BAD_BREAK = 2;
    
    /**
     * Multiplied by the zoom factor to get spaceWidth; for example, a zoom factor of 100 gives 20.
     */
    private static final float INDENT_SCALE_FACTOR = .2f;
    
    /**
     * Built from the paragraph attributes by setInsets on each layout; it stays null until the
     * first layout, so the indent getters and adjustVerticalAlignment treat null as zero.
     */
    private Insets insets = null;
    /**
     * Read from the "firstindent" attribute on each layout; it is added only to the first row in
     * leftAlign and to the first row's width check in doImplicitLinebreaks.
     */
    private int firstLineIndent = 0;
    /**
     * Starts true so the break width follows the document's width constraint; setLinebreakWidth
     * clears it, and after that getLinebreakWidth keeps returning the stored breakWidth.
     */
    private boolean computeBreakWidth = true;
    
    /*
     * The space width is used for indenting math views that are beginning lines. This is
     * to help the user distinguish between text and math views.
     */
    private int spaceWidth = 0;
    
	/**
	 * Passes the model both to the superclass and to setParentModel; no child views are built
	 * here, because that happens on the first layoutView through deferredUpdateView.
	 */
	public WmiParagraphView(WmiModel aModel, WmiMathDocumentView aDocumentView)
    {
        super(aModel, aDocumentView);
        setParentModel(aModel);
    }
    

    /**
     * Input method text changes are accepted and ignored.
     */
    public void inputMethodTextChanged(InputMethodEvent event)
    {
    }


    /**
     * Caret movements from the input method are ignored as well.
     */
    public void caretPositionChanged(InputMethodEvent event)
    {
    }
    

    /**
     * Works only when layout is invalid, and the order matters: children are rebuilt before
     * linebreaking; spaceWidth, insets, first indent and break width must be current before
     * linebreak reads them; vertical offsets are applied before computeBaseline reads the first
     * row's offset.
     */
    public void layoutView() throws WmiNoReadAccessException
    {
        if (!isLayoutValid()) {
            // requiresUpdateOnLayout is true here, so every invalid layout rebuilds the child list
            // from the model; subclasses may override it to keep the current children.
            if (requiresUpdateOnLayout()) {
                deferredUpdateView();
            }
            int zoom = getZoomFactor();
            spaceWidth = (int)(zoom * INDENT_SCALE_FACTOR);
            
            setInsets();
            firstLineIndent = getIntAttribute("firstindent");
            // The result is stored in the inherited breakWidth field, which the rows, alignment
            // and the inner row class all read.
            breakWidth = getLinebreakWidth();
            setBreakWidth(breakWidth);
            boolean explicitLinebreaking = false;
            Object breaktype = getAttribute("linebreak");
            if ("newline".equals(breaktype)) {
                explicitLinebreaking = true;
            }
            // Rebuilds children as rows, so super.layoutView lays out rows rather than the raw
            // views extracted by deferredUpdateView.
            linebreak(explicitLinebreaking);
            super.layoutView();
            adjustVerticalAlignment();
            adjustAlignment(breakWidth);
            baseline = computeBaseline();
            // A zero height happens when no row has content, for example an empty paragraph whose
            // rows were all pruned; it still gets one line's height in the default font.
            if (height == 0) {
                WmiFontAttributeSet defaultFont = WmiFontAttributeSet.DEFAULT_FONT_ATTRIBUTES;
                int zoomFactor = getZoomFactor();
                boolean forPrint = getDocumentView().isPrintView();

                Font font = WmiFontResolver.getFont(defaultFont, zoomFactor, forPrint);
                WmiFontMetrics metrics = WmiFontResolver.getFontMetrics(font);

                // Baseline is maximum ascent plus leading and height adds maximum descent; with
                // 14, 2 and 4 that gives a baseline of 16 and a height of 20.
                baseline = metrics.getFontProperty(WmiFontMetrics.MAXIMUM_ASCENT, forPrint) +
                           metrics.getFontProperty(WmiFontMetrics.LINE_LEADER, forPrint);
                height = baseline + metrics.getFontProperty(WmiFontMetrics.MAXIMUM_DESCENT, forPrint);
            }
        }
    }

    
    /**
     * Takes the first row's baseline plus its vertical offset, so after adjustVerticalAlignment
     * the result includes the top inset; a paragraph with no rows, or whose first child is not
     * positioned, gets 0.
     */
    private int computeBaseline()
    {
        int base = 0;
        if (getChildCount() > 0) {
            WmiView child = getChild(0);
            if (child instanceof WmiPositionedView) {
                base = ((WmiPositionedView) child).getBaseline() + ((WmiPositionedView) child).getVerticalOffset();
            }
        }

        return base;
    }
    

	/**
	 * Packs the four spacing attributes into an Insets; top and bottom are space above and below,
	 * and left and right are the margins used as indents.
	 */
	private void setInsets() throws WmiNoReadAccessException
    {
        insets = new Insets(getSpaceAbove(), getLeftMargin(), getSpaceBelow(), getRightMargin());
    }
    

    /**
     * Only marks layout invalid; the model is reread on the next layoutView, through
     * deferredUpdateView.
     */
    public void updateView()
    {
        invalidate(LAYOUT_VALIDITY);
    }
	
	
    /**
     * Rebuilds the children to match the model's visible children in order. index is a permutation
     * of old view positions: slots before start are used and the rest are still free. For example,
     * with old views A, B, C and models for B then A, B matches at j=1 and is swapped to the front
     * giving index 1, 0, 2; A then matches at j=1; C at index[2] is released.
     */
    public void deferredUpdateView() throws WmiNoReadAccessException
    {
        WmiView[   ] oldViews = extractViews();
        WmiModel  [] models   = extractModels();
        WmiView   [] views    = new WmiView   [models.length];
        // extractViews always returns an array, and the null check only guards an override that
        // returns null.
        int          size     =(oldViews == null) ? 0 : oldViews.length;
        int          i;
        int          j;
        int             r;
        int          start    = 0;
        // Each position begins as its own identity entry so that free and used slots can be
        // swapped without moving the views themselves.
        int[] index    = new int[size];
        WmiViewFactory      factory = getViewFactory();
        WmiView          view;
        WmiModel        model;

        for (i = 0; i < size; i++) {
            index[i] = i;
        }

        // Reuse as many existing views as possible.
        for (i = 0; i < models.length; i++) {
            model = models[i];
            if (model != null) {
                // The search starts at start, so a view already claimed by an earlier model cannot
                // be matched twice.
                for (j = start; j < size; j++) {
                    r = index[j];
                    view = oldViews[r];
                    // Identity comparison on the model; reuse also needs hasUniqueViewObserver to
                    // accept the model for this document view.
                    if (view != null &&
                        view.getModel() == model &&
                        hasUniqueViewObserver(model, getDocumentView()))
                    {
                        views[i] = view;
                        // Swapping the matched position into slot start keeps all unclaimed
                        // positions after start, which the release loop below depends on.
                        if (j != start) {
                            index[j] = index[start];
                            index[start] = r;
                        }
                        start++;
                        break;
                    }
                }

                if (model.isVisible()) {
                    // Create a new view for the model if no existing view was reused
                    if (views[i] == null && factory != null) {
                        // Release any views that already exist for this model.
                        releaseViewObservers(model, getDocumentView());
                        // The factory is given this paragraph as parent; when no factory is
                        // present the slot stays null, and the null is copied into children as
                        // well.
                        views[i] = factory.createView(model, this);
                    }
                } else if (views[i] != null) {
                    // Invisible models get no view, so release the reused one.
                    views[i].release();
                    views[i] = null;
                }
            }
        }

        // Release views that aren't used.
        for (j = start; j < size; j++) {
            view = oldViews[index[j]];
            if (view != null) {
                view.release();
            }
        }

        // Replaces the children wholesale; the reused views keep their objects but now sit
        // directly under the paragraph until linebreak wraps them into rows.
        length   = views.length;
        children = new WmiView[length];
        System.arraycopy(views, 0, children, 0, length);
    }


    /**
     * Releases every observer of the model that is a view of the given document view, leaving
     * observers from other document views attached.
     */
    private static void releaseViewObservers(WmiModel model, WmiMathDocumentView docView)
    {
        WmiModelObserver observer = model.getObserver();
        while (observer != null) {
            if (observer instanceof WmiView) {
                WmiView view = (WmiView)observer;
                if (view.getDocumentView() == docView) {
                    model.releaseObserver(observer);
                }
            }
            // The next observer is read after releaseObserver; recursiveResetObservers below reads
            // it before releasing instead.
            observer = observer.getNextObserver();
        }
    }
    
    
    /**
     * Flattens the model's visible children into an array in model order; the per-model method is
     * protected, so subclasses can change which models become views.
     */
    protected WmiModel [] extractModels() throws WmiNoReadAccessException
    {
        ArrayList        models     = new ArrayList();
        WmiCompositeModel model      =(WmiCompositeModel)getModel();
        WmiModel  []      modelArray;

        extractModels(model, models);
        modelArray = new WmiModel[models.size()];
        models.toArray(modelArray);
        return modelArray;
    }


    /**
     * A null model adds nothing, and invisible children are skipped here, so the models passed to
     * deferredUpdateView are all visible.
     */
    protected void extractModels(WmiCompositeModel model, ArrayList models) throws WmiNoReadAccessException
    {
        if (model != null) {
            int count = model.getChildCount();
            for (int i = 0; i < count; i++) {
                WmiModel child = model.getChild(i);
                if (child.isVisible()) {
                    models.add(child);
                }
            }
            return;

        }
    }
    
	
    /**
     * Collects reusable views from the current tree, looking through rows so that views placed on
     * rows by an earlier linebreak can be found again.
     */
    protected WmiView [] extractViews()
    {
        ArrayList views = new ArrayList();
        WmiView [] viewArray;

        extractViews(this, views);
        viewArray = new WmiView[views.size()];
        views.toArray(viewArray);
        return viewArray;
    }


    /**
     * Rows (WmiParagraphInlineView) are never collected themselves; the method recurses into them.
     * Other children are kept only when hasUniqueViewObserver accepts their model and they are not
     * text views, so text is always rebuilt by the factory.
     */
    public static void extractViews(WmiCompositeView composite, ArrayList views)
    {
        WmiView           child;
        WmiMathDocumentView docView  = composite.getDocumentView();
        int                 size     = composite.getChildCount();

        for (int i = 0; i < size; i++) {
            child = composite.getChild(i);
            if (child instanceof WmiParagraphInlineView) {
                extractViews((WmiCompositeView)child, views);
            } else if (hasUniqueViewObserver(child.getModel(), docView) && !(child instanceof WmiTextView)) {
                // Text views are not reused.
                views.add(child);
            }
        }
    }
   
    
    // Line spacing and vertical alignment.
    private void adjustVerticalAlignment() throws WmiNoReadAccessException
    {
        // Called after super.layoutView, so each row already has its own vertical offset, and this
        // pass only adds the top inset and the line spacing on top.
        int              size      = getChildCount();
        int              offset    = (insets != null) ? insets.top : 0;
        int              linespace = computeLineSpacing();
        WmiInlineView    child;

        // Row n is shifted by top inset plus n times line spacing; with a top inset of 10 and
        // spacing of 5, three rows move by 10, 15 and 20.
        for (int i = 0; i < size; i++) {               // for each row
            child = (WmiInlineView)getChild(i);

            // A zero running offset, as for the first row when there is no top inset, needs no
            // shift.
            if (offset > 0) {                          // adjust vertical offset
                child.setVerticalOffset(child.getVerticalOffset() + offset);
            }

            offset += linespace;                       // compute next vertical offset
        }

        // Continuing the example, the offset after three rows is 25; a bottom inset of 4 makes 29,
        // which is added to the height.
        offset += (insets != null) ? insets.bottom : 0;
        if (offset > 0) {
            height += offset;                          // adjust height
        }
    }
    
    
    /**
     * Scales one default-font line height by the "linespacing" attribute; for example, a line of
     * 20 with a factor of 0.5 gives 10. A missing or non-positive factor gives 0, and a string
     * that is not a number makes parseFloat throw NumberFormatException.
     */
    private int computeLineSpacing() throws WmiNoReadAccessException
    {
        int    spacing = 0;
        Object obj     = getAttribute("linespacing");
        float  scaleFactor = 0.0f;
        WmiFontAttributeSet set;
        int zoomFactor;
        boolean forPrint;
        Font font;
        WmiFontMetrics metrics;
        
        if (obj instanceof Float) {
            scaleFactor = ((Float)obj).floatValue();
        } else if (obj != null) {
            scaleFactor = Float.parseFloat(obj.toString());
        }

        if (scaleFactor > 0) {
            set = WmiFontAttributeSet.DEFAULT_FONT_ATTRIBUTES;
            zoomFactor = getZoomFactor();
            forPrint = getDocumentView().isPrintView();
            font = WmiFontResolver.getFont(set, zoomFactor, forPrint);
            metrics = WmiFontResolver.getFontMetrics(font);
            spacing = metrics.getFontProperty(WmiFontMetrics.MAXIMUM_ASCENT, forPrint) +
                      metrics.getFontProperty(WmiFontMetrics.LINE_LEADER, forPrint) +
                      metrics.getFontProperty(WmiFontMetrics.MAXIMUM_DESCENT, forPrint);
            // The cast truncates, so 0.3 times 25 gives 7 rather than 7.5.
            spacing = (int)(scaleFactor * spacing); 
        }

        return spacing;
    }

    // Horizontal alignment (left, right, or centred)
    protected void adjustAlignment(int breakWidth) throws WmiNoReadAccessException
    {
        int    leftIndent  = getLeftIndent();
        int    rightIndent = getRightIndent();
        Object alignment   = getAttribute("alignment");
        
        if ("right".equals(alignment)) {
            rightAlign(breakWidth, leftIndent, rightIndent);
        } else if ("centred".equals(alignment)) {
            centerAlign(breakWidth, leftIndent, rightIndent);
        } else { // Default is left aligned
            leftAlign(breakWidth, leftIndent, rightIndent);
        }
    }


    /**
     * The paragraph width is the widest row or the break width, whichever is larger, plus both
     * indents; each row is then placed so its right edge meets the right indent. With breakWidth
     * 400, indents 10 and 20 and a row of 300, the width is 430 and the row's x is 110.
     */
    protected void rightAlign(int breakWidth, int leftIndent, int rightIndent)
    {
        int           size  = getChildCount();
        WmiInlineView child;
        int           childWidth;

        // Align child views to the right of the paragraph
        width = 0;
        for (int i = 0; i < size; i++) { 
            child = (WmiInlineView)getChild(i);
            childWidth = child.getWidth();
            if (childWidth > width) {
                width = childWidth;
            }
        }
        if (width < breakWidth) {
            width = breakWidth;
        }

        width += leftIndent;
        width += rightIndent;
        
        for (int i = 0; i < size; i++) {
            child = (WmiInlineView)getChild(i);
            child.x = width - child.width - rightIndent;
        }
    }
   
    
    /**
     * The paragraph width uses the same trimmed row widths as leftAlign; rows are centred within
     * breakWidth from the left indent, and a row wider than breakWidth is clamped to start at the
     * left indent rather than at a negative position.
     */
    protected void centerAlign(int breakWidth, int leftIndent, int rightIndent) 
    {
        int           size  = getChildCount();
        WmiInlineView child;
        int           childWidth;

        // Align child views to center of the paragraph
        width = 0;
        for (int i = 0; i < size; i++) { 
            child      = (WmiInlineView)getChild(i);
            childWidth = child.getWidth();
            if (childWidth > breakWidth) {
                // A row that overflows only by its right-indent padding counts as exactly
                // breakWidth; otherwise the padding is dropped from its width.
                if (childWidth - child.getPadding(WmiInlineView.RIGHT_INDENT) <= breakWidth) {
                    childWidth = breakWidth;
                } else {
                    childWidth -= child.getPadding(WmiInlineView.RIGHT_INDENT);
                }
            }
            
            if (childWidth > width) {
                width = childWidth;
            }
        }
        if (width < breakWidth) {
            width = breakWidth;
        }

        width += leftIndent;
        width += rightIndent;
        
        for (int i = 0; i < size; i++) {
            child = (WmiInlineView)getChild(i);
            // Uses the row's full width, not the trimmed childWidth; with breakWidth 400, a row of
            // 300 and a left indent of 10, x is 60.
            child.x = (breakWidth - child.getWidth()) / 2 + leftIndent;

            if (child.x < leftIndent) {
                child.x = leftIndent;
            }
        }
    }
    
	
    /**
     * Places every row at the left indent, with the first row also shifted by the first-line
     * indent, and sets the paragraph width as in the other alignments.
     */
    protected void leftAlign(int breakWidth, int leftIndent, int rightIndent)
    {
        int           size  = getChildCount();
        WmiInlineView child;
        int           childWidth;

        // Align child views to the left of the paragraph
        width = 0;
        for (int i = 0; i < size; i++) { 
            child = (WmiInlineView)getChild(i);

            child.x = leftIndent;
            if (i == 0) {
                child.x += firstLineIndent;
            }
            
            childWidth = child.getWidth();
            // Worked case with breakWidth 400: a row of 420 with 30 of right padding fits once
            // trimmed, so it counts as 400; a row of 450 with the same padding counts as 420.
            if (childWidth > breakWidth) {
                if (childWidth - child.getPadding(WmiInlineView.RIGHT_INDENT) <= breakWidth) {
                    childWidth = breakWidth;
                } else {
                    childWidth -= child.getPadding(WmiInlineView.RIGHT_INDENT);
                }
            }
            
            if (childWidth > width) {
                width = childWidth;
            }
        }
        if (width < breakWidth) {
            width = breakWidth;
        }

        width += leftIndent;
        width += rightIndent;
    }

        
    /**
     * Always true, so each invalid layout rebuilds children from the model.
     */
    protected boolean requiresUpdateOnLayout() {
        return true;
    }
 
    public int getLeftIndent()
    {
        return (insets != null) ? insets.left : 0;
    }
    
    
    public int getRightIndent()
    {
        return (insets != null) ? insets.right : 0;
    }
    
    
    public int getFirstLineIndent()
    {
        return firstLineIndent;
    }
    
    
    /**
     * Starts from Integer.MAX_VALUE, but that value is always replaced by one of the two branches.
     */
    public int getLinebreakWidth()
    {
        int breakWidth = Integer.MAX_VALUE;

        if (computeBreakWidth) {                       // indirectly computed from document width
            breakWidth = getWidthConstraint(false);
        } else {                                       // use last user-defined setting
            breakWidth = this.breakWidth;
        }

        return breakWidth;
    }


    /**
     * Fixes the break width at newWidth; computeBreakWidth stays false from then on, so later
     * layouts no longer follow the document's width constraint.
     */
    public void setLinebreakWidth(int newWidth) {
        setBreakWidth(newWidth);
        breakWidth = newWidth;
        computeBreakWidth = false;
    }


    // linebreak() takes all the views in the paragraph and puts
    // them on the same line. The next step is to figure out where
    // to put explicit and implicit linebreaks; this reuses all the
    // views, but puts them onto new lines.
    private void linebreak(boolean explicitBreaksOnly) throws WmiNoReadAccessException
    {
        int           size     = getChildCount();
        // The width argument does not affect the row, since createRow builds the row from the
        // model and document view only.
        WmiInlineView firstRow = createRow(getModel(), breakWidth);
        WmiView       child;

        // Add the first row & move all the views to it, since we don't
        // really know where the break points are yet.
        for (int i = 0; i < size; i++) {
            child = getChild(i);
            if (child != null) {
                firstRow.appendView(child);
            }
        }
        // The paragraph now has exactly one child, the row holding every view in order, which the
        // break passes then split into further rows.
        children = new WmiView[1];
        children[0] = firstRow;
        firstRow.setParentView(this);
        length   = 1;    
        firstRow.layoutView(); 

        recursiveResetObservers(this);

        // Figure out where to place linebreaks
        doExplicitLinebreaks();
        if (!explicitBreaksOnly) {
            doImplicitLinebreaks();
        }
        
        recursiveResetObservers(this);
        
        adjustVerticalPadding(this);
        pruneEmptyRows();
        recursiveRegisterObservers(this);
        recursiveAdjustInlines(this);
        resetNavigationLinks(this);
    }

    private void doExplicitLinebreaks() throws WmiNoReadAccessException
    {
        int index = 0;
        
        // The child count is re-read on each pass because doExplicitLinebreak can add rows through
        // split, and the new rows are visited in turn.
        while(index < getChildCount()) {
            WmiPositionedView child = (WmiPositionedView)getChild(index++);
            
            // Check for explicit linebreaks
            child.doExplicitLinebreak(this);
        }
    }

    /**
     * Walks rows in order; a row is only broken when its content width plus the current indent
     * exceeds breakWidth. For example, with breakWidth 500, a first-line indent of 20 and a row
     * whose unadjusted width is 490, the total of 510 triggers a break.
     */
    private void doImplicitLinebreaks() throws WmiNoReadAccessException
    {
        int breakStatus = LINEBREAK_FAIL;
        int index = 0;
        // The first-line indent applies only to the first row examined; indentWidth is reset to
        // zero whenever the loop moves past a row.
        int indentWidth = firstLineIndent;
        
        while (index < getChildCount()) {
            WmiPositionedView child = (WmiPositionedView)getChild(index);
            
            if (child instanceof WmiParagraphInlineView) {
                WmiParagraphInlineView inline = (WmiParagraphInlineView)child;
                // Math rows add spaceWidth for each indent level; with spaceWidth 20 and level 2
                // the row is measured with 40 more indent.
                int mathIndent = inline.getIndentLevel();
                if (mathIndent > 0) {
                    indentWidth += (spaceWidth * mathIndent);
                }
            }
            child.layoutView();
            breakStatus = LINEBREAK_FAIL;
            // Rows are measured by their unadjusted width, because the inner class widens math
            // rows to breakWidth during layout and that width would always look full; any other
            // child type is measured by this paragraph's own getWidth().
            int width = (child instanceof WmiParagraphInlineView) ? 
                    ((WmiParagraphInlineView)child).getUnadjustedWidth() : getWidth(); 
            if (child != null && width + indentWidth > breakWidth) {
                /*
                 * Cycle through a variable that restricts bad linebreak availability,
                 * stopping as soon as a break is found.
                 */
                for (int breaksPermitted = 0; 
                     breaksPermitted < COST_LIMIT; breaksPermitted++) {
                    // Each pass allows a higher breaksPermitted value, so a row is broken with the
                    // lowest value that works.
                    breakStatus = child.doImplicitLinebreak(this, indentWidth, breakWidth,
                            breaksPermitted);
                    if (breakStatus != LINEBREAK_FAIL) {
                        break;
                    }
                }
                
                // Fall back to a forced break if no break was found
                if (breakStatus == LINEBREAK_FAIL) {
                    breakStatus = child.doForcedLinebreak(this, indentWidth, breakWidth);
                }
            }

            // Move on to the next row unless this one has to be examined again.
            if (breakStatus != LINEBREAK_SUCCESS_NO_INCREMENT) {
                index++;
                indentWidth = 0;
            }
        }
    }


    /**
     * Splits view at offset and then splits each ancestor up to this paragraph, so the cut runs
     * through every level. At each level one of the two pieces takes the original slot and the
     * other is inserted at i + 1; the value returned is the piece inserted into this paragraph,
     * which becomes a new row.
     */
    public WmiView split(WmiView view, int offset, int consume) throws WmiNoReadAccessException
    {
        WmiCompositeView parent = null;
        WmiPositionedView rightView = null;
        int i;

        while (view != this) {
            rightView  = null;
            parent     = view.getParentView();
            i          = (parent != null) ? parent.indexOf(view) : -1;

            if (view instanceof WmiTextView) {
                // Text views are replaced by two new fragments: the left fragment takes the
                // original slot, the original view is released, and the right fragment is inserted
                // just after.
                WmiTextView [] textViews = WmiTextFragmentView.splitTextView((WmiTextView)view, offset, consume);

                if (textViews != null && i >= 0) {
                    parent.replaceChild(textViews[0], i); // left view
                    view.release();
                    textViews[0].setParentView(parent);
                    rightView = textViews[1];
                    parent.markInvalid(LAYOUT_VALIDITY);
                }
            } else if (view instanceof WmiCompositeView) {
                // For composite views, the piece returned by splitView takes the original slot and
                // the original view is moved to i + 1.
                rightView = (WmiPositionedView)((WmiCompositeView)view).splitView(offset, consume);
                if (i >= 0 && rightView != null) {
                    WmiView leftView   = parent.getChild(i);
                    parent.replaceChild(rightView, i);
                    rightView = (WmiPositionedView)leftView;
                }
            }

            if (rightView != null && i >= 0) {
                parent.insertView(rightView, i + 1);
                parent.markInvalid(LAYOUT_VALIDITY);
            }

            // Intermediate parents are laid out again so their sizes reflect the split; the
            // paragraph itself is left for the caller to lay out.
            if (parent != this) {
                ((WmiPositionedView)parent).layoutView();
            }

            view     = parent;
            // At the next level up, the split point is just after the piece left at position i,
            // and consume is reset to zero so nothing further is removed.
            offset   = i + 1;//no need to split view twice
            consume  = 0;
        }

        return rightView;

    }
    
    
    /**
     * The index is not advanced after a removal, since the next row has moved into position i.
     */
    private void pruneEmptyRows()
    {
        int  i = 0;
        WmiView view;

        while(i < getChildCount()) {
            view = getChild(i);
            if (view instanceof WmiInlineView && isEmpty((WmiCompositeView)view)) {
                removeChild(i);
            } else {
                i++;
            }
        }
    }


    /**
     * Empty means no non-null descendant other than nested inline views; a fenced view that shows
     * either bracket is not empty even when it has no children.
     */
    private boolean isEmpty(WmiCompositeView comp) 
    {
        boolean empty = true;
        int size = comp.getChildCount();

        for (int i = 0; i < size; i++) {
            WmiView child = comp.getChild(i);
            if (child instanceof WmiInlineView) {
                if (!isEmpty((WmiCompositeView)child)) {
                    empty = false;
                    break;
                }
            } else if (child != null) {
                empty = false;
                break;
            }
        }
        if (empty && comp instanceof WmiFencedView) {
            WmiFencedView frame = (WmiFencedView)comp;
            if (frame.getLeftBracket() != null || frame.getRightBracket() != null) {
                empty = false;
            }
        } 

        return empty;
    }


    /**
     * Post-order: nested composites are adjusted before their parent inline view, so each inline
     * sees its children's final vertical layout. Fenced views and their whole subtrees are
     * skipped.
     */
    private void adjustVerticalPadding(WmiCompositeView view) throws WmiNoReadAccessException
    {
        int size = view.getChildCount();
        
        for (int i = 0; i < size; i++) {
            WmiView child = view.getChild(i);
            
            // A fenced view manages it's own vertical padding.
            if (!(child instanceof WmiFencedView) && (child instanceof WmiCompositeView)) {
                adjustVerticalPadding((WmiCompositeView)child);
            }
        }

        if (!(view instanceof WmiFencedView) && view instanceof WmiInlineView) {
            WmiInlineView inline = (WmiInlineView)view;
            
            inline.adjustVerticalLayout();
        }
    }
    
    
    /**
     * Clears all eight navigation links on every positioned descendant, then lets each positioned
     * composite add its links back, children first and parent last, so parents link among fully
     * rebuilt children.
     */
    private void resetNavigationLinks(WmiCompositeView view)
    {
        if (view instanceof WmiPositionedView) {
            WmiView          child;
            WmiPositionedView pView;

            int size = view.getChildCount();

            for (int i = 0; i < size; i++) {
                child = view.getChild(i);

                if (child instanceof WmiPositionedView) {
                    pView =(WmiPositionedView)child;
                    pView.setNextView(null, DIRECTION_DOWN);
                    pView.setNextView(null, DIRECTION_UP);
                    pView.setNextView(null, DIRECTION_LEFT);
                    pView.setNextView(null, DIRECTION_RIGHT);
                    pView.setNextView(null, LOCATION_TOP);
                    pView.setNextView(null, LOCATION_BOTTOM);
                    pView.setNextView(null, LOCATION_START);
                    pView.setNextView(null, LOCATION_END);
                }

                if (child instanceof WmiCompositeView) {
                    resetNavigationLinks((WmiCompositeView)child);
                }
            }

            ((WmiPositionedView)view).addNavigationLinks();
        }
    }

    /**
     * This method of resetting observers takes care of cleaning up both the
     * wrapper views and the views along the break. It only cleans up links that
     * associated with the parent view's document view. 
     */
    private static void recursiveResetObservers(WmiView view)
    {
        WmiModel         model = view.getModel();
        if (model != null) {
            WmiModelObserver obs = model.getObserver();
            WmiModelObserver next;
            
            while (obs != null) {
                next = obs.getNextObserver();
                if (obs instanceof WmiView && ((WmiView)obs).getDocumentView() == view.getDocumentView()) {
                    model.releaseObserver(obs);
                }
                obs = next;
            }
        }

        WmiView child;

        if (view instanceof WmiCompositeView) {
            WmiCompositeView comp = (WmiCompositeView)view;
            int size = comp.getChildCount();

            // Only children that are model observers are visited, so the subtree under a child
            // that is not an observer keeps its observers.
            for (int i = 0; i < size; i++) {
                child =  comp.getChild(i);
                if (child instanceof WmiModelObserver) {
                    recursiveResetObservers(child);
                }
            }
        }
    }
    
    /**
     * A view whose model has the MATH_PHANTOM tag registers nothing, and its whole subtree is
     * skipped.
     */
    private static void recursiveRegisterObservers(WmiView view)
    {
        WmiModel         model = view.getModel();
        if (model != null && model.getTag() == WmiModelTag.MATH_PHANTOM) {
            return;
        }
        
        if (model != null && view instanceof WmiModelObserver) {
            ((WmiModelObserver)view).registerObserver();
        }
        
        WmiView          child;

        if (view instanceof WmiCompositeView) {
            WmiCompositeView comp = (WmiCompositeView)view;
            int size = comp.getChildCount();

            for (int i = 0; i < size; i++) {
                child =  comp.getChild(i);
                if (child instanceof WmiModelObserver) {
                    recursiveRegisterObservers(child);
                }
            }
        }
    }
    
    /**
     * Clears the child shift on each inline view before descending into its children, covering
     * every inline view in the tree.
     */
    private static void recursiveAdjustInlines(WmiView view) 
    {
        WmiView child;
        
        if (view instanceof WmiCompositeView) {
            WmiCompositeView comp = (WmiCompositeView)view;
            int size = comp.getChildCount();

            if (view instanceof WmiInlineView) {
                ((WmiInlineView)view).removeChildShift();
            }
            
            for (int i = 0; i < size; i++) {
                child =  comp.getChild(i);
                recursiveAdjustInlines(child);
            }
        }
    }

    /**
     * A view is at the start of the line when, at every level up to this paragraph, it is the
     * start view of its parent; that start view is the parent's LOCATION_START link or, failing
     * that, its first child. It returns false at the first level where this does not hold.
     */
    public boolean isStartOfLine(WmiView view) 
    {
        boolean                start    = true;
        WmiCompositeView       parentView;

        parentView = view.getParentView();

        while (parentView != this) {
            WmiView          startView = ((WmiPositionedView)parentView).getNextView(LOCATION_START);
            if (startView == null) {
                startView = parentView.getChild(0);
            }

            if (startView == view) {
                view = parentView;
                parentView = view.getParentView();
            } else {
                start = false;
                break;
            }
        }

        return start;
    }
    
    
    public int getSpaceAbove() throws WmiNoReadAccessException
    {
        return getIntAttribute("spaceabove");
    }


  
    public int getSpaceBelow() throws WmiNoReadAccessException
    {
        return getIntAttribute("spacebelow");
    }


    
    public int getLeftMargin() throws WmiNoReadAccessException
    {
        return getIntAttribute("leftmargin");
    }


    public int getRightMargin() throws WmiNoReadAccessException
    {
        return getIntAttribute("rightmargin");
    }


    /**
     * A missing attribute gives 0; an Integer is used directly, and anything else is parsed from
     * its string form, so a non-numeric value makes parseInt throw NumberFormatException.
     */
    public int getIntAttribute(Object key) throws WmiNoReadAccessException
    {
        int    ivalue = 0;
        Object value  = getAttribute(key);
        
        if (value instanceof Integer) {
            ivalue = ((Integer)value).intValue();
        } else  if (value != null) {
            ivalue = Integer.parseInt(value.toString());
        }

        return ivalue;
    }


    /**
     * Returns null when the view has no model or the model has no readable attribute set.
     */
    public Object getAttribute(Object key) throws WmiNoReadAccessException
    {
        WmiModel        model  = getModel();
        WmiAttributeSet set    = (model != null) ? model.getAttributesForRead() : null;
        return (set != null) ? set.getAttribute(key) : null;
    }
    

    public WmiInlineView createRow(WmiModel model, int width)
    {
        return new WmiParagraphInlineView(model, getDocumentView());
    }
    
    /**
     * An inner, non-static class so each row can read the owning paragraph's breakWidth and
     * spaceWidth. In math mode a row keeps an indent level that getIndentLevel reports and that
     * shifts its children by spaceWidth per level; in text mode both report zero.
     */
    public class WmiParagraphInlineView extends WmiInlineView
    {
        boolean mathMode;
        int mathIndentLevel;
        /**
         * -1 means the width was never widened; getUnadjustedWidth then falls back to the current
         * width.
         */
        int unadjustedWidth = -1;
        
        private WmiParagraphInlineView(WmiModel model, WmiMathDocumentView docView)
        {
            super(model, docView);
            mathMode = false;
            mathIndentLevel = 0;
        }
        
        public String getDebugName()
        {
            return DEBUG_ROW_NAME;
        }
        
        /**
         * Rows are not registered as observers of the model, so recursiveRegisterObservers causes
         * no row to observe the paragraph model.
         */
        public void registerObserver()
        {
            // Nothing to observe
        }
        
        /**
         * Both mode setters reset the indent level to zero.
         */
        public void setMathMode()
        {
            mathMode = true;
            mathIndentLevel = 0;
        }
        
        public void setTextMode()
        {
            mathMode = false;
            mathIndentLevel = 0;
        }

        public void incrementIndentLevel()
        {
            mathIndentLevel++;
        }
        
        /**
         * The level never goes below zero.
         */
        public void decrementIndentLevel()
        {
            if (mathIndentLevel > 0) {
                mathIndentLevel--;
            }
        }
        
        /**
         * After the base split, a math row walks down its chain of first children; if any of them
         * has a MATH model the level is raised to at least 1, otherwise the row drops back to text
         * mode with level 0.
         */
        public WmiView splitView(int offset, int consume) 
        {
            WmiView result = super.splitView(offset, consume);

            if (isMathMode()) {
                boolean foundMath = false;
                WmiView curView = this;

                while (curView instanceof WmiCompositeView) {
                    int size = ((WmiCompositeView)curView).getChildCount();
                    
                    if (size > 0) {
                        WmiView firstView = ((WmiCompositeView)curView).getChild(0);
                        WmiModel firstModel = (firstView != null) ? firstView.getModel() : null;
                        
                        if (firstModel != null && firstModel.getTag() == WmiModelTag.MATH) {
                            foundMath = true;
                        } 
                        curView = firstView;
                    } else {
                        break;
                    }
                }
                
                // If this is not a newline, remove the indent level and set to text mode. This
                // handles the case where the first child is no longer math. If the view starts
                // with math but now has other stuff in there, the math mode is maintained.
                if (foundMath) {
                    if (mathIndentLevel == 0) {
                        incrementIndentLevel();
                    }
                } else {
                    setTextMode();
                }
            }
            return result;
        }
        
        /**
         * In text mode this is 0 even if mathIndentLevel is set, as updateLayout can set it
         * without checking the mode.
         */
        public int getIndentLevel()
        {
            // The indent level only applies in math mode.
            return mathMode ? mathIndentLevel : 0;
        }
        
        public boolean isMathMode()
        {
            return mathMode;
        }

        /*
         * This version adjusts the width in the same way updateLayout does, though
         * layoutView and updateLayout are slightly different things.
         */
        public void layoutView() throws WmiNoReadAccessException
        {
            // A math row with children that is narrower than the paragraph's breakWidth is widened
            // to breakWidth, and the real width is kept in unadjustedWidth for
            // doImplicitLinebreaks.
            if(!isLayoutValid()) {
                super.layoutView();
                if (mathMode && getChildCount() > 0) {
                    if (width < WmiParagraphView.this.breakWidth) {
                        unadjustedWidth = width;
                        width = WmiParagraphView.this.breakWidth;
                    }
                }
            }
        }

        /*
         * This version adjusts the width to be the horizontal breakWidth. This keeps
         * any views with an aligned baseline in this math string.
         * 
         * Adjusting the width of math inline views only should be fine, as alignment
         * of text views (or views with no margin in the row horizontally) should not
         * be affected.
         */
        public void updateLayout(boolean rightFragment) 
        {
            if(!isLayoutValid()) {
                super.updateLayout(rightFragment);
                // A right-hand fragment with level 0 is given level 1, whatever the mode; the
                // level only takes effect while mathMode is true.
                if (rightFragment && mathIndentLevel == 0) {
                    mathIndentLevel = 1;
                }
                if (mathMode && getChildCount() > 0) {
                    if (width < WmiParagraphView.this.breakWidth) {
                        unadjustedWidth = width;
                        width = WmiParagraphView.this.breakWidth;
                    }
                }
            }
        }

        /**
         * In math mode the shift is spaceWidth times the level; with spaceWidth 20 and level 2 the
         * children move by 40.
         */
        protected int getChildShiftAdjustment() 
        {
            return mathMode ? (WmiParagraphView.this.spaceWidth * mathIndentLevel) : 0;
        }

        protected int getUnadjustedWidth()
        {
            return (unadjustedWidth >= 0) ? unadjustedWidth : width;
        }
    }
    
    /**
     * A mutable record of one candidate break that break routines fill in and read; nothing here
     * computes a break.
     */
    public static final class WmiBreakInfo
    {

        // The view containing the break
        public WmiPositionedView view;
        /**
         * Not set by the constructor or by update, so it stays null until a caller assigns it.
         */
        public String activeText = null;
        
        /*
         * The breakpoint details 
         */
        
        // The breakpoint (i.e. 0 based index of the character is is before the break).
        public int breakPoint;
        
        // The beginning of the next line if the breakpoint is included on the current line. 
        // For example, lets consider this string "this stays on the line". If the breakpoint 
        // were to be at the end of the word "this", then the breakpoint would be 4 and the 
        // next start would be 5. 
        public int nextStart;
        
        // The size of the line before the break.
        public int width;
        
        // The size of the line after the break
        public int nextWidth;
        
        // The width the break should try to achieve if it is possible
        public int breakWidth;
        
        // A flag that shows the break expects document level linebreaks to be unaltered
        public boolean explicitBreaksOnly;

        // A flag that states the result is a last resort, forced break.
        public boolean forcedBreak;
        
        public boolean longBreak;
        
        /**
         * The constructor for WmiBreakInfo. This constructor sets some default values.
         * 
         * @param explicitBreaksOnly true if only explicit linebreaks should be included.
         */
        public WmiBreakInfo(boolean explicitBreaksOnly)
        {
            // Defaults: no view, break point 0, nextStart -1, widths 0 and neither forced nor
            // long.
            update(null, 0, -1, 0, 0, false, false);
            breakWidth = 0;
            this.explicitBreaksOnly = explicitBreaksOnly;
        }
        
        /**
         * Overwrites every field except breakWidth, activeText and explicitBreaksOnly, so those
         * keep their earlier values when a break is updated.
         */
        public void update(WmiPositionedView view, int breakPoint, int nextStart, int width,
                int nextWidth, boolean forced, boolean longBreak)
        {
            this.view = view;
            this.breakPoint = breakPoint;
            this.nextStart = nextStart; 
            this.width = width;
            this.nextWidth = nextWidth;
            this.forcedBreak = forced;
            this.longBreak = longBreak;
        }
    }
}
