package com.tallezo.mathdoc.io.html;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportAction;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;

import java.io.IOException;

/**
 * Exports a paragraph as an HTML paragraph, carrying over its alignment
 * and wrapping bulleted paragraphs in a list.
 */
public class WmiHTMLParagraphExportAction implements WmiExportAction
{
    /**
     * HTML's spelling of the alignment value; the model stores "centred", which is mapped to this
     * before writing.
     */
    private static final String HTML_ALIGNMENT_CENTRED = "center"; //$NON-NLS-1$


    @Override
    public void openModel(WmiExportFormatter formatter, WmiModel model) throws WmiNoReadAccessException, IOException
    {
        if((formatter != null) && (model != null)){
            // The composite is opened before any markup is written, so it pairs with
            // closeCompositeModel at the very end of closeModel.
            formatter.openCompositeModel(model.getTag());

            Object alignment = null;
            Object value = null;
            WmiAttributeSet attrs = model.getAttributesForRead();
            if (attrs != null) {
                value = attrs.getAttribute("alignment"); //$NON-NLS-1$
                // Only "centred" is translated. Any other alignment value is written into the
                // align attribute unchanged, e.g. "right" gives align="right".
                if ("centred".equals(value)) { //$NON-NLS-1$
                    value = HTML_ALIGNMENT_CENTRED;
                }
                alignment = value;
            }
            
            if (attrs != null) {
                // This test must stay identical to the one in closeModel so that <ul><li> here is
                // always matched by </li></ul> there. The list holds the paragraph (a list inside
                // a <p> ends it, losing its alignment and leaving an empty paragraph after it).
                Object bullet = attrs.getAttribute("bullet"); //$NON-NLS-1$
                // if the bullet value is set, the paragraph is bulleted
                if ((bullet != null) && (!"none".equals(bullet))) { //$NON-NLS-1$
                    formatter.writeBinary("<ul><li>"); //$NON-NLS-1$
                }
            }
            formatter.writeBinary("<p"); //$NON-NLS-1$
            // Specify the paragraph alignment if it is specified
            if (alignment != null) {
                formatter.writeBinary(new StringBuilder(" align=\"").append(alignment).append("\"").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            formatter.writeBinary(">"); //$NON-NLS-1$
        }
    }


    @Override
    public void closeModel(WmiExportFormatter formatter, WmiModel model) throws WmiNoReadAccessException, IOException
    {
        if((formatter != null) && (model != null)){
            
            // OK, if we have a font switch for the beginning of the paragraph, and one at the end,
            // they should be before the bullet, and the paragraph end tag.
            if(formatter instanceof WmiHTMLFormatter){
                ((WmiHTMLFormatter) formatter).clearFontStack();
            }
            
            // Insert a non-breaking space before closing the paragraph.
            formatter.writeBinary("&nbsp;"); //$NON-NLS-1$
            formatter.writeBinary("</p>\n"); //$NON-NLS-1$

            WmiAttributeSet attrs = model.getAttributesForRead();
            if (attrs != null) {
                Object bullet = attrs.getAttribute("bullet"); //$NON-NLS-1$
                // if the bullet value is set, the paragraph is bulleted
                if ((bullet != null) && (!"none".equals(bullet))) { //$NON-NLS-1$
                    formatter.writeBinary("</li></ul>"); //$NON-NLS-1$
                }
            }
            formatter.closeCompositeModel(model.getTag());
        }
    }


    @Override
    public boolean processChildModels()
    {
        // Child models are exported between the markup written by openModel and closeModel.
        return true;
    }

}
