package com.tallezo.mathdoc.io;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;

import java.io.IOException;

/**
 * Hands a graphic model to the writeGraphic of a formatter that writes graphics.
 */
public class WmiGenericGraphicExportAction implements WmiExportAction
{
    public void openModel(WmiExportFormatter formatter, WmiModel model)
        throws WmiNoReadAccessException, IOException
    {
        ((WmiGraphicExportFormatter)formatter).writeGraphic(model);
    }

    public void closeModel(WmiExportFormatter formatter, WmiModel model)
    {
        // The graphic was written in openModel.
    }

    public boolean processChildModels()
    {
        return false;
    }
}
