/*
 * Under math model: a two-child model whose first child is the base and whose second is drawn
 * beneath it, tagged MATH_UNDER. Its attributes live in WmiUnderAttributeSet, which adds one
 * boolean, accentunder, to the general math attributes; setAttributes accepts only that set type.
 * The accent flag decides script size: the under child is shrunk unless accentunder is true. Dag
 * conversion goes through one shared implied-semantics instance, which both constructors set.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiBooleanAttributeKey;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

import java.util.HashMap;

public class WmiUnderModel extends WmiTwoArgumentMathModel {

    private static final WmiImpliedSemantics IMPLIED_SEMANTICS = new WmiImpliedSemantics();

    public static class WmiUnderAttributeSet extends WmiMathAttributeSet {
        
        /**
         * This is the mappings between the names of all of the WMI properties that model the xml
         * attributes for the <munder> math element and the mapping to WmiAttributeKeys.
         */
        public static final String[] ATTRIBUTES = {"accentunder"};
        
        /**
         * Key for the accentunder attribute: whether the under child is drawn as an accent.
         */
        public static final WmiAttributeKey ACCENT_KEY = new UnderKey();
        
        public static final WmiAttributeKey[] UNDER_KEYS = {WmiUnderAttributeSet.ACCENT_KEY};
        
        /**
         * The full key list for this set is the general math keys extended with UNDER_KEYS;
         * getKeys returns it.
         */
        public static final WmiAttributeKey[] EXTENDED_KEYS_UNDER = createExtendedKeySet(getMathKeys(), UNDER_KEYS);

        /**
         * This bit is XORed into the inherited hash when the accent flag is set. Example: an
         * inherited hash of 0x41 gives 0x61 with accentunder true and stays 0x41 with it false.
         */
        private static final int ACCENT_UNDER_HASH_BIT = 0x00000020;
        
        /**
         * Both maps are static, so every WmiUnderAttributeSet instance shares one key map and one
         * cache.
         */
        private static HashMap keyMap = null;
        private static HashMap cache = new HashMap();
        
        protected boolean accentUnderProperty = false;

        public WmiUnderAttributeSet() {
            super();
        }
        
        /**
         * The inherited attributes are copied first, then the accent flag, so copyAttributes keeps
         * the flag as well.
         */
        public WmiUnderAttributeSet(WmiUnderAttributeSet attribs) {
            super(attribs);
            this.accentUnderProperty = attribs.accentUnderProperty;
        }

        public WmiAttributeSet copyAttributes() {
            return new WmiUnderAttributeSet(this);
        }
        
        public boolean getAccentUnder() {
            return this.accentUnderProperty;
        }

        /**
         * The accent flag is taken from an under set or an under-over set. With any other set type
         * the current flag is left unchanged.
         */
        public void addAttributes(WmiAttributeSet set) {
            super.addAttributes(set);
            if (set instanceof WmiUnderAttributeSet) {
                WmiUnderAttributeSet source = (WmiUnderAttributeSet)set;
                this.accentUnderProperty = source.accentUnderProperty;                
            } else if (set instanceof WmiUnderOverModel.WmiUnderOverAttributeSet) {
                WmiUnderOverModel.WmiUnderOverAttributeSet source = (WmiUnderOverModel.WmiUnderOverAttributeSet)set;
                this.accentUnderProperty = source.accentUnderProperty;
            }

        }
        
        /**
         * Sets are equal only when the inherited comparison holds, the other object is a
         * WmiUnderAttributeSet and the accent flags match. This keeps equals consistent with
         * hashCode.
         */
        public boolean equals(Object obj) {
            boolean equals = false;
            if (this == obj) {
                equals = true;
            } else if (super.equals(obj) && (obj instanceof WmiUnderAttributeSet)) {
                WmiUnderAttributeSet ref = (WmiUnderAttributeSet)obj;
                equals = (ref.accentUnderProperty == this.accentUnderProperty);
            }
            return equals;
        }
        
        public int hashCode() {
            int code = super.hashCode();
            code ^= (this.accentUnderProperty ? ACCENT_UNDER_HASH_BIT : 0);
            return code;
        }
        
        protected HashMap getKeyMap() {
            return keyMap;
        }
        
        public WmiAttributeKey[] getKeys() {
            return EXTENDED_KEYS_UNDER;
        }
        
        protected void setKeyMap(HashMap map) {
            keyMap = map;
        }

        public HashMap getCache() {
            return cache;
        }

        
        /**
         * An attribute key for whether or not the under child is drawn as an accent.
         */
        public static class UnderKey extends WmiBooleanAttributeKey {

            public UnderKey() {
                super("accentunder", false);
            }

            /**
             * Any set that is not a WmiUnderAttributeSet, null included, reads as false, and
             * writes to such a set are ignored.
             */
            public boolean getBooleanValue(WmiAttributeSet set) {
                return (set instanceof WmiUnderAttributeSet) ? ((WmiUnderAttributeSet)set).accentUnderProperty : false;
            }

            public void setBooleanValue(WmiAttributeSet set, boolean value) {
                if (set instanceof WmiUnderAttributeSet) {
                    ((WmiUnderAttributeSet)set).accentUnderProperty = value;
                }
            }
        }
    }
    

    public WmiUnderModel(WmiMathDocumentModel model, WmiModel firstChild, WmiModel secondChild, WmiMathContext context) throws WmiNoWriteAccessException {
        super(model, firstChild, secondChild);
        
        this.setSemantics(IMPLIED_SEMANTICS);
    }

    public WmiUnderModel(WmiMathDocumentModel model) {
        super(model);
        
        this.setSemantics(IMPLIED_SEMANTICS);
    }

    public WmiModelTag getTag() {
        return WmiModelTag.MATH_UNDER;
    }

    /**
     * Any other set type is logged as an error and not applied, leaving the current attributes as
     * they were.
     */
    public void setAttributes(WmiAttributeSet set) throws WmiNoWriteAccessException {
        if (set instanceof WmiUnderAttributeSet) {
            super.setAttributes(set);
        } else {
            WmiErrorLog.log(new Exception("Invalid attribute set"));
        }
    }

    /**
     * New attribute sets for this model are under sets, so they pass the type check in
     * setAttributes.
     */
    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiUnderAttributeSet();
    }

    
    public boolean useScriptSize(WmiModel child) throws WmiNoReadAccessException {
    	boolean scriptSize = false;
    	// An empty model returns false. The base, child 0, is never script size; any other child
    	// is, unless accentunder is true. Example: with accentunder false the under child gets
    	// true.
    	if (this.getChildCount() > 0) {
    		if (child != this.getChild(0)) {
    		    WmiAttributeSet set = this.getAttributesForRead();
    		    scriptSize = !WmiUnderAttributeSet.ACCENT_KEY.getBooleanValue(set);
    		}
    	} 
    		    	
    	return scriptSize;
    }

    public Dag toDag() throws WmiNoReadAccessException {
        WmiMathSemantics semantics = this.getSemantics();
        // Conversion is delegated to the shared implied semantics unless setSemantics has replaced
        // it. If the semantics was set to null, null is returned.
        return (semantics != null) ? semantics.toDag(this) : null;
    }

    public boolean isCrossBoundarySubselectable() {
        return false;
    }
}
