package com.tallezo.mathdoc.io;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;

import java.io.IOException;

/**
 * Hands a math model to the formatter's writeMathModel. The formatter writes the whole
 * expression, so the children are not exported one by one.
 */
public class WmiGenericMathExportAction implements WmiExportAction
{
    public void openModel(WmiExportFormatter formatter, WmiModel model)
        throws WmiNoReadAccessException, IOException
    {
        formatter.writeMathModel((WmiMathModel)model);
    }

    public void closeModel(WmiExportFormatter formatter, WmiModel model)
    {
        // The whole expression was written in openModel.
    }

    public boolean processChildModels()
    {
        return false;
    }
}
