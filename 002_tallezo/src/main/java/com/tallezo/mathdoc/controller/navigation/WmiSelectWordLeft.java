package com.tallezo.mathdoc.controller.navigation;

/**
 * The <code>WmiSelectWordLeft</code> class defines a command that performs a word left move of the 
 * current cursor extending the current text selection if one exists.  The cursor is moved to the preceding
 * word location view-wise.
 * 
 */
public class WmiSelectWordLeft extends WmiMoveWordLeft
{

    /**
     * The command name is public so it can be referenced without creating the command.
     */
    public static final String COMMAND_NAME = "select.word.left";

    public WmiSelectWordLeft()
    {
        super(WmiSelectWordLeft.COMMAND_NAME);
    }

    /**
     * Returning true turns the inherited word-left move into one that extends the selection.
     */
    public boolean isSelectionCommand()
    {
        return true;
    }
    
}
