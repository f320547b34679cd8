package com.tallezo.util;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;

import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * @see FormatConverter#convert(Object, String)
 * Perform the actual conversion of a document, represented as either an XML stream or as a DOM tree,
 * into a dotm document, returned as a string.
 */
public class XML2DotMConversion implements ConversionStyle {

   /**
     * Get the scheme name for this conversion style.  This is the leading set of
     * characters before a colon (':') at the beginning of a conversion specifier.
     *
     * @return the scheme name for this conversion style.
     */
    public String getConversionSchemeID() {
        // The ID includes the trailing colon of the conversion specifier.
        return "dotm:";
    }

    /**
     * Creates an appropriate object for this conversion, given the target format and the argument
     * specified in the conversion process.
     *
     * @param argument the characters typically found after a colon (':') in the target format.  May
     *                 be null.
     * @return a ConversionStyle object
     */
    public ConversionStyle createWithArgument(String argument) {
        // The argument is ignored, and every call returns a new instance.
        return new XML2DotMConversion();
    }

    /**
     * @see ConversionStyle#convert(java.lang.Object, String)
     */
    public Object convert(Object source, String targetFormat)
                          throws ConversionException, IllegalArgumentException {
        // "string" and "dotm" are accepted in any case, but "java.lang.String" only exactly. A
        // null target format throws NullPointerException.
        if (!targetFormat.equalsIgnoreCase("string")&&
            !targetFormat.equalsIgnoreCase("dotm")&&
            !targetFormat.equals("java.lang.String"))
            throw new IllegalArgumentException(
                    "com.tallezo.util.XML2DotMConversion: " +
            "only supports String or dotm output");
        //Verify the source object contains a parsed XML document
        if (!(source instanceof Document) && !(source instanceof String))
            throw new IllegalArgumentException(
                    "com.tallezo.util.XML2DotMConversion: " +
            "only supports Document or XML String source");
        // The argument checks above throw IllegalArgumentException directly. Any failure from here
        // on, including a String source that does not parse, is wrapped in ConversionException.
        try {
            Document docSource = null;
            if (source instanceof Document) { //For later conversion to dotm, XML -> intermediateDag.
                docSource = (Document) source;
            } else {
                // A String source is first parsed into a DOM by the "BuildDOM:" conversion.
                docSource = (Document)FormatConverter.convert("BuildDOM:", source, "dom");
            }
            String resultDotM = null;
            //Convert XML doc to Dag object
            Dag intermediateDagFromDOM = DagBuilder.createDag(docSource);
            //Convert Dag to dotm
            resultDotM = DagBuilder.createDotm(intermediateDagFromDOM,false);
            return resultDotM;
        } catch(Exception e1) {
            throw new ConversionException(e1);
        }
    }


    /**
     * @see ConversionStyle#convert(InputStream, String)
     */
    public Object convert(InputStream source, String targetFormat)
    throws IllegalArgumentException {
        // Stream sources are always rejected, so callers must pass a Document or an XML string.
        throw new IllegalArgumentException(
            "com.tallezo.util.XML2DotMConversion: " +
            "does not support InputStreams");
    }
}
