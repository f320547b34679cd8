package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;

/**
 * <code>G2DDataModel</code> describes the model classes for
 * <code>GfxArray</code> access. 
 *
 */
public interface G2DDataModel extends G2DModel
{
    /**
     * Gets a read-only version of this model's data array.
     *
     * @return a <code>GfxArray</code> that represents this data model's array
     */
    public GfxArray getDataArrayForRead() throws WmiNoReadAccessException;

    /**
     * Gets a read-write version of this model's data array.
     *
     * @return a <code>GfxMutableArray</code> that represents this data model's array
     */
    public GfxMutableArray getDataArrayForWrite() throws WmiNoReadAccessException, WmiNoWriteAccessException;

    /**
     * Sets this data model's array to a new state.
     *
     * @param data the new state that the array should have
     */
    public void setDataArray(GfxArray data) throws WmiNoWriteAccessException;
}
