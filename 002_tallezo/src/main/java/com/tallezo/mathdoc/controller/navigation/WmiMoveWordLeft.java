package com.tallezo.mathdoc.controller.navigation;

import com.tallezo.mathdoc.view.WmiPositionedView;

/**
 * This command moves the position marker left by one word.
 *
 */
public class WmiMoveWordLeft extends WmiMoveWordCommand
{

    public WmiMoveWordLeft()
    {
        super("move.word.left");
    }
    protected WmiMoveWordLeft(String name)
    {
        super(name);
    }
    @Override
    protected int getDirection()
    {
        // 2 is the leftward direction code tested throughout WmiMoveWordCommand.
        return WmiPositionedView.DIRECTION_LEFT;
    }
}
