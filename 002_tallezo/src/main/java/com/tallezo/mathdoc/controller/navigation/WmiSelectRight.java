package com.tallezo.mathdoc.controller.navigation;

/**
 * The <code>WmiSelectRight</code> class defines a command that performs a right move of the 
 * current cursor extending the current text selection if one exists. The cursor is moved to the next 
 * character location view-wise.
 * 
 */
public class WmiSelectRight extends WmiMoveRight
{

    public WmiSelectRight()
    {
        super("select.right");
    }
    
    /**
     * Returning true marks the inherited right move as one that extends the selection.
     */
    public boolean isSelectionCommand()
    {
        return true;
    }
}
