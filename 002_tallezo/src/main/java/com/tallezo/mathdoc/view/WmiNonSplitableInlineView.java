package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;

/**
 * Inline view that is never split internally by a line break; breaks happen only
 * before or after it.
 */

public class WmiNonSplitableInlineView extends WmiInlineView
{
    public WmiNonSplitableInlineView(WmiModel inModel,
      WmiMathDocumentView inDocView)
    {
        super(inModel, inDocView);
    }

    /**
     * This method is looking for an explicit line break only.
     *
     * In the case of a non-splitable view it will definitely not consider <CR>
     * signal to break a line.
     */
    public int doExplicitLinebreak(WmiParagraphView parent)
      throws WmiNoReadAccessException
    {
        // Returning 0 means no break is made here, even for a carriage return inside the view.
        return LINEBREAK_FAIL;
    }

    /**
     * Breaks the line either just after this view (when it starts the line) or just
     * before it, never inside it.
     */
    public int doImplicitLinebreak(WmiParagraphView parent, int horizontalOffset,
      int breakWidth, int cumulativeCost)
      throws WmiNoReadAccessException
    {
        int success = LINEBREAK_FAIL;
        WmiCompositeView composite = this.getParentView();
        int index = composite.indexOf(this);

        // Returns 0 and splits nothing if this view is not among its parent's children; otherwise
        // it returns 2 after splitting.
        if (index >= 0) {
            success = LINEBREAK_SUCCESS_INCREMENT;
            // At the start of a line, the split goes after this view, so it stays on that line
            // even when too wide; otherwise the split goes before it and moves it to the next
            // line.
            if (horizontalOffset == 0) {
                parent.split(composite, index + 1, 0);
            } else {
                parent.split(composite, index, 0);
            }
        }
        
        return success;
    }

    public int doForcedLinebreak(WmiParagraphView parent, int horizontalOffset,
      int breakWidth)
      throws WmiNoReadAccessException
    {
        // This view is never broken by force; 0 means no break.
        return LINEBREAK_FAIL;
    }


}
