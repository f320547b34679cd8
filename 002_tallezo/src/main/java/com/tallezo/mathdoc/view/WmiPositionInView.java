package com.tallezo.mathdoc.view;

import java.awt.Point;

/**
 * Pairs a positioned view with a point. The Point constructor stores the caller's object, so later
 * changes to it show through getPosition.
 */
public class WmiPositionInView {

    private WmiPositionedView view;
    private Point position;

    /**
     * Creates a WmiPositionInView
     * @param view the view position
     * @param position the position in view.
     */
    public WmiPositionInView(WmiPositionedView view, Point position) {
        this.view = view;
        this.position = position;
    }

    /**
     * Creates a WmiPositionInView.
     * @param view the view position
     * @param x the x position in the view.
     * @param y the y position in the view.
     */
    public WmiPositionInView(WmiPositionedView view, int x, int y) {
        this.view = view;
        this.position = new Point(x, y);
    }

    /**
     * Returns the WmiPositionedView
     * @return the WmiPositionedView of this WmiPositionInView
     */
    public WmiPositionedView getView() {
        return view;
    }

    /**
     * Returns the Point within <code>getView</code> of this position.
     * @return the Point within <code>getView</code> of this position.
     */
    public Point getPosition() {
        return position;
    }
}
