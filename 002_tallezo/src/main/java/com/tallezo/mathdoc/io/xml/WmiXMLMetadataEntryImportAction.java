package com.tallezo.mathdoc.io.xml;

import com.tallezo.mathdoc.controller.metadata.WmiMetadataManager;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportAction;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiMetadataContainer;

import org.xml.sax.Attributes;

/**
 * Base import action for creating an tag or category element. Creating these
 * elements doesn't require a full content model. They can be constructed by
 * merely looking at the attributes of the tag.
 *
 */
public abstract class WmiXMLMetadataEntryImportAction
    implements WmiImportAction
{
    // The metadata element this action creates. This will only be non-null
    // while the document is being imported and the element is open. The
    // concept of a current element is very hacky since there is no relationship
    // between these objects and the document model, but given the flow of
    // control in this case, it's reasonable.
    private static WmiMetadataContainer currentContainer = null;


    protected void setActiveMetadataObject(WmiMetadataContainer data)
    {
        if (currentContainer != null && data != null)
        {
            // The container is already set.
        }
        currentContainer = data;
    }


    protected WmiMetadataContainer getActiveMetadataObject()
    {
        return currentContainer;
    }


    /**
     * Returns null when the attributes are not enough to build an entry, which leaves no active
     * object for the element's children.
     */
    protected abstract WmiMetadataContainer createMetadataObject(WmiImportParser parser, WmiMathDocumentModel doc, Attributes attr);
        

    public void beginAction(WmiImportParser parser, Object inputSource)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // With no parser or non-attribute input, the active object is left unchanged.
        if (parser != null && inputSource instanceof Attributes)
        {
            WmiMetadataContainer mdc = createMetadataObject(parser, parser.getDocument(), (Attributes)inputSource);
            setActiveMetadataObject(mdc);
        }
    }


    public void endAction(WmiImportParser parser, Object inputSource)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // Always cleared at element end, even if begin created nothing, so a later element cannot
        // attach data to a closed entry.
        setActiveMetadataObject(null);
    }


    protected WmiMetadataManager getMetadataManager(WmiMathDocumentModel doc)
    {
        return doc.getMetadataManager();
    }
}
