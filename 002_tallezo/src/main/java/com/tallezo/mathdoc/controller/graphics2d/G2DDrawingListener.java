/*
 * Callbacks for drawing-layer events. G2DSelectionTool triggers the selection ones through the
 * context: the start with the press point, shape changes with the growing marquee rectangle, and
 * the finish with the release point.
 */
package com.tallezo.mathdoc.controller.graphics2d;

import com.tallezo.mathdoc.view.WmiPositionedView;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Listener for the events of the drawing layer, dispatched by the G2DDrawingContext.
 */
public interface G2DDrawingListener {

	public void selectionStarted(WmiPositionedView view, Point2D p);

	public void selectionFinished(WmiPositionedView view, Point2D p);

	public void selectionShapeChanged(WmiPositionedView view, Shape s);

	public void drawingViewModified(WmiPositionedView originalView, WmiPositionedView modifiedView,
			Rectangle2D optimalBounds, Rectangle2D newBounds);
}
