package com.tallezo.mathdoc.controller.navigation;

/**
 * The <code>WmiSelectWordRight</code> class defines a command that performs a right word move of the 
 * current cursor extending the current text selection if one exists.  The cursor is moved to the next
 * word location view-wise.
 * 
 */
public class WmiSelectWordRight extends WmiMoveWordRight 
{

    /**
     * The command name is public so it can be referenced without creating the command.
     */
    public static final String COMMAND_NAME = "select.word.right";

    public WmiSelectWordRight()
    {
        super(WmiSelectWordRight.COMMAND_NAME);
    }
        
    /**
     * Returning true turns the inherited word-right move into one that extends the selection.
     */
    public boolean isSelectionCommand()
    {
        return true;
    }

}
