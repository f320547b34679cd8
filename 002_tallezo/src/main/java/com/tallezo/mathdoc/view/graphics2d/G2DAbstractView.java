package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeKeys;
import com.tallezo.mathdoc.model.graphics2d.G2DDataModel;
import com.tallezo.mathdoc.model.graphics2d.G2DModel;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.view.WmiAggregateSelection;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiGenericView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Base leaf view for 2D graphics. It holds the model's graphics state, data array, transform and
 * bounds, and draws its contents inside that state.
 */
public abstract class G2DAbstractView
    extends WmiGenericView
    implements G2DView {

    protected G2DGraphicsState gstate;
    protected GfxArray gdata;
    protected AffineTransform transform;
    protected Rectangle2D bounds2d;

    protected G2DSpatialState spatial;

    private int highlight;
    
    private Set updateListeners;


    public G2DAbstractView(WmiModel model, WmiMathDocumentView docView,
                WmiCompositeView parentView) {

        super(model, docView, parentView);
    }


    public G2DAbstractView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }


    /**
     * Without a gstate the transform is not applied, so the contents draw in the parent's space.
     */
    public void draw(Graphics g, WmiRenderPath rp, Rectangle clip) {
        Graphics2D g2d = (Graphics2D) g;
        Stroke oldStroke = g2d.getStroke();

        // if the view is highlighted, we need to get the highlight
        // color from the view and apply it to the graphics context
        // immediately, so that it may modify any gstate information
        // set in the view.
        if (highlight != 0 && gstate != null) {
            gstate.copyHighlightStateIntoGraphics(g2d, highlight, getDocumentView());
        }

        // Apply the graphics state to the contents of this flow view,
        // if one was allocated.
        if (gstate != null) {
            gstate.saveState(g2d);

            // apply the relative transform for this view
            if (transform != null) {
                g2d.transform(transform);
            }

            // The highlight is drawn before the contents, so it lies beneath them, unlike the
            // composite view, which draws it last.
            if (highlight != 0) {
                drawHighlight(g2d, highlight, gstate);
            }

            drawContents(g2d, gstate);

            gstate.restoreState(g2d);
        }
        else {
            if (highlight != 0) {
                drawHighlight(g2d, highlight, gstate);
            }

            drawContents(g2d, gstate);
        }

        // we only care to restore the stroke if we had to change
        // something to get a highlight drawn
        if (highlight != 0) {
            g2d.setStroke(oldStroke);
        }
    }


    abstract protected void drawHighlight(Graphics2D g2d, int highlight, G2DGraphicsState gstate);


    /**
     * drawContents
     *
     * @param g2d Graphics2D
     * @param gstate G2DGraphicsState
     */
    abstract public void drawContents(Graphics2D g2d, G2DGraphicsState gstate);


    /**
     * Get the AffineTransform that relates this view to it's parent.
     *
     * @return the relative AffineTransform
     */
    public AffineTransform getTransform() {
        return transform;
    }


    /**
     * Get the Rectangle2D that represents the bounds of this G2DView
     *
     * @return the Rectangle2D
     */
    public Rectangle2D getBounds2D() {
        // Null until updateView or a subclass sets it.
        return bounds2d;
    }


    /**
     * Get the Rectangle that represents the bounds of this G2DView
     *
     * @return the Rectangle
     */
    public final Rectangle getBounds() {
        return getBounds2D().getBounds();
    }


    /**
     * Adds a G2DViewUpdateListener to this G2DView instance.
     *
     * @param listener the G2DViewUpdateListener to add.
     */
    public void addViewUpdateListener(G2DViewUpdateListener listener) {
        // The listener set is created on first use. A HashSet ignores duplicate registrations and
        // gives no fixed notification order.
        if (updateListeners == null) {
            updateListeners = new HashSet();
        }
        
        updateListeners.add(listener);
    }


    /**
     * Removes a G2DViewUpdatedListener to this G2DView instance.
     *
     * @param listener the G2DViewUpdateListener to remove.
     */
    public void removeViewUpdateListener(G2DViewUpdateListener listener) {
        if (updateListeners != null) {
            updateListeners.remove(listener);
        }
    }
    
    
    /**
     * Notify this View that the associated model has been deleted. This
     * will in turn notify any listeners who need to know about the
     * delete.
     * 
     * @throws WmiNoWriteAccessException 
     */
    public void notifyViewDeleted() throws WmiNoWriteAccessException {
        if (updateListeners != null) {
            Iterator listenerIt = updateListeners.iterator();
            while (listenerIt.hasNext()) {
                G2DViewUpdateListener listener = (G2DViewUpdateListener) listenerIt.next();
                listener.viewDeleted(this);
            }            
        }
    }

    /**
     * Allows this view to notify any listeners (typically parent views)
     * that the view contents have changed.
     */
    protected void notifyViewUpdated() {
        // Listeners are called first, and then a G2DCanvasView parent is told that the hierarchy
        // changed.
        if (updateListeners != null) {
            Iterator listenerIt = updateListeners.iterator();
            while (listenerIt.hasNext()) {
                G2DViewUpdateListener listener = (G2DViewUpdateListener) listenerIt.next();
                listener.viewUpdated(this);
            }
        }
        
        // Alert the parent that it's hierarchy has been modified, if the
        // parent is a G2DCanvasView.
        WmiCompositeView view = this.getParentView();
        if (view instanceof G2DCanvasView) {
            ((G2DCanvasView)view).notifyViewHierarchyChanged(this);
        }
    }


    /**
     * Adds the specified bits to the highlight state of this G2DView.
     *
     * @param state the highlight state bits to set.
     */
    public void setHighlightState(int state) {
        // Any non-zero highlight value makes draw() render a highlight.
        highlight |= state;
    }


    public void clearHighlightState(int state) {
        highlight &= (~state);
    }


    public void updateView() throws WmiNoReadAccessException {
        G2DModel model = (G2DModel) getModel();

        this.gstate = createCompatibleGraphicsState(model);

        // gdata is replaced only for G2DDataModel instances; other models keep the previous data.
        if (model instanceof G2DDataModel) {
            G2DDataModel dataModel = (G2DDataModel) model;
            this.gdata = dataModel.getDataArrayForRead();
        }

        this.spatial =
                (G2DSpatialState) model.getAttributesForRead().getAttribute(G2DAttributeKeys.SPATIAL_STATE_KEY);
        // The model must carry a SPATIAL_STATE_KEY attribute, because its transform is read
        // unconditionally.
        this.transform = spatial.getTransform();
        this.bounds2d = model.getBounds2D();
        super.updateView();

        // Listeners are notified after the superclass update, so they see the newly read state.
        this.notifyViewUpdated();
    }


    protected G2DGraphicsState createCompatibleGraphicsState(G2DModel model)
        throws WmiNoReadAccessException {

        G2DGraphicsState gstate = G2DGraphicsStateFactory.getInstance().readAttributesFromModel(model);

        return gstate;
    }


    public WmiPositionedView getChildView(Point p) {
        return super.getChildView(p);
    }


    public G2DView getChildView2D(Point2D point) {
        // Leaf view: the search ends here. The composite caller has already checked contains
        // before recursing.
        return this;
    }


    /**
     * This view has no child views, so no intersecting child views are found.
     * @return always false
     */
    public boolean getIntersectingChildViews(Shape shape,
                                             WmiAggregateSelection selAgg, int mode) {
        return false;
    }


    public WmiPositionedView getNearestChildView(Point p) {
        return super.getNearestChildView(p);
    }


    public WmiPositionedView getViewForNavigation(int direction, Point p) {
        return super.getViewForNavigation(direction, p);
    }


    /**
     * Has no effect on this view.
     */
    public void setBaseline(int baseline) {
    }


    public void addNavigationLinks() {
        super.addNavigationLinks();
    }


    public void setNextView(WmiPositionedView view,
                            int layoutPropagationDirection) {
        super.setNextView(view, layoutPropagationDirection);
    }


    public int getHorizontalOffset() {
        return super.getHorizontalOffset();
    }


    public int getVerticalOffset() {
        return super.getVerticalOffset();
    }


    public Dimension getSize() {
        return super.getSize();
    }


    public int getWidth() {
        return super.getWidth();
    }


    public int getHeight() {
        return super.getHeight();
    }


    public void setHorizontalOffset(int horizontalOffset) {
        super.setHorizontalOffset(horizontalOffset);
    }


    public void setVerticalOffset(int verticalOffset) {
        super.setVerticalOffset(verticalOffset);
    }


    public void setWidth(int width) {
        super.setWidth(width);
    }


    public void setHeight(int height) {
        super.setHeight(height);
    }

}
