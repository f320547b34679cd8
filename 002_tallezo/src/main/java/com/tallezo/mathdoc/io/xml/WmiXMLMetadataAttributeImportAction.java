/*
 * Stores one metadata key/value pair, read from an XML element's attributes, into the metadata
 * container that getActiveMetadataObject returns. beginAction decodes the "name" and "value"
 * attributes through the parser and adds the pair, and endAction does nothing.
 */
package com.tallezo.mathdoc.io.xml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiMetadataContainer;

import org.xml.sax.Attributes;

public class WmiXMLMetadataAttributeImportAction extends WmiXMLMetadataEntryImportAction
{

    protected WmiMetadataContainer createMetadataObject(WmiImportParser parser, WmiMathDocumentModel model, Attributes attrs)
    {
        // Returns null, so this action creates no container of its own and relies on the active
        // one.
        return null;
    }

    public void beginAction(WmiImportParser parser, Object inputSource)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiMetadataContainer container = getActiveMetadataObject();
        if(container != null && parser != null && inputSource instanceof Attributes) {
            Attributes attrs = (Attributes)inputSource;
            String key = null;
            String value = null;

            // If "name" or "value" appears more than once, the last occurrence wins.
            for(int i = 0; i < attrs.getLength(); i++) {
                String attrName = attrs.getQName(i);
                if(attrName.equals("name")) {
                    key = parser.decode(attrs.getValue(i));
                }
                else if(attrName.equals("value")) {
                    value = parser.decode(attrs.getValue(i));
                }
            }

            // Without a name nothing is added, but a missing value still adds the key with a null
            // value.
            if(key != null) {
                container.addAttribute(key, value);
            }

        }
    }

    /**
     * No closing work, since the pair was already stored in beginAction.
     */
    public void endAction(WmiImportParser parser, Object inputSource)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {

    }

}
