package com.tallezo.mathdoc.controller.edit;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

import java.awt.event.ActionEvent;

/**
 * Word deletion, where subclasses name a selection command through getSelectionCommandName.
 */
public abstract class WmiDeleteWord extends WmiAbstractDelete
{

    public WmiDeleteWord(String name)
    {
        super(name);
    }


    /**
     * Always true, so the next item may be selected at any position.
     */
    protected boolean canSelectNext(int max, int offset)
    {
        return true;
    }


    /**
     * Allow the ability to select the next char / token if we are at the bounds
     * of the current one
     * 
     * @param docView
     * @throws WmiNoReadAccessException
     */
    protected void selectNext(WmiMathDocumentView docView) throws WmiNoReadAccessException
    {
        // If no command is registered under the name, nothing is selected.
        WmiCommand cmd = WmiCommand.getCommandProxy(getSelectionCommandName());
        if (cmd != null)
        {
            ActionEvent e = new ActionEvent(docView, 0, null);
            try
            {
                cmd.doCommand(e);
            }
            catch (WmiNoWriteAccessException exception)
            {
                // A write-access failure is printed here rather than thrown to the caller.
                exception.printStackTrace();
            }
        }

    }


    /**
     * Returns the name of the selection command used to select the next char / token.
     * @return
     */
    abstract protected String getSelectionCommandName();

}
