/*
 * Moves the position marker up one row by having the navigator step its row by -1; the protected
 * constructor lets subclasses reuse this under another command name.
 */
package com.tallezo.mathdoc.controller.navigation;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

/**
 * A command to move up a single row
 * 
 *
 */
public class WmiMoveUp extends WmiNavigationCommand
{
    public WmiMoveUp()
    {
        super("move.up");
    }

    
    protected WmiMoveUp(String name)
    {
        super(name);
    }
    
    
    @Override
    public boolean updatePosition(WmiViewNavigator navigator) throws WmiNoReadAccessException
    {
        // The navigator's result is returned unchanged as this command's success flag.
        return navigator.updateRow(-1);
    }

    
    @Override
    protected boolean shouldSaveHorizontalPosition()
    {
        return false;
    }
}
