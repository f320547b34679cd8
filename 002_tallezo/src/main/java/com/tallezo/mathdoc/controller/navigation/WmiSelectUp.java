package com.tallezo.mathdoc.controller.navigation;

/**
 * The <code>WmiSelectUp</code> class defines a command that performs an up move of the 
 * current cursor extending the current text selection if one exists. The cursor is moved to the correct
 * view-wise location in the preceding row of text previous to the current location.
 * 
 */
public class WmiSelectUp extends WmiMoveUp
{

    public WmiSelectUp()
    {
        super("select.up");
    }

    /**
     * Returning true marks the inherited up move as one that extends the selection.
     */
    public boolean isSelectionCommand()
    {
        return true;
    }

}
