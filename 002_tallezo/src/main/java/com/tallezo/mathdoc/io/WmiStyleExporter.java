package com.tallezo.mathdoc.io;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiStyleAttributeSet;

import java.io.IOException;
import java.util.Iterator;

/**
 * Generic exporter for the style sheets within the document. This main part of this
 * exporter consists of extracting the styles into an XML-type format. It is up to
 * subclasses to extract the styles correctly, possibly by using the considerable
 * style information available in XML. This class actually writes the formatting
 * (brackets, parentheses, etc.), but the components of the styles, themselves,
 * are just added via a call to <code>writeAttribute()</code>. This style sheet
 * would be extracted along with the global information and used when reading
 * the file.
 *
 */

public abstract class WmiStyleExporter
{
    
    /**
     * extract all the keys from this style set and write out the appopriate processor tags.
     */
    protected void processAttributes(WmiStyleAttributeSet attrSet, WmiExportFormatter formatter, String[] keys)
        throws IOException
    {
        String key;
        Object value;
        // Keys are written in array order. Keys with no value in the set are skipped rather than
        // written empty.
        for (int i = 0; i < keys.length; i++)
        {
            key = keys[i];
            value = attrSet.getAttribute(key);
            if (value != null) {
                formatter.writeAttribute(key, value);
            }
        }
    }

    public void writeStyles(WmiMathDocumentModel doc, WmiExportFormatter formatter)
        throws WmiNoReadAccessException, IOException
    {

        Iterator it;
        String name;
        String[] keys;
        WmiStyleAttributeSet style;
        int[] families;
        // Families are exported in the returned order, and each style is wrapped by beginStyle and
        // endStyle.
        families = this.getExportableStyleFamilies();
        this.beginStyleDefinitions(formatter);
        for (int i = 0; i < families.length; i++) {
            it = doc.getStyleNames(families[i]);
            while (it.hasNext()) {
                name = (String)it.next();
                style = doc.getStyle(families[i], name);
                // Names with no style in that family are skipped with no begin or end output.
                if (style != null) {
                    this.beginStyle(formatter, name, families[i]);
                    keys = this.getRelevantKeysForStyleFamily(families[i]);
                    // family 2 holds the graphics styles
                    if (families[i] == WmiMathDocumentModel.DRAWING_STYLE) {
                    	// Graphics styles go to exportGraphicsStyles, so the keys fetched for
                    	// family 2 do not affect the output.
                    	this.exportGraphicsStyles(doc, style, formatter);
                    } else {
		    	this.processAttributes(style, formatter, keys);
		    }
                    this.endStyle(formatter, name, families[i]);
                }
            }
        }
        // The closing block is written even when no family has styles.
        this.endStyleDefinitions(formatter);

    }

    /**
     * Used by subclasses to process graphics attributes correctly.
     */
    protected abstract void exportGraphicsStyles(WmiMathDocumentModel doc, WmiStyleAttributeSet style, WmiExportFormatter formatter)
    	throws WmiNoReadAccessException, IOException;
    
    /**
     * Return all of the style families that are exportable through this exporter. Not
     * all style family attributes may be completely exportable, but this list should
     * return all families that might contain at least one component that can be exported.
     * That is, this method is called before (and hence is just trying to help)
     * determine what the keys of the
     * <code>getRelevantKeysForStyleFamily</code> method return values.
     *
     * @return an integer array of all of the style families that are exportable.
     *
     * @see #getRelevantKeysForStyleFamily
     */
    protected abstract int[] getExportableStyleFamilies();


    /**
     * Returns the keys that are relevent to the given style family. These keys are
     * used to process the related set of attributes for the style.
     *
     * @param family the style family for which the related attribute keys are needed.
     * @return a string array of the attribute keys that should be exported for this
     *         style.
     */
    protected abstract String[] getRelevantKeysForStyleFamily(int family);


    /**
     * Write the start of the whole block of style definitions. This should let the
     * style sheet creator do whatever is needed at the beginning of this block. Some
     * applications want to do nothing.
     */
    protected abstract void beginStyleDefinitions(WmiExportFormatter formatter) throws IOException;
    protected abstract void endStyleDefinitions(WmiExportFormatter formatter) throws IOException;
    protected abstract void beginStyle(WmiExportFormatter formatter, String name, int family) throws IOException;


    protected abstract void endStyle(WmiExportFormatter formatter, String name, int family) throws IOException;

}
