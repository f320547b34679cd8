package com.tallezo.mathdoc.io;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiTextModel;

import java.io.IOException;

/**
 * Hands a text model to the formatter's writeTextModel.
 */
public class WmiGenericTextExportAction implements WmiExportAction
{
    public void openModel(WmiExportFormatter formatter, WmiModel model)
        throws WmiNoReadAccessException, IOException
    {
        formatter.writeTextModel((WmiTextModel)model);
    }

    public void closeModel(WmiExportFormatter formatter, WmiModel model)
    {
        // The text was written in openModel.
    }

    public boolean processChildModels()
    {
        return false;
    }
}
