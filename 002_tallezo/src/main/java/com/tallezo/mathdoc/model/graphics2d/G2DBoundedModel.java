package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.graphics.GfxArray;

import java.awt.Rectangle;

/**
 * Model that caches a rectangle built from the first two entries of its data array.
 */
public abstract class G2DBoundedModel extends G2DAbstractModel
{
    private Rectangle cachedBounds = null;

    public G2DBoundedModel(final WmiMathDocumentModel document, final GfxArray array)
    {
        super(document, array);
        // Runs inside the constructor, so the bounds exist before getBounds2D() can be called.
        this.updateBounds(array);
    }

    /**
     * Returns the cached Rectangle itself rather than a copy, so changes made by a caller alter
     * the cached bounds.
     */
    public Rectangle getBounds2D()
        throws WmiNoReadAccessException
    {
        return this.cachedBounds;
    }

    protected void updateBounds(final GfxArray array)
    {
        // Entry 0 gives x and y, and entry 1 gives width and height. For points (2,3) and (10,5)
        // this makes x=2, y=3, w=10, h=5.
        this.cachedBounds = new Rectangle(array.getXValueI(0), array.getYValueI(0),
                                          array.getXValueI(1), array.getYValueI(1));
    }

    public void setDataArray(final GfxArray gfxArray)
        throws WmiNoWriteAccessException
    {
        super.setDataArray(gfxArray);
        // The new bounds are computed on the pending copy from the array the superclass has just
        // stored there. The visible bounds change only on update().
        if (this.pending != null)
        {
            ((G2DBoundedModel) this.pending).updateBounds(gfxArray);
        }
    }

    public void update(final String name)
        throws WmiNoUpdateAccessException
    {
        if (this.pending != null)
        {
            // The pending bounds are read before delegating to super.update.
            this.cachedBounds = ((G2DBoundedModel) this.pending).cachedBounds;
        }
        super.update(name);
    }
}
