package com.tallezo.mathdoc.io;

import com.tallezo.mathdoc.model.WmiModel;

/**
 * This is a null action. It always returns false for 
 * processChildModels
 * 
 */
public class WmiSkipExportAction implements WmiExportAction
{

    public void openModel( WmiExportFormatter formatter, WmiModel model )
    {
        // This is a null action, so we do nothing

    }

    public void closeModel( WmiExportFormatter formatter, WmiModel model )
    {
        // This is a null action, so we do nothing

    }

    /**
     * Returning false keeps child models out of the export, so this model's whole subtree writes
     * nothing.
     */
    public boolean processChildModels()
    {
        /* Child models are skipped */
        return false;
    }

}
