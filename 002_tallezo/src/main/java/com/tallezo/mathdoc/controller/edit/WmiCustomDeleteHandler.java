package com.tallezo.mathdoc.controller.edit;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

/**
 * Interface that defines custom behaviour for performing a deletion
 * in a document.
 */
public interface WmiCustomDeleteHandler
{

    /**
     * This method is called when a selection is being deleted
     *
     * @param view the document view of the document on which the selection occurred
     * @return true if the selection has been deleted by the custom deletion, false otherwise
     * @throws com.tallezo.mathdoc.exception.WmiNoReadAccessException when an access error occurs
     */
    boolean deleteSelection(WmiMathDocumentView view) throws WmiNoReadAccessException, WmiNoWriteAccessException;

    /**
     * This method is called when a deletion occurs.
     *
     * @param view the document view of the document on which the deletion occurrs.
     * @param direction the direction in which the deletion should occur: WmiDelete.DIRECTION_LEFT
     *                  or WmiDelete.DIRECTION_RIGHT.
     * @return true if the deletion occurred, false otherwise
     * @throws com.tallezo.mathdoc.exception.WmiNoReadAccessException
     */
    boolean deleteAtMarkerPosition(WmiMathDocumentView view, int direction) throws WmiNoReadAccessException, WmiNoWriteAccessException;

}
