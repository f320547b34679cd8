package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DDataModel;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Leaf view whose data, transform and spatial state are edited as pending values and written to
 * the model by commit. Every setter notifies update listeners.
 */
public abstract class G2DAbstractMutableView extends G2DAbstractView implements G2DMutableView {

    public G2DAbstractMutableView(WmiModel model, WmiMathDocumentView docView, WmiCompositeView parentView) {
        super(model, docView, parentView);
    }


    public G2DAbstractMutableView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }


    /**
     * Get the AffineTransform that relates this view to it's parent.
     *
     * @return the relative AffineTransform
     */
    public AffineTransform getPendingTransform() {
        return transform;
    }


    /**
     * Sets the relative transform for this view.
     *
     * @param transform the relative transform.
     */
    public void setPendingTransform(AffineTransform transform) {
        this.transform = transform;
        this.notifyViewUpdated();
    }


    /**
     * Get the pending graphics data of this G2DMutableView.
     *
     * @return the pending GfxMutableArray.
     */
    public GfxMutableArray getPendingData() {
        // If gdata is not mutable, edits to the returned array should be passed back through
        // setPendingData, which also clears the cached bounds.
        if (gdata instanceof GfxMutableArray) {
            return (GfxMutableArray) gdata;
        } else {
            return GfxArrayFactory.createMutableInstance(gdata);
        }
    }


    /**
     * Sets the graphics data of this G2DMutableView.
     *
     * @param gdata the pending GfxMutableArray.
     */
    public void setPendingData(GfxMutableArray gdata) {
        this.gdata = gdata;
        // Dropping the cached bounds makes getBounds2D recompute them from the new data.
        this.bounds2d = null;
        this.notifyViewUpdated();
    }


    /**
     * Get the pending bounds of the view (in object coordinates), computing
     * them from the pending graphics data if they are not cached.
     *
     * @return the Rectangle2D that represents the bounds of this G2DView in object-space.
     */
    public Rectangle2D getBounds2D() {
        if (bounds2d == null) {
            bounds2d = updatePendingBounds(gdata);
        }

        return bounds2d;
    }


    /**
     * Updates the view bounds to contain the specified graphics array. This instance data is cached instance data
     * and should not be changed, unless the view is committed to the model.
     *
     * @param data the graphics data.
     *
     * @return the Rectangle2D that represents the bounds of this G2DView.
     */
    protected abstract Rectangle2D updatePendingBounds(GfxArray data);


    /**
     * Gets the <b>editable</b> spatial state instance for this G2DView.
     *
     * @return the G2DSpatialState for this G2DView.
     */
    public G2DSpatialState getPendingSpatialState() {
        // A new G2DSpatialState is built on each call. Changes take effect only when passed to
        // setPendingSpatialState.
        return new G2DSpatialState(spatial);
    }


    /**
     * Sets the spatial state for this G2DView.
     *
     * @param newState the new spatial state for this G2DView.
     */
    public void setPendingSpatialState(G2DSpatialState newState) {
        spatial = newState;
        transform = spatial.getTransform();

        // any new information should be sent out to our listeners (parent views)
        notifyViewUpdated();
    }


    /**
     * Commits all changes made to the view's pending state, and updates the
     * model with the changes.
     *
     * @throws WmiNoWriteAccessException
     */
    public void commit() throws WmiNoWriteAccessException {
        G2DDataModel model = (G2DDataModel) getModel();
        // The model receives its own G2DSpatialState instance, separate from the view's pending
        // one.
        model.setSpatialState(new G2DSpatialState(spatial));

        if (gdata instanceof GfxMutableArray) {
            // A mutable array is converted with commitToArray before it is stored in the model.
            model.setDataArray(((GfxMutableArray) gdata).commitToArray());
        }else {
            model.setDataArray(gdata);
        }
    }


    /**
     * Moves the spatialState such that the origin is at the center of the current bounds.
     */
    public void centerSpatialOriginInBounds() {
        // Bounds of (10, 20, 40, 60) give an origin of (30, 50).
        G2DSpatialState ss = getPendingSpatialState();
        Rectangle2D bounds = getBounds2D();
        ss.setOrigin(bounds.getCenterX(), bounds.getCenterY());

        setPendingSpatialState(ss);
    }
}
