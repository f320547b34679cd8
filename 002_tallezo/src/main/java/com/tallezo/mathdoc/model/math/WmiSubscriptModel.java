package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayAttributeSet;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiIntAttributeKey;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

import java.util.HashMap;

/**
 * A WmiSubscriptModel is a composite model consisting of a base and a
 * subscript. The subscript is enclosed by its own <m:row> tag.
 * <p>
 * Example:   <m:msub>
 *               <m:mi> c </m:mi>
 *               <m:mi> i </m:mi>
 *            </m:msub>
 * <p>
 * Syntax:
 * <b><tt><m:msub>#<i>base</i>#<m:row>#<i>index</i></m:row>#</m:msub></tt></b>
 */
public class WmiSubscriptModel extends WmiTwoArgumentMathModel
{
    /**
     * This semantics instance is separate from the one in WmiSubSupModel and shared by all
     * subscript models.
     */
    private static final WmiImpliedSemantics IMPLIED_SEMANTICS =
                                                      new WmiImpliedSemantics();

    /**
     * Constructs a WmiSubscriptModel object.
     *
     * @param docModel the document that this object will be a part of.
     * @param base the <m:mi> tag that represents c
     * @param subscript the index of <m:mi> tag that represents i in c_i from above
     * @param context the context that will influence appearance and layout
     * @exception WmiNoWriteAccessException
     *
     *
     */
    public WmiSubscriptModel(WmiMathDocumentModel docModel, WmiModel base, WmiModel subscript, WmiMathContext context) throws WmiNoWriteAccessException
    {
        // Child 0 is the base and child 1 the subscript.
        super(docModel, base, subscript);
        this.setSemantics(IMPLIED_SEMANTICS);
    }

    /**
     * Builds a model without children; implied semantics is still set.
     */
    public WmiSubscriptModel(WmiMathDocumentModel docModel)
    {
        super(docModel);
        this.setSemantics(IMPLIED_SEMANTICS);
    }

    /**
     * Get the tag for this model.
     *
     * @return The type of this object, which is MATH_SUBSCRIPT
     */
    public WmiModelTag getTag()
    {
        return WmiModelTag.MATH_SUBSCRIPT;
    }


    /**
     *
     * @see com.tallezo.mathdoc.model.math.WmiMathModel#toDag()
     */
    public Dag toDag() throws WmiNoReadAccessException {

        WmiMathSemantics semantics = this.getSemantics();
        // If the semantics has been set to null, the implied semantics is used, so toDag always
        // has a semantics to delegate to.
        return (semantics != null) ? semantics.toDag(this) : IMPLIED_SEMANTICS.toDag(this);
    }

    /**
     *
     * @see com.tallezo.mathdoc.model.WmiCompositeModel#setAttributes(WmiAttributeSet)
     */
    public void setAttributes(WmiAttributeSet set) throws WmiNoWriteAccessException
    {
        // Only subscript attribute sets are accepted. Any other set is logged and ignored, and the
        // current attributes stay.
        if (set instanceof WmiSubscriptAttributeSet) {
            super.setAttributes(set);
        } else {
            WmiErrorLog.log(new Exception("Invalid attribute set"));    //$NON-NLS-1$
        }
    }

    /**
     *
     * @see com.tallezo.mathdoc.model.WmiCompositeMathModel#createCompatibleAttributeSet()
     */
    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiSubscriptAttributeSet();
    }

    /**
     * Determines whether a selection may cross the boundaries of the
     * children of this model.
     *
     * @return <code>false</code>
     */
    public boolean isCrossBoundarySubselectable()
    {
        return false;
    }

    /**
     * Determines whether the font should be constrained by the script
     * size settings.
     *
     * @param child the child for which this determination is made
     * @return true if the child should be constrained, false otherwise
     * @throws WmiNoReadAccessException if objects cannot be queried
     */
    public boolean useScriptSize(WmiModel child) throws WmiNoReadAccessException {

        // The base (child 0) keeps full size and the subscript uses script size. A model with no
        // children constrains nothing.
        return (this.getChildCount() > 0) ? (child != this.getChild(0)) : false;
    }

    /**
     * The keys that define the WmiSubscriptModel on an attribute level.
     */
    public static class WmiSubscriptAttributeSet extends WmiMathAttributeSet {

        public static final String[] ATTRIBUTES = new String[]{
                                                       WmiSubSupModel.SUBSCRIPT_SHIFT, "placeholder"
                                                    };

        /**
         * The only key is the subscript shift.
         */
        public static final WmiAttributeKey[] SUB_KEYS =
                                                         new WmiAttributeKey[] {
                                                             new WmiSubscriptAttributeSet.SubscriptShiftKey()
                                                         };

        /**
         * The full key list is the math keys followed by the subscript shift key, and getKeys
         * returns it.
         */
        public static final WmiAttributeKey[] EXTENDED_KEYS_SUBSCRIPT =
                                   WmiAbstractArrayAttributeSet
                                       .createExtendedKeySet(
                                           WmiMathAttributeSet.getMathKeys(),
                                           WmiSubscriptAttributeSet.SUB_KEYS);

        /* Initialized lazily */
        private static HashMap keyMap = null;

        /**
         * Defaults to 0, the same default the shift key declares.
         */
        protected int subscriptShiftProperty = 0;

        /**
         * This cache is shared by all instances of this class and is separate from the sub-sup
         * set's cache.
         */
        private static HashMap cache = new HashMap();


        /**
         * Constructs an instance of a WmiSubscriptAttributeSet using the
         * default property settings defined above.
         */
        public WmiSubscriptAttributeSet()
        {
            super();
        }

        /**
         * Constructs an instance of a WmiSubscriptAttributeSet, copying the
         * properties defined in the specified set.
         */
        public WmiSubscriptAttributeSet(WmiSubscriptAttributeSet attributes)
        {
            super(attributes);

            // The math attributes are copied by super first, then the shift.
            this.subscriptShiftProperty = attributes.subscriptShiftProperty;
        }

        /**
         * Copies ALL of the properties listed for this model.
         */
        public WmiAttributeSet copyAttributes()
        {
            return new WmiSubscriptAttributeSet(this);
        }

        /**
         * Gets the SubscriptShift property
         * @return the SubscriptShift property for this model
         */
        public int getSubscriptShift() {

            return this.subscriptShiftProperty;
        }

        /**
         * Copies over only the properties defined in this style
         *
         */
        public void addAttributes(WmiAttributeSet set) {

            super.addAttributes(set);
            // A sub-sup set is also accepted here, but only its subscript shift is taken. Its
            // superscript shift is dropped.
            if (set instanceof WmiSubscriptAttributeSet) {
                WmiSubscriptAttributeSet source = (WmiSubscriptAttributeSet)set;
                this.subscriptShiftProperty = source.subscriptShiftProperty;
            } else if (set instanceof WmiSubSupModel.WmiSubSupAttributeSet) {
                WmiSubSupModel.WmiSubSupAttributeSet source = (WmiSubSupModel.WmiSubSupAttributeSet)set;
                this.subscriptShiftProperty = source.subscriptShiftProperty;
            }
        }

        /**
         * Compares this object to the specified object.
         *
         * @param obj is the reference object with which to compare.
         * @return <code>true</code> if this object is the same as the obj argument;
         *         <code>false</code> otherwise.
         */
        public boolean equals(Object obj)
        {
            boolean equals = false;

            if (this == obj) {
                equals = true;
            } else if (super.equals(obj) && (obj instanceof WmiSubscriptAttributeSet)) {
                WmiSubscriptAttributeSet ref = (WmiSubscriptAttributeSet)obj;
                // Equal only when the inherited attributes and the subscript shift match.
                equals = (ref.subscriptShiftProperty == this.subscriptShiftProperty);
            }

            return equals;
        }

        /**
         * Returns a hash code value for the object.
         *
         * @return a hash code value for this object.
         */
        public int hashCode()
        {
            int code = super.hashCode();

            // The shift is XORed into the inherited hash. For example, an inherited hash of 12 and
            // a shift of 5 give 12^5 = 9.
            code ^= this.subscriptShiftProperty;

            return code;
        }

        /**
         * Gets the static key map shared by all objects of this class.
         *
         * @return the key map shared by this class
         */
        protected HashMap getKeyMap()
        {
            // The key map is static and shared by all instances. It is stored through setKeyMap.
            return WmiSubscriptAttributeSet.keyMap;
        }

        /**
         * Gets the complete list of attribute keys, which contains the keys of
         * all ancestors as well as this class.
         *
         * @return the complete key list
         */
        public WmiAttributeKey[] getKeys()
        {
            return EXTENDED_KEYS_SUBSCRIPT;
        }

        /**
         * Initializes the key map class variable.
         *
         * @param map the map being initialized
         */
        protected void setKeyMap(HashMap map)
        {
            WmiSubscriptAttributeSet.keyMap = map;
        }

        /**
         * Gets the cache object from which a similar style may be obtained.
         *
         * @return the HashMap that is the cache
         */
        public HashMap getCache()
        {
            return WmiSubscriptAttributeSet.cache;
        }

        /**
         * The subscript shift is a value used in the layout to help
         * position the subscript
         */
        public static class SubscriptShiftKey extends WmiIntAttributeKey {

            public SubscriptShiftKey() {

                // Uses the constant from WmiSubSupModel, so both classes use the same attribute
                // name.
                super(WmiSubSupModel.SUBSCRIPT_SHIFT, 0);
            }

            public int getIntValue(WmiAttributeSet set) {

                // Any other set type reads as 0 instead of failing.
                return (set instanceof WmiSubscriptAttributeSet) ?
                    ((WmiSubscriptAttributeSet)set).subscriptShiftProperty : 0;
            }

            public void setIntValue(WmiAttributeSet set, int value) {

                // Writes to any other set type are ignored.
                if (set instanceof WmiSubscriptAttributeSet) {
                    ((WmiSubscriptAttributeSet)set).subscriptShiftProperty = value;
                }
            }
        }
    }
}
