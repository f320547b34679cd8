package com.tallezo.plot.controller;

/**
 * Told what the mouse does to a plot: a 2-D point picked, a 3-D rotation, a selection change.
 */
public interface PlotDataCtrListener {

    public void update2dPoint(double x, double y, boolean add);

    public void update3dRotation(float deltaX, float deltaY);

    public void updateSelection(Object arg);
}
