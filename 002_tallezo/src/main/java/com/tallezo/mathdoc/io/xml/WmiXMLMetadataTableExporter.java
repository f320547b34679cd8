package com.tallezo.mathdoc.io.xml;

import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.io.WmiMetadataTableExporter;
import com.tallezo.mathdoc.model.WmiMetadataContainer;
import com.tallezo.mathdoc.model.WmiMetatag;
import com.tallezo.mathdoc.model.WmiMetatagCategory;
import com.tallezo.mathdoc.model.WmiModelTag;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

/**
 * Class for exporting metadata tables in the Maple XML file format
 *
 */
public class WmiXMLMetadataTableExporter
    extends WmiMetadataTableExporter
{
    protected static final String INDENT_SPACES = "    ";

    /**
     * Writes out the beginning of the metadata table
     */
    protected void beginMetadataTable(WmiExportFormatter formatter)
        throws IOException
    {
        formatter.writeBinary("\n<" + getMetadataTableName() + ">"); //$NON-NLS-1$ //$NON-NLS-2$
    }


    /**
     * Writes out the end of the metadata table.
     */
    protected void endMetadataTable(WmiExportFormatter formatter)
        throws IOException
    {
        formatter.writeBinary("\n</" + getMetadataTableName() + ">"); //$NON-NLS-1$ //$NON-NLS-2$
    }


    /**
     * Writes an individual metadata category tag. Also, iterates through the
     * tags attributes to write them out.
     */
    protected void writeCategoryTag(WmiMetatagCategory tag, WmiExportFormatter formatter)
        throws IOException
    {
        formatter.writeBinary("\n"); //$NON-NLS-1$
        formatter.writeBinary(INDENT_SPACES);
        formatter.writeBinary("<"); //$NON-NLS-1$
        // The opening element carries only the name; everything else about the category is written
        // as child attribute elements.
        formatter.writeBinary(getMetadataCategoryName());
        formatter.writeBinary(" "); //$NON-NLS-1$  
        formatter.writeBinary("name"); //$NON-NLS-1$
        formatter.writeBinary("=");
        writeQuoted(tag.getName(), formatter);
        formatter.writeBinary(">"); //$NON-NLS-1$
        
        // Write attributes
        writeAttributesForTag(tag, formatter);
        
        formatter.writeBinary("\n"); //$NON-NLS-1$
        formatter.writeBinary(INDENT_SPACES);
        formatter.writeBinary("</"); //$NON-NLS-1$
        formatter.writeBinary(getMetadataCategoryName());
        formatter.writeBinary(">"); //$NON-NLS-1$
    }


    /**
     * Writes an individual metadata tag. Also, iterates through the
     * tag's attributes to write them out.
     */
    protected void writeMetatag(WmiMetatag tag, WmiExportFormatter formatter)
        throws IOException
    {
        formatter.writeBinary("\n"); //$NON-NLS-1$
        formatter.writeBinary(INDENT_SPACES);
        // Attribute order is id, category, name. Tag import reads them by name, so their order
        // does not matter when reading back.
        formatter.writeBinary("<"); //$NON-NLS-1$
        formatter.writeBinary(getMetadataTagName());
        formatter.writeBinary(" "); //$NON-NLS-1$
        formatter.writeBinary("id"); //$NON-NLS-1$
        formatter.writeBinary("=");
        writeQuoted(tag.getId(), formatter);
        formatter.writeBinary(" "); //$NON-NLS-1$
        formatter.writeBinary("category"); //$NON-NLS-1$
        formatter.writeBinary("=");
        writeQuoted(tag.getCategory(), formatter);
        formatter.writeBinary(" "); //$NON-NLS-1$
        formatter.writeBinary("name"); //$NON-NLS-1$
        formatter.writeBinary("=");
        writeQuoted(tag.getName(), formatter);
        formatter.writeBinary(">"); //$NON-NLS-1$
        
        // Iterate through the tag's attributes and write those out, too.
        writeAttributesForTag(tag, formatter);
        
        formatter.writeBinary("\n"); //$NON-NLS-1$
        formatter.writeBinary(INDENT_SPACES);
        formatter.writeBinary("</"); //$NON-NLS-1$
        formatter.writeBinary(getMetadataTagName());
        formatter.writeBinary(">"); //$NON-NLS-1$
    }
    
    
    /**
     * Writes the attributes for the specified metadata container object. This
     * code is identical for tags as it is for categories.
     */
    protected void writeAttributesForTag(WmiMetadataContainer tag, WmiExportFormatter formatter)
        throws IOException
    {
        // A null key set means the container has no attributes, and nothing is written.
        Set attrSet = tag.getAttributeKeySet();
        if (attrSet != null)
        {
            Iterator ai = attrSet.iterator();
            while (ai.hasNext())
            {
                Object key = ai.next();
                // Keys that are not Strings are skipped silently, so they are lost on export.
                if (key instanceof String)
                {
                    writeAttribute(tag, (String)key, formatter);
                }
            }
        }
        // else, there aren't any attributes
    }
    
    
    /**
     * Writes the individual attribute element for the specific metadata object
     * 
     * @throws IOException
     */
    protected void writeAttribute(WmiMetadataContainer tag, String key, WmiExportFormatter formatter)
        throws IOException
    {
        // <metadataattribute name="name string" value="value string"/>
        formatter.writeBinary("\n"); //$NON-NLS-1$
        formatter.writeBinary(INDENT_SPACES);
        formatter.writeBinary(INDENT_SPACES);
        formatter.writeBinary("<"); //$NON-NLS-1$
        formatter.writeBinary(getMetadataAttributeName());
        formatter.writeBinary(" "); //$NON-NLS-1$
        formatter.writeBinary("name"); //$NON-NLS-1$
        formatter.writeBinary("=");
        writeQuoted(key, formatter);
        formatter.writeBinary(" "); //$NON-NLS-1$
        formatter.writeBinary("value"); //$NON-NLS-1$
        formatter.writeBinary("=");
        writeQuoted(tag.getAttribute(key), formatter);
        formatter.writeBinary("/>"); //$NON-NLS-1$
    }
    
    
    /**
     * Markup goes through writeBinary and the value itself through writeText. Keep that split when
     * adding fields, so that data strings pass through the formatter's text path and not the raw
     * one.
     */
    protected void writeQuoted(String text, WmiExportFormatter formatter)
        throws IOException
    {
        formatter.writeBinary("\"");
        formatter.writeText(text);
        formatter.writeBinary("\"");
    }

    
    /**
     * The element names come from WmiModelTag, so the exporter and the import actions registered
     * under those tags stay in step.
     */
    protected String getMetadataTableName()
    {
        return WmiModelTag.METADATA_TABLE.toString();
    }
    
    
    protected String getMetadataCategoryName()
    {
        return WmiModelTag.METADATA_CATEGORY.toString();
    }
    
    
    protected String getMetadataTagName()
    {
        return WmiModelTag.METADATA_TAG.toString();
    }
    
    
    protected String getMetadataAttributeName()
    {
        return WmiModelTag.METADATA_ATTRIBUTE.toString();
    }
}
