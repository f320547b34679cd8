package com.tallezo.util;

import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * A conversion class for rendering a DOM structure as a string.
 */
public class DOM2StringConversion implements ConversionStyle {
	
	/**
	 * This conversion object is used for converting a DOM representation of 
	 * xml into a string, and is usually registered with the ID: "XMLString:" 
	 * 
	 * @return Conversion ID for this conversion object
	 */
	public String getConversionSchemeID() { 
		// The trailing colon is part of the ID and must stay, because FormatConverter registers
		// and looks up schemes with the colon included.
		return "XMLString:";
	}

	/**
	 * Create a new instance of this conversion object 
	 * 
	 * @return A new instance of this conversion object 
	 * @param argument Ignored for this conversion object
	 */
	public ConversionStyle createWithArgument(String argument) {
		// The argument is ignored, and every call returns a new instance that holds no state.
		return new DOM2StringConversion();
	}
	
	/**
	 * Conversion to convert a DOM structure into a string that represents 
	 * this XML.  Target format is usually a string or an xml 
	 * 
	 * @param source Document to build a string representation of
	 * @param targetFormat String or XML requested. 
	 * @return Resultant object conversion to requested format if successful
	 */
	public Object convert(Object source, String targetFormat) 
	     throws ConversionException, IllegalArgumentException {
		// The empty branch accepts the format. The target is checked before the source, and a null
		// targetFormat throws NullPointerException rather than IllegalArgumentException.
		if (targetFormat.equalsIgnoreCase("string") 
			|| targetFormat.equalsIgnoreCase("xml")
			|| targetFormat.equals("java.lang.String")) {
	    } else {
	    	throw new IllegalArgumentException("com.tallezo.util.DOM2StringConversion: " +
	    		"only supports String or XML output");
	    }
		
		if (!(source instanceof Document)) {
		    throw new IllegalArgumentException("com.tallezo.util.DOM2StringConversion: " +
                                "only supports Document source");
		}
		
		try {
			
			String result = null;
			
			StringWriter strw = new StringWriter();
			
			TransformerFactory transFactory = TransformerFactory.newInstance();
			// A transformer built without a stylesheet copies the DOM as it is. INDENT adds
			// whitespace between elements, so the string need not match the text the DOM was
			// parsed from.
			Transformer xform =  transFactory.newTransformer();
			xform.setOutputProperty(OutputKeys.INDENT, "yes"); 
			DOMSource src = new DOMSource((Document) source);
			StreamResult res = new StreamResult(strw);
			xform.transform(src, res);
			result = strw.toString();  
			
			return result; 
		} catch (Exception e1){ 
			throw new ConversionException(e1);
		}
	}
	
	/**
	 * Conversion of a DOM structure into a string is not supported from streams.
	 */
	public Object convert(InputStream source, String targetFormat)
			throws IllegalArgumentException {
		throw new IllegalArgumentException("com.tallezo.util.DOM2StringConversion: " +
		      "does not support InputStreams");
	}

}
