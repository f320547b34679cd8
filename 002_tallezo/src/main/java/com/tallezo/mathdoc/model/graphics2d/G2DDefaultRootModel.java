/*
 * Acts as the root of a 2D drawing, whose attributes live in a G2DCanvasAttributeSet created by
 * createCompatibleAttributeSet. Bounds come from an optional external peer and not from the
 * attributes. The spatial state is read from the current attributes and written into the pending
 * copy.
 */
package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Extends the shared composite model behaviour and marks itself with the DRAWING_ROOT tag.
 */
public class G2DDefaultRootModel extends G2DAbstractCompositeModel implements G2DCanvasModel {

    public static interface RootModelBoundPeer {

        public Rectangle2D getBounds2D();
    }
    /**
     * Transient, so it is not serialized with the model, and it stays null until setBoundPeer is
     * called.
     */
    private transient RootModelBoundPeer boundPeer;

    public G2DDefaultRootModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    public void setBoundPeer(RootModelBoundPeer peer) {
        this.boundPeer = peer;
    }

    public Rectangle2D getBounds2D() throws WmiNoReadAccessException {
        // The bounds of the drawing are determined by the bound peer, if any.
        return (this.boundPeer != null) ? this.boundPeer.getBounds2D() : null;
    }

    public WmiModelTag getTag() {
        return WmiModelTag.DRAWING_ROOT;
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new G2DCanvasAttributeSet();
    }

    public AffineTransform get2DTransformForRead() throws WmiNoReadAccessException {
        // Throws NullPointerException if no spatial state has been stored in the canvas
        // attributes.
        return ((G2DCanvasAttributeSet) this.getAttributesForRead()).getSpatialState().getTransform();
    }

    public void set2DTransform(AffineTransform rt) throws WmiNoWriteAccessException {
        // Not supported for the root model.
    }

    public G2DSpatialState getSpatialStateForRead() throws WmiNoReadAccessException {
        return ((G2DCanvasAttributeSet) this.getAttributesForRead()).getSpatialState();
    }

    /**
     * Calls prepareForAttributeAddition before reading pending. The state is written only when
     * pending and its attributes are both non-null; otherwise it is dropped without error.
     */
    public void setSpatialState(G2DSpatialState state) throws WmiNoWriteAccessException {
        this.prepareForAttributeAddition();
        G2DDefaultRootModel pendingModel = (G2DDefaultRootModel) this.pending;
        if (pendingModel != null && pendingModel.attributes != null) {
            ((G2DCanvasAttributeSet) pendingModel.attributes).setSpatialState(state);
        }
    }
}
