package com.tallezo.mathdoc.components;

/**
 * This interface allows a class to be notified of value changes originating
 * from a tool bar spin control.
 */
public interface WmiToolBarSpinTarget
{

    /**
     * This is a callback to notify a target of a change in the value of the
     * spin control.
     */
    public void valueChangeNotify(int ctrlId, float value);

}
