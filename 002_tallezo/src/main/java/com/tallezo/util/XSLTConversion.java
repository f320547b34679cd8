package com.tallezo.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Applies the stylesheet found at the resource location given as the argument. Compiled
 * stylesheets are shared by all instances through previousConversions.
 */
public class XSLTConversion implements ConversionStyle {
	// The resource location of the transformSheet
	private String transformSheetLocation = null;

	/**
	 * Maps a stylesheet location to its TransformRecord. It is shared by every instance and holds
	 * at most about 10 entries, because cullStoredConversions trims it. Reads and writes are
	 * synchronized on the map itself.
	 */
	static HashMap previousConversions = new HashMap();
	
	public XSLTConversion() {
		// Do nothing...this is used by the factory methods 
	}
	
	public XSLTConversion(String transformSheetLoc) {
		this.transformSheetLocation = transformSheetLoc;
	}


	/**
	 * This returns a static identity for this conversion
	 */
	public String getConversionSchemeID() {
		return "XSLT:";
	}

	
	public ConversionStyle createWithArgument(String argument) {
		return new XSLTConversion(argument);
	}
	

	/**
	 * Converts the DOM represented by the Object (or a String or File with XML
	 * content) into a representation specified by the targetFormat string.
	 * The targetFormat can be either a class name expression ("org.w3c.dom.Document") or
	 * a generic name expression ("DOM").  Generic names <em>do not</em> need to be fully qualified
	 * 
	 * <br><br><table border=1>
	 * <th>
	 * <td align=center>Generic Name</td> <td align=center>Real Name</td> <td align=center>Notes</td>
	 * <tr>
	 * <td>DOM</td> <td>org.w3c.dom.Document</td> <td></td>
	 * </tr><tr>
 	 * <td>Document</td> <td>org.w3c.dom.Document</td> <td></td>
	 * </tr><tr>
 	 * <td>String</td> <td>java.lang.String</td> <td>Extracts String Representation</td>
	 * </tr><tr>
 	 * <td>xml</td> <td>java.lang.String</td> <td>Synonym for String</td>
	 * </th></table>
	 * 
	 * @param source the Object to be converted
	 * @param targetFormat specifies the target format of the conversion
	 * @throws ConversionException
	 * @throws IllegalArgumentException
	 */
	public Object convert(Object source, String targetFormat)
			throws ConversionException, IllegalArgumentException {
		
		try {
			// The stylesheet is loaded before the source is checked. A missing sheet is therefore
			// reported as a ConversionException even when the source is also unusable.
			Transformer xform = getTransformer();
			// Now That we have a transform, check if 
			// the source object is the correct thing
			
			DOMSource src = null;
			
			if (source instanceof Document) 
				src = new DOMSource((Document) source);
			else if (  (source instanceof String) ) 
				src = new DOMSource((Document) FormatConverter.convert("BuildDOM:", source, "dom"));
			else if ( source instanceof File ) 
				src = new DOMSource((Document) FormatConverter.convert("BuildDOM:", source, "dom"));
			else if (source != null)
				throw new IllegalArgumentException ("Source Object " + source + 
												    "of type " + source.getClass() + " not supported");
			else 
				throw new IllegalArgumentException ("Source Object cannot be null");
			
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);

			xform.transform(src,result);

			return buildResult(sw.toString(),targetFormat);

		} catch (IllegalArgumentException iae) {
			// Argument errors reach the caller unwrapped. This includes an unsupported
			// targetFormat, which buildResult only checks after the transform has already run.
			throw iae;
		} catch (Exception e1) {
			throw new ConversionException(e1);
		}
	}

	
	/**
	 * Converts the XML content read from the InputStream
	 * into a representation specified by the targetFormat string.
	 * The targetFormat can be either a class name expression ("org.w3c.dom.Document") or
	 * a generic name expression ("DOM").  Generic names <em>do not</em> need to be fully qualified
	 * 
	 * <br><br><table border=1>
	 * <th>
	 * <td align=center>Generic Name</td> <td align=center>Real Name</td> <td align=center>Notes</td>
	 * <tr>
	 * <td>DOM</td> <td>org.w3c.dom.Document</td> <td></td>
	 * </tr><tr>
 	 * <td>Document</td> <td>org.w3c.dom.Document</td> <td></td>
	 * </tr><tr>
 	 * <td>String</td> <td>java.lang.String</td> <td>Extracts String Representation</td>
	 * </tr><tr>
 	 * <td>xml</td> <td>java.lang.String</td> <td>Synonym for String</td>
	 * </th></table>
	 * 
	 * @param source the InputStream to be converted
	 * @param targetFormat specifies the target format of the conversion
	 * @throws ConversionException
	 * @throws IllegalArgumentException
	 */
	public Object convert(InputStream source, String targetFormat)
			throws ConversionException, IllegalArgumentException {
		
		try {
			// This NullPointerException is wrapped as a ConversionException. The Object overload
			// throws IllegalArgumentException for null instead.
			if (source == null)
				throw new NullPointerException("InputStream source was null");
			Transformer xform = getTransformer();
			StreamSource src = new StreamSource(source);
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			xform.transform(src,result);

			return buildResult(sw.toString(),targetFormat);

		} catch (IllegalArgumentException iae) {
			throw (iae);
		} catch (Exception e1) {
			throw (new ConversionException(e1));
		}
	}

	
	/*
	 * Build the actual result based on the target format
	 */
	private Object buildResult(String result, String targetFormat) throws Exception {
		Object built = null;
		// The output is always parsed back into a DOM, even for a String target, so the stylesheet
		// must produce well-formed XML. The String result is the DOM written out again by
		// FormatConverter.toXML.
		DocumentBuilder db = (DocumentBuilderFactory.newInstance()).newDocumentBuilder();
		StringReader sr = new StringReader(result);
		Document documentBuilt = db.parse(new InputSource(sr));
		
		if (targetFormat.equalsIgnoreCase("dom") || 							 // Generics
			targetFormat.equalsIgnoreCase("Document") ||
			targetFormat.equalsIgnoreCase("org.w3c.dom.Document"))  			 // Classes
			built = documentBuilt;
		else if (targetFormat.equalsIgnoreCase("String") || targetFormat.equalsIgnoreCase("java.lang.String")||
				 targetFormat.equalsIgnoreCase("xml")) 
			built = FormatConverter.toXML( documentBuilt );
		else
			throw new IllegalArgumentException
			 ("Target Format " + targetFormat + " not supported by XSLTConversion");
		
		return built;
	}
	
	
	/*
	 * TransformRecord
	 * 
	 * This is a struct that stores the compiled templates and a use count.
	 */
	class TransformRecord {
		/**
		 * Templates is the reusable compiled form. Each use gets its own Transformer from it.
		 */
		protected Templates transformSource;
		protected int used; // How many times has this been used

		TransformRecord(Templates transform) {
			this.transformSource = transform;
			// Creating the record counts as its first use.
			this.used = 1;
		}

		public int getUsed() {
			return this.used;
		}
		
		public void incUsed() {
			this.used++;
		}
		
		public Transformer getTransform() {
			try {
				return transformSource.newTransformer();
			} catch (Exception e) {
				// Returns null if no Transformer can be made. getTransformer returns that null
				// unchanged.
				return null;
			}
		}
	}
	
	/*
	 * getTransform attempts to locate a stored transformation.
	 * If not found, it generates one.
	 */
	private Transformer getTransformer() throws Exception {
		Templates templates = null;
		Transformer xform = null;
		TransformRecord tr = null;
		
		// On a cache hit, the use count is raised and a new Transformer is built from the cached
		// Templates.
		synchronized (previousConversions) {
			tr = (TransformRecord)previousConversions.get(transformSheetLocation);
		}
		if (tr != null) {
			tr.incUsed();
			xform = tr.getTransform();
		} else {

			// No. First thing is to actually locate the transformation sheet
			TransformerFactory transFactory = TransformerFactory.newInstance();
			// A null stream means the location could not be resolved. Nothing is cached in that
			// case.
			InputStream is = ResourceLoader.getResourceAsStream(transformSheetLocation);
			if (is == null) 
				throw new FileNotFoundException("Missing Resource: " + transformSheetLocation);
			
			StreamSource sheets = new StreamSource(is);
			try {
				templates = transFactory.newTemplates(sheets);
			} finally {
				is.close();
			}
			tr = new TransformRecord(templates);
			xform = templates.newTransformer();					
			/*
			 * Store it, reverify size of cache
			 */
			synchronized (previousConversions) {
				previousConversions.put(this.transformSheetLocation, tr);
				// The entry just added has a count of 1, so it is removed again whenever another
				// entry has been used at least twice.
				if (previousConversions.size() > 10)
					cullStoredConversions();
			}
		}
		
		return xform;
	}
	
	/**
	 * Called only while holding the lock on previousConversions.
	 */
	private void cullStoredConversions() {
		int trUsed = 0;
		int maxUsed = 0;
		String name;
		HashSet remove = new HashSet();
		
		// We are assuming that it is better to keep transformations
		// that have be used alot.
		Iterator convertIt = previousConversions.keySet().iterator();
		while (convertIt.hasNext()) {
			TransformRecord tr = (TransformRecord)previousConversions.get(convertIt.next());
			trUsed = tr.getUsed();
			maxUsed = trUsed > maxUsed ? trUsed : maxUsed;
		}

		// This will cull all things used no more than half max
		int cutoff = maxUsed / 2 + 1;
		
		// Entries used fewer than maxUsed / 2 + 1 times are dropped. Example: max 9 gives cutoff
		// 5, so entries with 4 or fewer uses go. Max 1 gives cutoff 1, so nothing goes and the map
		// can stay above 10.
		convertIt = previousConversions.keySet().iterator();
		while (convertIt.hasNext()) {
			name = (String)convertIt.next();
			TransformRecord tr = (TransformRecord)previousConversions.get(name);
			trUsed = tr.getUsed();
			if (trUsed < cutoff)
				remove.add(name);
		}

		// Out with the old
		convertIt = remove.iterator();
		// Removal happens only after both key iterations finish. Removing inside them would throw
		// ConcurrentModificationException.
		while (convertIt.hasNext()) 
			previousConversions.remove(convertIt.next());

	}
}
