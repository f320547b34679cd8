package com.tallezo.mathdoc.controller.navigation;

import com.tallezo.mathdoc.view.WmiPositionedView;

/**
 * This command moves the position marker right by one word.
 *
 */
public class WmiMoveWordRight extends WmiMoveWordCommand
{
    public WmiMoveWordRight()
    {
        super("move.word.right");
    }
    protected WmiMoveWordRight(String name)
    {
        super(name);
    }
    
    
    @Override
    protected int getDirection()
    {
        // 3 is the rightward direction code tested throughout WmiMoveWordCommand.
        return WmiPositionedView.DIRECTION_RIGHT;
    }
    
}
