package com.tallezo.mathdoc.controller.edit;

/**
 * Deletes to the right of the caret or selection.
 */
public class WmiDelete extends WmiAbstractDelete
{
    public final static String COMMAND_NAME = "edit.delete";

    protected final static int DIRECTION = 1;


    public WmiDelete()
    {
        super(COMMAND_NAME);
    }


    public WmiDelete(boolean keystrokeAction)
    {
        super(COMMAND_NAME, keystrokeAction);
    }


    /**
     * Override this function to dictate behaviour when attempting 
     * to select the model at the insertion point.
     * @param offset
     * @param size
     * @return
     */
    protected boolean canSelectNext(int offset, int size)
    {
        // True while the offset is below the size, meaning there is something at the position.
        if (offset < size)
        {
            return true;
        }
        return false;
    }


    protected int getDirection()
    {
        return DIRECTION;
    }
}
