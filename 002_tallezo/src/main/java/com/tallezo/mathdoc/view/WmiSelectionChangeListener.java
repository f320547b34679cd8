package com.tallezo.mathdoc.view;

/**
 * Listens for changes of the selection of a <code>WmiMathDocumentView</code>.
 */
public interface WmiSelectionChangeListener {

    /**
     * Called each time the document view's selection is set.
     *
     * @param selection the new selection, or null if the selection was cleared
     */
    public void notifySelectionChange(WmiSelection selection);
}
