/*
 * Document-end move registered as "select.document.end" that reports itself to the navigation base
 * as a selection command.
 */
package com.tallezo.mathdoc.controller.navigation;

public class WmiSelectDocumentEnd extends WmiMoveDocumentEnd {

    public WmiSelectDocumentEnd() {
        super("select.document.end");
    }

    public boolean isSelectionCommand() {
        return true;
    }
}
