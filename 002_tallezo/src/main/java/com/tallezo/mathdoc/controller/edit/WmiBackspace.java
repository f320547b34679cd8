package com.tallezo.mathdoc.controller.edit;

/**
 * Deletes to the left of the caret or selection.
 */
public class WmiBackspace extends WmiAbstractDelete{
    public final static String COMMAND_NAME = "edit.backspace";
    
    protected final static int DIRECTION = -1;
    
	public WmiBackspace()
	{
	    super(COMMAND_NAME);
	}
    
    public WmiBackspace(boolean keystrokeAction)
    {
        super(COMMAND_NAME, keystrokeAction);
    }
	
	/**
     * Override this function to dictate behaviour when attempting 
     * to select the model to the "left" of the cursor.
     * @param offset
     * @param size
     * @return
     */
    protected boolean canSelectNext(int offset, int size)
    {
        // True only when the offset is positive, meaning there is something before the position.
        if(offset > 0)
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
