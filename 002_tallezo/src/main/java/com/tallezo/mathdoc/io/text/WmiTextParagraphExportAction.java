/*
 * Ends each exported paragraph with a line break. Child models are processed, nothing is written
 * when the paragraph opens, and on close newLine is called when the formatter is a
 * WmiAbstractTextFormatter; any other formatter gets no output.
 */
package com.tallezo.mathdoc.io.text;

import com.tallezo.mathdoc.io.WmiExportAction;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;

import java.io.IOException;

public class WmiTextParagraphExportAction implements WmiExportAction
{
    public boolean processChildModels() {
        return true;
    }

    public void closeModel(WmiExportFormatter formatter, WmiModel model)
            throws IOException
    {
        if (formatter instanceof WmiAbstractTextFormatter)
        {
            WmiAbstractTextFormatter f = (WmiAbstractTextFormatter)formatter;
            f.newLine();
        }
        return;
    }

    public void openModel(WmiExportFormatter formatter, WmiModel model)
            throws IOException
    {
        return;
    }

}
