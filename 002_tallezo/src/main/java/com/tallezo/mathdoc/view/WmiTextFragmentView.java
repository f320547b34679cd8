package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.font.WmiTextLayout;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiTextModel;

import java.awt.Font;

/**
 * <p> A view class to represent a text fragment in the view. It inherits
 * from WmiTextView, and is safe to use wherever that class could be used.
 * A text fragment holds accounting information so that only a portion
 * of the text stored in the model is actually rendered.  </p>
 */
public class WmiTextFragmentView extends WmiTextView
{
	protected int startOffset;
	protected int endOffset;
	
	/**
	 * Constructor for a fragment of text. The start and end offsets, 
	 * which refer to the model, give the range of text to render.
	 * 
	 * @param m
	 *            the model that provides the text contents for this view.
	 * @param dv 
     *            the document view that is this view's root.
	 * @param s
	 *            start offset
	 * @param e
	 *            end (exclusive) offset
	 */
    public WmiTextFragmentView(WmiModel m, WmiMathDocumentView dv, int s, int e) throws WmiNoReadAccessException
    {
        super(m, dv);
        
        // Offsets index into the model text, with the end exclusive.
        startOffset = s;
        endOffset = e;
        // Invalidate the content of this text view before the first layout
        markInvalid(CONTENTS_VALIDITY);
        layoutView(); // layout this text now, since all needed information exists
    } 
    
    /**
     * <p>
     * Constructor for a fragment that starts at the given <code>offset</code>
     * and extends to the end of the model.
     * </p>
     * 
     * @param m
     *            the model that provides the text contents for this view.
     * @param dv 
     *            the document view that is this view's root.
     * @param offset
     *            the first character offset of the fragment relative to the
     *            model string
     */
    public WmiTextFragmentView(WmiModel m, WmiMathDocumentView dv, int offset) throws WmiNoReadAccessException
    {
        super(m, dv);
        
        startOffset = offset;
        // The end is the model length, so the fragment runs to the end of the text.
        endOffset = getLength();
        // Invalidate the content of this text view before the first layout
        markInvalid(CONTENTS_VALIDITY);
        layoutView(); // layout this text now, since all needed information exists
    }

	/**
	 * Constructor for a lightweight copy of a text view
	 * 
	 * @param source the original view
     * @param dv the doc view that will be the root of the new
     *           view
	 */
	public WmiTextFragmentView(WmiTextView source, WmiMathDocumentView dv) throws WmiNoReadAccessException
	{
		super(source.getModel(), dv);
		startOffset = source.getStartOffset();
		endOffset = source.getEndOffset();
		// Share the layout and attributes of the source view by reference.
		layout = source.layout;
		attributes = source.attributes;
	}

    /**
     * Splits a text view in two pieces using a <code>startOffset</code> and an <code>unusedCount</code> to
     * determine the place where the split happens.
     * <p>
     * Both returned views are fragments that share the model of the view passed to this
     * method's <code>text</code> parameter. This allows for change events to be
     * propagated between views properly.
     * </p>
     * 
     * @param text
     *            the text view to be split
     * @param startOffset
     *            the relative starting point of the split
     * @param unusedCount number of text characters to ignore while performing
     *                    the split.
     * @returns a WmiTextView array containing the split string views.
     */
    public static WmiTextView[] splitTextView(WmiTextView text, int startOffset, int unusedCount) throws WmiNoReadAccessException
    {
        WmiMathDocumentView docView = text.getDocumentView();
        WmiTextFragmentView lhs = new WmiTextFragmentView(text, docView);
        // lhs is a copy of text, and splitting it returns the right-hand fragment. The original
        // view is not changed.
        WmiTextFragmentView rhs = lhs.splitFragmentView(startOffset, unusedCount);
        
        WmiTextLayout rhsLayout = (rhs != null) ? rhs.getLayout() : null;
        if ((rhsLayout != null) && (rhsLayout.getWidth() == 0)) {
            // Drop an empty layout on the right-hand side.
            rhs.layout = null;
        }
        
        WmiTextView[] ret = new WmiTextView[2];
        ret[0] = lhs;
        ret[1] = rhs;
        
        // Invalidate both views, so that layout is done properly.
        lhs.markInvalid(LAYOUT_VALIDITY);
        rhs.markInvalid(LAYOUT_VALIDITY);
        
        return ret;
    }
    
    /**
     * Splits this string view into two and returns a second string view of the split.
     * This method mutates this string view and creates a new string view.
     *  
     * @param startOffset the start of where the split should happen.
     * @param unusedCount the number of characters from the original string view to not include 
     *                    when adding a string view to the vertical row.
     * @return the new view holding the text after the split
     */
    private WmiTextFragmentView splitFragmentView(int startOffset, int unusedCount)
        throws WmiNoReadAccessException
    {
        WmiTextFragmentView newView = new WmiTextFragmentView(this, getDocumentView());   
        newView.layout = (layout != null) ? layout.splitLayout(startOffset, unusedCount) : null;
        // The split offset is relative to this fragment. For example, a fragment spanning 10..30
        // split at 8 with unusedCount 1 becomes 10..18, and the new view becomes 19..30.
        this.endOffset = this.startOffset + startOffset;
        newView.startOffset = this.endOffset + unusedCount;
        
        // Fix possible problems where we wipe the end of the view
        if (newView.endOffset < newView.startOffset) {
        	newView.startOffset = newView.endOffset;
        }
        newView.markInvalid(LAYOUT_VALIDITY);
        markInvalid(LAYOUT_VALIDITY);

        return newView;
    }


	/**
	 * Returns null when the model is not a text model or the range is out of bounds; that
	 * exception is logged.
	 */
	public String getText() throws WmiNoReadAccessException
    {
        String s = null;
        WmiModel m = getModel();
        if (m instanceof WmiTextModel) {
        	try {
        		s = ((WmiTextModel)m).getSubstring(startOffset, endOffset-startOffset);
        	}
        	catch (WmiModelIndexOutOfBoundsException ex) {
        		WmiErrorLog.log(ex);
        	}
        }
        return s;
    }
    
    public void insertString(String s, int offset)
    {
        // Converts a fragment-relative offset to a model offset. For example, startOffset 10 with
        // offset 3 becomes 13.
        offset += startOffset;
        super.insertString(s, offset);
	}
	
    public void delete(int offset, int length)
    {
        offset += startOffset;
        super.delete(offset, length);
	}

	public int getStartOffset()
	{
		return startOffset;
	}

	public int getEndOffset()
	{
		return endOffset;
	}

    /**
     * Layout this view, based upon its current settings. This is used by the layout process.
     * The text layout object, which is a composite representation of the items that 
     * make a text view, has more tools dedicated specifically to text layout. 
     */ 
    public void layoutView() throws WmiNoReadAccessException
    {
        if (!isLayoutValid()) {
            float ratio;
            WmiModel model = getModel();
            boolean printFlag = getDocumentView().isPrintView();
                        
            // get the attributes and extract some important information.
            attributes = (WmiFontAttributeSet)model.getAttributesForRead();
            int zoom = getCorrectedZoomFactor();

            Font font = WmiFontResolver.getFont(attributes, zoom, printFlag);
            boolean isSuperscript = attributes.isSuperscript();
            boolean isSubscript = attributes.isSubscript();
            
            // If the layout is not currently there and the contents of the view are 
            // invalid, fetch the text and put it in the layout object.
            if (layout == null && !isContentValid()) {
                String str = getText();
                if (str != null && str.length() > 0) {
                    // check parents for math before calling createTextLayout
                    boolean isMath = (WmiModelUtil.findAncestorOfTag(model, WmiModelTag.MATH) != null); 
                    layout = WmiTextLayout.createTextLayout(str, font, getDocumentView(), isMath);
                }
                markValid(CONTENTS_VALIDITY); 
            }
            
            // Now we need to correctly set the height, width
            // and baseline
            if (layout != null) {
                width = layout.getWidth();
                baseline = layout.getBaseline();
                height = layout.getHeight();
            } else {
                // Without text, use the empty text width and the font metrics so the
                // view keeps a non-zero size.
                width = getEmptyTextWidth();
                
                WmiFontMetrics metrics = WmiFontResolver.getFontMetrics(font);
                baseline = metrics.getFontProperty(WmiFontMetrics.LINE_LEADER, printFlag);
                baseline += metrics.getFontProperty(WmiFontMetrics.MAXIMUM_ASCENT, printFlag);
                height = baseline;
                
                height += metrics.getFontProperty(WmiFontMetrics.MAXIMUM_DESCENT, printFlag);
            }

            // By default, there is no adjustment necessary to the 
            // baseline. However, subscripts and superscripts need some special handling.
            baselineAdjust = 0;
            if (isSuperscript) {
            	ratio = 0.5f;
            	// Superscript raises the text by half the height and grows height and baseline by
            	// the same amount. For example, height 20 gives an adjust of -10, height 30, and
            	// baseline + 10.
            	baselineAdjust = -Math.round(ratio * height);
            	height += -baselineAdjust;
            	baseline += -baselineAdjust;
            } else if (isSubscript) {
            	// For subscripts, the baseline moves down and the height
            	// grows by the same amount.
            	ratio = 0.35f;
            	// For example, height 20 gives round(7.0) = 7, so the height becomes 27 while the
            	// baseline stays the same.
            	baselineAdjust = Math.round(ratio * height);
            	height += baselineAdjust;
            }

            markValid(LAYOUT_VALIDITY);
        }
    }
}
