/*
 * Keeps a drawing container's data array and size-anchor flags under a pending-edit scheme.
 * Setters take the write lock and change only the pending copy. Reads take the read lock and
 * prefer the pending copy's data while it is in use. update copies the pending array back before
 * the superclass update runs. Bounds come from the first two points of the data array, read as
 * position and size.
 */
package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.graphics.GfxArray;

import java.awt.geom.Rectangle2D;

/**
 * A container of a drawing that holds document content (text or math). Its data array holds its
 * position (value 0) and size (value 1); its attributes say whether the width and height are
 * fixed.
 */
public class G2DDrawingContainerModel extends G2DAbstractCompositeModel {

    public static final WmiModelTag DRAWING_CONTAINER = new WmiModelTag("Drawing-Container") {};

    private GfxArray gdata = null;

    public G2DDrawingContainerModel(WmiMathDocumentModel doc, GfxArray data) {
        super(doc);
        this.gdata = data;
        // The constructor replaces the attribute set with a G2DDrawingContainerAttributeSet.
        // anchorSize and getSpatialStateForRead cast to that set type and rely on this.
        this.attributes = createCompatibleAttributeSet();
    }

    public WmiModelTag getTag() {
        return DRAWING_CONTAINER;
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new G2DDrawingContainerAttributeSet();
    }

    public GfxArray getDataArrayForRead() throws WmiNoReadAccessException {
        this.verifyReadLock();
        GfxArray data = this.gdata;
        // The pending array is used only while usePending() is true and the pending copy has been
        // given an array. If that array is null, the committed array is returned.
        if (this.usePending() && ((G2DDrawingContainerModel) this.pending).gdata != null) {
            data = ((G2DDrawingContainerModel) this.pending).gdata;
        }
        return data;
    }

    public void setDataArray(GfxArray array) throws WmiNoWriteAccessException {
        this.verifyWriteLock();
        // The new array is stored only on the pending copy. The committed gdata keeps its old
        // value until update runs.
        this.createPendingModel();
        if (this.pending != null) {
            ((G2DDrawingContainerModel) this.pending).gdata = array;
        }
    }

    public void update(String undoName) throws WmiNoUpdateAccessException {
        if (this.pending != null) {
            // The committed array is taken over from the pending copy before super.update, so it
            // is already current when the superclass completes the update.
            this.gdata = ((G2DDrawingContainerModel) this.pending).gdata;
        }
        super.update(undoName);
    }

    /**
     * Position and size from the data array, null without data.
     */
    public Rectangle2D getBounds2D() throws WmiNoReadAccessException {
        GfxArray data = this.getDataArrayForRead();
        // Point 0 gives the position and point 1 gives the size. For example, points (10, 20) and
        // (100, 50) give a rectangle at x 10, y 20 with width 100 and height 50.
        return (data != null) ? new Rectangle2D.Float(data.getXValueF(0), data.getYValueF(0),
                                                      data.getXValueF(1), data.getYValueF(1)) : null;
    }

    public G2DSpatialState getSpatialStateForRead() throws WmiNoReadAccessException {
        return ((G2DDefaultAttributeSet) this.getAttributesForRead()).getSpatialState();
    }

    public void setSpatialState(G2DSpatialState state) throws WmiNoWriteAccessException {
        this.prepareForAttributeAddition();
        G2DDrawingContainerModel pendingModel = (G2DDrawingContainerModel) this.pending;
        if (pendingModel != null && pendingModel.attributes != null) {
            ((G2DDefaultAttributeSet) pendingModel.attributes).setSpatialState(state);
        }
    }

    /**
     * Fixes (or frees) the width and the height of the container to its current size.
     */
    public void anchorSize(boolean fixedWidth, boolean fixedHeight) throws WmiNoWriteAccessException {
        this.prepareForAttributeAddition();
        G2DDrawingContainerModel pendingModel = (G2DDrawingContainerModel) this.pending;
        if (pendingModel != null && pendingModel.attributes != null) {
            // The flags are written to the pending copy's attribute set, so isFixedWidth and
            // isFixedHeight on the committed set do not change until update runs.
            G2DDrawingContainerAttributeSet attrs = (G2DDrawingContainerAttributeSet) pendingModel.attributes;
            attrs.fixedWidth = fixedWidth;
            attrs.fixedHeight = fixedHeight;
        }
    }

    /**
     * The drawing attributes of the container and whether its width and height are fixed.
     */
    public static class G2DDrawingContainerAttributeSet extends G2DDefaultAttributeSet {

        private boolean fixedWidth = false;
        private boolean fixedHeight = false;

        public boolean isFixedWidth() {
            return fixedWidth;
        }

        public boolean isFixedHeight() {
            return fixedHeight;
        }

        public void addAttributes(WmiAttributeSet sourceSet) {
            super.addAttributes(sourceSet);
            // Flags are copied only from another container set. Merging in a plain default set
            // changes the inherited attributes but keeps this set's flags.
            if (sourceSet instanceof G2DDrawingContainerAttributeSet) {
                this.fixedWidth = ((G2DDrawingContainerAttributeSet) sourceSet).fixedWidth;
                this.fixedHeight = ((G2DDrawingContainerAttributeSet) sourceSet).fixedHeight;
            }
        }
    }
}
