package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;

/**
 * This interface is a direct equivalent of <code>javax.swing.undo.UndoableEdit</code>
 * however it omits most of the extra methods the Sun version uses that are not required.
 */
public interface WmiUndoableEdit
{

    /**
     * Undo the effect of add, remove, or modify.
     */
    public void undo()
    throws WmiNoUpdateAccessException;

    /**
     * Redo the effect of add, remove, or modify.
     */
    public void redo()
    throws WmiNoUpdateAccessException;
}
