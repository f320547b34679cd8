package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;

import java.util.ArrayList;

/**
 * This groups several edits so they undo and redo as one step.
 */
public class WmiCompositeUndoableEdit implements WmiUndoableEdit
{
    private String name;
    private ArrayList editsList;
    private boolean coalescable;

    public WmiCompositeUndoableEdit(String name)
    {
        editsList = new ArrayList();
        // A new composite edit cannot be merged until setCoalescable(true) is called.
        coalescable = false;
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    protected void addEdit(WmiUndoableEdit edit)
    {
        editsList.add(edit);
    }

    public void undo() throws WmiNoUpdateAccessException
    {
        int size = editsList.size();
        // Undo runs newest first, so each edit sees the state its successor left. If one edit
        // throws, the older edits stay unundone.
        for (int i = size - 1; i >= 0; i--) {
            WmiUndoableEdit edit = (WmiUndoableEdit) editsList.get(i);
            edit.undo();
        }
    }

    public void redo() throws WmiNoUpdateAccessException
    {
        int size = editsList.size();
        for (int i = 0; i < size; i++) {
            WmiUndoableEdit edit = (WmiUndoableEdit) editsList.get(i);
            edit.redo();
        }
    }

    /**
     * Combine the edits held by this edit with the edits of another instance of
     * WmiCompositeUndoableEdit.
     * 
     * @param postpend
     *            The edit to append to those of this edit.
     */
    public void combineWith(WmiCompositeUndoableEdit postpend)
    {
        // This appends references to the other edit's children, so both composites share them.
        // This edit's coalescable flag is unchanged.
        editsList.addAll(postpend.editsList);
    }

    /**
     * @return true whether this edit can be combined with another to form a
     *         larger edit.
     */
    public boolean isCoalescable()
    {
        return coalescable;
    }

    /**
     * Set whether this edit can be combined with another.
     * 
     * @param isCoalescable
     *            true iff this edit can be combined with others in the undo
     *            stream.
     */
    public void setCoalescable(boolean isCoalescable)
    {
        coalescable = isCoalescable;
    }

}
