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
import com.tallezo.mathdoc.model.WmiEnumeratedAttributeKey;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSource;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

import java.util.HashMap;

/**
 * This model represents a phantom portion of an expression or symbol.
 * <p>
 * This class is responsible for showing a phantom portion of an expression / symbol.
 * i.e. Invisible, but preserves height and width
 * <p>
 */
public class WmiMathPhantomModel extends WmiAbstractArrayCompositeMathModel implements WmiMathModel, WmiFontAttributeSource {

	public static final String LINEBREAK_CONTEXT = "phantom";
    public static final String CONSTRAINTS = "constraints";
    public static final String BOTH = "both";
    public static final String WIDTH_ONLY = "width-only";
    public static final String HEIGHT_ONLY = "height-only";
    /**
     * The order must match BOTH_INDEX, WIDTH_ONLY_INDEX and HEIGHT_ONLY_INDEX (0, 1, 2), because
     * the constraint is stored as an index into this array.
     */
    public static final String[] CONSTRAINT_OPTIONS = new String[] {BOTH, WIDTH_ONLY, HEIGHT_ONLY};
    
	private static final WmiImpliedSemantics IMPLIED_SEMANTICS = new WmiImpliedSemantics();
	
	/**
	 * Null until a public constructor sets it. While null, toDag returns null.
	 */
	private WmiMathSemantics semantics = null;

    /**
     * Construct an empty math phantom model, with no attributes or content.
     */
    public WmiMathPhantomModel(WmiMathDocumentModel doc) {
    	super(doc);
        try {
            // A failed write is only logged, and the implied semantics are still set.
            this.setAttributes(this.createCompatibleAttributeSet());
        } catch (WmiNoWriteAccessException wae) {
        	WmiErrorLog.log(wae);
        }
    	this.setSemantics(WmiMathPhantomModel.IMPLIED_SEMANTICS);
    }

    /**
     * Construct a phantom model with the specified children.
     *
     * @param doc - the document for this model.
     * @param children - an array of WmiModel objects.
     */
    public WmiMathPhantomModel(WmiMathDocumentModel doc, WmiModel[] children) throws WmiInvalidModelInitializationException {
        super(doc, children);
        try {
            this.setAttributes(this.createCompatibleAttributeSet());
        } catch (WmiNoWriteAccessException wae) {
        	WmiErrorLog.log(wae);
        }
    	this.setSemantics(WmiMathPhantomModel.IMPLIED_SEMANTICS);
    }

    /**
     * This constructor is provided as a convenience to support situations where there is only a
     * single child parameter that is being surrounded with a phantom model.
     *
     * @param doc - the document for this model.
     * @param child - the single child of this model.
     */
    public WmiMathPhantomModel(WmiMathDocumentModel doc, WmiModel child) throws WmiInvalidModelInitializationException {
        super(doc, new WmiModel[] {child});
        try {
            this.setAttributes(this.createCompatibleAttributeSet());
        } catch (WmiNoWriteAccessException wae) {
        	WmiErrorLog.log(wae);
        }
    	this.setSemantics(WmiMathPhantomModel.IMPLIED_SEMANTICS);
    }
    
    /**
     * Creates a phantom model wrapping a single child with the given attributes.
     * Used by <code>createHeightPhantom</code>.
     */
	private WmiMathPhantomModel(WmiMathDocumentModel doc, WmiModel model, WmiMathPhantomAttributeSet attrs) {
		// This path skips setAttributes and setSemantics. attrs is stored without the type check,
		// and semantics stay null, so toDag returns null for phantoms built here, including those
		// from createHeightPhantom.
		super(doc);
		// children and length are written directly and must agree: one child, length 1.
		this.children = new WmiModel[] {model};
		this.length = 1;
		this.attributes = attrs;
	}
	
    /**
     * model must not be null, since its document is read. The phantom keeps the child's height
     * only.
     */
    public static WmiMathPhantomModel createHeightPhantom(WmiModel model) {
        WmiMathPhantomAttributeSet phattr = new WmiMathPhantomAttributeSet();
        phattr.addAttribute(CONSTRAINTS, HEIGHT_ONLY);
        return new WmiMathPhantomModel(model.getDocument(), model, phattr);
    }

	public WmiModelTag getTag() {
        return WmiModelTag.MATH_PHANTOM;
    }

    /**
     * To determine if this model should be shown in the
     * document view or not.
     *
     * @return true if this model should be shown.
     */
    public boolean isVisible() throws WmiNoReadAccessException {
        boolean visible = true;

        WmiMathDocumentModel doc = this.getDocument();
        // A model with no document is treated as visible.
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
        // Other set types are logged and dropped. This keeps the cast in the constraints key
        // valid.
        if(set instanceof WmiMathPhantomAttributeSet) {
            super.setAttributes(set);
        } else {
        	WmiErrorLog.log(new Exception("Invalid attribute set"));
        }
	}

	protected WmiAttributeSet createCompatibleAttributeSet() {
        return(new WmiMathPhantomAttributeSet());
	}

    public String getNamedFontStyle() throws WmiNoReadAccessException {
        String name = null;
        WmiAttributeSet attrs = this.getAttributesForRead();
        if (attrs != null) {
            Object nameObj = attrs.getAttribute("font_style_name");
            if (nameObj != null) {
                name = nameObj.toString();
            }
        }
        return(name);
    }

    public void updateFontStyle(String name) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiFontAttributeSet defSet = new WmiFontAttributeSet();
        defSet.setNamedFontStyle(name, this.getDocument());
        this.addAttributes(defSet);
    }
		
	/**
	 * Returns whether a given child is displayed in script size.
	 */
	public boolean useScriptSize(WmiModel child) {
		// Always false: no child of a phantom model is shown in script size.
		return false;
	}


    /**
     * All attribute sets for MATH_Phantom models should descend from this class.
     */
    public static class WmiMathPhantomAttributeSet extends WmiFontAttributeSet {

        public static final String[] ATTRIBUTES = {
        	CONSTRAINTS
        };
				    		
	   public static class ConstraintsKey extends WmiEnumeratedAttributeKey {
	            protected ConstraintsKey() {
	                // BOTH_INDEX is a compile-time constant, so using it here is fine even though
	                // it is declared further down. The default constraint is BOTH.
	                super(CONSTRAINTS, CONSTRAINT_OPTIONS, WmiMathPhantomAttributeSet.BOTH_INDEX);
	            }
	
	            public int getIntValue(WmiAttributeSet attributes) {
	                return(((WmiMathPhantomAttributeSet)attributes).constraint);
	            }
	
	            /**
	             * There is no range check. Values outside 0 to 2 are stored and then act like BOTH
	             * in useWidth and useHeight.
	             */
	            public void setIntValue(WmiAttributeSet attributes, int value) {
	                ((WmiMathPhantomAttributeSet)attributes).constraint = value;
	            }
	        }	    

        /**
         * This array must come before EXTENDED_KEYS, which is built from it when the class
         * initializes.
         */
        public static final WmiAttributeKey [] PHANTOM_KEYS = {
            new WmiMathPhantomModel.WmiMathPhantomAttributeSet.ConstraintsKey()
        };

        public static final WmiAttributeKey[] EXTENDED_KEYS =
                    WmiAbstractArrayAttributeSet.createExtendedKeySet(WmiFontAttributeSet.ATTRIBUTE_KEYS, PHANTOM_KEYS);

        public static final int BOTH_INDEX = 0;
        public static final int WIDTH_ONLY_INDEX = 1;
        public static final int HEIGHT_ONLY_INDEX = 2;
		   
   	    /**
   	     * keyMap and cache are static and shared by every phantom attribute set. setKeyMap
   	     * replaces the map for all instances.
   	     */
   	    private static HashMap keyMap = null;	 
   	   
   	    private static HashMap cache = new HashMap();
   	   
	    private int constraint = BOTH_INDEX;
	   
        public WmiMathPhantomAttributeSet() {
            super();
        }

        public WmiMathPhantomAttributeSet(WmiMathPhantomAttributeSet source) {
            super(source);            
            this.constraint = source.constraint;
        }

        public void addAttributes(WmiAttributeSet set) {
            super.addAttributes(set);
            if (set instanceof WmiMathPhantomAttributeSet) {
                WmiMathPhantomAttributeSet source = (WmiMathPhantomAttributeSet)set;
                // A phantom source always replaces the constraint, even when the source holds the
                // default.
                this.constraint = source.constraint;
            }
        }
        
        public boolean useWidth() {
            // Width is dropped only for HEIGHT_ONLY; BOTH and WIDTH_ONLY keep it.
            if(this.constraint != WmiMathPhantomAttributeSet.HEIGHT_ONLY_INDEX)
                return true;
            else
                return false;
        }
        
        public boolean useHeight() {
            // Height is dropped only for WIDTH_ONLY; BOTH and HEIGHT_ONLY keep it.
            if(this.constraint != WmiMathPhantomAttributeSet.WIDTH_ONLY_INDEX)
                return true;
            else
                return false;
        }
        
        public WmiAttributeSet copyAttributes() {
            return(new WmiMathPhantomAttributeSet(this));
        }

        public boolean equals(Object obj) {
            boolean equals = false;

            if (this == obj) {
                equals = true;
            } else if (super.equals(obj) && obj instanceof WmiMathPhantomAttributeSet) {
                WmiMathPhantomAttributeSet ref = (WmiMathPhantomAttributeSet)obj;
                equals = (ref.constraint == this.constraint);
            }

            return(equals);
        }

        public int hashCode() {
            int code = super.hashCode();
            // XORing in the constraint index keeps the hash consistent with equals, which also
            // compares the constraint.
            code ^= this.constraint;
            return(code);
        }

        protected HashMap getKeyMap() {
          return(keyMap);
        }

        public WmiAttributeKey[] getKeys() {
          return(EXTENDED_KEYS);
        }

       protected void setKeyMap(HashMap map) {
          this.keyMap = map;
       }

       public HashMap getCache() {
          return(this.cache);
       }
    }
}
