package com.tallezo.util;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import org.w3c.dom.Document;

/**
 * Utilities for converting XML among a number of 
 * various formats. 
 * 
 *  XML can be converted between DOM, String, Input Stream, Output stream, and file. 
 *  These conversions are evaluated dynamically. 
 * 
 */
public class FormatConverter {
	/**
	 * Keys are lower-cased scheme IDs that include the trailing colon, such as "xmlstring:". The
	 * values are template instances that selectConvertor uses only to create a new instance per
	 * call.
	 */
	static HashMap converters = new HashMap(); // String, ConversionStyle 
	/**
	 * XMLSafeStringConversion appears twice. The second load puts a new instance under the same
	 * key, so the duplicate adds no conversion.
	 */
	static String[] convertorclasses = { "XSLTConversion", 
                                             "XMLSafeStringConversion",
                                             "XML2DotMConversion",
        				             "EntityStringConversion", 
        				             "DOMBuilderConversion", 
        				             "DOM2StringConversion", 
        				             "XMLSafeStringConversion"};
	
	static { 
		String utilPack = "com.tallezo.util";
		Class convertorList[] = new Class[convertorclasses.length];
		
		for (int i = 0; i < convertorclasses.length; i++) { 
			try { 
				// A class that cannot be found leaves a null slot. The loop below skips it when
				// newInstance() throws NullPointerException into its catch.
				convertorList[i] = Class.forName(utilPack + "." + convertorclasses[i]);
			} catch (ClassNotFoundException cnf) { 
			}
		}
		
		// Once this has been done, we need to look through the 
		// classes which were loaded and check them 
		if (convertorList != null) { 
			for (int i = 0; i < convertorList.length; i++) {  
			    try { 
                                ConversionStyle csinstance = null; 
                                // Each class needs a public no-argument constructor and must
                                // implement ConversionStyle. Any failure leaves that scheme
                                // unregistered without any report, and later lookups for it fail
                                // with "does not exist".
                                csinstance = (ConversionStyle) convertorList[i].newInstance();
                                String scheme = csinstance.getConversionSchemeID();
                                    // A null scheme ID throws here and is caught, so the null
                                    // check below never sees null.
                                    scheme = scheme.toLowerCase(); 
                                if( scheme != null ){ 
                                    converters.put(scheme, csinstance);
                                } 
                            } catch (Exception e) {}
			}
		}
	}
	
	/**
	 * This is the simple conversion of a given document into xml 
	 * 
	 * @param dom DOM document to build a String representation of 
	 * 
	 * @return  String representation of the given document as xml
	 * @throws ConversionException thrown when things go wrong
	 */
	public static String toXML(Document dom) throws ConversionException{
                String xml = null;
		try { 
			// IllegalArgumentException is wrapped here, so toXML throws only ConversionException.
			xml = (String) convert("XMLString:", dom, "xml");
                } catch (IllegalArgumentException iae) {
                    throw new ConversionException(iae);
                }
		return xml;
	}
	
	 /**
	  * Simple method for converting a dom document into another dom document
	  * by way of an XSLT transform.  This conversion does not allow targetFormat 
	  * specification, and defaults to the standard org.w3c.dom.Document. 

	  * @param stylesheetResource  Fully qualified resource name for a stylesheet.
	  * @param source  Document to convert
	  * 
	  * @return Document result of transform, if not thrown
	  * @throws ConversionException  Thrown if there is an error with the transformation.
	  */
	public static Document xslTransform(String stylesheetResource, Document source) 
                throws ConversionException{
	   // Unlike toXML, an unknown translator or unsupported format reaches the caller as
	   // IllegalArgumentException.
	   return (Document) convert(stylesheetResource, source, "dom");
        }
	
	/**
	 *  Method for converting one type of XML into another using by way of 
	 *  a conversion ID.  
	 *  
	 * @param translator XML conversion class ID
	 * @param source  Source XML of some unspecified type for specified converter 
	 * @param targetFormat Target format desired for XML conversion
	 *  			
	 * @return Converted XML document into targetFormat from source
	 * @throws IllegalArgumentException
	 * @throws ConversionException
	 */
	public static Object convert(String translator, Object source, String targetFormat) 
                throws IllegalArgumentException, ConversionException{
		// A source held in an Object variable comes here even when it is an InputStream, so the
		// convertor receives it through its Object method.
		ConversionStyle convertor = selectConvertor(translator);
		return convertor.convert(source, targetFormat);
	}
	
	
	/**
	 * Convert the given document into one of any number of output formats using the translator 
	 * argument to drive the conversion. 
	 * @param translator  Conversion identifier - first part is for sub-type, second part is additional argument, ex: expentity: 
	 * @param source  Document source to convert
	 * @param targetFormat Target desired format for conversion. 
	 * 
	 * @return Document conversion with desired format as defined by targetFormat
	 * @throws IllegalArgumentException
	 * @throws ConversionException
	 */
	public static Object convert(String translator, Document source, String targetFormat) 
                throws IllegalArgumentException, ConversionException{
		ConversionStyle convertor = selectConvertor(translator);
		return convertor.convert(source, targetFormat);
	}
	
	/**
	 * Convert the given file document into one of any number of output formats using the translator 
	 * argument to drive the conversion. 
	 * @param translator  Conversion identifier - first part is for sub-type, second part is additional argument, ex: expentity: 
	 * @param source  File source to convert
	 * @param targetFormat Target desired format for conversion. 
	 * 
	 * @return Document conversion with desired format as defined by targetFormat
	 * @throws IllegalArgumentException
	 * @throws ConversionException
	 */
	public static Object convert(String translator, File source, String targetFormat) 
                throws IllegalArgumentException, ConversionException {
		ConversionStyle convertor = selectConvertor(translator); 
		return convertor.convert(source, targetFormat);
	}

	/**
	 * Convert the given input stream document into one of any number of output formats using the translator 
	 * argument to drive the conversion. 
	 * @param translator  Conversion identifier - first part is for sub-type, second part is additional argument, ex: expentity: 
	 * @param source  Document source to convert
	 * @param targetFormat Target desired format for conversion. 
	 * 
	 * @return Document conversion with desired format as defined by targetFormat
	 * @throws IllegalArgumentException
	 * @throws ConversionException
	 */
	public static Object convert(String translator, InputStream source, String targetFormat) 
                throws IllegalArgumentException, ConversionException{
                ConversionStyle convertor = selectConvertor(translator);
                // This is the only entry that hands the convertor a source whose static type is
                // InputStream.
                return convertor.convert(source, targetFormat);
	}

	/**
	 * Convert the given String document into one of any number of output formats using the translator 
	 * argument to drive the conversion. 
	 * @param translator  Conversion identifier - first part is for sub-type, second part is additional argument, ex: expentity: 
	 * @param source  String source to convert
	 * @param targetFormat Target desired format for conversion. 
	 * 
	 * @return Document conversion with desired format as defined by targetFormat
	 * @throws IllegalArgumentException
	 * @throws ConversionException
	 */
	public static Object convert(String translator, String source, String targetFormat) 
                throws IllegalArgumentException, ConversionException{
                ConversionStyle convertor = selectConvertor(translator);
                return convertor.convert(source, targetFormat);
	}
	
	/**
	 * Find a conversion using the translator specification sent in. The 
	 * specification string must match a sub-conversion ID, and it contains any 
	 * of the arguments for that conversion.
	 * 
	 * The first part is determined as being everything up to and including the colon, and 
	 * the second part is resolved as the rest of that translator string following the colon.
	 * 
	 * Note: A translator that ends with xsl and contains no colon is resolved 
	 * as a stylesheet. 
	 * 
	 * @param translator  String containing sub-conversion ID
	 * 
	 * @return ConversionStyle  Conversion utility capable of handling the requested conversion.
	 */
	protected static ConversionStyle selectConvertor(String translator) throws IllegalArgumentException{ 
		ConversionStyle toReturn = null;
		// The scheme ID keeps the colon: "expentity:escape-only" gives the scheme "expentity:" and
		// the argument "escape-only".
		int colonpos = translator.indexOf(":");
		String schemeId = translator;
		if (colonpos > -1) {
			schemeId = translator.substring(0, colonpos + 1);
		} 
		
		String argument = null; 
		// colonpos, when found, is always less than the length, so argument is "" for a translator
		// ending in ':' and null only when there is no colon.
		if (colonpos > -1 && colonpos < translator.length()) { 
			argument = translator.substring(colonpos + 1);
		}
		
		// A translator ending in xsl without a scheme ID is a stylesheet resource. 
		if (translator.endsWith("xsl") && translator.indexOf(":") < 0) { 
			// The test is case-sensitive, so "a.xsl" becomes a stylesheet conversion but "a.XSL"
			// does not. A stylesheet translator never consults the registry.
			toReturn = new XSLTConversion(translator);
		}
		
		// Lookup lower-cases the ID, so "XMLString:" and "xmlstring:" find the same entry.
		if (toReturn == null && !converters.containsKey(schemeId.toLowerCase())) {  
			throw new IllegalArgumentException("Conversion " + translator + 
				" does not exist");			
		} else if (toReturn == null) {
			// Create a new instance of the registered conversion so that 
			// the argument does not affect the registered one.
			toReturn = ((ConversionStyle) converters.get(schemeId.toLowerCase()))
                                .createWithArgument(argument);
		}
		return toReturn; 
	}
	
	/**
	 * This method can be used to obtain a list of all conversions within the FormatConverter
	 * 
	 * @return  HashMap containing all loaded converters
	 */
	static HashMap getConvertors() { 
		// This returns the registry itself, not a copy, so changes to it affect every later
		// lookup.
		return converters; 
	}
	
	
	/** 
	 * Return the number of known conversions in the API
	 * 
	 * @return Number of loaded conversions
	 */
	public static int getNumberConverters(){
		// This counts distinct scheme IDs, so duplicate or failed class names make it smaller than
		// convertorclasses.length.
		return converters.size();
	}

}
