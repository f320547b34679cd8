/*
 * Declares the drawing area of a plot: a composite view that finds its plot views by number,
 * hit-tests editable text at a local point, fires point-probe events, updates the cursor, and
 * scales, translates or rotates the canvas from mouse points.
 */
package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.view.WmiCompositeView;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.graphics2d.G2DDrawingContainerView;

import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * The drawing area of a plot view; it holds the plot's views.
 */
public interface PlotCanvasView extends PlotView, WmiCompositeView {

    public PlotViewView getView(int viewNumber);

    public G2DDrawingContainerView findEditableTextView(Point localPoint);

    public void firePointProbeEvent(MouseEvent e);

    public boolean updateCursor();

    /**
     * Each of the three mouse-driven changes takes a finished flag and an undo name, and may throw
     * the model's read or write access exceptions.
     */
    public void scaleCanvasByMouse(Point point, boolean finished, String undoName) throws WmiNoReadAccessException, WmiNoWriteAccessException;

    public void translateCanvasByMouse(Point point, boolean finished, String undoName) throws WmiNoReadAccessException, WmiNoWriteAccessException;

    public void rotateCanvasByMouse(Point start, Point end, boolean finished, String undoName) throws WmiNoReadAccessException, WmiNoWriteAccessException;
}
