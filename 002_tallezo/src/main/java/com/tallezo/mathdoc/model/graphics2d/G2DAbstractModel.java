/*
 * Holds a 2D model's point data as a GfxArray in gdata and its affine transform in the attribute
 * set, with writes going to a pending model. setDataArray and set2DTransform store into the
 * pending copy. getDataArrayForRead returns the pending data when usePending reports true and that
 * data is non-null, and the committed gdata otherwise. update copies the pending data into gdata
 * before the parent update runs. To edit the data, call getDataArrayForWrite for a mutable copy,
 * change it, commit it, then pass the result to setDataArray.
 */
package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractModel;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiUndoableEdit;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;

import java.awt.geom.AffineTransform;

/**
 * A base class for basic 2D models.
 */
public abstract class G2DAbstractModel extends WmiAbstractModel implements G2DDataModel {
    protected GfxArray gdata = null;
    
    public G2DAbstractModel(WmiMathDocumentModel doc) {
        this(doc, null);
    }
    
    public G2DAbstractModel(WmiMathDocumentModel doc, GfxArray data) {
        super(doc);
        this.gdata = data;
    }
    
    public GfxArray getDataArrayForRead() throws WmiNoReadAccessException {
        this.verifyReadLock();
        GfxArray data = this.gdata;
        if (this.usePending()) {
            G2DAbstractModel gpending = (G2DAbstractModel) this.pending;
            // A pending model with null gdata falls back to the committed data rather than
            // returning null.
            if (this.pending != null && gpending.gdata != null) {
                data = gpending.gdata;
            }
        }
        return data;
    }

    
    public GfxMutableArray getDataArrayForWrite() throws WmiNoReadAccessException, WmiNoWriteAccessException {
        this.verifyWriteLock();
        // The copy keeps the structures and closed flags but stores values as floats. A model
        // whose read array is null makes the copy throw NullPointerException. Changes to the copy
        // reach the model only through setDataArray.
        return GfxMutableArray.createMutableInstance( this.getDataArrayForRead() );
    }

    public void setDataArray( GfxArray array ) throws WmiNoWriteAccessException {
        this.verifyWriteLock();
        // If createPendingModel yields no pending model, the array is not stored.
        this.createPendingModel();
        if ( this.pending != null ) {
            G2DAbstractModel gpending = (G2DAbstractModel) this.pending;
            gpending.gdata = array; 
        }
    }
    
    public AffineTransform get2DTransformForRead() throws WmiNoReadAccessException {
        G2DAttributeSet set = (G2DAttributeSet) this.getAttributesForRead();
        return set.getTransform();
    }

    public void set2DTransform( AffineTransform matrix ) throws WmiNoWriteAccessException {
        this.prepareForAttributeAddition();
        G2DAbstractModel gpending = (G2DAbstractModel) this.pending;
        if ( gpending != null && gpending.attributes != null ) {
            G2DAttributeSet set = (G2DAttributeSet) gpending.attributes;
            set.setTransform( matrix );
        }
    } 
    
    // todo - modify or override to reflect the actual model visibility.
    public boolean isVisible() throws WmiNoReadAccessException {
        return true;
    }

    /**
     * Update the model state with its pending state. Override
     * the parent class behaviour to ensure the data array is
     * updated correctly.
     */
    public void update(String undoName) throws WmiNoUpdateAccessException {
        if (this.pending != null) {
            // This runs before the parent update. A pending model whose gdata is null sets gdata
            // to null here, unlike the read path, which falls back to the committed data.
            this.gdata = ((G2DAbstractModel) this.pending).gdata;
        }
        super.update(undoName);    
    }
    
    protected WmiAttributeSet createCompatibleAttributeSet() {
        return super.createCompatibleAttributeSet();
    }
    
    public WmiUndoableEdit createUndoableEdit() {
        return super.createUndoableEdit();
    }

}
