package com.tallezo.mathdoc.controller.navigation;

/**
 * Selects the text from the caret to the start of the current line.
 */
public class WmiSelectLineStart extends WmiMoveLineStart {
    
    public WmiSelectLineStart() {
        super("select.line.start");
    }

    /**
     * This makes the inherited line-start move extend the selection.
     */
    public boolean isSelectionCommand() {
        return true;
    }
    
}
