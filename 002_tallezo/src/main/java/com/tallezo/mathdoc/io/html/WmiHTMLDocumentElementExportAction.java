/*
 * Writes a document model as HTML: openModel opens the DOCUMENT composite on the formatter and
 * then a white body tag, and closeModel closes them in reverse order.
 */
package com.tallezo.mathdoc.io.html;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportAction;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

import java.io.IOException;

public class WmiHTMLDocumentElementExportAction implements WmiExportAction{

	
	public void openModel(WmiExportFormatter formatter, WmiModel model) throws WmiNoReadAccessException, IOException
    {
		// A null formatter writes nothing here, as in closeModel, so open and close output stay
		// paired.
		if (formatter != null)
		{
			//open it
			formatter.openCompositeModel(WmiModelTag.DOCUMENT);
			//document's <body>
			formatter.writeBinary("\n<body bgcolor=\"FFFFFF\">\n");
		}
    }


    public void closeModel(WmiExportFormatter formatter, WmiModel model) throws WmiNoReadAccessException, IOException
    {
    	if (formatter != null)
    	{
    		//close the document body
    		formatter.writeBinary("</body>");
    		//close the document
    		formatter.closeCompositeModel(WmiModelTag.DOCUMENT);
    	}
    }

	/**
	 * Returning true lets child models be exported rather than skipped.
	 */
	public boolean processChildModels() {
		return true;
	}
}
