package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;

import java.io.IOException;

/**
 * Handler for transfer models inside a copied fragment: each stands for an element cut at an end
 * of the selection (an msup whose base starts it, a row it starts inside) and is written as that
 * element, named by its tag, with its children as they are. The fragment's own transfer model is
 * not formatted; the caller writes its children and wraps them in a math element.
 */
public class WmiMathMLTransferExportAction extends WmiMathMLExportAction
{
    public void openModel(WmiExportFormatter formatter, WmiModel model) throws IOException
    {
        if (elementName(model) != null)
            formatter.writeBinary("<" + elementName(model) + ">");
    }

    public void closeModel(WmiExportFormatter formatter, WmiModel model) throws IOException
    {
        if (elementName(model) != null)
            formatter.writeBinary("</" + elementName(model) + ">");
    }

    // The M-prefixed tag names are MathML element names in upper case; other tags write nothing.
    private static String elementName(WmiModel model)
    {
        String name = model.getTag().getName();
        return name.startsWith("M") && name.equals(name.toUpperCase()) ? name.toLowerCase() : null;
    }
}
