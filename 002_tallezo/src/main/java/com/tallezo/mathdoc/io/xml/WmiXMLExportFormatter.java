package com.tallezo.mathdoc.io.xml;

import com.tallezo.client.dag.DagBuilder;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiGenericTextExportAction;
import com.tallezo.mathdoc.io.WmiHashedExportFormatter;
import com.tallezo.mathdoc.model.WmiColorAttributeKey;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.util.Base64Encoder;
import com.tallezo.util.encoder.AbstractStringEncoder;
import com.tallezo.util.encoder.UTF8Encoder;

import java.awt.Color;
import java.io.IOException;

/**
 * This class implements the basic capability to export a model in XML format.
 */
public abstract class WmiXMLExportFormatter extends WmiHashedExportFormatter {

    protected WmiXMLExportFormatter() {
    }

    /**
     * UTF-8, which the header declares (WmiXMLConstants.HEADER), whatever the platform's export encoder.
     */
    protected AbstractStringEncoder createDefaultEncoder()
    {
        return new UTF8Encoder();
    }

    /*
     * Takes in a string and returns an equivalent string that is safe for the XML parser.
     */
    public static String convertToXMLSafe(String s)
    {
        // s must not be null. NUL is dropped because XML 1.0 cannot represent it. After a
        // replacement the index jumps past the entity so its '&' is not escaped again. For
        // example, in "a<b" the index goes from 1 to 5, giving "a&lt;b".
        StringBuffer buff = new StringBuffer(s);
        int i = 0;
        while (i < buff.length())
        {
        	char c = buff.charAt(i);
        	if (c == 0) {
        	    // null characters are dropped from the output
        		buff.delete(i, i + 1);
        		// The index stays put because the next character has shifted into position i.
        		continue;
        	}
        	
        	switch (c) {
        	
            case WmiXMLConstants.AMPERSAND_CHAR:
                buff.replace(i, i + 1, WmiXMLConstants.XML_AMPERSAND);
                i += WmiXMLConstants.XML_AMPERSAND.length();
                break;
                
            case WmiXMLConstants.LESS_THAN_CHAR:
                buff.replace(i, i + 1, WmiXMLConstants.XML_LESS_THAN);
                i += WmiXMLConstants.XML_LESS_THAN.length();
                break;
                
            case WmiXMLConstants.GREATER_THAN_CHAR:
                buff.replace(i, i + 1, WmiXMLConstants.XML_GREATER_THAN);
                i += WmiXMLConstants.XML_GREATER_THAN.length();
                break;
                
            case WmiXMLConstants.QUOTE_CHAR:
                buff.replace(i, i + 1, WmiXMLConstants.XML_QUOTE);
                i += WmiXMLConstants.XML_QUOTE.length();
                break;
                
            default:
                i++;
                
            
            }
        }

        return buff.toString();
    }

    /**
     * Creates mapping between model tags and export action objects.
     */
    protected void hashActions()
    {

        addAction(WmiModelTag.DOCUMENT, new WmiXMLDocumentElementExportAction());
        addAction(WmiModelTag.MATH, new WmiXMLMathExportAction());
        addAction(WmiModelTag.PARAGRAPH, new WmiXMLBlockExportAction());
        addAction(WmiModelTag.TEXT, new WmiGenericTextExportAction());
    }

    /**
     * Writes the name of the attribute for the tag, followed by the
     * content of the attribute surrounded by quotes.  The color
     * attributes are written using a special translator method.
     *
     * @param key the name of the attribute
     * @param value the key's associated value
     * @throws IOException
     */
    public void writeAttribute(Object key, Object value) throws IOException
    {
        // A null key or value writes nothing. The leading space separates the attribute from the
        // tag name or the previous attribute.
        if (key != null && value != null)
        {
            this.writeBinary(" ");
            this.writeText(key.toString());
            this.writeBinary(WmiXMLConstants.ATTRIBUTE_LEFT_DELIMITER);
            this.writeText(translateAttribute(value));
            this.writeBinary(WmiXMLConstants.ATTRIBUTE_RIGHT_DELIMITER);
        }
    }

    /**
     * Colors become RGB strings; other values use toString(). Null gives null.
     */
    public static String translateAttribute(Object value)
    {
        String result = null;
        if (value instanceof Color)
        {
            result = WmiColorAttributeKey.createRGBStringFromColor((Color) value);
        }
        else if (value != null)
        {
            result = value.toString();
        }

        return result;
    }

    /**
     * The binary save form (G92) of the math needs to be extracted and written to the
     * file.  This method accomplishes that task.
     *
     * @param math the math model to write
     * @throws com.tallezo.mathdoc.exception.WmiNoReadAccessException if the model cannot be read
     * @throws IOException if the model's saveDotM cannot be written to the file
     */
    public void writeMathModel(WmiMathModel math) throws WmiNoReadAccessException, IOException
    {
        // Wrapped math already holds its save form; other math is built from its dag.
        String g92Form = null;
        // Wrapped math carries its save form; otherwise build it from the dag
        if (math instanceof WmiMathWrapperModel)
        {
            WmiMathWrapperModel worksheetMath = (WmiMathWrapperModel)math;
            g92Form = worksheetMath.getSaveDotM();
        }
        else
        {
            g92Form = DagBuilder.createDotm(math.toDag());
        }

        // write the math
        // Must encode in base64 for the xml parser.
        if (null != g92Form)
        {
        	StringBuffer buff = new StringBuffer();
        	Base64Encoder.encode(g92Form, buff);
            this.writeBinary(buff.toString());
        }
        return;
    }

    /**
     * Hidden models are exported here, unlike in WmiAbstractTextFormatter.
     */
    protected boolean ignoreHiddenModels() {
        return false;
    }

    /**
     * Transforms <code>text</code> into a type suitable for consumption by the
     * XML parser.
     * 
     * @param text
     *            to be transformed
     * @return <code>text</code> converted to an XML compliant format
     */
    protected String transformForTextOutput(String text)
    {
        // XML escaping runs last, on the result of the inherited transformation, so nothing added
        // afterwards can reintroduce markup characters.
        return convertToXMLSafe(super.transformForTextOutput(text));
    }

}
