/*
 * Declares a 2D graphics model that carries an affine transform, bounds and a spatial state; each
 * reader throws WmiNoReadAccessException and each setter WmiNoWriteAccessException when the
 * matching access is not held.
 */
package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public interface G2DModel extends WmiModel
{
    public AffineTransform get2DTransformForRead()
        throws WmiNoReadAccessException;

    public void set2DTransform(final AffineTransform affineTransform)
        throws WmiNoWriteAccessException;

    public Rectangle2D getBounds2D()
        throws WmiNoReadAccessException;

    public G2DSpatialState getSpatialStateForRead()
        throws WmiNoReadAccessException;

    public void setSpatialState(G2DSpatialState state)
        throws WmiNoWriteAccessException;
}
