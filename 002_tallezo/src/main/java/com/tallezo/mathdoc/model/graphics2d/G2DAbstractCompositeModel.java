/*
 * Gives a composite 2D model access to its affine transform, which lives in its attribute set.
 * Reads take the transform from the current attribute set. Writes go into the pending model's
 * attribute set after prepareForAttributeAddition, so the live attributes are left as they are.
 * Both paths cast the attribute set to G2DAttributeSet.
 */
package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;

import java.awt.geom.AffineTransform;

public abstract class G2DAbstractCompositeModel extends WmiAbstractArrayCompositeModel implements G2DModel {

    public G2DAbstractCompositeModel( WmiMathDocumentModel doc ) {
        super( doc );
    }
    
    public AffineTransform get2DTransformForRead() throws WmiNoReadAccessException {
        G2DAttributeSet set = (G2DAttributeSet) this.getAttributesForRead();
        return set.getTransform();
    }

    public void set2DTransform( AffineTransform matrix ) throws WmiNoWriteAccessException {
        this.prepareForAttributeAddition();
        // If prepareForAttributeAddition leaves no pending model, or leaves one with no attribute
        // set, the call has no effect.
        G2DAbstractCompositeModel gpending = (G2DAbstractCompositeModel) pending;
        if ( gpending != null && gpending.attributes != null ) {
            G2DAttributeSet set = (G2DAttributeSet) gpending.attributes;
            set.setTransform( matrix );
        }
    } 
    
    // todo - modify or override to reflect the actual model visibility.
    public boolean isVisible() throws WmiNoReadAccessException {
        return true;
    }

}
