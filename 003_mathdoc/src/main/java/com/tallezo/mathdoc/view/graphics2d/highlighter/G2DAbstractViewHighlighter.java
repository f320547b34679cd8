/*
 * Keeps a highlight's bounds on its canvas and places its bound hotspots, rotated about the
 * spatial-state origin after that origin is mapped into the parent's coordinates. resync caches
 * the canvas's absolute rectangle and the canvas-to-parent change-of-basis matrix, and both
 * painting and hotspot placement read those cached values. setBounds calls the abstract
 * handleBoundsUpdate before it stores the new bounds, so the subclass still sees the old ones. A
 * boundsModified flag records bounds edits made outside centering until commit clears it.
 */
package com.tallezo.mathdoc.view.graphics2d.highlighter;

import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DCompositeView;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;
import com.tallezo.util.GeometryUtil;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public abstract class G2DAbstractViewHighlighter implements G2DViewHighlighter {

	/**
	 * Identity transform shared by every instance, used when the canvas is the parent or there is
	 * no parent, so it must never be modified.
	 */
	protected static final AffineTransform NOOP_TRANSFORM = new AffineTransform();
	private G2DCompositeView parent;
	protected boolean drawBoundsHotspots;
	private boolean visible;
	private G2DCanvasView canvas;
	private boolean isCentering = false;

	/**
	 * Null until setBounds first runs; getBounds and the hotspot code need it set before they are
	 * called.
	 */
	private transient Rectangle2D canvasBounds;
	private transient AffineTransform transformCanvasToParent;
	/**
	 * Absolute rectangle of the canvas in view coordinates; paint draws nothing while it is null.
	 */
	private transient Rectangle2D canvasAbsBounds;
	private boolean boundsModified = false;
	
	protected G2DBoundsHotspotDelegate hotspotDelegate;

	/**
	 * Creates a G2DAbstractViewHighlighter
	 * 
	 * @param parent
	 *            an G2DCompositeView - this may be null
	 * @param canvas
	 *            a G2DCanvasView - this may NOT be null
	 */
	public G2DAbstractViewHighlighter(G2DCompositeView parent, G2DCanvasView canvas) {
		this.drawBoundsHotspots = true;
		this.visible = true;
		this.parent = parent;
		this.canvas = canvas;

		this.hotspotDelegate = new G2DBoundsHotspotDelegate();

		// Runs while the subclass's own fields are still unset, so a subclass's getView may return
		// null here, which skips the hotspot update.
		resync();
	}

	public void repaintView() {
		this.canvas.repaintView();
	}

	public boolean shouldDrawAsHighlighted(WmiView dispatchView) {
		return true;
	}

	public void resync() {
		if (canvas != null) {
			Point pt = WmiViewUtil.getAbsoluteOffset(canvas);
			this.canvasAbsBounds = new Rectangle(pt.x, pt.y, canvas.getWidth(), canvas.getHeight());

			// A canvas-to-parent matrix is only built when the parent is a distinct, non-null
			// view; otherwise the shared identity is used.
			this.transformCanvasToParent = (this.canvas != this.parent && this.parent != null) ? WmiViewUtil
					.createCOBMatrix(this.canvas, this.parent) : NOOP_TRANSFORM;
		}

		G2DMutableView view = this.getView();
		if (view != null && view.getModel() != null) {
			updateBoundsHotspots();
		}
	}

	protected AffineTransform getTransformCanvasToParent() {
		return transformCanvasToParent;
	}

	public final Rectangle getBounds() {
		return getCanvasBounds().getBounds();
	}

	/**
	 * Gets the bounds of the highlight in terms of the canvas in which the view
	 * draws.
	 * 
	 * @return a rectangle containing the bounds of the highlighter
	 * 
	 */
	public Rectangle2D getCanvasBounds() {
		return this.canvasBounds;
	}

	public void setCanvasBounds(Rectangle2D pendingBounds) {
		// Moves made while centering do not count as user edits, so areBoundsModified stays false
		// for them.
		if (!isCentering()) {
			this.boundsModified = true;
		}
		setBounds(pendingBounds, G2DAbstractViewHighlighter.BoundsType.CANVAS_BOUNDS, true);
	}

	public void setContainerBounds(Rectangle2D containerBounds) {
		updateBoundsHotspots();
	}

	public void setSpatialState(G2DSpatialState pendingSpatialState) {
		updateBoundsHotspots();
	}

	/**
	 * With repaint false, the subclass is not told of the change and nothing is repainted; only
	 * the stored bounds and hotspots change.
	 */
	protected void setBounds(Rectangle2D pendingBounds, int args, boolean repaint) {
		if(repaint){
			this.handleBoundsUpdate(this.canvasBounds, pendingBounds, args);
		}
		
		// Stores an immutable copy, so later changes to the caller's rectangle do not move the
		// highlight.
		this.canvasBounds = GeometryUtil.createImmutableRectangle(pendingBounds);
		updateBoundsHotspots();

		if(repaint){
			this.repaintView();
		}
	}

	protected void updateBoundsHotspots() {
		G2DSpatialState pendingSpatialState = getSpatialState();
		
		if(pendingSpatialState != null){
			Point2D spatialStateOrigin = pendingSpatialState.getOrigin();
			AffineTransform cob = getTransformCanvasToParent();
			if (cob != null) {
				// Transforms the origin in place; for example, origin (10,20) under a translation
				// of (5,0) becomes (15,20), and the hotspots rotate about that point.
				cob.transform(spatialStateOrigin, spatialStateOrigin);
			}
	
	
			AffineTransform rot = AffineTransform.getRotateInstance(pendingSpatialState.getRotationRadians(), 
					spatialStateOrigin.getX(), spatialStateOrigin.getY());
			this.hotspotDelegate.setBoundHotspotPositions(getHotspotDrawBounds(), getCanvasBounds(), rot);
		}
	}

	protected Rectangle2D getHotspotDrawBounds() {
		return getCanvasBounds();
	}
	
	public G2DCanvasView getCanvas() {
		return canvas;
	}

	protected abstract void handleBoundsUpdate(Rectangle2D pendingBoundsC, Rectangle2D pendingBounds, int args);

	protected boolean isCentering() {
		return this.isCentering;
	}

	protected boolean areBoundsModified() {
		return this.boundsModified;
	}

	public void commit() throws WmiNoWriteAccessException {
		this.boundsModified = false;
	}

	public void centerSpatialStateOrigin() {
		centerInBounds(G2DAbstractViewHighlighter.BoundsType.MODEL_BOUNDS);

	}

	/**
	 * Used by re-centering view elements within their bounds, this method
	 * retrieves the world position of the control points used by the reshaping
	 * delegate so that the translation can be passed on to the view for post
	 * update repositioning.
	 * 
	 * @return the world coordinates of the top left point of the bounds
	 *         rectangle used for reshaping the view elements
	 */
	protected Point2D getWorldPosition() {
		return this.hotspotDelegate.getWorldPosition();
	}

	/**
	 * Moves the spatial origin to the transformed centre of the model bounds, then rebuilds the
	 * bounds so their top-left matches the hotspots' world position mapped back into model space.
	 * Width and height are always kept.
	 */
	protected void centerInBounds(int worldBounds) {
		Rectangle2D bounds = getModelBounds();

		G2DSpatialState spatial = getSpatialState();
		Point2D pt = new Point2D.Double(bounds.getCenterX(), bounds.getCenterY());
		spatial.transform(pt, pt);
		spatial.setOrigin(pt.getX(), pt.getY());

		try {
			Point2D worldPosition = getWorldPosition();
			if (worldBounds == G2DAbstractViewHighlighter.BoundsType.MODEL_BOUNDS) {
				// MODEL_BOUNDS undoes the canvas-to-parent step before the spatial step;
				// CANVAS_BOUNDS undoes only the spatial step.
				getTransformCanvasToParent().inverseTransform(worldPosition, pt);
				spatial.inverseTransform(pt, pt);
			} else if (worldBounds == G2DAbstractViewHighlighter.BoundsType.CANVAS_BOUNDS) {
				spatial.inverseTransform(worldPosition, pt);
			}
			// If either inverse fails, the catch below leaves bounds equal to the model bounds.
			bounds = new Rectangle2D.Double(pt.getX(), pt.getY(), bounds.getWidth(), bounds.getHeight());
		} catch (NoninvertibleTransformException nte) {
		}

		try {
			// The flag is raised during these calls so setCanvasBounds and subclass handlers can
			// tell centering from user edits; finally clears it even if a call throws.
			this.isCentering = true;

			setBounds(bounds, BoundsType.MODEL_BOUNDS, true);
			setSpatialState(spatial);
		} finally {
			this.isCentering = false;

		}
	}

	public void centerInWorldBounds() {
		Rectangle2D bounds = getModelBounds();
		G2DSpatialState spatial = getSpatialState();

		// Unlike centerInBounds, the centre is used directly as the origin without passing through
		// the spatial transform.
		spatial.setOrigin(bounds.getCenterX(), bounds.getCenterY());

		setSpatialState(spatial);

	}

	public int getBottomBoundary(int arg0) {
		return 0;
	}

	public int getLeftBoundary(int arg0) {
		return 0;
	}

	public int getRightBoundary(int arg0) {
		return 0;
	}

	public int getTopBoundary(int arg0) {
		return 0;
	}

	public Rectangle[] intersect(int x, int y, int width, int height) {
		return null;
	}

	public boolean isInsideHighlight(Point arg0) {
		return this.contains(arg0);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return this.visible;
	}

	protected void paintAllHotspots(Graphics g){
		if(this.drawBoundsHotspots){
			this.hotspotDelegate.paintAllHotspots(g);
		}
	}
	
	public void setBoundHotspotsVisible(boolean boundHotspotVisibility) {
		this.drawBoundsHotspots = boundHotspotVisibility;
	}

	public void paint(Graphics g) {
		if (isVisible() && canvasAbsBounds != null) {
			Shape clip;
			Graphics2D g2d = (Graphics2D) g;
			clip = g2d.getClip();
			// A rectangular clip is narrowed to the canvas area; any other clip shape is replaced
			// by the canvas rectangle.
			if(clip instanceof Rectangle){
				g2d.setClip(canvasAbsBounds.getBounds().intersection((Rectangle) clip));
			} else{
				g2d.setClip(canvasAbsBounds);
			}
						
			// this is an absolute canvas location - in terms of the view
			g2d.translate(canvasAbsBounds.getX(), canvasAbsBounds.getY());
			paintAllHotspots(g2d);
			g2d.translate(-canvasAbsBounds.getX(), -canvasAbsBounds.getY());
			
			g2d.setClip(clip);
		}
	}

	public int getDrawingLayer() {
		return 1;
	}

	public G2DHotspot getHotspot(Point2D worldPoint) {
		return this.hotspotDelegate.getHotspot(worldPoint);
	}
	
	protected static boolean inHotspotRange(Point2D a, Point2D b) {
		// The test is inclusive on both axes: (0,0) and (2,-2) match, but (3,0) does not.
		return (Math.abs(a.getX() - b.getX()) <= 2 && Math.abs(a.getY() - b.getY()) <= 2);
	}

	/**
	 * Integer constants for the args parameter of setBounds and centerInBounds.
	 */
	public static class BoundsType{
		public static final int CANVAS_BOUNDS = 0;
		public static final int MODEL_BOUNDS = 1;
	}

}
