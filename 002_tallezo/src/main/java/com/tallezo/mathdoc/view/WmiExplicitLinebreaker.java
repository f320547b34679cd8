/*
 * Splits a composite view into rows at each newline inside its text views, while non-text children
 * stay whole in the current row. lineBreak walks the children once, adding text fragments to an
 * open inline row and closing that row into a row view at every newline. Afterwards it lays out
 * each row and then the row view. For a child that is not composite it returns null, and the other
 * linebreaker methods do nothing.
 */
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;

/**
 * Class WmiExplicitLinebreaker breaks a composite view into rows at the
 * newline characters of its text views.
 */
public class WmiExplicitLinebreaker implements WmiLinebreaker {
    
    private static final String DEBUG_ROW_NAME = "Row";

    @Override
    public void addLinebreakCandidate(WmiSplitableView view, int childIndex, int childStart, int childWidth, int nextWidth) {
        // Do nothing
    }

   
    @Override
    public void addForcedLinebreak(WmiSplitableView view, int childIndex, int childStart, int childWidth, int nextWidth) throws WmiNoReadAccessException {
        // Do nothing
    }
    
    @Override
    public WmiRowView lineBreak(WmiView child, int width) throws WmiNoReadAccessException {
        WmiRowView rows = null;
        WmiInlineView row = null;
        WmiModel model = child.getModel();
        WmiMathDocumentView docView = child.getDocumentView();
        
        if (child instanceof WmiCompositeView) {
            rows = new WmiRowView(model, docView, DEBUG_ROW_NAME);
            row = new WmiInlineView(model, docView);
            WmiCompositeView cview = (WmiCompositeView) child;
            int length = cview.getChildCount();
            int lastIndex;
            int index;
            for (int i = 0; i < length; i++) {
                WmiView view = cview.getChild(i);
                if (view instanceof WmiTextView) {
                    String text = ((WmiTextView) view).getText();
                    lastIndex = 0;
                    index = text.indexOf('\n');
                    while (index >= 0)
                    {
                        // The fragment runs from lastIndex to the newline's index. For "ab\ncd"
                        // the first fragment spans 0 to 2, the row is closed, and lastIndex
                        // becomes 3.
                        WmiView fragment = ((WmiTextView) view).createViewFragment(lastIndex, index);
                        row.appendView(fragment);
                        rows.appendView(row);
                        row = new WmiInlineView(model, docView);
                        // This skips past the newline, so the next search and the next fragment
                        // start after it.
                        lastIndex = index + 1;
                        
                        index = text.indexOf('\n', lastIndex);
                    }
                    // Text ending in a newline leaves lastIndex equal to the length, so no empty
                    // fragment is added. The open row carries on into the next child.
                    if (lastIndex < text.length()) {
                        
                        WmiView fragment = ((WmiTextView) view).createViewFragment(lastIndex);
                        row.appendView(fragment);
                        
                    }
                }
                else {
                    row.appendView(view);
                }
            }
            // The final row is kept only if text after the last newline or later children filled
            // it.
            if (row.getChildCount() > 0) {
                rows.appendView(row);
            }

            // Layout all the newly-created child views, then the rows.
            if (rows != null) {
                // Each new row is laid out before the row view itself.
                length = rows.getChildCount();
                for (int i = 0; i < length; i++) {
                    WmiPositionedView child2 = (WmiPositionedView) rows.getChild(i);
                    child2.layoutView();
                }
                rows.layoutView();
            }
        }
        
        return rows;
    }
    
    @Override
    public void lineBreakMath(WmiView child) throws WmiNoReadAccessException {
        // Do nothing
    }

    @Override
    public WmiRowView lineBreakChildren(WmiCompositeView view, int firstID) throws WmiNoReadAccessException {
        // Do nothing
        return null;
    }

    @Override
    public WmiLinebrokenView getLineBrokenView() {
        // Do nothing
        return null;
    }
}
