/*
 * Copies what is selected in a document view to a clipboard and lets subclasses act after a copy
 * succeeds. doCommand gets a transferable from the view's clipboard manager, puts it on the
 * clipboard returned by getClipboard, then calls postCopy. A failure at any step ends in a beep
 * instead. Subclasses change the target by overriding getClipboard, and add follow-up work such as
 * deletion by overriding postCopy.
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

public class WmiMathDocumentEditCopy extends WmiMathDocumentEditCommand
{
    public WmiMathDocumentEditCopy()
    {
        super("MathDoc.Edit.Copy");
    }

    public WmiMathDocumentEditCopy(String name)
    {
        super(name);
    }

    public void doCommand(ActionEvent event) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // boolean contains used to track whether a copy operation was completed
        boolean success = false;
        // Only an event whose source is a WmiView can copy; any other source leaves success false
        // and beeps.
        Object source = event.getSource();
        Transferable transfer = null;

        WmiMathDocumentView docView = null;
        if (source instanceof WmiView)
        {
            docView = ((WmiView) source).getDocumentView();
            if (docView != null)
            {
                WmiClipboardManager manager = docView.getClipboardManager();
                transfer = (manager != null) ? manager.createTransferable(false) : null;
            }
            if (transfer != null)
            {
                Clipboard clipboard = getClipboard();
                if (clipboard != null)
                {
                    // No clipboard owner is passed, so this command is not told when other content
                    // later replaces it.
                    clipboard.setContents(transfer, null);
                    success = true;
                }
            }
        }
        if (success)
        {
            postCopy(docView);
        }
        else
        {
            // If the copy process was unsuccessful, beep once
            Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * Runs only after the contents reached the clipboard; it is empty here, so a plain copy leaves
     * the document unchanged.
     */
    protected void postCopy(WmiMathDocumentView docView)
    {
        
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
            // Either a selection or a bounds marker enables copying; the read-only state of the
            // marker is not checked.
            enabled = (selection != null || (marker instanceof WmiBoundsMarker));
        }

        return enabled;
    }

    /**
     * The system clipboard; subclasses override this to target another one.
     */
    protected Clipboard getClipboard()
    {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }
}
