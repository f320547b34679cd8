package com.tallezo.mathdoc.view.graphics2d.highlighter;

import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingContext;
import com.tallezo.mathdoc.controller.graphics2d.G2DObjectFactory;
import com.tallezo.mathdoc.controller.graphics2d.G2DToolContext;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.view.WmiAggregateSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DCompositeView;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;
import com.tallezo.mathdoc.view.graphics2d.G2DView;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

/**
 * 2D Graphic highlighter used to provide selection highlighting and hotspots
 * for a group of objects that have just been selected. This highlighter class
 * is associated with a G2DCompositeView instance that contains several
 * G2DMutableView instances.
 */
public class G2DCompoundHighlighter extends G2DAbstractViewHighlighter {

    /**
     * These five arrays run in parallel: index i in each one refers to the same child view.
     */
    private G2DMutableView[] views;
    private G2DSpatialState[] states;
    private G2DViewHighlighter[] highlighters;
    private int[] startIndices;
    private Rectangle2D[] childBounds;
    private G2DSpatialState thisSpatialState;
    private G2DBoundsHotspotDelegate hotspotDelegate;
    private G2DGeneralBoundsUpdateDelegate resizeDelegate;

    /**
     * Holds two points per child. Point 2i is the top-left corner and point 2i+1 is the
     * bottom-right corner of that child's highlighter bounds. For example, child 1 with bounds
     * (10,20,30,40) gives point 2 = (10,20) and point 3 = (40,60).
     */
    private GfxMutableArray childMutableData;
    /**
     * Set by handleBoundsUpdate. It is applied, then cleared, only in commit(true).
     */
    private Rectangle2D pendingBounds; // hold onto these until we know the data is committed to.


    /**
     * Constructor used when creating a highlighter for an existing
     * G2DCompositeView that currently contains a selection.
     * 
     * @param selection a <code>WmiAggregateSelection</code> containing 2D views
     * to highlight
     * @param view the <code>G2DCompositeView</code> that will take ownership of
     * this highlighter
     * @param canvas the canvas view
     * @param context the drawing context associated with the 2D view
     */
    public G2DCompoundHighlighter(WmiAggregateSelection selection, G2DCompositeView view,
            G2DCanvasView canvas, G2DDrawingContext context) {
        super(view, canvas);
        WmiView[] children = new WmiView[selection.getViewCount()];
        Iterator it = selection.getViewIterator();
        // The loop count comes from getViewCount(), so the iterator must yield at least that many
        // views. Each view is cast here and cast again in initialize, so a view that is not a
        // G2DMutableView throws ClassCastException.
        for (int i=0; i < children.length; i++) {
            children[i] = (G2DView)it.next();
        }
        initialize(children, canvas, context);
    }


    /**
     * Constructor used when creating a highlighter for a newly created
     * G2DCompositeView. The highlighter will create a list of references to the
     * children of the provided compound view.
     * 
     * @param view the <code>G2DCompositeView</code> that will take ownership of
     * this highlighter. Its children must be 2D views.
     * @param canvas the canvas view
     * @param context the drawing context associated with the 2D view
     */
    public G2DCompoundHighlighter(G2DCompositeView view, G2DCanvasView canvas, G2DDrawingContext context) {
        super(view, canvas);
        WmiView[] children = new WmiView[view.getChildCount()];
        for (int i = 0; i < children.length; i++) {
            children[i] = view.getChild(i);
        }
        initialize(children, canvas, context);
    }


    /**
     * Constructor used when creating a highlighter for a newly created
     * G2DCompositeView from the provided views.
     * 
     * @param newViews an array of <code>G2DMutableView</code> instances to
     * highlight. These views must be 2D views.
     * @param view the <code>G2DCompositeView</code> that will take ownership
     * of this highlighter.
     * @param canvas the canvas view
     * @param context the drawing context associated with the 2D view
     */
    public G2DCompoundHighlighter(WmiView[] newViews, G2DCompositeView view, G2DCanvasView canvas, G2DDrawingContext context) {
        super(view, canvas);
        initialize(newViews, canvas, context);
    }


    /**
     * Cache hotspot information, establish a bounding box, and calculate other
     * initialization values.
     */
    private void initialize(WmiView[] newViews, G2DCanvasView canvas, G2DDrawingContext context) {
        this.views = new G2DMutableView[newViews.length];
        this.states = new G2DSpatialState[newViews.length];
        this.highlighters = new G2DViewHighlighter[newViews.length];
        this.childBounds = new Rectangle2D[this.views.length];
        this.startIndices = new int[this.views.length];
        this.childMutableData = GfxArrayFactory.createEmptySingleStructureArrayF();

        G2DToolContext toolContext = context.getToolContext();

        for (int i = 0; i < newViews.length; i++) {
            G2DMutableView view = (G2DMutableView)newViews[i];
            this.views[i] = view;
            G2DObjectFactory factory = toolContext.getManipulator(view.getModel().getTag());
            this.highlighters[i] = factory.createHighlighter(view, canvas);
            // The cached pending state is changed in place by updateAllViews, which sets its
            // origin and adds rotation on every edit.
            this.states[i] = view.getPendingSpatialState(); // these will get updated each time... want to cache pending state.
            this.childBounds[i] = this.highlighters[i].getBounds();
            // Each child owns two consecutive points, so child i starts at 2i. The shape iterator
            // derives a span of 2 from neighbouring start indices.
            this.startIndices[i] = i*2;
        }

        // This must run before getBounds2D() below, and before the resize delegate is built,
        // because both read the bounds and corner points it fills in.
        refreshBounds();


        this.thisSpatialState = new G2DSpatialState();
        Rectangle2D bounds = getBounds2D();
        this.thisSpatialState.setOrigin(bounds.getCenterX(), bounds.getCenterY());
        this.hotspotDelegate = new G2DBoundsHotspotDelegate();
        setBoundHotspotPositions(bounds, this.thisSpatialState.getTransform());
        // Built last because its constructor immediately snapshots getData(), getBounds2D() and
        // getSpatialState(), which need the filled array and thisSpatialState. Passing true means
        // only rotation relative to that snapshot is applied.
        this.resizeDelegate = new G2DGeneralBoundsUpdateDelegate(this, true);
    }


    /**
     * Ensure that any child elements require modification are properly commited
     */
    public void commit() throws WmiNoWriteAccessException {
        super.commit();
        commit(true);
    }
    
    public void commit(boolean updateBounds) throws WmiNoWriteAccessException {
        // Children are committed before the group's pending bounds and corner rectangles are
        // applied.
        for (int i = 0; i < this.highlighters.length; i++) {
            this.highlighters[i].commit();
        }
        if (updateBounds) {
            if (this.pendingBounds != null) {
                setBounds(this.pendingBounds, false);
            }
            // Rebuilds childBounds from the committed corner pairs, so the next edit scales from
            // these rectangles and not from the pre-drag ones.
            for (int i = 0; i < this.views.length; i++) {
                float x = this.childMutableData.getXValueF(i*2);
                float y = this.childMutableData.getYValueF(i*2);
                float w = this.childMutableData.getXValueF(i*2+1) - x;
                float h = this.childMutableData.getYValueF(i*2+1) - y;
                this.childBounds[i].setRect(x, y, w, h);
            }
            this.pendingBounds = null;
            // should actually check to see if any updates are required, rather than just always calling this.
            this.resizeDelegate.refresh();
        }
    }


    /**
     * Determine whether any of the child highlighters contains the provided
     * point.
     */
    public boolean contains(Point2D pt) {
        // Containment is decided by which canvas child lies under the point, not by the group's
        // bounding box.
        return containsView(getCanvas().getChildView2D(pt));
    }


    /**
     * @return true if the view is part of this compound selection
     */
    public boolean containsView(G2DView view) {
        boolean retVal = false;
        for (int i = 0; i < highlighters.length; i++) {
            if (highlighters[i].containsView(view)) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }


    public int getHotspotCount() {
        return this.hotspotDelegate.getHotspotCount();
    }


    public G2DHotspot getHotspot(Point2D pt) {
        return this.hotspotDelegate.getHotspot(pt);
    }


    public G2DHotspot getHotspot(int index) {
        return this.hotspotDelegate.getHotspot(index);
    }


    protected void paintAllHotspots(Graphics g) {
        this.hotspotDelegate.paintAllHotspots(g);
    }


    public G2DSpatialState getSpatialState() {
        return new G2DSpatialState(this.thisSpatialState);
    }


    public Point2D getWorldPosition() {
        return this.hotspotDelegate.getWorldPosition();
    }


    /**
     * Essentially setSize without the intermediate scaling. Specifically used
     * to ensure that the highlighter does not change size when its bounds are
     * changed.
     */
    public void setContainerBounds(Rectangle2D bounds) {
        super.setBounds(bounds, false);
        this.resizeDelegate.setContainerBounds(bounds);
    }


    /**
     * Refreshes the child bounds information. This will be used to update the
     * bounding box
     */
    public void refreshBounds() {
        // views[0] seeds the union, so an empty view list throws here. The total box is the union
        // of transformed view bounds, while the stored corner points come from highlighter bounds.
        Rectangle2D totalBounds = this.views[0].getTransformedBounds(null);
        for (int i = 0; i < this.views.length; i++) {
            this.childBounds[i] = this.highlighters[i].getBounds();
            Rectangle2D.union(totalBounds, this.views[i].getTransformedBounds(null), totalBounds);
            // setValue2D only replaces points, so the first refresh appends each child's pair.
            while (this.childMutableData.getValueCount(0) < i*2+2) {
                this.childMutableData.appendValue2D(0, 0.0, 0.0);
            }
            this.childMutableData.setValue2D(i*2, this.childBounds[i].getX(), this.childBounds[i].getY());
            this.childMutableData.setValue2D(i*2+1, this.childBounds[i].getX() + this.childBounds[i].getWidth(), this.childBounds[i].getY() + this.childBounds[i].getHeight());
        }
        setBounds(totalBounds, false);
    }


    public void setHotspotWorldPosition(G2DHotspot hotspot, Point2D pt) {
        this.hotspotDelegate.setHotspotWorldPosition(hotspot, pt);
    }


    public void setSpatialState(G2DSpatialState state) {
        // The difference is taken before set() overwrites the old rotation.
        double rotationDelta = state.getRotationRadians() - this.thisSpatialState.getRotationRadians();
        this.thisSpatialState.set(state);

        // A change of state without rotation does not reshape the children here. Nothing is
        // reshaped while centering.
        if (rotationDelta != 0.0 && !isCentering()) {
            // The total length is the point count, two per child.
            G2DCompoundShapeIterator it = new G2DCompoundShapeIterator(this.childMutableData.getValueCount(0), this.startIndices, this.childBounds, this.states);
            this.resizeDelegate.update(getBounds(), state, this.childMutableData, it);
            updateAllViews(rotationDelta);
        }
    }


    public void setBoundHotspotPositions(Rectangle2D bounds, AffineTransform txfm) {
        this.hotspotDelegate.setBoundHotspotPositions(bounds, txfm);
    }


    /**
     * Resize all child views to match the resize of the overall object. Use
     * G2DGeneralBoundsUpdateDelegate to do all necessary data manipulation.
     */
    public void handleBoundsUpdate(Rectangle2D oldBounds, Rectangle2D newBounds) {
        if (!isCentering()) {
            G2DCompoundShapeIterator it = new G2DCompoundShapeIterator(this.childMutableData.getValueCount(0), this.startIndices, this.childBounds, this.states);
            this.resizeDelegate.update(newBounds, this.thisSpatialState, this.childMutableData, it);
            updateAllViews(0.0);
        }
        // Stored even while centering. It is applied to this highlighter only at commit.
        this.pendingBounds = newBounds; // delay resize until commit.
    }


    /**
     * Update the bounds and spatial state of all child views. This should be
     * done after a change to either the rotation or bounds of the ComoundView.
     */
    private void updateAllViews(double rotationDelta) {
        for (int i = 0; i < this.views.length; i++) {
            float x = this.childMutableData.getXValueF(i*2);
            float y = this.childMutableData.getYValueF(i*2);
            float w = this.childMutableData.getXValueF(i*2+1) - x;
            float h = this.childMutableData.getYValueF(i*2+1) - y;

            this.highlighters[i].setBounds(new Rectangle2D.Float(x, y, w, h));
            // The origin is moved to the child's new centre before rotating. The cached state then
            // gains the same rotation delta as the group.
            this.states[i].setOrigin(x+w/2.0f, y+h/2.0f);
            this.states[i].rotateByRadians(rotationDelta);
            this.highlighters[i].setSpatialState(this.states[i]);
        }
    }


    public GfxArray getData() {
        return this.childMutableData;
    }


    public G2DMutableView getView() {
        // The first child stands in for the whole group.
        return this.views[0];
    }


    public int getBottomBoundary(int pos) {
        return 0;
    }


    public int getLeftBoundary(int pos) {
        return 0;
    }


    public int getRightBoundary(int pos) {
        return 0;
    }


    public int getTopBoundary(int pos) {
        return 0;
    }


    public Rectangle[] intersect(int left, int top, int right, int bottom) {
        return null;
    }


    public boolean isInsideHighlight(Point pt) {
        return contains(pt);
    }
}
