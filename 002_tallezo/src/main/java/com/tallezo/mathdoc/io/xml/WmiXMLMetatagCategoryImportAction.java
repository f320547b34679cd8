/*
 * Builds a metadata category from the name attribute of a category element when that element
 * begins. The base action keeps the result as the active metadata object until the element ends.
 */
package com.tallezo.mathdoc.io.xml;

import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiMetadataContainer;

import org.xml.sax.Attributes;

/**
 * Import action for tag categories.
 *
 */
public class WmiXMLMetatagCategoryImportAction
    extends WmiXMLMetadataEntryImportAction
{
    /**
     * Create a new metadata category based on this element's information.
     */
    protected WmiMetadataContainer createMetadataObject(WmiImportParser parser, WmiMathDocumentModel doc, Attributes attr)
    {
        String catName = null;

        for (int a = 0; a < attr.getLength(); a++)
        {
            String attrName = attr.getQName(a);
            if (attrName.equals("name")) //$NON-NLS-1$
            {
                catName = parser.decode(attr.getValue(a));
            }
        }
        
        WmiMetadataContainer mdc = null;
        // Without a name attribute, no category is created and null is returned, so this element
        // leaves no active metadata object.
        if (catName != null)
        {
            mdc = getMetadataManager(doc).createCategory(catName);
        }
        
        return mdc;
    }
}
