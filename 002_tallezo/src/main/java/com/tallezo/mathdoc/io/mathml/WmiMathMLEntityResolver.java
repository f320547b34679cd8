package com.tallezo.mathdoc.io.mathml;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class WmiMathMLEntityResolver implements EntityResolver {


	/**
	 * Maps an entity systemID under the entities prefix to an input source
	 * holding the text "ent_" + entity name + ";".
	 * 
	 */
	public InputSource resolveEntity(String publicID, String systemID) {
		if ( systemID.startsWith("http://www.tallezo.com/xml/entities/") ) {
		    // For example, a system ID ending in alpha after the prefix resolves to the text
		    // "ent_alpha;", so the entity becomes that marker text instead of being fetched.
		    String entityName = "ent_"+systemID.substring("http://www.tallezo.com/xml/entities/".length()) + ";";
		    StringReader strReader = new StringReader(entityName);
		    return new InputSource( strReader );
		}
		
		// returning null means continue with processing
		return null;
	}
	
}
