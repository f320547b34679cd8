/*
 * Models a central component (child 0) with a script above it (child 1), with attributes held in a
 * WmiOverAttributeSet that adds a boolean accent flag. useScriptSize reads that flag: every child
 * except the base is shrunk unless accent is true. toDag delegates to the model's semantics, which
 * both constructors set to a shared implied semantics. setAttributes accepts only
 * WmiOverAttributeSet, and createCompatibleAttributeSet supplies that type. The attribute set
 * class keeps its key map and cache in static fields shared by every instance.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayAttributeSet;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiBooleanAttributeKey;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

import java.util.HashMap;

/**
 * Represents the model for an over script
 *
 */
public class WmiOverModel extends WmiTwoArgumentMathModel
{
    /**
     * One instance serves as the default semantics of every WmiOverModel; setSemantics can replace
     * it on a single model.
     */
    private static final WmiImpliedSemantics IMPLIED_SEMANTICS = new WmiImpliedSemantics();

    /**
     * WmiOverModel constructor.
     *
     * @param document
     * @param centralComponent
     * @param overComponent
     * @param context math context
     */
    public WmiOverModel(WmiMathDocumentModel document, WmiModel centralComponent, WmiModel overComponent, WmiMathContext context) throws WmiNoWriteAccessException
    {
        // The argument order fixes the base as child 0, which useScriptSize relies on to exempt it
        // from shrinking.
        super(document, centralComponent, overComponent);
        setSemantics(IMPLIED_SEMANTICS);
    }

    public WmiOverModel(WmiMathDocumentModel document) {
        super(document);
        setSemantics(IMPLIED_SEMANTICS);
    }

    /**
     * Returns the tag associated with this model.
     *
     * This model has a tag of WmiModelTag.MATH_OVER.
     */
    public WmiModelTag getTag()
    {
        return WmiModelTag.MATH_OVER;
    }

    public Dag toDag() throws WmiNoReadAccessException
    {
        WmiMathSemantics semantics = getSemantics();
        // A model whose semantics was set to null yields a null dag instead of throwing.
        return semantics != null ? semantics.toDag(this) : null;
    }


    public void setAttributes(WmiAttributeSet attribs) throws WmiNoWriteAccessException
    {
        // Any other set type is logged and not applied, so this method leaves the model's current
        // attributes as they were.
        if (attribs instanceof WmiOverAttributeSet) {
            super.setAttributes(attribs);
        } else {
            WmiErrorLog.log(new Exception("Invalid attribute set"));
        }
    }


    protected WmiAttributeSet createCompatibleAttributeSet()
    {
        return new WmiOverAttributeSet();
    }
    
    public boolean isCrossBoundarySubselectable()
    {
        return false;
    }

    public boolean useScriptSize(WmiModel child) throws WmiNoReadAccessException
    {
        boolean result = false;
        
        // With no children the result stays false.
        if (getChildCount() > 0)
        {
            // This is an identity comparison. For example, the over child gives true when accent
            // is false and false when accent is true, and child 0 always gives false.
            if (child != getChild(0))
            {
                // first operand is base scripted from
                WmiAttributeSet attribs = getAttributesForRead();
                if (!WmiOverAttributeSet.ACCENT_KEY.getBooleanValue(attribs))
                {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * The attribute for the over the script model.
     *
     */
    public static class WmiOverAttributeSet extends WmiUnderOverModel.WmiUnderOverAttributeSet
    {
        public static final WmiAttributeKey ACCENT_KEY = new OverKey();
        public static final WmiAttributeKey[] OVER_KEYS = { ACCENT_KEY };
        /**
         * Math keys are merged with the accent key; getKeys returns this combined array.
         */
        public static final WmiAttributeKey[] EXTENDED_KEYS_OVER = WmiAbstractArrayAttributeSet.createExtendedKeySet(WmiMathAttributeSet.getMathKeys(), OVER_KEYS);

        // hash bit for the accent property
        private static final int ACCENT_HASH_BIT = 128;

        /**
         * Static and null until setKeyMap assigns it, so every instance reads the same map.
         */
        private static HashMap keyMap = null;
        // cache of attribute sets
        private static HashMap cache = new HashMap();

        /**
         * Empty Constructor
         */
        public WmiOverAttributeSet()
        {
            super();
        }


        /**
         * Copy Constructor
         * @param attribs attribute set to copy
         */
        public WmiOverAttributeSet(WmiOverAttributeSet attribs)
        {
            super(attribs);
            // accentProperty is a field of WmiUnderOverAttributeSet; the superclass copy
            // constructor is called first and the flag is then copied explicitly.
            this.accentProperty = attribs.accentProperty;
        }


        /**
         * @see WmiAttributeSet#copyAttributes()
         */
        public WmiAttributeSet copyAttributes()
        {
            return new WmiOverAttributeSet(this);
        }


        /**
         * @return false if the over symbol is an operator which should be set to scriptsize
         */
        public boolean getAccent()
        {
            return accentProperty;
        }


        /**
         * @see WmiAttributeSet#addAttributes(WmiAttributeSet) 
         */
        public void addAttributes(WmiAttributeSet attribs)
        {
            super.addAttributes(attribs);
            // WmiOverAttributeSet is tested first, although it is also a WmiUnderOverAttributeSet;
            // both branches copy the same flag. Any other set type leaves accent unchanged.
            if (attribs instanceof WmiOverAttributeSet) {
                WmiOverAttributeSet otherAttribs = (WmiOverAttributeSet) attribs;
                this.accentProperty = otherAttribs.accentProperty;
            } else if (attribs instanceof WmiUnderOverModel.WmiUnderOverAttributeSet) {
                WmiUnderOverModel.WmiUnderOverAttributeSet otherAttribs = (WmiUnderOverModel.WmiUnderOverAttributeSet) attribs;
                this.accentProperty = otherAttribs.accentProperty;
            }
        }


        /**
         * @see WmiMathAttributeSet#equals(Object)
         */
        public boolean equals(Object obj)
        {
            boolean result = false;
            if (this == obj) {
                result = true;
            } else if (super.equals(obj) && obj instanceof WmiOverAttributeSet) {
                WmiOverAttributeSet attribs = (WmiOverAttributeSet) obj;
                // An under/over set that is not a WmiOverAttributeSet is never equal, even when
                // its accent flag matches.
                result = attribs.accentProperty == this.accentProperty;
            }
            return result;
        }

        public int hashCode()
        {
            int hash = super.hashCode();
            // For example, a superclass hash of 5 with accent true gives 5 ^ 128 = 133. Equal sets
            // share the accent value, so the hash stays consistent with equals.
            hash ^= accentProperty ? ACCENT_HASH_BIT : 0;
            return hash;
        }

        protected HashMap getKeyMap()
        {
            return keyMap;
        }


        /**
         * Returns an array of WmiAttributeKey objects supported by this
         * attribute set.
         *
         * @return list of keys
         */
        public WmiAttributeKey[] getKeys()
        {
            return EXTENDED_KEYS_OVER;
        }


        protected void setKeyMap(HashMap keyMap)
        {
            // Assigning the static field replaces the key map for all instances at once.
            WmiOverAttributeSet.keyMap = keyMap;
        }


        public HashMap getCache()
        {
            // Returns the static cache map, which is shared by all instances.
            return cache;
        }


        public static class OverKey extends WmiBooleanAttributeKey
        {
            public OverKey()
            {
                // The key is named "accent" and defaults to false.
                super("accent", false);
            }


            public boolean getBooleanValue(WmiAttributeSet attribs)
            {
                // Any set that is not a WmiOverAttributeSet reads as false.
                if (attribs instanceof WmiOverAttributeSet) {
                    return ((WmiOverAttributeSet) attribs).getAccent();
                } else {
                    return false;
                }
            }


            public void setBooleanValue(WmiAttributeSet attribs, boolean value)
            {
                // Sets of other types are left untouched, and no error is reported.
                if (attribs instanceof WmiOverAttributeSet) {
                    ((WmiOverAttributeSet) attribs).accentProperty = value;
                }
            }
        }
    }
}
