/*
 * Draws a polyline whose first and last points can be attached to pin views, and keeps those
 * endpoints on the pins' outlines while the pins move or are deleted. updateView reads the pin
 * models and arrowheads from the line attributes. layoutView turns the pin models into views and
 * registers the inner listener on mutable pins. layoutEndpoints then writes each pinned end point
 * into gdata, and updatePrimitive rebuilds the shape and places the arrowheads. An endpoint is
 * found by mapping its neighbouring point into screen space with the pending spatial state,
 * intersecting it with the pin, and mapping the result back. Bounds that leave out pinned points
 * are cached in cachedNoPinBounds, which the pin setters, setPendingData, updateView and pin
 * deletion reset.
 */
package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingContext;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DArrowhead;
import com.tallezo.mathdoc.model.graphics2d.G2DArrowheadAttributes;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeKeys;
import com.tallezo.mathdoc.model.graphics2d.G2DDataModel;
import com.tallezo.mathdoc.model.graphics2d.G2DLineAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DLineModel;
import com.tallezo.mathdoc.model.graphics2d.G2DModel;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DDrawingPrimitive;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DPrimitiveFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class G2DLineView extends G2DPrimitiveView {

    // This view will be responsible for monitoring the
    // pin's on either end of the line (if any exist),
    // updating the geometry as necessary, and adjusting
    // itself if a pin is deleted.

    private G2DModel startPinModel = null, endPinModel = null;
    /**
     * Null means either no pin on that end or a pin model that layoutView has not yet resolved to
     * a view.
     */
    private G2DBoundaryView startPinView = null, endPinView = null;
    /**
     * One listener instance serves both pins; it tells which end moved by comparing the notifying
     * view with startPinView and endPinView.
     */
    private G2DViewUpdateListener listener = new LinePinUpdateListener();

    /**
     * Each arrowhead's attributes and view are set together in updateView and are both null when
     * that end has no arrowhead.
     */
    private G2DArrowheadAttributes startArrowAttrs;
    private G2DPrimitiveView startArrowView;
    private G2DArrowheadAttributes endArrowAttrs;
    private G2DPrimitiveView endArrowView;

    /**
     * Cache for getBoundsWithoutPins; null means it must be recomputed on the next call.
     */
    private transient Rectangle2D cachedNoPinBounds = null;

    /**
     * Constructor.
     *
     * @param model The model to associate with this view.
     */
    public G2DLineView(WmiModel model, WmiMathDocumentView documentView) {
        // Lines default to a polyline primitive.
        this(model, documentView, G2DPrimitiveFactory.getInstance().createPrimitive(documentView, null, G2DPrimitiveFactory.POLYLINE));
    }

    public G2DLineView(WmiModel model, WmiMathDocumentView documentView, G2DDrawingPrimitive primitive) {
        super(model, documentView, primitive);
    }

    /**
     * The line is drawn first and the arrowheads after it, so they sit on top; white is the paint
     * used when an arrowhead is not drawn in the line's colour.
     */
    public void drawContents(Graphics2D g, G2DGraphicsState defaultStyle) {
        // The arrowheads are drawn on top of the line.
        super.drawContents(g, defaultStyle);
        
        if (this.startArrowView != null) {
            drawArrowView(g, this.startArrowView, this.startArrowAttrs, defaultStyle, Color.WHITE);
        }
        if (this.endArrowView != null) {
            drawArrowView(g, this.endArrowView, this.endArrowAttrs, defaultStyle, Color.WHITE);
        }
    }

    /**
     * @inheritDoc
     */
    public void setPendingData(GfxMutableArray data) {
        // gdata must be replaced before layoutEndpoints so the pinned ends are written into the
        // new data. Because data is already mutable, layoutEndpoints edits that same object, and
        // super then receives the snapped points.
        this.gdata = data;

        this.layoutEndpoints();
        super.setPendingData(data);

        // If the endpoints have moved, the bounds could have changed.
        this.cachedNoPinBounds = null;
    }

    /**
     * The fill is drawn before the outline. In each pass the paint is either the arrow view's
     * outline state from defaultStyle, when the attributes ask for colour, or defaultColor.
     */
    public static void drawArrowView(Graphics2D g, G2DPrimitiveView arrowView, G2DArrowheadAttributes attribs, G2DGraphicsState defaultStyle, Paint defaultColor) {
        // Apply the arrowhead's spatial transform while drawing, then restore the original one.
        G2DSpatialState spatial = arrowView.getPendingSpatialState();
        AffineTransform initialAT = g.getTransform();

        if (spatial != null) {
            g.transform(spatial.getTransform());
        }

        if (attribs.shouldFill()) {
            if (attribs.shouldFillUsingColor()) {
                defaultStyle.copyOutlineStateIntoGraphics(arrowView, g);
            } else {
                g.setPaint(defaultColor);
            }
            arrowView.drawFill(g);
        }

        if (attribs.shouldOutline()) {
            if (attribs.shouldOutlineUsingColor()) {
                defaultStyle.copyOutlineStateIntoGraphics(arrowView, g);
            } else {
                g.setPaint(defaultColor);
            }
            arrowView.drawOutline(g);
        }

        // Restoring the transform stops the arrowhead's translation and rotation from shifting
        // whatever is drawn next with g.
        g.setTransform(initialAT);
    }

    /**
     * Uses the pin-free bounds, so end points sitting on a pin's edge do not widen the line's
     * bounds. The transform argument is applied only when the line is rotated; otherwise the
     * integer bounds of the unrotated shape are returned.
     */
    public java.awt.geom.Rectangle2D getTransformedBounds(AffineTransform transform) {
        Shape s = this.getBoundsWithoutPins();
        if (this.spatial.getRotationRadians() != 0) {
            AffineTransform spatialXform = this.spatial.getTransform();
            if (transform != null) {
                // concatenate changes its receiver, so it works on a copy of the spatial
                // transform.
                spatialXform = new AffineTransform(spatialXform);
                spatialXform.concatenate(transform);
            }
            s = spatialXform.createTransformedShape(s);
        }
        return s.getBounds();
    }

    @Override
    public void updateView() throws WmiNoReadAccessException {
        super.updateView();

        G2DLineAttributeSet attrs = (G2DLineAttributeSet)((G2DLineModel)this.getModel()).getAttributesForRead();

        this.startPinModel = attrs.getStartPin();
        // Views are cleared so that layoutView resolves them again from the freshly read pin
        // models.
        this.startPinView = null;
        this.endPinModel = attrs.getEndPin();
        this.endPinView = null;

        G2DArrowhead arrowHead = attrs.getStartArrowhead();
        G2DDrawingContext drawingContext = this.getDocumentView().getDrawingContext();
        if (arrowHead != null) {
            // The arrowhead view is sized from the line thickness.
            this.startArrowView = drawingContext.createArrowheadView(arrowHead, attrs.getLineThickness());
            this.startArrowAttrs = arrowHead.getAttributes();
        } else {
            this.startArrowView = null;
            this.startArrowAttrs = null;
        }

        arrowHead = attrs.getEndArrowhead();
        if (arrowHead != null) {
            this.endArrowView = drawingContext.createArrowheadView(arrowHead, attrs.getLineThickness());
            this.endArrowAttrs = arrowHead.getAttributes();
        } else {
            this.endArrowView = null;
            this.endArrowAttrs = null;
        }

        // The new arrowheads are positioned against the current points straight away, without
        // waiting for a layout.
        this.updateArrows();

        // If the endpoints have moved, the bounds could have changed.
        this.cachedNoPinBounds = null;
    }

    protected void updatePrimitive() {
        // Whenever the geometry is rebuilt, the arrowheads are moved to the new first and last
        // segments.
        super.updatePrimitive();

        this.updateArrows();
    }

    public void layoutView() throws WmiNoReadAccessException {
        // Pin resolution and endpoint layout run only when the layout is invalid and gdata exists;
        // super.layoutView runs in every case.
        if (!this.isLayoutValid()) {
            // Resolve the pin views from the pin models if they haven't been found yet.
            if (this.gdata != null) {
                if (this.startPinModel != null && this.startPinView == null) {
                    G2DBoundaryView pinView = (G2DBoundaryView)WmiViewUtil.modelToView(this.getDocumentView(), this.startPinModel, 0);

                    // Passing false as transient_ registers the listener without highlighting the
                    // pin.
                    this.assignStartPin(pinView, false);

                    // layoutEndpoints writes into gdata, so it has to be mutable beforehand.
                    if (!(this.gdata instanceof GfxMutableArray)) {
                        this.gdata = GfxArrayFactory.createMutableInstance(this.gdata);
                    }
                }

                if (this.endPinModel != null && this.endPinView == null) {
                    G2DBoundaryView pinView = (G2DBoundaryView)WmiViewUtil.modelToView(this.getDocumentView(), this.endPinModel, 0);

                    this.assignEndPin(pinView, false);

                    if (!(this.gdata instanceof GfxMutableArray)) {
                        this.gdata = GfxArrayFactory.createMutableInstance(this.gdata);
                    }
                }

                // Endpoints are snapped only after both pins are resolved, so each end can use the
                // other's updated position where needed.
                this.layoutEndpoints();
                this.updatePrimitive();
            }
        }
        super.layoutView();
    }

    public void commit() throws WmiNoWriteAccessException {
        // After super commits the geometry, the pin links are stored as models; a detached end
        // stores null, which removes any earlier link.
        super.commit();

        // Persist our references to our pins.

        G2DDataModel mdl = (G2DDataModel)this.getModel();
        mdl.addAttribute(G2DAttributeKeys.LINE_START_PIN_KEY, this.startPinView != null ? this.startPinView.getModel() : null);
        mdl.addAttribute(G2DAttributeKeys.LINE_END_PIN_KEY, this.endPinView != null ? this.endPinView.getModel() : null);

        // Ensure that we're not highlighting our pins anymore.
        if (this.startPinView != null) {
            this.startPinView.clearHighlightState(HIGHLIGHT_PIN);
        }

        if (this.endPinView != null) {
            this.endPinView.clearHighlightState(HIGHLIGHT_PIN);
        }
    }

    private void updateArrows() {
        // Arrowheads can only be placed once gdata exists.
        if (this.gdata != null) {
            if (this.startArrowView != null) {
                this.updateStartArrowView();
            }

            if (this.endArrowView != null) {
                this.updateEndArrowView();
            }
        }
    }

    private void updateStartArrowView() {
        // The start arrowhead sits on point 0 and is aimed at point 1.
        float pt1x = this.gdata.getXValueF(0);
        float pt1y = this.gdata.getYValueF(0);
        float pt2x = this.gdata.getXValueF(1);
        float pt2y = this.gdata.getYValueF(1);
        this.updateArrowView(this.startArrowView, this.startArrowAttrs, pt1x, pt1y, pt2x, pt2y);
    }

    private void updateEndArrowView() {
        int count = this.gdata.getValueCount(0);
        // At least two points are needed to give the end arrowhead a direction; it sits on the
        // last point and aims at the one before it.
        if (count > 1) {
            float pt1x = this.gdata.getXValueF(count - 1);
            float pt1y = this.gdata.getYValueF(count - 1);
            float pt2x = this.gdata.getXValueF(count - 2);
            float pt2y = this.gdata.getYValueF(count - 2);
            this.updateArrowView(this.endArrowView, this.endArrowAttrs, pt1x, pt1y, pt2x, pt2y);
        }
    }

    /**
     * Places the arrowhead at (translateX, translateY). Rotating by atan2(dy, dx) − π/2 turns the
     * arrowhead's local +y axis toward the target. Example: from (0,0) toward (10,0), atan2 is 0,
     * so r = −π/2 and +y, at angle π/2, ends up at angle 0, pointing along the line.
     */
    private void updateArrowView(G2DAbstractMutableView arrowView, G2DArrowheadAttributes attribs, float translateX, float translateY, float targetX, float targetY) {
        G2DSpatialState arrowSpatial = new G2DSpatialState();
        arrowSpatial.setTranslation(translateX, translateY);
        if (attribs.shouldRotate()) {
            double dx = targetX - translateX ;
            double dy = targetY - translateY ;
            double r = Math.atan2(dy, dx) - (Math.PI / 2);
            arrowSpatial.setRotationRadians(r);
        }
        arrowView.setPendingSpatialState(arrowSpatial);
    }

    /**
     * Invoke this method to register the start pin view as well as to add and remove
     * listeners.  Only mutable views are listened to.
     *
     * @param pinView <code>G2DBoundaryView</code> that acts as the pin for our line.
     * @param transient_ whether the pin highlight state should be updated
     */
    private void assignStartPin(G2DBoundaryView pinView, boolean transient_) {
        // The listener is removed from the old start pin only when the pin really changes and the
        // end pin is not the same view, because the shared listener still serves the end pin. The
        // highlight is touched only for transient (interactive) assignments.
        if (this.startPinView instanceof G2DMutableView && pinView != this.startPinView && this.endPinView != this.startPinView) {
            ((G2DMutableView)this.startPinView).removeViewUpdateListener(this.listener);
            if (transient_) {
                this.startPinView.clearHighlightState(HIGHLIGHT_PIN);
            }
        }

        this.startPinView = pinView;

        if (this.startPinView instanceof G2DMutableView) {
            ((G2DMutableView)this.startPinView).addViewUpdateListener(this.listener);
            if (transient_) {
                this.startPinView.setHighlightState(HIGHLIGHT_PIN);
            }
        }
    }

    private void assignEndPin(G2DBoundaryView pinView, boolean transient_) {
        // Closed data never accepts an end pin, and endPinView is left as it was.
        if (this.gdata.isClosed()) {
            // do nothing.
        } else {
            if (this.endPinView instanceof G2DMutableView && pinView != this.endPinView) {
                // When both ends share one pin view, the listener stays registered for the start
                // pin.
                if (this.endPinView != this.startPinView) {
                    ((G2DMutableView)this.endPinView).removeViewUpdateListener(this.listener);
                }
                if (transient_) {
                    this.endPinView.clearHighlightState(HIGHLIGHT_PIN);
                }
            }

            this.endPinView = pinView;

            if (this.endPinView instanceof G2DMutableView) {
                ((G2DMutableView)this.endPinView).addViewUpdateListener(this.listener);
                if (transient_) {
                    this.endPinView.setHighlightState(HIGHLIGHT_PIN);
                }
            }
        }
    }

    private void layoutEndpoints() {
        // Start first, then end; each writes only its own point.
        this.layoutStartPin();
        this.layoutEndPin();
    }

    private void layoutStartPin() {
        if (this.startPinView != null) {
            // The array is made mutable before point 0 is overwritten with the pin position.
            if (!(this.gdata instanceof GfxMutableArray)) {
                this.gdata = GfxArrayFactory.createMutableInstance(this.gdata);
            }

            GfxMutableArray values = (GfxMutableArray)this.gdata;

            Point2D pt = this.getPendingStartPinPosition();
            values.setValue2D(0, pt.getX(), pt.getY());
        }
    }

    private void layoutEndPin() {
        // In closed data the last point is never pinned.
        if (this.endPinView != null && !this.gdata.isClosed()) {
            if (!(this.gdata instanceof GfxMutableArray)) {
                this.gdata = GfxArrayFactory.createMutableInstance(this.gdata);
            }

            GfxMutableArray values = (GfxMutableArray)this.gdata;

            Point2D pt = this.getPendingEndPinPosition();
            // The end pin always owns the last point of the first data series.
            values.setValue2D(values.getValueCount(0) - 1, pt.getX(), pt.getY());
        }
    }
    
    public void setPendingStartPin(G2DBoundaryView pin) {
        // Order matters: the pin is registered, point 0 is snapped to it, the shape and arrows are
        // rebuilt, and only then are listeners notified. The pin model is kept so that layoutView
        // can resolve the pin again later.
        this.assignStartPin(pin, true);
        this.layoutStartPin();
        this.updatePrimitive();
        this.notifyViewUpdated();

        // If the endpoints have moved, the bounds could have changed.
        this.cachedNoPinBounds = null;

        this.startPinModel = pin != null ? (G2DModel)pin.getModel() : null;
    }

    public void setPendingEndPin(G2DBoundaryView pin) {
        this.assignEndPin(pin, true);
        this.layoutEndPin();
        this.updatePrimitive();
        this.notifyViewUpdated();

        // If the endpoints have moved, the bounds could have changed.
        this.cachedNoPinBounds = null;

        this.endPinModel = pin != null ? (G2DModel)pin.getModel() : null;
    }

    /**
     * Fallback endpoint: the centre of the view's rectangular bounds.
     */
    private Point2D getCenter(G2DView view) {
        // This function is used as a last resort.  It returns the center of the
        // rectangular bounds of the view.
        Rectangle2D bounds = view.getBounds2D();
        return new Point2D.Double(bounds.getCenterX(), bounds.getCenterY());
    }

    /**
     * Returns the start position in data coordinates. For a pinned start, point 1 is mapped into
     * screen space and the pin's edge toward it is found. If that fails, or the line has fewer
     * than two points, the pin's centre is used, and the result is then mapped back. An unpinned
     * start returns point 0 unchanged.
     */
    public Point2D getPendingStartPinPosition() {
        Point2D pt = null;
        if (this.startPinView != null) {
            G2DSpatialState gspace = this.getPendingSpatialState();
            // Intersect the pin with the segment towards the second point.
            if (this.gdata.getValueCount(0) > 1) {
                Point2D.Float nextPoint = new Point2D.Float(this.gdata.getXValueF(1),
                                                            this.gdata.getYValueF(1));
                gspace.transform(nextPoint, nextPoint);
                pt = this.startPinView.findIntersection(nextPoint);
            }
            if (pt == null) {
                // If we could not find an intersection, we'll just calculate it based on the bounds center.
                pt = this.getCenter(this.startPinView);
            }
            if (pt != null) {
                try {
                    // If the spatial transform cannot be inverted, the stack trace is printed and
                    // the point stays in screen coordinates.
                    gspace.inverseTransform(pt, pt);
                } catch (NoninvertibleTransformException e) {
                    e.printStackTrace();
                }
            }
        } else {
            pt = new Point2D.Float(this.gdata.getXValueF(0), this.gdata.getYValueF(0));
        }
        return pt;
    }

    public Point2D getPendingEndPinPosition() {
        Point2D pt;
        if (this.endPinView != null) {
            // Intersect the pin with the segment towards the second-to-last point.
            int idx = Math.max(0, this.gdata.getValueCount(0) - 2);
            Point2D.Float nextPoint = new Point2D.Float(this.gdata.getXValueF(idx), this.gdata.getYValueF(idx));
            G2DSpatialState gspace = this.getPendingSpatialState();
            gspace.transform(nextPoint, nextPoint);
            pt = this.endPinView.findIntersection(nextPoint);
            if (pt == null) {
                // If we could not find an intersection, we'll just calculate it based on the bounds center.
                pt = this.getCenter(this.endPinView);
            }
            if (pt != null) {
                try {
                    gspace.inverseTransform(pt, pt);
                } catch (NoninvertibleTransformException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // An unpinned end returns the current last point.
            pt = new Point2D.Float(this.gdata.getXValueF(this.gdata.getValueCount(0) - 1), this.gdata.getYValueF(this.gdata.getValueCount(0) - 1));
        }
        return pt;
    }

    public G2DView getPendingStartPin() {
        return this.startPinView;
    }

    public G2DView getPendingEndPin() {
        return this.endPinView;
    }

    /**
     * Get the bounds for this view, leaving out the points that are attached to pins.
     * If no point remains, a unit rectangle at the center of the view's bounds is returned.
     */
    public Rectangle2D getBoundsWithoutPins() {
        // Unpinned lines skip the cache and return the full bounds.
        Rectangle2D bounds;
        if (this.startPinView == null && this.endPinView == null) {
            return this.getBounds2D();
        }

        if (this.cachedNoPinBounds != null) {
            bounds = this.cachedNoPinBounds;
        } else {
            // Pinned ends are excluded from the scan. Example: 4 points with both ends pinned
            // gives start 1 and end 3, so only points 1 and 2 count. With 2 points, both pinned,
            // end − start is 0 and the fallback is used.
            int start = this.getPendingStartPin() != null ? 1 : 0;
            int end = this.gdata.getValueCount(0);
            if (this.getPendingEndPin() != null) {
                end -= 1;
            }

            if (end - start > 0) {
                // Large sentinels that any real coordinate replaces on the first comparison.
                float minX = 2.1474836E09F;
                float minY = 2.1474836E09F;
                float maxX = -2.1474836E09F;
                float maxY = -2.1474836E09F;

                for (int i = start; i < end; i++) {
                    float x = this.gdata.getXValueF(i);
                    float y = this.gdata.getYValueF(i);

                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }

                float width = maxX - minX;
                // Example: points (0,5) and (10,5) give a height of 0, which is raised to 1 so the
                // rectangle is not empty.
                if (width == 0) {
                    width = 1;
                }
                float height = maxY - minY;
                if (height == 0) {
                    height = 1;
                }
                // Zero-size dimensions are inflated to 1.
                bounds = this.cachedNoPinBounds = new Rectangle2D.Float(minX, minY, width, height);
            } else {
                Rectangle2D d2d = this.getBounds2D();
                // The unit rectangle's top-left corner, not its centre, is placed at the centre of
                // the full bounds.
                bounds = this.cachedNoPinBounds = new Rectangle2D.Double(d2d.getCenterX(), d2d.getCenterY(), 1, 1);
            }
        }

        return bounds;
    }

    /**
     * Listens to both pin views: a moved pin re-snaps the line's ends, and a deleted pin detaches
     * the line from it.
     */
    private class LinePinUpdateListener implements G2DViewUpdateListener {

        public void viewUpdated(G2DView view) {
            if (view == G2DLineView.this.startPinView) {
                // The other end is laid out as well because each endpoint is aimed at its
                // neighbouring point. In a two-point line the end's neighbour is point 0 itself,
                // which has just moved.
                G2DLineView.this.layoutStartPin();
                G2DLineView.this.layoutEndPin();
                G2DLineView.this.updatePrimitive();
            } else if (view == G2DLineView.this.endPinView) {
                G2DLineView.this.layoutEndPin();
                G2DLineView.this.layoutStartPin();
                G2DLineView.this.updatePrimitive();
            }
        }

        public void viewDeleted(G2DView view) throws WmiNoWriteAccessException {
            // Deleting a pin writes the null link and the current points straight to the model, so
            // the line keeps its last geometry without waiting for commit.
            G2DLineModel model = (G2DLineModel)G2DLineView.this.getModel();
            if (view == G2DLineView.this.startPinView) {
                // The field is cleared first so that the layout call below treats this end as
                // unpinned and leaves its point where it is.
                G2DLineView.this.startPinView = null;
                model.addAttribute(G2DAttributeKeys.LINE_START_PIN_KEY, null);
                if (G2DLineView.this.gdata instanceof GfxMutableArray) {
                    model.setDataArray(((GfxMutableArray)G2DLineView.this.gdata).commitToArray());
                }
                G2DLineView.this.layoutStartPin();
                G2DLineView.this.layoutEndPin();
                G2DLineView.this.updatePrimitive();
            } else if (view == G2DLineView.this.endPinView) {
                G2DLineView.this.endPinView = null;
                model.addAttribute(G2DAttributeKeys.LINE_END_PIN_KEY, null);
                if (G2DLineView.this.gdata instanceof GfxMutableArray) {
                    model.setDataArray(((GfxMutableArray)G2DLineView.this.gdata).commitToArray());
                }
                G2DLineView.this.layoutEndPin();
                G2DLineView.this.layoutStartPin();
                G2DLineView.this.updatePrimitive();
            }
            // Cleared on every deletion notice, even from a view that is no longer either pin.
            G2DLineView.this.cachedNoPinBounds = null;
        }
    }
}
