/*
 * Pastes transferable data into a document view through that view's clipboard manager. doCommand
 * takes the view from the event source when it is a WmiView, and otherwise from the active
 * document view. It prefers a Transferable carried by a WmiDataActionEvent and falls back to the
 * contents of the clipboard from getClipboard. Any step that yields nothing, or a paste that
 * reports failure, ends in a beep. isEnabled holds a read lock on the document model while it
 * checks that the position marker is writable; doCommand does not repeat that check.
 */
package com.tallezo.mathdoc.controller.edit;

import com.tallezo.mathdoc.controller.WmiClipboardManager;
import com.tallezo.mathdoc.controller.WmiDataActionEvent;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;

public class WmiMathDocumentEditPaste extends WmiMathDocumentEditCommand
{
    public static final String COMMAND_NAME = "MathDoc.Edit.Paste";
    public WmiMathDocumentEditPaste()
    {
        this(COMMAND_NAME);
    }

    public WmiMathDocumentEditPaste(String name)
    {
        super(name);
    }

    public void doCommand(ActionEvent event)
    {
        Object source = event.getSource();
        WmiMathDocumentView docView = null;
        docView = (source instanceof WmiView) ? ((WmiView) source).getDocumentView() : WmiMathDocumentView.getActiveDocumentView();

        // boolean contains used to track whether a paste operation was completed
        boolean success = false;

        if (docView != null)
        {
            Transferable t = null;

            // Data carried by the event takes priority, so a caller can paste a given Transferable
            // without going through the clipboard.
            if (event instanceof WmiDataActionEvent)
            {
                Object data = ((WmiDataActionEvent) event).getDataObject();

                if (data instanceof Transferable)
                {
                    t = (Transferable) data;
                }
            }

            if (t == null)
            {
                Clipboard clipboard = getClipboard();
                t = clipboard.getContents(null);
            }

            if (t != null)
            {
                WmiClipboardManager clipboardManager = docView.getClipboardManager();
                // The manager's paste result decides success; a missing manager counts as a failed
                // paste.
                success = (clipboardManager != null) ? clipboardManager.paste(t) : false;
            }
        }
        if (!success)
        {
            // If the paste process was unsuccessful, beep once
            Toolkit.getDefaultToolkit().beep();
        }
    }

    public boolean isEnabled(WmiView view)
    {
        boolean enabledNow = false;

        if (view != null)
        {
            WmiMathDocumentView docView = (view != null) ? view.getDocumentView() : null;

            if (docView != null)
            {
                WmiMathDocumentModel doc = (WmiMathDocumentModel)docView.getModel();

                // The unlock in finally is reached only when readLock returned true, so a lock
                // that was never taken is never released.
                if (doc != null && WmiModelLock.readLock(doc, false))
                {
                    try
                    {
                        WmiPositionMarker marker = docView.getPositionMarker();

                        boolean isPlot = false;
                        // As written, this is true only when a position marker exists and is not
                        // read-only.
                        enabledNow = (isPlot || (marker != null && !marker.isReadOnly()));
                    }
                    catch (WmiNoReadAccessException readE)
                    {
                        WmiErrorLog.log(readE);
                    }
                    finally
                    {
                        WmiModelLock.readUnlock(doc);
                    }
                }
            }
        }

        return enabledNow;
    }

    /**
     * The system clipboard is the source whenever the event carries no Transferable.
     */
    protected Clipboard getClipboard()
    {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }
}
