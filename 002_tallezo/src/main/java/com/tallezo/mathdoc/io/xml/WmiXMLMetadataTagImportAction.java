/*
 * Builds a metatag from the id, category and name attributes of a metadata tag element when that
 * element begins. The base action then keeps the result as the active metadata object until the
 * element ends.
 */
package com.tallezo.mathdoc.io.xml;

import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiMetadataContainer;

import org.xml.sax.Attributes;

/**
 * Import action for tags.
 *
 */
public class WmiXMLMetadataTagImportAction
    extends WmiXMLMetadataEntryImportAction
{
    /**
     * Create a new metadata tag based on this element's information.
     */
    protected WmiMetadataContainer createMetadataObject(WmiImportParser parser, WmiMathDocumentModel doc, Attributes attr)
    {
        String tagID = null;
        String tagCategory = null;
        String tagName = null;

        // Attribute order does not matter. Each recognized attribute is decoded through the
        // parser, and any other attribute is ignored.
        for (int a = 0; a < attr.getLength(); a++)
        {
            String attrName = attr.getQName(a);
            if (attrName.equals("id")) //$NON-NLS-1$
            {
                tagID = parser.decode(attr.getValue(a));
            }
            if (attrName.equals("category")) //$NON-NLS-1$
            {
                tagCategory = parser.decode(attr.getValue(a));
            }
            else if (attrName.equals("name")) //$NON-NLS-1$
            {
                tagName = parser.decode(attr.getValue(a));
            }
        }
        
        WmiMetadataContainer mdc = null;
        // All three values are required. If any is missing, null is returned and no metatag is
        // created, so the active metadata object is cleared instead of keeping an earlier entry.
        if (tagID != null && tagCategory != null && tagName != null)
        {
            mdc = getMetadataManager(doc).createMetatag(tagID, tagCategory, tagName);
        }
        
        return mdc;
    }
}
