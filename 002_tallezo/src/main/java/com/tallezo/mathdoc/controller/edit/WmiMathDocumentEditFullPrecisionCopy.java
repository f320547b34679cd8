/*
 * Copies as the base copy command does, but asks the clipboard manager for its transferable with
 * true instead of false. It then follows the same steps: put the data on the clipboard from
 * getClipboard, call postCopy on success, beep otherwise. Its enabled check repeats the base rule
 * of a selection or a bounds marker. getClipboard and postCopy are inherited, so it writes to the
 * system clipboard and leaves the document as it is.
 */
package com.tallezo.mathdoc.controller.edit;

import com.tallezo.mathdoc.controller.WmiClipboardManager;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiBoundsMarker;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;

public class WmiMathDocumentEditFullPrecisionCopy extends WmiMathDocumentEditCopy
{
    public WmiMathDocumentEditFullPrecisionCopy()
    {
        super("MathDoc.Edit.CopyFullPrecision");
    }

    public WmiMathDocumentEditFullPrecisionCopy(String name)
    {
        super(name);
    }

    public void doCommand(ActionEvent event) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // boolean contains used to track whether a copy operation was completed
        boolean success = false;
        Object source = event.getSource();
        Transferable transfer = null;

        WmiMathDocumentView docView = null;
        if (source instanceof WmiView)
        {
            docView = ((WmiView) source).getDocumentView();
            if (docView != null)
            {
                WmiClipboardManager manager = docView.getClipboardManager();
                // Passing true here is the only difference from the base command's copy path.
                transfer = (manager != null) ? manager.createTransferable(true) : null;
            }
            if (transfer != null)
            {
                Clipboard clipboard = getClipboard();
                if (clipboard != null)
                {
                    clipboard.setContents(transfer, null);
                    success = true;
                }
            }
        }
        if (success)
        {
            // postCopy is the inherited no-op unless a subclass overrides it.
            postCopy(docView);
        }
        else
        {
            // If the copy process was unsuccessful, beep once
            Toolkit.getDefaultToolkit().beep();
        }
    }

    public boolean isEnabled(WmiView view)
    {
        WmiMathDocumentView docView = null;
        if (view != null)
        {
            docView = view.getDocumentView();
        }

        boolean enabled = false;
        if (docView != null)
        {
            Object selection = docView.getSelection();
            Object marker = docView.getPositionMarker();
            // A bounds marker alone, with no selection, is enough to enable this copy.
            enabled = (selection != null || (marker instanceof WmiBoundsMarker));
        }

        return enabled;
    }
}
