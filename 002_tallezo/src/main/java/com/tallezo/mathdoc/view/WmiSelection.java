package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;

/**
 * Defines the interface for a selection made in a document view: an interval
 * of view paths, a set of whole views, or a component of a plot.
 */
public interface WmiSelection {

    /**
     * Call to determine if the view passed in as an argument is contained in the Selection.
     *
     * @param view the WmiView representing the node to test the selection for.
     * @return    an indication of the degree to which the object passed in as an argument is selected
     *            1 - the view passed in is partially selected
     *            2 - the view passed in is completely selected
     *            0 - the view passed in is unselected by this selection.
     */
    public int contains(WmiView view);

    /**
     * Determines if the given offset of a view lies inside the selection.
     *
     * @param view the view holding the offset
     * @param offset the offset within the view
     * @return true if the offset is selected
     */
    public boolean contains(WmiView view, int offset);

    /**
     * Call to determine if the path passed in as an argument is contained in the Selection.
     *
     * @param path the WmiViewPath representing the node to test the selection for.
     * @return 2 if the path is completely in the selection, 0 if it is completely
     *         outside it, or 1 if the path overlaps it.
     */
    public int contains(WmiViewPath path);

    /**
     * Determines if the caret should be hidden while this selection is active.
     *
     * @return true if the caret should be hidden.
     */
    public boolean hideCaret();

    /**
     * Gets the start of the selection.
     */
    public WmiViewPath getSelectionStartPath();

    /**
     * Gets the end of the selection.
     */
    public WmiViewPath getSelectionEndPath();

    /**
     * Moves the end of the selection to the given path, keeping its anchor.
     */
    public void updateSelection(WmiViewPath path);

    /**
     * Is this selection built from several separate parts?
     */
    public boolean isCompoundSelection();

    /**
     * Deletes the selected model nodes.
     * Note on compliance: must be protected by the write lock
     */
    public void deleteSelection();

    /**
     * Replaces the selected content by the given text.
     * Note on compliance: must be protected by the write lock
     */
    public void replaceSelection(String contents);

    /**
     * Synchronizes the selection with the current model.
     * Note on compliance: must be protected by the read lock
     */
    public void resync() throws WmiNoReadAccessException;

    /**
     * Determines if any of the selected content may not be changed.
     */
    public boolean isReadOnly() throws WmiNoReadAccessException;

    /**
     * A selection is valid when it covers something.
     */
    public boolean isValid();

    /**
     * Gets the painter that highlights the selection, or null if it has none.
     */
    public WmiHighlightPainter getSelectionHighlighter();

    /**
     * Repaints the parts of the document whose selection state changed.
     */
    public void repaintDirtyRegions();

    /**
     * Fills in the models and offsets bounding the selection, start at index 0 and
     * end at index 1.
     *
     * @return true if the interval could be determined
     */
    public boolean getModelInterval(WmiModel[] models, int[] offsets);

    /**
     * Gets the document view the selection was made in.
     */
    public WmiMathDocumentView getSourceDocument();
}
