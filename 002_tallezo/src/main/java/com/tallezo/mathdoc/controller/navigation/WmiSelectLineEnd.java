package com.tallezo.mathdoc.controller.navigation;

/**
 * Navigation command to handle extending the caret position
 * to the end of the current line.  The word end is taken in 
 * the context of building a selection.
 */
public class WmiSelectLineEnd extends WmiMoveLineEnd {

    public WmiSelectLineEnd() {
        super("select.line.end");
    }

    /**
     * With this set, the inherited line-end move builds a selection and compares selection bounds.
     */
    public boolean isSelectionCommand() {
        return true;
    }
    
}
