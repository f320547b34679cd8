package com.tallezo.mathdoc.io.xml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportAction;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;

/**
 * Import action that clears the document's metadata tables.
 *
 */
public class WmiXMLMetadataTableImportAction
    implements WmiImportAction
{
    // This action doesn't require any attribute information,
    // as it only needs to clear the metadata tables.
    public WmiXMLMetadataTableImportAction()
    {
        super();
    }


    /**
     * Clearing when the table element opens means the imported entries replace the document's
     * existing metadata instead of merging with it.
     */
    public void beginAction(WmiImportParser parser, Object attr)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiMathDocumentModel mdl = parser.getDocument();
        // Without a document there is nothing to clear, and the element is ignored.
        if (null != mdl)
        {
            mdl.getMetadataManager().clearAllTables();
        }
    }


    public void endAction(WmiImportParser parser, Object attr)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    }
}
