package com.tallezo.mathdoc.io.xml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;

import java.io.IOException;

/**
 * <p>
 * Title: WmiXMLMathExportAction
 * </p>
 * 
 * <p>
 * Description: An implementation of WmiExportAction to create a simple text
 * representation of a math model
 * </p>
 * 
 * 
 */
public class WmiXMLMathExportAction extends WmiXMLBlockExportAction
{

    /**
     * Writes the opening tag and its attributes. For a math wrapper model it then writes the whole
     * math expression as the element body, so no separate child export is needed.
     */
    public void openModel(WmiExportFormatter formatter, WmiModel model) throws WmiNoReadAccessException, IOException
    {
        if ((formatter != null) && (model != null))
        {
            formatter.openCompositeModel(model.getTag());

            // start tag
            formatter.writeBinary("<");

            // model tag
            formatter.writeBinary(getTagText(model));

            // process tag attributes
            WmiAttributeSet attributes = getAttributes(model);
            if ((attributes != null) && (attributes.getAttributeCount() > 0))
            {
                processAttributes(attributes, formatter);
            }

            // end start tag
            formatter.writeBinary(">");

            // instead of performing normal block model export, apply the
            // math formatter to export the actual math expression
            if (model instanceof WmiMathWrapperModel)
            {
                formatter.writeMathModel((WmiMathWrapperModel) model);
            }

        }
    }

    /**
     * Returning false means children are not exported one by one; for math wrapper models,
     * openModel has already written the content.
     */
    public boolean processChildModels()
    {
        return false;
    }


    /**
     * Writes only the closing tag. It uses the same getTagText as openModel, so the two tags
     * match.
     */
    public void closeModel(WmiExportFormatter formatter, WmiModel model) throws WmiNoReadAccessException, IOException
    {
        if ((formatter != null) && (model != null))
        {
            // end tag
            formatter.writeBinary("</");

            // model tag
            formatter.writeBinary(getTagText(model));

            // end start tag
            formatter.writeBinary(">");
        }
    }
}
