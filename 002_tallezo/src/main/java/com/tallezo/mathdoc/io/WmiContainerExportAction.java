package com.tallezo.mathdoc.io;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;

import java.io.IOException;

/**
 * Exports a container model: it tells the formatter a composite model opens and closes and
 * has the children exported in between.
 */
public class WmiContainerExportAction implements WmiExportAction
{
    public void openModel(WmiExportFormatter formatter, WmiModel model)
        throws WmiNoReadAccessException, IOException
    {
        formatter.openCompositeModel(model.getTag());
    }

    public void closeModel(WmiExportFormatter formatter, WmiModel model)
        throws WmiNoReadAccessException, IOException
    {
        formatter.closeCompositeModel(model.getTag());
    }

    public boolean processChildModels()
    {
        return true;
    }
}
