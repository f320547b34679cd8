/*
 * Cuts by running the inherited copy and then, in postCopy, deleting what was copied. doCommand
 * first requires a deleteable selection, or, when there is no selection, a position marker that is
 * not read-only. If neither holds, it returns without copying and without the copy's beep.
 * postCopy runs only after a successful copy and registers a caret position with the view before
 * it deletes anything.
 */
package com.tallezo.mathdoc.controller.edit;

import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.view.WmiBoundsMarker;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPostDeletePositionUpdateHandler;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewPath;

import java.awt.event.ActionEvent;

public class WmiMathDocumentEditCut extends WmiMathDocumentEditCopy
{
    public static final String COMMAND_NAME_MATHDOC = "MathDoc.Edit.Cut";
    
    protected WmiMathDocumentEditCut(String commandName)
    {
        super(commandName);
    }

    public WmiMathDocumentEditCut()
    {
        this(COMMAND_NAME_MATHDOC);
    }    
    
    protected void postCopy(WmiMathDocumentView docView)
    {
        WmiSelection selection = docView.getSelection();
        WmiPositionMarker marker = docView.getPositionMarker();
        WmiModelPosition pos = null;
        
        // A compound selection skips the interval lookup, so the position then comes from the
        // position marker.
        if (selection != null && !selection.isCompoundSelection())
        {
            WmiModel[] models = new WmiModel[2];
            int[] offsets = new int[2];
            selection.getModelInterval(models, offsets);
            if (models[0] != null)
            {
                // The start model and offset of the selected interval become the position handed
                // to the post-delete handler.
                pos = new WmiModelPosition(models[0], offsets[0]);
            }
        }
        
        if (pos == null && marker != null)
        {
            pos = marker.getModelPosition();
        }
        if (pos != null)
        {
            try
            {
                // Installed before the deletion below; a read-access failure here is only logged
                // and the deletion still proceeds.
                docView.setPendingPositionUpdateHandler(new WmiPostDeletePositionUpdateHandler(docView, pos));
            }
            catch (WmiNoReadAccessException e)
            {
                WmiErrorLog.log(e);
            }
        }

        if (selection != null)
        {
            selection.deleteSelection();
        }
        else if (marker instanceof WmiBoundsMarker)
        {
            WmiView view = marker.getView();
            WmiViewPath path = new WmiViewPath(view);
            WmiViewFactory factory = docView.getViewFactory();
            // With no selection but a bounds marker, a selection whose start and end are both the
            // marker's view path is built so that view can be deleted.
            WmiSelection interval = factory.createSelection(path, path);
            interval.deleteSelection();
        }
    }

    public void doCommand(ActionEvent event) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiMathDocumentView docView = getDocumentView(event);
        boolean enabledNow = false;
        WmiSelection selection = (docView != null) ? docView.getSelection() : null;
        WmiPositionMarker marker = (docView != null) ? docView.getPositionMarker() : null;

        if (selection != null)
        {
            // With a selection present, only its deleteability decides; the marker is not
            // consulted.
            enabledNow = WmiAbstractDelete.isDeleteableSelection(selection, false);
        }
        else if (marker != null)
        {
            enabledNow = !marker.isReadOnly();
        }

        if (enabledNow)
        {
            // The inherited copy calls postCopy only when the clipboard received the data, so
            // nothing is deleted after a failed copy.
            super.doCommand(event);
        }
    }
}
