/*
 * Paragraph view used for export that keeps its own line-break width and reports fixed padding,
 * margin and indent values in place of any inherited ones. The three-argument constructor attaches
 * the view to the document view, updates it, repaints it and lays it out at once. A read-access
 * failure during that work is logged, not thrown. The two-argument constructor only copies the
 * break width from the document view and does no layout.
 */
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;

public class WmiMathExportParagraphView extends WmiParagraphView
{
    // the indentation level of (sub)paragraphs indicated by <Math/> tags after the first one
    public final static int LEFT_INDENT_SIZE = 3; // units = 72 dpi pixels
    public final static int DOTS_PER_INCH = 72;

    /**
     * The width of the paragraph.
     */
    private int m_lineBreakWidth;
    
    private static final int PADDING_ABOVE = 3;
    private static final int PADDING_BELOW = 3;
    private static final int PADDING_RIGHT = 5;
    private static final int PADDING_LEFT = 5;

    /**
     * With a null docView, the parent, update and repaint steps are skipped, but layoutView still
     * runs.
     */
    public WmiMathExportParagraphView(WmiModel model, WmiMathDocumentView docView, int breakWidth)
    {
        super(model, docView);
        
        m_lineBreakWidth = breakWidth;
        try {
            if (docView != null) {
                setParentView(docView);
                updateView();
                forceRepaint();
            }
            layoutView();
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
    }

    public WmiMathExportParagraphView(WmiModel model, WmiMathDocumentView docView)
    {
        super(model, docView);
        // Unlike the other constructor, this one dereferences docView directly, so docView must be
        // non-null here.
        m_lineBreakWidth = docView.getBreakWidth();
    }
    
    public int getLinebreakWidth()
    {
        return m_lineBreakWidth;
    }
    
    /**
     * Gets the width of this paragraph, based on the width of its children.
     * 
     * @return The width of the paragraph.
     */
    public int getWidth()
    {
    	// The width is the widest positioned child, not the break width, and children of other
    	// types add nothing. For example, positioned children of widths 120 and 80 give 120, and
    	// with no positioned children the width is 0.
    	int w = 0;
        WmiView s;
		int size = getChildCount();
        for(int i = 0; i < size; i++)
        {
			s = getChild(i);
			if (s instanceof WmiPositionedView) {
				WmiPositionedView view = (WmiPositionedView) s;
				w = Math.max(w, view.getWidth());
			}
        }
			
        return w;
    }


    public int getLeftIndent()
    {
        return LEFT_INDENT_SIZE;
    }

    public int getSpaceAbove()
    {
        return PADDING_ABOVE;
    }
    
    public int getSpaceBelow()
    {
        return PADDING_BELOW;
    }
    
    public int getLeftMargin()
    {
        return PADDING_LEFT;
    }

    public int getRightMargin()
    {
        return PADDING_RIGHT;
    }
}
