/*
 * Models a padded region of a math expression: a composite of child models whose attribute set
 * carries four signed dimensions (width, lspace, height, depth) on top of the inherited font
 * attributes. Each public constructor installs a fresh WmiMathPaddedAttributeSet through the
 * type-checking setAttributes and then attaches a shared implied semantics, which toDag delegates
 * to. Dimension values are WmiMathSpaceDimensionUnit objects, built by createDimension from text
 * that may carry a leading sign and a trailing pseudo-unit. The nested DimensionKey subclasses
 * bind each attribute name to one field of the attribute set and parse string values into
 * dimensions. Copying, merging, equality and hashing of the attribute set all cover those four
 * fields.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayAttributeSet;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeMathModel;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSource;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiStringAttributeKey;

import java.util.HashMap;

/**
 * This model represents a padded portion of an expression or symbol.
 * <p>
 * This class is responsible for showing a padded portion of an expression / symbol.
 * <p>
 */
public class WmiMathPaddedModel extends WmiAbstractArrayCompositeMathModel implements WmiMathModel, WmiFontAttributeSource {

    /**
     * Attribute names for the four dimensions; the ATTRIBUTES array lists them, and the key
     * classes register the same strings.
     */
    public static final String WIDTH = "width";
    public static final String LSPACE = "lspace";
    public static final String HEIGHT = "height";
    public static final String DEPTH = "depth";
    
	/**
	 * One semantics instance is shared by every model built through the public constructors.
	 */
	private static final WmiImpliedSemantics IMPLIED_SEMANTICS = new WmiImpliedSemantics();
	
	/**
	 * Decides how the model converts to a DAG; while it is null, toDag returns null.
	 */
	private WmiMathSemantics semantics = null;

    /**
     * Construct an empty math padded model, with no attributes or content.
     */
    public WmiMathPaddedModel(WmiMathDocumentModel doc) {
    	super(doc);
        try {
            // Goes through the overridden setAttributes, which accepts only
            // WmiMathPaddedAttributeSet; createCompatibleAttributeSet returns exactly that type,
            // so the check passes. A write-access failure is only logged and construction
            // continues.
            this.setAttributes(this.createCompatibleAttributeSet());
        } catch (WmiNoWriteAccessException wae) {
        	WmiErrorLog.log(wae);
        }
    	this.setSemantics(WmiMathPaddedModel.IMPLIED_SEMANTICS);
    }

    /**
     * Construct a padded model with the specified children.
     *
     * @param doc - the document for this model.
     * @param children - an array of WmiModel objects.
     */
    public WmiMathPaddedModel(WmiMathDocumentModel doc, WmiModel[] children) throws WmiInvalidModelInitializationException {
        super(doc, children);
        try {
            this.setAttributes(this.createCompatibleAttributeSet());
        } catch (WmiNoWriteAccessException wae) {
        	WmiErrorLog.log(wae);
        }
    	this.setSemantics(WmiMathPaddedModel.IMPLIED_SEMANTICS);
    }

    /**
     * This constructor is provided as a convenience to support situations where there is only a
     * single child parameter that is being padded.
     *
     * @param doc - the document for this model.
     * @param child - the single child of this model.
     */
    public WmiMathPaddedModel(WmiMathDocumentModel doc, WmiModel child) throws WmiInvalidModelInitializationException {
        // Wraps the single child in a one-element array so it takes the same superclass path as
        // the array constructor.
        super(doc, new WmiModel[] {child});
        try {
            this.setAttributes(this.createCompatibleAttributeSet());
        } catch (WmiNoWriteAccessException wae) {
        	WmiErrorLog.log(wae);
        }
    	this.setSemantics(WmiMathPaddedModel.IMPLIED_SEMANTICS);
    }

    /**
     * Creates a padded model wrapping a single child with the given attributes.
     */
	private WmiMathPaddedModel(WmiMathDocumentModel doc, WmiModel model, WmiMathPaddedAttributeSet attrs) {
		// Fills the fields directly, skipping the type check and write-access handling of
		// setAttributes. The given attribute set is stored as is, and because setSemantics is not
		// called here, semantics stays null and toDag returns null.
		super(doc);
		this.children = new WmiModel[] {model};
		this.length = 1;
		this.attributes = attrs;
	}

	public WmiModelTag getTag() {
        return WmiModelTag.MATH_PADDED;
    }

    /**
     * To determine if this model should be shown in the
     * document view or not.
     *
     * @return true if this model should be shown.
     */
    public boolean isVisible() throws WmiNoReadAccessException {
        // Visible by default when no document is attached; otherwise the document's hidden state
        // decides.
        boolean visible = true;

        WmiMathDocumentModel doc = this.getDocument();
        if (doc != null) {
            visible = !doc.isHidden(this);
        }

        return(visible);
    }

    /**
     * All models that are capable of creating a DAG should implement this interface
     * so that they can be converted to a DAG.
     *
     * @return Dag representing this model
     */
    public Dag toDag() throws WmiNoReadAccessException {
        return this.semantics != null ? this.semantics.toDag(this) : null;
    }
    
	public void setSemantics(WmiMathSemantics semantics) {
		this.semantics = semantics;
	}

	public WmiMathSemantics getSemantics() {
		return(this.semantics);
	}
	
	public void setAttributes(WmiAttributeSet set) throws WmiNoWriteAccessException {
        // A set of any other type is logged as an error and ignored, so the model keeps its
        // current attributes.
        if(set instanceof WmiMathPaddedAttributeSet) {
            super.setAttributes(set);
        } else {
        	WmiErrorLog.log(new Exception("Invalid attribute set"));
        }
	}

	protected WmiAttributeSet createCompatibleAttributeSet() {
        return(new WmiMathPaddedAttributeSet());
	}

    public String getNamedFontStyle() throws WmiNoReadAccessException {
        String name = null;
        WmiAttributeSet attrs = this.getAttributesForRead();
        if (attrs != null) {
            // Returns null when there are no readable attributes or no font style name is stored;
            // any other value is returned through toString.
            Object nameObj = attrs.getAttribute("font_style_name");
            if (nameObj != null) {
                name = nameObj.toString();
            }
        }
        return(name);
    }

    public void updateFontStyle(String name) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // Builds a plain font attribute set from the named style in this document and merges it in
        // with addAttributes rather than replacing the whole set.
        WmiFontAttributeSet defSet = new WmiFontAttributeSet();
        defSet.setNamedFontStyle(name, this.getDocument());
        this.addAttributes(defSet);
    }
		
	/**
	 * Returns whether a given child is displayed in script size.
	 */
	public boolean useScriptSize(WmiModel child) {
		// No child of a padded model is drawn at script size.
		return false;
	}


    /**
     * This class represents a signed math-space dimension. Not to be confused with 
     * <code>WmiDimensionUnit</code> object.
     */
    public static class WmiMathSpaceDimensionUnit extends WmiDimensionUnit {
    	
    	/**
    	 * Pseudo-unit text that followed the number, such as "width"; it is empty when none was
    	 * given.
    	 */
    	protected String dimension = "";
    	//	 Holds '+', '-' signs
    	protected int sign = 0;
    	
    	/**
    	 * Constructs a WmiMathSpaceDimensionUnit. Protected since it is expected that the factory method
    	 * <code>createDimension</code> is used for creation.
    	 */
    	protected WmiMathSpaceDimensionUnit(WmiDimensionUnit dimUnit, String dimension, int sign){
    		// Copies the parsed number, unit and default unit, so only the sign and pseudo-unit
    		// are added here.
    		super(dimUnit.getUnitsValue(), dimUnit.getUnit(), dimUnit.getDefaultUnit());
    		this.dimension = dimension;
    		this.sign = sign;
    	}

    	public String getDimension() {
    		return this.dimension;
    	}

    	public int getSign() {
    		return this.sign;
    	}

    	/** The value as written: its sign (relative, "+0em" keeps the size) and its pseudo-unit ("+1 width"). */
    	public String toString() {
    		return (sign > 0 ? "+" : sign < 0 ? "-" : "") + super.toString() + (dimension.length() > 0 ? " " + dimension : "");
    	}

    	/** Equal only when written the same (see toString): the sign and pseudo-unit count too, and hashCode uses them. */
    	public boolean equals(Object obj) {
    		boolean equal = false;
    		if (obj instanceof WmiMathSpaceDimensionUnit) {
    			WmiMathSpaceDimensionUnit ref = (WmiMathSpaceDimensionUnit) obj;
    			equal = super.equals(ref) && (this.sign == ref.sign) && this.dimension.equals(ref.dimension);
    		}
    		return equal;
    	}

    	public int hashCode() {
    		// Built from the same parts that equals compares, so equal dimensions always get equal
    		// hash codes.
    		return super.hashCode() ^ this.sign ^ this.dimension.hashCode();
    	}
    	
    	/**
    	 * A factory method to create the MathSpaceDimensionUnit object
    	 */
        public static WmiMathSpaceDimensionUnit createDimension(String specification, String dimension, WmiDimensionUnit defaultUnit) {
        	// Sign 0 means no sign was written, which differs from an explicit "+". For example,
        	// "-2ex" gives sign -1 and parses "2ex", while "3em" keeps sign 0 and is parsed
        	// unchanged.
        	int sign = 0;
            // Make sure that we do not have a sign character on the 
            // number. This messes up the parsing. +1ex is treated to be 1ex
            if (specification.startsWith("+")) {
            	sign = 1; 
            	specification = specification.substring(1);
            } else if (specification.startsWith("-")) {
            	sign = -1;
            	specification = specification.substring(1);
            }
            
    		// When no default unit is given, derive it from the specification itself.
			if (defaultUnit == null) {
				// The default padding values below take this path, since they pass null.
				defaultUnit = WmiDimensionUnit.createDimension(specification, null);
			}
			// Create the new dim unit.
			WmiDimensionUnit dim = WmiDimensionUnit.createDimension(specification, defaultUnit);
			return new WmiMathSpaceDimensionUnit(dim, dimension, sign);
        }
    }
    
    
    /**
     * All attribute sets for MATH_PADDED models should descend from this class.
     */
    public static class WmiMathPaddedAttributeSet extends WmiFontAttributeSet {

        /**
         * Names of the four padding attributes, in the order width, lspace, height, depth.
         */
        public static final String ATTRIBUTES [] = {
            WIDTH,
            LSPACE,
            HEIGHT,
            DEPTH
   	    };
        
	    // Default values
	    private static final WmiMathSpaceDimensionUnit DEFAULT_HEIGHT = 
	    	WmiMathSpaceDimensionUnit.createDimension("+0ex", "", null);
	    private static final WmiMathSpaceDimensionUnit DEFAULT_WIDTH = 
	    	WmiMathSpaceDimensionUnit.createDimension("+0em", "", null);
	    private static final WmiMathSpaceDimensionUnit DEFAULT_DEPTH = 
	    	WmiMathSpaceDimensionUnit.createDimension("+0ex", "", null);
	    private static final WmiMathSpaceDimensionUnit DEFAULT_LSPACE = 
	    	WmiMathSpaceDimensionUnit.createDimension("+0em", "", null);

    	/**
    	 * Base class for a string-named attribute stored in a typed field. Subclasses supply
    	 * getDimension and setDimension for their field, while this class turns string and object
    	 * values into dimensions.
    	 */
    	public abstract static class DimensionKey extends WmiStringAttributeKey {
   	
        	private WmiMathSpaceDimensionUnit defaultDimension;
        	
        	public DimensionKey(String name, WmiMathSpaceDimensionUnit defaultValue) {
        		super(name, null);
                // Passed as the default unit whenever setValue parses a string value for this key.
                this.defaultDimension = defaultValue;
        	}

    		public abstract WmiDimensionUnit getDimension(WmiMathPaddedAttributeSet attributes);
    		
            public abstract void setDimension(WmiMathPaddedAttributeSet attributes, WmiDimensionUnit dimension);
            
            /**
             * Returns the toString form of the stored dimension, or null when the field is null.
             */
            public String getStringValue(WmiAttributeSet attributes) {
                Object value = this.getValue(attributes);
            	return (value != null) ? value.toString() : null;
            }
            
            public void setStringValue(WmiAttributeSet attributes, String value) {
                // Strings are parsed by setValue rather than stored as text.
                this.setValue(attributes, value);

            }

            public Object getValue(WmiAttributeSet attributes) {
            	// The attribute set must be a WmiMathPaddedAttributeSet, or the cast throws
            	// ClassCastException.
            	return getDimension((WmiMathPaddedAttributeSet)attributes);
            }
            
            public void setValue(WmiAttributeSet attributes, Object value) {
                WmiDimensionUnit unit = null;
            	// A dimension object is stored unparsed. Because setDimension casts it, it must
            	// actually be a WmiMathSpaceDimensionUnit.
            	if (value instanceof WmiDimensionUnit) {
                    unit = (WmiDimensionUnit)value;
            	} else {
                    // Any other value, a String included, is parsed from its toString form, so
                    // value must not be null.
                    String s = value.toString();
                    String v = value.toString(); 
                    String dimension = "";
                    // Splits at the first space only. "+1 width" gives v "+1" and dimension
                    // "width"; "2em" has no space, so v stays "2em" and dimension stays empty; in
                    // "1em a b" the pseudo-unit is "a b".
                    if (s.indexOf(" ") > -1) {
	                    int spaceIndex = s.indexOf(" ");
	                    dimension = s.substring(spaceIndex + 1);
	                    v = s.substring(0, spaceIndex);
                    }
                	// The key's own default value serves as the default unit for the parse.
                	unit = WmiMathSpaceDimensionUnit.createDimension(v, dimension, this.defaultDimension);
                }
                this.setDimension((WmiMathPaddedAttributeSet)attributes, unit);
        	}

    	}

        /**
         * Binds the "height" name to the height field. The cast in setDimension requires a
         * WmiMathSpaceDimensionUnit.
         */
        public static class HeightKey extends DimensionKey {
            public HeightKey() {
            	super("height", DEFAULT_HEIGHT);
            }

            public WmiDimensionUnit getDimension(WmiMathPaddedAttributeSet attributes) {
                return(attributes.height);
            }

            public void setDimension(WmiMathPaddedAttributeSet attributes, WmiDimensionUnit dimension) {
                attributes.height = (WmiMathSpaceDimensionUnit)dimension;
            }
        }

        public static class WidthKey extends DimensionKey {
            public WidthKey() {
            	super("width", DEFAULT_WIDTH);
            }

            public WmiDimensionUnit getDimension(WmiMathPaddedAttributeSet attributes) {
                return(attributes.width);
            }

            public void setDimension(WmiMathPaddedAttributeSet attributes, WmiDimensionUnit dimension) {
                attributes.width = (WmiMathSpaceDimensionUnit)dimension;
            }
        }

        public static class DepthKey extends DimensionKey {
            public DepthKey() {
            	super("depth", DEFAULT_DEPTH);
            }

            public WmiDimensionUnit getDimension(WmiMathPaddedAttributeSet attributes) {
                return(attributes.depth);
            }

            public void setDimension(WmiMathPaddedAttributeSet attributes, WmiDimensionUnit dimension) {
                attributes.depth = (WmiMathSpaceDimensionUnit)dimension;
            }
        }

        public static class LSpaceKey extends DimensionKey {
            public LSpaceKey() {
            	super("lspace", DEFAULT_LSPACE);
            }

            public WmiDimensionUnit getDimension(WmiMathPaddedAttributeSet attributes) {
                return(attributes.lspace);
            }

            public void setDimension(WmiMathPaddedAttributeSet attributes, WmiDimensionUnit dimension) {
                attributes.lspace = (WmiMathSpaceDimensionUnit)dimension;
            }
        }

        /**
         * One key instance per padding attribute, in the order height, width, depth, lspace.
         */
        public static final WmiAttributeKey[] PADDED_KEYS = {
        	new WmiMathPaddedModel.WmiMathPaddedAttributeSet.HeightKey(),
        	new WmiMathPaddedModel.WmiMathPaddedAttributeSet.WidthKey(),
        	new WmiMathPaddedModel.WmiMathPaddedAttributeSet.DepthKey(),
        	new WmiMathPaddedModel.WmiMathPaddedAttributeSet.LSpaceKey()
        };

        /**
         * Font keys combined with the padding keys; getKeys returns this array for every instance.
         */
        public static final WmiAttributeKey[] EXTENDED_KEYS =
                    WmiAbstractArrayAttributeSet.createExtendedKeySet(WmiFontAttributeSet.ATTRIBUTE_KEYS, PADDED_KEYS);
		   
   	    /**
   	     * Static, so one map is shared by all padded attribute sets. It stays null until setKeyMap
   	     * stores a map.
   	     */
   	    private static HashMap keyMap = null;	 
   	   
   	    /**
   	     * Static cache shared by every instance of this class and returned by getCache.
   	     */
   	    private static HashMap cache = new HashMap();
   	   
	    /**
	     * New sets start with the shared default dimensions.
	     */
	    private WmiMathSpaceDimensionUnit height = DEFAULT_HEIGHT;
	    private WmiMathSpaceDimensionUnit width = DEFAULT_WIDTH;
	    private WmiMathSpaceDimensionUnit depth = DEFAULT_DEPTH;
	    private WmiMathSpaceDimensionUnit lspace = DEFAULT_LSPACE;
	   
        public WmiMathPaddedAttributeSet() {
            super();
        }

        public WmiMathPaddedAttributeSet(WmiMathPaddedAttributeSet source) {
            super(source);

            // Copies references only, so the copy and its source share the same dimension objects.
            this.width = source.width;
            this.height = source.height;
            this.depth = source.depth;
            this.lspace = source.lspace;
        }

        public WmiAttributeSet copyAttributes() {
            return(new WmiMathPaddedAttributeSet(this));
        }
	   
        public void addAttributes(WmiAttributeSet set) {
            // Font attributes are merged by the superclass first.
            super.addAttributes(set);

            if (set instanceof WmiMathPaddedAttributeSet) {
                WmiMathPaddedAttributeSet source = (WmiMathPaddedAttributeSet)set;

                // When the source is a padded set, all four dimensions are overwritten by the
                // source's values, even where the source still holds defaults. A plain font set
                // leaves them untouched.
                this.width = source.width;

                this.height = source.height;
                this.depth = source.depth;
                this.lspace = source.lspace;
            }
        }

        public WmiMathSpaceDimensionUnit getWidth() {
            return(this.width);
        }
	
        public WmiMathSpaceDimensionUnit getHeight() {
            return(this.height);
        }
	
        public WmiMathSpaceDimensionUnit getDepth() {
            return(this.depth);
        }

         public WmiMathSpaceDimensionUnit getLSpace() {
            return(this.lspace);
        }

        public boolean equals(Object obj) {
            boolean equals = false;

            if (this == obj) {
                equals = true;
            } else if (super.equals(obj) && obj instanceof WmiMathPaddedAttributeSet) {
                WmiMathPaddedAttributeSet ref = (WmiMathPaddedAttributeSet)obj;

                equals = true;
                equals &= this.lspace.equals(ref.lspace);
                equals &= this.height.equals(ref.height);
                equals &= this.width.equals(ref.width);
                equals &= this.depth.equals(ref.depth);
            }

            return(equals);
        }

        public int hashCode() {
            // XORs the superclass hash with the hashes of the same four dimensions that equals
            // compares.
            int code = super.hashCode();

            code ^= this.lspace.hashCode();
            code ^= this.height.hashCode();
            code ^= this.width.hashCode();
            code ^= this.depth.hashCode();

            return(code);
        }

        protected HashMap getKeyMap() {
          return(keyMap);
        }

        public WmiAttributeKey[] getKeys() {
          return(EXTENDED_KEYS);
        }

       protected void setKeyMap(HashMap map) {
          // Assigns the static field through an instance, so setting the map on one set changes it
          // for all padded attribute sets.
          this.keyMap = map;
       }

       public HashMap getCache() {
          return(this.cache);
       }
    }
}
