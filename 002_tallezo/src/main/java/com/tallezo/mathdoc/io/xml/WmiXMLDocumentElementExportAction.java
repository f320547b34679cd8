package com.tallezo.mathdoc.io.xml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;

import java.io.IOException;

/**
 * Writes the document as the root element of the XML file, preceded by the XML declaration.
 */
public class WmiXMLDocumentElementExportAction extends WmiXMLBlockExportAction
{
    public void openModel(WmiExportFormatter formatter, WmiModel model) throws WmiNoReadAccessException, IOException
    {
        if (formatter != null && model != null)
        {
            formatter.writeBinary(WmiXMLConstants.HEADER);
            formatter.writeBinary(WmiXMLConstants.NEWLINE);
        }
        super.openModel(formatter, model);
    }
}
