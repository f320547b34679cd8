package com.tallezo.mathdoc.view.graphics2d.highlighter;

import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingContext;
import com.tallezo.mathdoc.controller.graphics2d.G2DObjectFactory;
import com.tallezo.mathdoc.controller.graphics2d.G2DToolContext;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DCompositeView;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;
import com.tallezo.mathdoc.view.graphics2d.G2DSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.util.GeometryUtil;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The G2DCompoundHighlighter class acts as a highlighter that groups other sub-
 * highlighters and provides a consolidated highlighting area. This class
 * encapsulates the concept of a group of elements wrapped within a common
 * boundary. This meta-concept can be applied recursively to create a compound
 * highlighter that contains compound highlighters within itself, which in turn
 * may contain compound highlighters, etc.
 *
 */
public class G2DCompoundHighlighter extends G2DAbstractViewHighlighter {

	/**
	 * These arrays run parallel and are indexed by child. childMutableDataC stores two points per
	 * child: the min corner at 2i and the max corner at 2i+1. For example, child 1 with bounds
	 * x=5, y=10, w=20, h=30 is stored as (5,10) at 2 and (25,40) at 3.
	 */
	private G2DMutableView[] views;
	private G2DSpatialState[] states;
	private G2DViewHighlighter[] highlightersC;
	private int[] startIndices;
	private Rectangle2D[] childBoundsC;

	/**
	 * The compound's own origin and rotation, kept separately from the children's states.
	 */
	private G2DSpatialState thisSpatialState;
	private G2DGeneralBoundsUpdateDelegate resizeDelegateC;
	private GfxMutableArray childMutableDataC;
	/**
	 * Bounds from the last resize; they are applied to this highlighter on commit and then
	 * cleared.
	 */
	private Rectangle2D pendingBoundsC;

	/**
	 * Creates a G2DCompoundHighlighter object that handles a Selection object
	 *
	 * @param selection
	 *            the G2DSelection object that contains the set of all views to be highlighted
	 * @param parent
	 *            a G2DCompositeView containing all of these views
	 * @param canvas
	 *            the G2DCanvasView acting as the canvas on which the views draw themselves
	 * @param context
	 *            the G2DDrawingContext for the current drawing session
	 */
	public G2DCompoundHighlighter(G2DSelection selection, G2DCompositeView parent, G2DCanvasView canvas,
			G2DDrawingContext context) {
		super(parent, canvas);

		WmiView[] views = new WmiView[selection.getViewCount()];
		Iterator it = selection.getViewIterator();
		int index = 0;
		// Reads exactly getViewCount items. Each must be a G2DView, and initialize further casts
		// each to G2DMutableView.
		while (index < views.length) {
			views[index++] = (G2DView) it.next();
		}
		this.initialize(views, canvas, context);
	}
	
	/**
	 * Creates a G2DCompoundHighlighter object that handles all the children
	 * of a G2DCompositeView object
	 *
	 * @param parent
	 *            a G2DCompositeView containing all of these views - this may
	 *            be null if the views don't have a common parent
	 * @param canvas
	 *            the G2DCanvasView acting as the canvas on which the views draw themselves
	 * @param context
	 *            the G2DDrawingContext for the current drawing session
	 */
	public G2DCompoundHighlighter(G2DCompositeView parent, G2DCanvasView canvas, G2DDrawingContext context) {
		super(parent, canvas);

		// This constructor reads the parent's children, so parent must not be null here.
		WmiView[] views = new WmiView[parent.getChildCount()];

		int index = 0;
		while (index < views.length) {
			views[index] = parent.getChild(index);
			index++;
		}

		this.initialize(views, canvas, context);
	}

	/**
	 * Creates a G2DCompoundHighlighter object that handles a specified set of views.
	 *
	 * @param views
	 *            the set of all views to highlighted
	 * @param parent
	 *            a G2DCompositeView containing all of these views - this may be
	 *            null if the views don't have a common parent
	 * @param canvas
	 *            the G2DCanvasView acting as the canvas on which the views draw themselves
	 * @param context
	 *            the G2DDrawingContext for the current drawing session
	 */
	public G2DCompoundHighlighter(WmiView[] views, G2DCompositeView parent, G2DCanvasView canvas,
			G2DDrawingContext context) {
		super(parent, canvas);

		this.initialize(views, canvas, context);
	}

	private void initialize(WmiView[] views, G2DCanvasView canvas, G2DDrawingContext context) {
		List<WmiView> supported = new ArrayList<WmiView>();
		for (WmiView candidate : views) {
			if (context.getToolContext().getManipulator(((G2DMutableView) candidate).getModel().getTag()) != null) {
				supported.add(candidate);
			} else {
				WmiErrorLog.log(new Exception("unable to find highlighter for "+((G2DMutableView) candidate).getModel()));
			}
		}
		views = supported.toArray(new WmiView[supported.size()]);
		this.views = new G2DMutableView[views.length];
		this.states = new G2DSpatialState[views.length];
		this.highlightersC = new G2DViewHighlighter[views.length];
		this.childBoundsC = new Rectangle2D[views.length];
		this.startIndices = new int[views.length];
		this.childMutableDataC = GfxArrayFactory.createEmptySingleStructureArrayF();

		G2DToolContext dispatch = context.getToolContext();
		for (int i = 0; i < views.length; i++) {
			G2DMutableView view = (G2DMutableView) views[i];
			this.views[i] = view;
			// Views without a factory were logged and left out above, so every index is set here.
			G2DObjectFactory fac = dispatch.getManipulator(view.getModel().getTag());
			if (fac != null) {
				this.highlightersC[i] = fac.createHighlighter(view, canvas);

				// store the pending spatial state to be modified by this combined highlighter but
				// leave the actual state alone until the commit occurs.
				this.states[i] = view.getPendingSpatialState();
				
				this.childBoundsC[i] = this.highlightersC[i].getCanvasBounds();
				// Each child takes two points in childMutableDataC, so child i starts at 2i.
				this.startIndices[i] = i*2;
			} else {
				WmiErrorLog.log(new Exception("unable to find highlighter for "+view.getModel()));
			}
		}

		// Bounds must be computed before the compound origin is taken from their centre.
		this.refreshBounds();

		this.thisSpatialState = new G2DSpatialState();
		Rectangle2D bounds = getCanvasBounds();
		this.thisSpatialState.setOrigin(bounds.getCenterX(), bounds.getCenterY());

		this.updateBoundsHotspots();
		
		// refreshBounds passes repaint false, so handleBoundsUpdate, which uses this delegate, is
		// not reached before the delegate exists.
		this.resizeDelegateC = new G2DGeneralBoundsUpdateDelegate(this, true);
	}

	public void commit() throws WmiNoWriteAccessException {
		super.commit();
		commit(true);
	}

	public void commit(boolean updateMutableBounds) throws WmiNoWriteAccessException {
		for (int i = 0; i < this.highlightersC.length; i++) {
			// Children commit first. The pending bounds are then applied without repaint, so
			// handleBoundsUpdate does not run again.
			this.highlightersC[i].commit();
		}
		if(updateMutableBounds){
			if(this.pendingBoundsC != null){
				setBounds(this.pendingBoundsC, G2DAbstractViewHighlighter.BoundsType.CANVAS_BOUNDS, false);
			}
	
			for (int i = 0; i < this.views.length; i++) {
				float minx = this.childMutableDataC.getXValueF(i*2);
				float miny = this.childMutableDataC.getYValueF(i*2);
				float w = this.childMutableDataC.getXValueF(i*2+1) - minx;
				float h =this.childMutableDataC.getYValueF(i*2+1) - miny;
				// Each child's bounds are rebuilt from its stored corners. For example, (5,10) and
				// (25,40) give x=5, y=10, w=20, h=30.
				this.childBoundsC[i] = new Rectangle2D.Double(minx, miny, w, h);
			}
	
			this.pendingBoundsC = null;
	
			resizeDelegateC.refresh();
		}

	}

	public void centerSpatialStateOrigin(){
		// Centres in canvas bounds, since the model bounds here are the canvas bounds.
		centerInBounds(BoundsType.CANVAS_BOUNDS);
	}

	public boolean contains(Point2D pt) {
		// The point hits when the child view under it belongs to one of the combined highlighters.
		return this.containsView(this.getCanvas().getChildView2D(pt));
	}

	/**
	 * Used to determine if the given view is handled by one of the
	 * highlighters combined in this object.
	 *
 	 * @param dispatchView the view to which test events are dispatched by
	 *            the user
	 */
	public boolean containsView(G2DView dispatchView) {
		for(int i = 0; i<this.highlightersC.length; i++){
			if(this.highlightersC[i].containsView(dispatchView)){
				return true;
			}
		}
		return false;
	}

	public Rectangle2D getModelBounds() {
		return getCanvasBounds();
	}

	public G2DSpatialState getSpatialState() {
		// Returns a copy, so callers can change it and pass it back through setSpatialState.
		return new G2DSpatialState(this.thisSpatialState);
	}

	protected Rectangle2D getHotspotDrawBounds(){
		Rectangle2D bounds = this.getCanvasBounds();
		AffineTransform cob = this.getCanvas().getTransform();
		if(cob != null){
			// Hotspots use the axis-aligned box of the bounds mapped through the canvas transform.
			bounds = cob.createTransformedShape(bounds).getBounds2D();
		}
		return bounds;
	}

	public void setContainerBounds(Rectangle2D containerBounds) {
		// No repaint here, so handleBoundsUpdate is skipped and the children are not resized.
		super.setBounds(containerBounds, G2DAbstractViewHighlighter.BoundsType.CANVAS_BOUNDS, false);
		this.resizeDelegateC.setContainerBounds(containerBounds);
		super.setContainerBounds(containerBounds);
	}

	public void refreshBounds() {
		Rectangle2D rectangle = null;
		AffineTransform transform = this.getTransformCanvasToParent();

		for(int i = 0; i<this.views.length; i++){
			this.childBoundsC[i] = this.highlightersC[i].getCanvasBounds();
			Rectangle2D bounds = this.views[i].getTransformedBounds(transform);
			if (rectangle != null) {
				// The union is written into a mutable copy, so the first view's bounds are left
				// untouched.
				Rectangle2D.union(rectangle, bounds, rectangle);
			} else {
				rectangle = GeometryUtil.createMutableRectangle(bounds);
			}

			childMutableDataC.setValue2D(i*2,
					this.childBoundsC[i].getX(),
					this.childBoundsC[i].getY());
			childMutableDataC.setValue2D(i*2+1,
					this.childBoundsC[i].getX()+this.childBoundsC[i].getWidth(),
					this.childBoundsC[i].getY()+this.childBoundsC[i].getHeight());
		}

		setBounds(rectangle, G2DAbstractViewHighlighter.BoundsType.CANVAS_BOUNDS, false);
	}

	public void setSpatialState(G2DSpatialState pendingSpatialState) {
		// Only the change in rotation is pushed to the children. For example, going from 0.5 to
		// 0.8 radians rotates each child by 0.3. Origin-only changes and centering leave the
		// children alone.
		double radianDiff = pendingSpatialState.getRotationRadians() - this.thisSpatialState.getRotationRadians();
		this.thisSpatialState.set(pendingSpatialState);

		if(radianDiff != 0.0 && !isCentering()){
			Iterable<ShapeData> shapes = iterable();
			this.resizeDelegateC.update(this.getCanvasBounds(), pendingSpatialState, this.childMutableDataC, shapes, false);
			updateAllViews(radianDiff);
		}

		super.setSpatialState(pendingSpatialState);
	}

	public void handleBoundsUpdate(Rectangle2D initialBounds, Rectangle2D pendingBounds, int args){
		// Initial bounds are the bounds of the set of elements in the canvas, prior to this call.
		// pending bounds are the bounds of the set of elements in the canvas, after this call.

		if(!isCentering()){
			Iterable<ShapeData> shapes = iterable();
			this.resizeDelegateC.update(pendingBounds, this.thisSpatialState, this.childMutableDataC, shapes, false);
			updateAllViews(0.0);
		}
		// Stored even while centering, and applied on commit.
		this.pendingBoundsC = pendingBounds;
	}

	private void updateAllViews(double radianDiff){
		for(int i = 0; i<this.views.length; i++){
			float minx = this.childMutableDataC.getXValueF(i*2);
			float miny = this.childMutableDataC.getYValueF(i*2);
			float w = this.childMutableDataC.getXValueF(i*2+1) - minx;
			float h =this.childMutableDataC.getYValueF(i*2+1) - miny;

			// Each child gets its resized rectangle, is rotated by the difference, and then has
			// its origin recentred in its bounds.
			this.highlightersC[i].setCanvasBounds(new Rectangle2D.Float(minx, miny, w, h));

			this.states[i].rotateByRadians(radianDiff);
			this.highlightersC[i].setSpatialState(this.states[i]);
			this.highlightersC[i].centerInWorldBounds();
		}
	}

	/**
	 * Positions the bound hotspots, rotated about the origin of this
	 * highlighter's own spatial state.
	 */
	protected void updateBoundsHotspots(){
		G2DSpatialState pendingSpatialState = getSpatialState();
		Point2D spatialStateOrigin = pendingSpatialState.getOrigin();

		AffineTransform rot = AffineTransform.getRotateInstance(pendingSpatialState.getRotationRadians(), 
				spatialStateOrigin.getX(), spatialStateOrigin.getY());
		this.hotspotDelegate.setBoundHotspotPositions(this.getHotspotDrawBounds(), this.getCanvasBounds(), rot);
	}

	public GfxArray getData(){
		return this.childMutableDataC;
	}

	/**
	 * Provides a single view to represent the views combined in this
	 * highlighter. The view provided is one of the views that is use
	 * to create this highlighter. The view provided here is used only
	 * for various metrics and the view may not update with any new values
	 * in the model.
	 */
	public G2DMutableView getView(){
		return (this.views != null && this.views.length > 0) ? this.views[0] : null;
	}

	private Iterable<ShapeData> iterable(){
		return new ShapeIterable();
	}

	private class ShapeIterable implements Iterable<ShapeData>{
		public Iterator<ShapeData> iterator() {
			return new CompoundShapeIterator();
		}

		private class CompoundShapeIterator implements Iterator<ShapeData>{
			/**
			 * Starts before the first child, and next advances before reading. A single ShapeData
			 * object is reused, so its values must be read before the next call.
			 */
			int currentIndex = -1;
			int totalLength;
			ConcreteShapeData current = new ConcreteShapeData(-1);

			public CompoundShapeIterator(){
				this.totalLength = childMutableDataC.getValueCount(0);
			}

			public ShapeData next() {
				this.currentIndex++;
				this.current.setIndex(currentIndex);

				return this.current;
			}

			public boolean hasNext() {
				// Yields exactly one item per child.
				return currentIndex < startIndices.length-1;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}

			private class ConcreteShapeData implements G2DCompoundHighlighter.ShapeData{
				int currentIndex;

				public ConcreteShapeData(int start){
					this.currentIndex = start;
				}

				public void setIndex(int index){
					this.currentIndex = index;
				}

				public int getStartIndex() {
					return startIndices[currentIndex];
				}

				public int getSpan() {
					if(currentIndex < startIndices.length-1){
						return startIndices[currentIndex+1] - startIndices[currentIndex];
					}
					// The last child's span runs to the array's value count; the others span the
					// gap to the next start, which is 2.
					return CompoundShapeIterator.this.totalLength - startIndices[currentIndex];
				}

				public Rectangle2D getBounds() {
					return childBoundsC[currentIndex];
				}

				public G2DSpatialState getSpatialState() {
					return states[currentIndex];
				}

				public G2DViewHighlighter getHighlighter() {
					return highlightersC[currentIndex];
				}

			}
		}
	}

	public interface ShapeData{
		public int getStartIndex();
		public int getSpan();

		public Rectangle2D getBounds();

		public G2DSpatialState getSpatialState();
		public G2DViewHighlighter getHighlighter();
	}

}
