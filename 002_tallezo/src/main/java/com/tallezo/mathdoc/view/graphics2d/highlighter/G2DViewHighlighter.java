package com.tallezo.mathdoc.view.graphics2d.highlighter;

import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.view.WmiHighlightPainter;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;
import com.tallezo.mathdoc.view.graphics2d.G2DView;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/*
 * This interface serves two purposes: one as per the class comment in
 * G2DHighlightSelectionModel. The other interface is a unified interface
 * to the view and canvas implementation. If any method is added to
 * either G2DViewHighlighter or G2DCanvasHighlighter we should rightly put
 * another method wrapper up in G2DHighlightSelectionModel to make sure
 * the two are not interchangeable.
 *
 * All methods that have analogues in the view and canvas implementation
 * are marked with a tilde.
 */

public interface G2DViewHighlighter extends WmiHighlightPainter {
	
	public void repaintView();
	
	public void resync();

	// ~ Corresponds to G2DMutableView.contains(Point2D point)
	public boolean contains(Point2D point);
	
	/**
	 * In single-view highlighters this is an identity check against the wrapped view, and
	 * contains(Point2D) is defined through it.
	 */
	public boolean containsView(G2DView view);

	// ~ Corresponds to G2DMutableView.getBounds2D()
	public Rectangle2D getBounds2D();
	
	// Reset the bounds to the mutable view's bounds
	public void refreshBounds();
	
	public void setBounds(Rectangle2D bounds);
	
	// Corresponds to G2DMutableView.setPendingSpatialState(G2DSpatialState)
	public void setSpatialState(G2DSpatialState spatialState);
	
	/**
	 * The single-view implementation commits its pending array on each call, so every call
	 * produces a fresh GfxArray.
	 */
	public GfxArray getData();

	// ~ Corresponds to G2DView.getSpatialState
	public G2DSpatialState getSpatialState();
	
	public void centerInModelBounds(Rectangle2D containerBounds, G2DSpatialState containerSpatialState);
	
	public void setContainerBounds(Rectangle2D containerBounds);
	
	public void commit() throws WmiNoWriteAccessException;
	
	public G2DMutableView getView();
	
	public G2DCanvasView getCanvas();
	
	// Mainly for context menu display purposes
	public Point2D getWorldPosition();

	public void setVisible(boolean visible);
	
	public boolean isVisible();
	
	// Mainly for interactive move operations
	public G2DHotspot getHotspot(Point2D location);
	
	/**
	 * Pairs with getHotspot(int). The single-view implementation forwards both calls to the same
	 * bounds hotspot delegate.
	 */
	public int getHotspotCount();
	
	public G2DHotspot getHotspot(int index);
	
	public void setHotspotWorldPosition(G2DHotspot node, Point2D newWorldPosition);
	
	/**
	 * Move bounding boxes to cover the actual bounds.
	 * 
	 * @param userBounds
	 *  the 'leaders' <code>Rectangle2D</code>
	 * @param spatialState
	 *  the 'leaders' <code>AffineTransform</code>
	 */
	public void setBoundHotspotPositions(Rectangle2D userBounds, AffineTransform spatialState);
}
