package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;

/**
 * Inline views are never split: they report no break points, make no fragments, and have length 0.
 */
public class WmiSplitableInlineView extends WmiInlineView implements WmiSplitableView {

    public WmiSplitableInlineView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    /**
     * Does nothing for an inline view.
     */
    public void extractValidBreakpoints(WmiLinebreaker breaker, int indent) throws WmiNoReadAccessException {
        // an inline view is supposed NOT to do anything with this method.
    }


    /**
     * Same as the two-argument form. baseView and offset are ignored.
     */
    public void extractValidBreakpoints(
        WmiLinebreaker breaker,
        int indent,
        WmiSplitableView baseView,
        int offset) throws WmiNoReadAccessException {
        // an inline view is supposed NOT to do anything with this method.
    }

    /**
     * An inline view is not split into fragments.
     * @param from Start of substring
     * @param to End of substring
     * @return null
     */
    public WmiView createViewFragment(int from, int to) throws WmiNoReadAccessException {
        return null;
    }

    public WmiView createViewFragment(int from) throws WmiNoReadAccessException {
        return null;
    }

    /**
     * Get the length of this view.
     * @return Always 0 for an inline view
     */
    public int getLength() throws WmiNoReadAccessException {
        return 0;
    }
}
