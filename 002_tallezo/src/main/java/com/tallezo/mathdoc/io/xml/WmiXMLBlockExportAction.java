package com.tallezo.mathdoc.io.xml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportAction;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Writes a model as an element: a start tag with attributes, then the children, then the end tag.
 */
public class WmiXMLBlockExportAction implements WmiExportAction
{

    /**
     * Returns the set of attributes to be written for the specified model, or
     * <code>null</code>, if no attributes are to be written.
     * 
     * @param model the model being exported
     * @return the attributes of the model
     * @throws WmiNoReadAccessException
     */
    protected WmiAttributeSet getAttributes(WmiModel model) throws WmiNoReadAccessException
    {
        return model.getAttributesForRead();
    }

    /**
     * Allows subclasses the flexibility to restrict attributes written to a
     * subset of those available from the model. Only attributes specified
     * within this method are written to the output.
     * 
     * @return keys to all relevant attributes associated with the model, or
     *         <code>null</code>, if all attributes are desired
     */
    protected String[] getRelevantAttributeKeys()
    {
        return null;
    }

    protected String getTagText(WmiModel model) throws WmiNoReadAccessException
    {
        WmiModelTag tag = model.getTag();
        return tag == null ? null : tag.toString();
    }

    /**
     * With null keys, every attribute in the set is written. With a key list, only those keys are
     * written, and keys with no value are skipped.
     */
    protected void processAttributes(WmiAttributeSet attrSet, WmiExportFormatter formatter)
            throws WmiNoReadAccessException, IOException
    {
        // process the attributes
        String[] attrNames = getRelevantAttributeKeys();
        if (attrNames == null)
        {
            Enumeration e = attrSet.getAttributeNames();
            while (e.hasMoreElements())
            {
                Object attrName = e.nextElement();
                Object attrValue = attrSet.getAttribute(attrName);
                formatter.writeAttribute(attrName, attrValue);
            }
        }
        else
        {
            for (int i = 0; i < attrNames.length; i++)
            {
                String attrName = attrNames[i];
                Object attrValue = attrSet.getAttribute(attrName);

                if (attrValue != null)
                {
                    formatter.writeAttribute(attrName, attrValue);
                }
            }
        }
    }

    /**
     * Order matters. openCompositeModel runs before any text is written, and attributes go between
     * the tag name and '>' so they land inside the start tag. A null formatter or model writes
     * nothing.
     */
    public void openModel(WmiExportFormatter formatter, WmiModel model) throws WmiNoReadAccessException, IOException
    {
        if (formatter != null && model != null)
        {
            // dump the opening tag
            formatter.openCompositeModel(model.getTag());
            formatter.writeBinary(WmiXMLConstants.ELEMENT_LEFT_START_DELIMITER);
            formatter.writeBinary(getTagText(model));

            // write out the attributes, if any
            WmiAttributeSet attrSet = getAttributes(model);
            // A null or empty attribute set produces a bare start tag.
            if (attrSet != null && attrSet.getAttributeCount() > 0)
            {
                processAttributes(attrSet, formatter);
            }

            // terminate the open tag
            formatter.writeBinary(WmiXMLConstants.ELEMENT_RIGHT_START_DELIMITER);
            return;
        }
    }

    public boolean processChildModels()
    {
        return true;
    }

    /**
     * Mirrors openModel: closeCompositeModel comes first, then the "</tag>" text.
     */
    public void closeModel(WmiExportFormatter formatter, WmiModel model) throws WmiNoReadAccessException, IOException
    {
        if (formatter != null && model != null)
        {
            // dump the closing tag
            formatter.closeCompositeModel(model.getTag());
            formatter.writeBinary(WmiXMLConstants.ELEMENT_LEFT_FINISH_DELIMITER);
            formatter.writeBinary(getTagText(model));
            formatter.writeBinary(WmiXMLConstants.ELEMENT_RIGHT_FINISH_DELIMITER);
        }
    }

}
