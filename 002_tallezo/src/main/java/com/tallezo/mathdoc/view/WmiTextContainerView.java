/*
 * A paragraph view laid out with no indentation: both side indents are fixed at zero, and
 * alignment changes leave the layout untouched.
 */
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;

public class WmiTextContainerView extends WmiParagraphView
{
    private int requestedWidth;

    public WmiTextContainerView(WmiModel model, WmiMathDocumentView documentView)
    {
        super(model, documentView);

        requestedWidth = -1;
    }

    // no indentation due to alignment
    protected void adjustAlignment(int alignment) throws WmiNoReadAccessException
    {
        // do nothing
    }

    /**
     * Zero on both sides, consistent with the empty alignment adjustment above.
     */
    public int getLeftIndent()
    {
        return 0;
    }

    public int getRightIndent()
    {
        return 0;
    }
}
