package com.tallezo.mathdoc.components;

/**
 * OVERVIEW
 * 
 * Any instance of this class can register itself to be notified following
 * a selection change in a WmiStepperControl
 * Listener may have their values stepped up or down by one step.
 * 
 */
public interface WmiStepperTarget {

    /**
     * Pass this notification to the registered clients
     *
     * @param selectionAmount - The increment direction where +1 means Up and -1 means Down
     */
    public void stepNotify(int ctrlID, int selectionAmount);
 
    /**
     * This direction is change to move up by one step
     */
    public static final int INCREMENT = 1;
    
    /**
     * This direction is change to move down by one step
     */
    public static final int DECREMENT = -1;
    
    
    /**
     * If the user has targeted both the increment and decrement buttons, neither 
     * is selected. A steper control sends this is as its selection value to let
     * targets know not to act.
     * 
     */
    public static final int NO_SELECTION = 0;
    
}
