/*
 * Holds a table column's width, set directly by its caller, and reports the column weight stored
 * in its model.
 */
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiTableColumnModel;

public class WmiTableColumnView extends WmiGenericView
{

    public WmiTableColumnView(WmiModel m, WmiMathDocumentView dv)
    {
        super(m, dv);
    }
    
    public void setWidth(int w) 
    {
        // Set directly instead of deferring to a composite parent
        width = w;
    }

    /**
     * Requires the model to be a table column model.
     */
    public int getProportionalWidth() throws WmiNoReadAccessException
    {
        WmiTableColumnModel model = (WmiTableColumnModel)getModel();
        return model.getColumnWeight();
    }

}
