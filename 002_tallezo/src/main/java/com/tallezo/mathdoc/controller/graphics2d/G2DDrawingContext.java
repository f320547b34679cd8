package com.tallezo.mathdoc.controller.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics2d.G2DArrowhead;
import com.tallezo.mathdoc.model.graphics2d.G2DArrowheadModelFactory;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.G2DArrowheadViewFactory;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DPrimitiveView;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * An abstract class used to represent the controller objects (tools) in use for
 * the 2-D Drawing object. Extending classes should provide the appropriate
 * behaviour for the current mode of drawing.
 */

public abstract class G2DDrawingContext {

	private WmiMathDocumentModel doc;

	// Listeners for events that occur in the drawing layer
	private List drawingListeners = new ArrayList();

	// Arrowhead handling (for arrows)
	private G2DArrowheadViewFactory arrowheadViewFactory;

	// Grid placement state
	private boolean snapToGrid = false;
	/**
	 * The default snap spacing is 25. setGridSize accepts any int without checking it, including
	 * zero or negative values.
	 */
	private int gridSize = 25;
	private G2DToolContext toolContext;

	/**
	 * Creates a new drawing context for the document of the specified view.
	 */
	public G2DDrawingContext(WmiMathDocumentView view) {
		// The view's model must be a WmiMathDocumentModel, or this cast throws ClassCastException.
		doc = (WmiMathDocumentModel) view.getModel();
		// createToolContext is called from this constructor before any subclass field initializers
		// have run. Implementations must not depend on their own instance fields.
		toolContext = createToolContext(view);
		// This is built after doc is assigned, because the factory takes the document.
		arrowheadViewFactory = new G2DArrowheadViewFactory(G2DArrowheadModelFactory.getInstance(), view
				.getViewFactory(), doc);

	}

	/**
	 * Creates the tool context in use for this drawing context
	 */
	protected abstract G2DToolContext createToolContext(WmiMathDocumentView view);

	/**
	 * Returns the G2DToolContext in use with this drawing context.
	 */
	public G2DToolContext getToolContext() {
		return toolContext;
	}

	/**
	 * Adds a listener for drawing-layer events
	 * 
	 * @param l
	 *            The listener to add
	 */
	public void addDrawingListener(G2DDrawingListener l) {
		// Duplicates are not checked. A listener added twice is notified twice, and each remove
		// call takes out only one occurrence.
		drawingListeners.add(l);
	}

	/**
	 * Removes a listener for drawing-layer events
	 * 
	 * @param l
	 *            The listener to remove
	 */
	public void removeDrawingListener(G2DDrawingListener l) {
		drawingListeners.remove(l);
	}

	/**
	 * Dispatches selection start events to listeners
	 * 
	 * @param view
	 *            The view on which selection started
	 * @param p
	 *            The point at which selection started
	 */
	public void dispatchSelectionStarted(WmiPositionedView view, Point2D p) {
		G2DDrawingListener listener;
		// The size is re-read on each pass. A listener added during dispatch is called in the same
		// pass, and a removal during dispatch can cause the next listener to be skipped.
		for (int i = 0; i < drawingListeners.size(); i++) {
			listener = (G2DDrawingListener) drawingListeners.get(i);
			listener.selectionStarted(view, p);
		}
	}

	/**
	 * Dispatches selection finished events to listeners
	 * 
	 * @param view
	 *            The view on which selection finished
	 * @param p
	 *            The point at which selection finished
	 */
	public void dispatchSelectionFinished(WmiPositionedView view, Point2D p) {
		G2DDrawingListener listener;
		for (int i = 0; i < drawingListeners.size(); i++) {
			listener = (G2DDrawingListener) drawingListeners.get(i);
			listener.selectionFinished(view, p);
		}
	}

	/**
	 * Dispatches selection shape changed events to listeners
	 * 
	 * @param view
	 *            The view on which the shape changed
	 * @param s
	 *            The shape itself
	 */
	public void dispatchSelectionShapeChanged(WmiPositionedView view, Shape s) {
		G2DDrawingListener listener;
		for (int i = 0; i < drawingListeners.size(); i++) {
			listener = (G2DDrawingListener) drawingListeners.get(i);
			listener.selectionShapeChanged(view, s);
		}
	}

	/**
	 * Dispatches drawing view modified events to listeners
	 * 
	 * @param originalView
	 *            The view before any edits were made
	 * @param modifiedView
	 *            The view after the modifications were made
	 * @param optimalBounds
	 *            the optimal bounds of the drawing layer
	 * @param newBounds
	 *            the new bounds of the drawing layer
	 */
	public void dispatchDrawingViewModified(WmiPositionedView originalView, WmiPositionedView modifiedView,
			Rectangle2D optimalBounds, Rectangle2D newBounds) {
		G2DDrawingListener listener;
		for (int i = 0; i < drawingListeners.size(); i++) {
			listener = (G2DDrawingListener) drawingListeners.get(i);
			listener.drawingViewModified(originalView, modifiedView, optimalBounds, newBounds);
		}
	}

	/**
	 * Sets whether or not the drawing edits should snap to the grid
	 * 
	 * @param snapToGrid
	 *            <code>boolean</code>, where <code>true</code> means that
	 *            selection should snap to grid lines
	 */
	public void setSnapsToGrid(boolean snapToGrid) {
		this.snapToGrid = snapToGrid;
	}

	/**
	 * Modifies the grid size to the new value. Note that this means that all
	 * future snaps will occur on new grid points, but it makes no effort to
	 * modify the existing content on the page.
	 * 
	 * @param gridSize
	 *            The new grid size for snapping modifications
	 */
	public void setGridSize(int gridSize) {
		this.gridSize = gridSize;
	}

	/**
	 * Determines whether or not the drawing edits should snap to the grid
	 * 
	 * @return <code>boolean</code>, where <code>true</code> means that
	 *         selection should snap to grid lines
	 */
	public boolean snapsToGrid() {
		return snapToGrid;
	}

	/**
	 * Returns the grid size to which edits are snapping to when selections
	 * snaps to grid
	 */
	public int getGridSize() {
		return gridSize;
	}

	/**
	 * Returns the canvas view associated to this drawing context, searching for
	 * the canvas using the provided start view. If no canvas is found, the
	 * nearest positioned view is returned instead.
	 * 
	 * @param view
	 *            The view at which to start the search for the Canvas.
	 */
	public WmiPositionedView getCanvasView(WmiView view) {
		WmiPositionedView canvasView = null;
		if (view instanceof G2DCanvasView) {
			canvasView = (G2DCanvasView) view;
		} else {
			// The fallback order is: the view itself as a canvas, then a canvas ancestor, then the
			// view as a positioned view, then a positioned ancestor. The result is null when none
			// of these exists.
			canvasView = (G2DCanvasView) WmiViewUtil.findAncestorOfClass(view, G2DCanvasView.class);
			if (canvasView == null) {
				if (view instanceof WmiPositionedView) {
					canvasView = (WmiPositionedView) view;
				} else {
					canvasView = (WmiPositionedView) WmiViewUtil.findAncestorOfClass(view, WmiPositionedView.class);
				}
			}
		}
		return canvasView;
	}

	/**
	 * Returns the provided model as the parent into which new content is
	 * inserted.
	 */
	public WmiCompositeModel getInsertionParent(WmiModel model) throws WmiNoReadAccessException,
			WmiNoWriteAccessException {
		// The base version only casts, so a model that is not composite throws ClassCastException.
		return (WmiCompositeModel) model;
	}

	/**
	 * Returns the document in which this drawing context is active
	 */
	public WmiMathDocumentModel getDocument() {
		return doc;
	}

	/**
	 * Informs the 2D drawing context that the bounded view containing this
	 * drawing has lost focus.
	 */
	public void notifyBoundedViewLostFocus() {
		// Loss of focus is passed on only to the tool that is current in the tool context.
		toolContext.notifyCurrentToolLostFocus();
	}

	/**
	 * Creates a view for the provided arrowhead using the arrowhead view
	 * factory of this drawing context.
	 * 
	 * @param arrowhead
	 *            The arrowhead for which to create a view
	 * @param strokeWidth
	 *            The stroke width of the edge to which the arrowhead is
	 *            being attached.
	 * @return The view suitable for painting the arrowhead
	 */
	public G2DPrimitiveView createArrowheadView(G2DArrowhead arrowhead, float strokeWidth)
			throws WmiNoReadAccessException {
		return arrowheadViewFactory.createView(arrowhead, strokeWidth);
	}
}
