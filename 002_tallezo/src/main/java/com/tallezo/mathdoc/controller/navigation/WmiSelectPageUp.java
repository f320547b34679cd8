package com.tallezo.mathdoc.controller.navigation;

/**
 * Provides the equivalent of the page up key.  This is however
 * contained with the notion of selecting the text from the caret
 * to the position in the document as if the page up key was pressed
 */
public class WmiSelectPageUp extends WmiMovePageUp {

    public WmiSelectPageUp() {
        super("select.page.up");
    }

    /**
     * With this set, the inherited page-up move extends the selection.
     */
    public boolean isSelectionCommand() {
        return true;
    }
}
