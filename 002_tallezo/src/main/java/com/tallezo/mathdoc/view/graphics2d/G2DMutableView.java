package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;

import java.awt.geom.AffineTransform;

/**
 * Pending changes to the transform, data and spatial state stay on the view until commit writes
 * them to the model. G2DLineView follows a pin only if the pin implements this interface; it
 * registers through addViewUpdateListener and receives viewUpdated and viewDeleted.
 */
public interface G2DMutableView extends G2DView {

    /**
     *  Set or clear the pending transform for the view.
     */
    public void setPendingTransform(AffineTransform pendingTransform);

    /**
     * This method allows persistent changes to be
     * made to the graphics data that describes the
     * geometry of the object.  If the object is
     * transformed through a call to the <code>setPendingTransform</code>
     * method, for example, the change can be described through
     * this method (in terms of changes to the gdata).  Calling
     * <code>commit</code> will cause these changes to be persisted
     * to the Model.
     *
     * @param data the new gdata for the view.
     */
    public void setPendingData(GfxMutableArray data);

    /**
     * This method allows persistent changes to be
     * made to the spatial state of the object.  If the object is
     * transformed through a call to the <code>setPendingTransform</code>
     * method, for example, the change can be described through
     * this method (in terms of changes to the <code>G2DSpatialState</code>).
     * Calling
     * <code>commit</code> will cause these changes to be persisted
     * to the Model.
     *
     * @param spatialState the new spatial state for the view.
     */
    public void setPendingSpatialState(G2DSpatialState spatialState);

    /**
     *  Get the pending transform for this view.
     */
    public AffineTransform getPendingTransform();

    /**
     * Get the gdata that describes the geometry of the view.
     * @return the pending graphics data
     */
    public GfxMutableArray getPendingData();

    /**
     * Get pending state for the view
     *
     * @return a G2DSpatialState object initialized with the current pending state of this view
     */
    public G2DSpatialState getPendingSpatialState();

    /**
     * Persist the pending data or tranform to the model.
     *
     * @throws WmiNoWriteAccessException
     */
    public void commit() throws WmiNoWriteAccessException;

    /**
     * Subscribe to update notifications from this view
     *
     * @param listener  a G2DViewUpdateListener instance to be notified when this view changes
     */
    public void addViewUpdateListener(G2DViewUpdateListener listener);

    /**
     * Unsubscribe from update notifications from this view
     * @param listener a G2DViewUpdateListener instance to unsubscribe from events
     */
    public void removeViewUpdateListener(G2DViewUpdateListener listener);
}
