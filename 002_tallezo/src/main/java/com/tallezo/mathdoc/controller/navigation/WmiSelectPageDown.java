package com.tallezo.mathdoc.controller.navigation;

/**
 * Provides the equivalent of the page down key.  This is however
 * contained with the notion of selecting the text from the caret
 * to the position in the document as if the page down key was pressed
 */
public class WmiSelectPageDown extends WmiMovePageDown {

    public WmiSelectPageDown() {
        super("select.page.down");
    }

    /**
     * With this set, the inherited page-down move extends the selection rather than only moving
     * the caret.
     */
    public boolean isSelectionCommand() {
        return true;
    }
}
