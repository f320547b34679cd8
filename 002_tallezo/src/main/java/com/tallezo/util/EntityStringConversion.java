package com.tallezo.util;

import java.io.InputStream;

/**
 *  EntityStringConversion handles conversions between a string containing 
 *  XML Entities, and corresponding XML. This conversion does not work with 
 *  binary input or with streams. 
 *  
 */
public class EntityStringConversion implements ConversionStyle {
	
    /**
     * This is false only for the argument "escape-only". In that case the numeric character
     * entities are not turned into control characters.
     */
    private boolean convertStandardEntities = true; 
	
	/**
	 * Get the conversion prefix ID which is: expentity:
	 * @return The conversion ID
	 */
	public String getConversionSchemeID() { 
		return "expentity:";
	}
	
        /**
         * Public constructor for EntityStringConversion, required for instantiation in FormatConverter.
         * A reconfigurable constructor exists with a required argument which can be used to specify 
         * default behavior. 
         */
        public EntityStringConversion() { 
            
        }

   	
        /**
         * Constructor for setting up an instance of this conversion rule.
         * 
         * @param argument "escape-only" means that the numeric character entities are not converted;
         *        any other value converts them as well.
         * 
         */
	public EntityStringConversion(String argument) { 
            // A null argument throws here. Through FormatConverter the argument is the text after
            // the colon, so it is empty there, never null.
            super();
            // Allow for canonical setting of this instance to escape-only. 
            if (argument.equals("escape-only")) { 
                convertStandardEntities = false;
            }
	}
	
	/**
	 * Instantiates an instance of this conversion
	 * Usually expentitystringconvertor instance has an argument set with it.
	 * @param argument - Conversion argument
	 * 
	 * @return A new Conversion style instance, with given argument configured
	 */
	public ConversionStyle createWithArgument(String argument) {
		return new EntityStringConversion(argument);
	}
	
	/**
	 * Conversion of a source String which contains escaped entities ( like &amp;quot;HELLO WORLD&amp;quot; ) to a string.
	 * These conversions can only be performed on strings. Entity types available for conversion include: 
	 * &quot;HELLO&quot;
	 * &lt;HELLO&gt;
	 * &apos;
	 * &#8;
	 * &#10;
	 * &#13;
	 * &#12;
	 * &#9;
	 * 
	 * @param source String which contains escaped entities ( like &amp;quot;HELLO WORLD&amp;quot; ) 
	 * @param targetFormat contains either string or xml
	 * 
	 * @return The String conversion of the input string with escaped entities. 
	 * @throws IllegalArgumentException, ConversionException 
	 */
	public Object convert(Object source, String targetFormat) 
	      throws ConversionException, IllegalArgumentException{
		// The target is checked before the source, and a null targetFormat throws
		// NullPointerException rather than IllegalArgumentException.
		if (targetFormat.equalsIgnoreCase("string") 
			|| targetFormat.equalsIgnoreCase("xml") 
			|| targetFormat.equals("java.lang.String")) { 
		} else { 
			throw new IllegalArgumentException("com.tallezo.util.EntityStringConversion: " +
			    "only supports String or XML output");
		}
		
		if (!(source instanceof String)) {
	          throw new IllegalArgumentException("com.tallezo.util.EntityStringConversion: " +
	              "only supports String source");
		}
		
		try {  
			return modifyString((String) source, null);
		} catch (Exception e1){
			throw new ConversionException(e1);
		}
	}

	/**
	 * 
	 *  Method to walk through a string a find all ampersands, and the entities that they start, 
	 *  calling entityMatch() on those entities to determine whether or not they need to be replaced, 
	 *  and if they are replaced, it calls entityReplace() to perform the replacement.    
	 * 
	 * @param target  The string to have entities substituted into
	 * @param entity Optional argument to specify that only a particular 
	 *        entity is to be converted instead of any standard entity. Because this is optional  
	 *        it is set to null unsually.  Works on indexOf. 
	 * @return  New substituted string. 
	 */
	private String modifyString(String target, String entity) {
		StringBuffer modification = new StringBuffer(target);
		int ampposition = 0;
		int semiposition = 0;
		boolean success = false;
		int searchFrom = 0;
		
		do {
			success = false;
			// Each pass looks at the next '&' from searchFrom. If that '&' has no ';' after
			// it, the loop ends; if it does not start a matching entity, the search moves past it.
			ampposition = modification.indexOf("&", searchFrom);
			if (ampposition > -1) {
				semiposition = modification.indexOf(";", ampposition);
				if (semiposition > -1) {
					String entityt = modification.substring(ampposition, semiposition + 1);
					
					// If the entity was provided, use that, else look for 
					// the entities known to entityMatch()
					if (entityt.equals(entity) || (entity == null && entityMatch(entityt))) {
						String replacement = entityReplace(entityt);
                        modification.replace(ampposition, semiposition + 1, replacement);
                        searchFrom = ampposition + replacement.length();
                        success = true;
                        // Resetting the positions keeps the while condition true, so success alone
                        // decides whether another pass runs. Each pass moves searchFrom forward,
                        // so the loop ends.
                        semiposition = 0;
						ampposition = 0;
			        } else {
			            searchFrom = ampposition + 1;
			            success = true;
			        }
				}
			}
		} while (ampposition > -1 && semiposition > -1 && success);
	
	 return modification.toString();
	}
	
	
	/**
	 * Check if the entity is one of the entities handled by this conversion.
	 * 
	 * @param entity Entity in string reference form.
	 * 
	 * @return true if the entity is one of the handled entities, and false otherwise.
	 * 
	 */
	public boolean entityMatch(String entity) {

		// Matching is exact and case-sensitive, so "&#09;", "&#x9;" and "&QUOT;" are not handled.
		if ( entity.equals("&quot;") ||
			 entity.equals("&lt;")   || 
			 entity.equals("&gt;")   ||
			 entity.equals("&apos;") ||
			 entity.equals("&#8;")   ||
			 entity.equals("&#12;")  ||
			 entity.equals("&#13;")  ||	 
		 	 entity.equals("&#9;")   ||		 
			 entity.equals("&#10;")) { 
			return true; 
		}
		
		return false;
	}

	/**
	 * Replace the entity with the character it stands for.
	 *
	 * @param entity Entity to be substituted.
	 *
	 * @return The substituted Entity, or an empty string if it is not handled
	 */
	public String entityReplace(String entity) { 
		// An entity that is not handled yields the empty string, so replacing the entity with this
		// result removes its text.
		String val = "";
			
		if (entity.equals("&quot;")) {
			val = "\"";
		} else if (entity.equals("&lt;")) {
			val = "<";
		} else if (entity.equals("&gt;")) { 
			val = ">";
		} else if (entity.equals("&apos;")) {
			val = "'";
		} 

                // The named entities above are replaced whatever convertStandardEntities is; only
                // the numeric ones depend on it.
                if (convertStandardEntities) { 
                    if (entity.equals("&#8;")) { 
                            val = "\b"; 
                    } else if (entity.equals("&#12;")) {
                            val = "\f";
                    } else if (entity.equals("&#10;")) {
                            val = "\n";
                    } else if (entity.equals("&#13;")) {
                            val = "\r";
                    } else if (entity.equals("&#9;")) { 
                            val = "\t";
                    } 
                } else if (val.length() == 0 && entityMatch(entity)) {
                    val = entity;
                }
		
		return val;
	}
	
	public Object convert(InputStream source, String targetFormat)
			throws IllegalArgumentException {
		throw new IllegalArgumentException("com.tallezo.util.EntityStringConversion: " +
                                   "does not support InputStreams");
	}

}
