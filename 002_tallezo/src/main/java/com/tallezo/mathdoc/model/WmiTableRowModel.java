/*
 * Models a table row in the document tree: an array-backed composite that reports the TABLE_ROW
 * tag, returns true for visibility unconditionally, and uses a WmiTableRowAttributeSet as its
 * compatible attribute set.
 */
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

public class WmiTableRowModel
    extends WmiAbstractArrayCompositeModel
{

    public WmiTableRowModel(WmiMathDocumentModel docModel)
    {
        super(docModel);
    }

    public WmiModelTag getTag()
    {
        return WmiModelTag.TABLE_ROW;
    }

    public boolean isVisible() throws WmiNoReadAccessException
    {
        return true;
    }

    protected WmiAttributeSet createCompatibleAttributeSet()
    {
        return new WmiTableRowAttributeSet();
    }

}
