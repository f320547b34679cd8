/*
 * Wraps one mutable view for interactive editing. The constructor takes the view's pending data
 * array, sets it back as the view's pending data, and seeds the highlighter bounds through
 * getViewBounds, which subclasses may override. Spatial changes go to the view's pending spatial
 * state and trigger a repaint. Hotspot lookup, placement and painting are forwarded to a bounds
 * hotspot delegate, and drawBoundsHotspots controls location hits and painting.
 */
package com.tallezo.mathdoc.view.graphics2d.highlighter;

import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DCompositeView;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;
import com.tallezo.mathdoc.view.graphics2d.G2DView;

import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * This class is the super class of all graphical selection classes that wraps
 * around only one view.
 */
public abstract class G2DSingleViewHighlighter extends G2DAbstractViewHighlighter {

	private G2DBoundsHotspotDelegate delegate;
	protected G2DMutableView view;
	protected GfxMutableArray array;
	/**
	 * When false, getHotspot(Point2D) returns null and paintAllHotspots draws nothing, but
	 * getHotspot(int) and getHotspotCount still reach the delegate.
	 */
	private boolean drawBoundsHotspots = true;

	public G2DSingleViewHighlighter(G2DMutableView view, G2DCanvasView canvas) {
		// The parent view is cast to G2DCompositeView, so a view with any other kind of parent
		// throws ClassCastException here.
		super((G2DCompositeView)view.getParentView(), canvas);
		this.delegate = new G2DBoundsHotspotDelegate();
		this.view = view;
		this.array = this.view.getPendingData();
		this.view.setPendingData(this.array);

		// This runs before subclass fields are initialized, so an overriding getViewBounds may
		// rely only on its view argument, as the line highlighter's does.
		this.setBounds(this.getViewBounds(this.view), false);
	}

	/**
	 * Getter method for the bounds of the given view.
	 * Extracted into a separate method so that subclasses can override it.
	 * 
	 * @param view
	 * 		The view for which to get bounds
	 * @return
	 * 		The view's bounding rectangle
	 */
	protected Rectangle2D getViewBounds(G2DMutableView view) {
		// The clone lets callers change the returned rectangle without touching the object the
		// view handed back.
		return (Rectangle2D)view.getBounds2D().clone();
	}

	@Override
	public boolean contains(Point2D point) {

		// Containment is an identity match on the child view the canvas finds at the point, so a
		// point inside this view where the canvas returns another view gives false.
		G2DView topView = getCanvas().getChildView2D(point);

		return this.containsView(topView);
	}

	@Override
	public boolean containsView(G2DView view) {
		return this.view == view;
	}

	public Rectangle2D getBounds2D() {
		return this.getViewBounds(this.view);
	}
	@Override
	public void refreshBounds() {
		this.setBounds(this.getViewBounds(this.view), false);
	}

	@Override
	public void setSpatialState(G2DSpatialState spatialState) {
		this.view.setPendingSpatialState(spatialState);
		this.repaintView();
	}

	@Override
	public GfxArray getData() {
		return array.commitToArray();
	}

	public G2DSpatialState getSpatialState() {
		return this.view.getPendingSpatialState();
	}

	/**
	 * The superclass commit runs first; if it throws WmiNoWriteAccessException, the view is not
	 * committed.
	 */
	public void commit() throws WmiNoWriteAccessException {
		super.commit();
		this.view.commit();
	}


	public G2DMutableView getView() {
		return this.view;
	}


	protected void setBoundHotspotsVisible(boolean visible) {
		this.drawBoundsHotspots = visible;
	}

	// Mainly for context menu display purposes
	public Point2D getWorldPosition() {
		return this.delegate.getWorldPosition();
	}


	public int getHotspotCount() {
		return this.delegate.getHotspotCount();
	}

	public G2DHotspot getHotspot(Point2D location) {
		return this.drawBoundsHotspots ? this.delegate.getHotspot(location) : null;
	}

	public G2DHotspot getHotspot(int index) {
		return this.delegate.getHotspot(index);
	}

	public void setHotspotWorldPosition(G2DHotspot hotspot, Point2D newWorldPosition) {
		this.delegate.setHotspotWorldPosition(hotspot, newWorldPosition);
	}

	public void setBoundHotspotPositions(Rectangle2D userBounds, AffineTransform spatialTransform) {
		this.delegate.setBoundHotspotPositions(userBounds, spatialTransform);
	}

	/**
	 * Subclasses can draw hotspots away from the user bounds; for example, the line highlighter
	 * turns x 0 and width 10 into x -4 and width 18.
	 */
	protected void setDrawAndBoundHotspotPositions(Rectangle2D drawBounds, Rectangle2D userBounds, AffineTransform spatialTransform) {
		this.delegate.setBoundHotspotPositions(drawBounds, userBounds, spatialTransform);
	}

	protected void paintAllHotspots(Graphics g) {
		if (this.drawBoundsHotspots) {
			this.delegate.paintAllHotspots(g);
		}
	}

}
