package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayAttributeSet;
import com.tallezo.mathdoc.model.WmiAbstractMathDeleteHandler;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiDeleteHandler;
import com.tallezo.mathdoc.model.WmiDeleteManager;
import com.tallezo.mathdoc.model.WmiDeletePlaceholderModel;
import com.tallezo.mathdoc.model.WmiIntAttributeKey;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;

import java.util.HashMap;

/**
 * A WmiSubSup is a composite model consisting of a base, a superscript and
 * a subscript. Both script models are enclosed by their own <m:row> tag.
 * <p>
 * Example:   <m:munderover>
 *               <m:mo> s2 </m:mo>
 *               <m:mi> c </m:mi>
 *               <m:mi> i </m:mi>
 *            </m:munderover>
 * <p>
 * Syntax:
 * <b><tt><m:munderover>#<i>base</i>#<m:row>#<i>bottom</i></m:row>#
 * 										   <m:row>#<i>top</i></m:row>#</m:munderover></tt></b>
 *
 */
public class WmiSubSupModel extends WmiThreeArgumentMathModel implements WmiMathModel
{
    /**
     * These attribute names are also used by WmiSubscriptModel's shift key, so renaming one
     * changes both classes.
     */
    public static final String SUPERSCRIPT_SHIFT = "superscriptshift"; //$NON-NLS-1$
    public static final String SUBSCRIPT_SHIFT = "subscriptshift"; //$NON-NLS-1$

    /**
     * One semantics instance is shared by every sub-sup model.
     */
    private static final WmiImpliedSemantics IMPLIED_SEMANTICS =
                                                      new WmiImpliedSemantics();

    /**
     * Constructs a WmiSubSupModel object.
     *
     * @param docModel the document that this object will be a part of.
     * @param center the <m:mo> tag that represents s2
     * @param bottom the <m:mi> tag that represents c
     * @param top the <m:mi> tag that represents i
     * @param context the context that will influence appearance and layout
     */
    public WmiSubSupModel(WmiMathDocumentModel docModel, WmiModel center, WmiModel bottom, WmiModel top, WmiMathContext context)
    {
        super(docModel, center, bottom, top, context);
        this.setSemantics(IMPLIED_SEMANTICS);
    }

    /**
     * Get the tag for this model.
     *
     * @return The type of this object, which is MATH_SUB_SUP
     */
    public WmiModelTag getTag()
    {
        return WmiModelTag.MATH_SUB_SUP;
    }

    /**
     *
     * @see com.tallezo.mathdoc.model.WmiCompositeModel#setAttributes(WmiAttributeSet)
     */
    public void setAttributes(WmiAttributeSet set) throws WmiNoWriteAccessException {

        // Only sub-sup attribute sets are accepted. Any other set is logged and ignored, and the
        // model keeps its current attributes.
        if (set instanceof WmiSubSupAttributeSet) {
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

        return new WmiSubSupAttributeSet();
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

        // Child 0 is the base and keeps full size. Both scripts use script size. A model with no
        // children constrains nothing.
        return (this.getChildCount() > 0) ? (child != this.getChild(0)) : false;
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
     * This returns the WmiDeleteHandler for this model, creating a
     * WmiSubSupDeleteHandler on first use.
     *
     * @return The WmiDeleteHandler of this model
     */
    public WmiDeleteHandler getDeleteHandler()
    {
        // Created on first use and then reused, so each model has at most one delete handler.
        if (this.deleteHandler == null){
            this.deleteHandler = new WmiSubSupDeleteHandler(this);
        }

        return this.deleteHandler;
    }


    /**
     * The keys that define the WmiSubSupModel on an attribute level.
     */
    public static class WmiSubSupAttributeSet extends WmiMathAttributeSet {

        /**
         * Names are listed in the same order as SUB_SUP_KEYS: superscript first, then subscript.
         */
        public static final String[] ATTRIBUTES = new String[]{
                                                       WmiSubSupModel.SUPERSCRIPT_SHIFT,
                                                       WmiSubSupModel.SUBSCRIPT_SHIFT,
                                                 };

        public static final WmiAttributeKey[] SUB_SUP_KEYS =
                                                         new WmiAttributeKey[] {
                                                             new WmiSubSupAttributeSet.SuperscriptKey(),
                                                             new WmiSubSupAttributeSet.SubscriptKey()
                                                         };

        /**
         * The full key list is the math keys followed by the two shift keys. getKeys returns this
         * list, so the shifts take part in generic attribute handling.
         */
        public static final WmiAttributeKey[] EXTENDED_KEYS_SUBSUP =
                                   WmiAbstractArrayAttributeSet
                                       .createExtendedKeySet(
                                           WmiMathAttributeSet.getMathKeys(),
                                           WmiSubSupAttributeSet.SUB_SUP_KEYS);

        /* Initialized lazily */
        private static HashMap keyMap = null;

        /**
         * This cache is shared by all instances of this class only. It is separate from the
         * subscript set's cache.
         */
        private static HashMap cache = new HashMap();

        /**
         * Both shifts default to 0, the same default their keys declare.
         */
        protected int superscriptShiftProperty = 0;

        protected int subscriptShiftProperty = 0;



        /**
         * Constructs an instance of a WmiSubSupAttributeSet using the
         * default property settings defined above.
         */
        public WmiSubSupAttributeSet()
        {
            super();
        }

        /**
         * Constructs an instance of a WmiSubSupAttributeSet, copying the
         * properties defined in the specified set.
         */
        public WmiSubSupAttributeSet(WmiSubSupAttributeSet attributes)
        {
            super(attributes);

            // The math attributes are copied by super first, then both shifts.
            this.superscriptShiftProperty = attributes.superscriptShiftProperty;
            this.subscriptShiftProperty = attributes.subscriptShiftProperty;
        }

        /**
         * Copies over only the properties defined in this style
         *
         */
        public void addAttributes(WmiAttributeSet set) {

            super.addAttributes(set);
            // A plain subscript or superscript set carries only one shift. Merging from it copies
            // just that shift and leaves the other at its current value.
            if (set instanceof WmiSubSupAttributeSet) {
                WmiSubSupAttributeSet source = (WmiSubSupAttributeSet)set;
                this.subscriptShiftProperty = source.subscriptShiftProperty;
                this.superscriptShiftProperty = source.superscriptShiftProperty;
            } else if (set instanceof WmiSubscriptModel.WmiSubscriptAttributeSet) {
                WmiSubscriptModel.WmiSubscriptAttributeSet source = (WmiSubscriptModel.WmiSubscriptAttributeSet)set;
                this.subscriptShiftProperty = source.subscriptShiftProperty;
            } else if (set instanceof WmiSuperscriptModel.WmiSuperscriptAttributeSet) {
                WmiSuperscriptModel.WmiSuperscriptAttributeSet source = (WmiSuperscriptModel.WmiSuperscriptAttributeSet)set;
                this.superscriptShiftProperty = source.superscriptShiftProperty;
            }
        }

        /**
         * Copies ALL of the properties listed for this model.
         */
        public WmiAttributeSet copyAttributes()
        {
            return new WmiSubSupAttributeSet(this);
        }

        /**
         * Gets the SuperscriptShift property
         * @return the SuperscriptShift property for this model
         */
        public int getSuperscriptShift() {

            return this.superscriptShiftProperty;
        }

        /**
         * Gets the SubscriptShift property
         * @return the SubscriptShift property for this model
         */
        public int getSubscriptShift() {

            return this.subscriptShiftProperty;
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
            } else if (super.equals(obj) && (obj instanceof WmiSubSupAttributeSet)) {
                WmiSubSupAttributeSet ref = (WmiSubSupAttributeSet)obj;

                // Equal only when the inherited attributes and both shifts match.
                equals = ((ref.subscriptShiftProperty == this.subscriptShiftProperty) && (ref.superscriptShiftProperty == this.superscriptShiftProperty));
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

            // Both shifts are XORed into the inherited hash. Equal shifts cancel out: shifts 3 and
            // 3 give 3^3 = 0, leaving super.hashCode() unchanged.
            code ^= this.subscriptShiftProperty;
            code ^= this.superscriptShiftProperty;

            return code;
        }

        /**
         * Gets the static key map shared by all objects of this class.
         *
         * @return the key map shared by this class
         */
        protected HashMap getKeyMap()
        {
            // The key map is static, so it is shared by all instances. It is stored through
            // setKeyMap.
            return WmiSubSupAttributeSet.keyMap;
        }

        /**
         * Gets the complete list of attribute keys, which contains the keys of
         * all ancestors as well as this class.
         *
         * @return the complete key list
         */
        public WmiAttributeKey[] getKeys()
        {
            return EXTENDED_KEYS_SUBSUP;
        }

        /**
         * Initializes the key map class variable.
         *
         * @param map the map being initialized
         */
        protected void setKeyMap(HashMap map)
        {
            WmiSubSupAttributeSet.keyMap = map;
        }

        /**
         * Gets the cache object from which a similar style may be obtained.
         *
         * @return the HashMap that is the cache
         */
        public HashMap getCache()
        {
            return WmiSubSupAttributeSet.cache;
        }

        /**
          * The superscript shift is a value used in the layout to help
          * position the superscript
          */
        public static class SuperscriptKey extends WmiIntAttributeKey
        {

            /**
             * The name literal matches SUPERSCRIPT_SHIFT. Instances are created in SUB_SUP_KEYS.
             */
            protected SuperscriptKey() {
                super("superscriptshift", 0); //$NON-NLS-1$
            }

            public int getIntValue(WmiAttributeSet set) {
                // The set must be a WmiSubSupAttributeSet. Any other type fails the cast with a
                // ClassCastException.
                return ((WmiSubSupAttributeSet)set).superscriptShiftProperty;
            }

            public void setIntValue(WmiAttributeSet set, int value) {
                ((WmiSubSupAttributeSet)set).superscriptShiftProperty = value;
            }
        }


        /**
         * The subscript shift is a value used in the layout to help
         * position the subscript
         */
        public static class SubscriptKey extends WmiIntAttributeKey
        {
            protected SubscriptKey() {
                super("subscriptshift", 0); //$NON-NLS-1$
            }

            public int getIntValue(WmiAttributeSet set) {
                // As with the superscript key, the set must be a WmiSubSupAttributeSet or the cast
                // throws.
                return ((WmiSubSupAttributeSet)set).subscriptShiftProperty;
            }

            public void setIntValue(WmiAttributeSet set, int value) {
                ((WmiSubSupAttributeSet)set).subscriptShiftProperty = value;
            }
        }
    }

    /**
     * This is the delete handler for WmiSubSupModel, which restructures the
     * model when some of its children were deleted.
     *
     */
    public class WmiSubSupDeleteHandler extends WmiAbstractMathDeleteHandler  {

        /**
         * Creates a new WmiSubSupDeleteHandler for the specified model.
         *
         * @param arg is the model for which this delete handler is created.
         */
        WmiSubSupDeleteHandler(WmiSubSupModel arg) {
            super();
            // The handler stays bound to the one model it was created for.
            this.model = arg;
        }

          /**
         * Process a deletion within this model and replace this model in its
         * parent by a model built from the remaining children.
         *
         * @param manager the WmiDeleteManager that will keep track of changes
         *                to the underlying document model
         * @exception WmiNoWriteAccessException if a model in the selection has
         *            write protection
         * @exception WmiNoReadAccessException if a model in the selection has
         *            no read access
         * @exception WmiModelIndexOutOfBoundsException
         */
        protected void processRestructure(WmiDeleteManager manager)
                                      throws WmiNoWriteAccessException,
                                             WmiNoReadAccessException,
                                             WmiModelIndexOutOfBoundsException {
            // If any children were deleted, restructure according to which
            // children remain.
            //
            if (WmiModelUtil.getDeletedChildCount(this.model) > 0) {

                WmiModel restructured = null;
                WmiCompositeModel myParent = WmiSubSupModel.this.getParent();
                // The position is read before replacement so the restructured model takes exactly
                // this model's place.
                int index = myParent.indexOf(this.model);

                // Children are 0 base, 1 bottom, 2 top. Pairs of deleted children are checked
                // before single ones; otherwise a single-child branch below would also match a
                // pair.
                if( WmiSubSupModel.this.getChild(0) instanceof WmiDeletePlaceholderModel
                    && WmiSubSupModel.this.getChild(1) instanceof WmiDeletePlaceholderModel ) {
                    // Base and bottom are gone, so only the top remains, inside inline math.
                    restructured = new WmiInlineMathModel(WmiSubSupModel.this.getDocument());
                    ((WmiCompositeModel)restructured).appendChild(WmiSubSupModel.this.getChild(2));
                } else if( WmiSubSupModel.this.getChild(0) instanceof WmiDeletePlaceholderModel
                            && WmiSubSupModel.this.getChild(2) instanceof WmiDeletePlaceholderModel ) {
                    // Base and top are gone, so only the bottom remains.
                    restructured = new WmiInlineMathModel(WmiSubSupModel.this.getDocument());
                    ((WmiCompositeModel)restructured).appendChild(WmiSubSupModel.this.getChild(1));
                } else if( WmiSubSupModel.this.getChild(1) instanceof WmiDeletePlaceholderModel
                            && WmiSubSupModel.this.getChild(2) instanceof WmiDeletePlaceholderModel ) {
                    // Both scripts are gone, so only the base remains.
                    restructured = new WmiInlineMathModel(WmiSubSupModel.this.getDocument());
                    ((WmiCompositeModel)restructured).appendChild(WmiSubSupModel.this.getChild(0));
                }else if( WmiSubSupModel.this.getChild(0) instanceof WmiDeletePlaceholderModel ) {
                    // Only the base is gone, so the bottom and top stand side by side in that
                    // order.
                    restructured = new WmiInlineMathModel(WmiSubSupModel.this.getDocument());
                    ((WmiCompositeModel)restructured).appendChild(WmiSubSupModel.this.getChild(1));
                    ((WmiCompositeModel)restructured).appendChild(WmiSubSupModel.this.getChild(2));
                } else if( WmiSubSupModel.this.getChild(1) instanceof WmiDeletePlaceholderModel ) {
                    // The bottom is gone, so the model becomes a superscript of the base with the
                    // top.
                    restructured = new WmiSuperscriptModel(

                                           WmiSubSupModel.this.getDocument(),
                                            WmiSubSupModel.this.getChild(0),
                                            WmiSubSupModel.this.getChild(2),
                                            null);

                } else if( WmiSubSupModel.this.getChild(2) instanceof WmiDeletePlaceholderModel ) {
                    // The top is gone, so the model becomes a subscript of the base with the
                    // bottom.
                    restructured = new WmiSubscriptModel(
                                            WmiSubSupModel.this.getDocument(),
                                             WmiSubSupModel.this.getChild(0),
                                            WmiSubSupModel.this.getChild(1),
                                            null);

                }

                // The restructured model replaces this model at its former index.
                myParent.replaceChild(restructured, index);
            }
        }
    }
}
