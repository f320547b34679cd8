package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayAttributeSet;
import com.tallezo.mathdoc.model.WmiAbstractMathDeleteHandler;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiBooleanAttributeKey;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiDeleteHandler;
import com.tallezo.mathdoc.model.WmiDeleteManager;
import com.tallezo.mathdoc.model.WmiDeletePlaceholderModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;

import java.util.HashMap;

/**
 * Math Model class for the <munderover> presentation element.
 * 
 */
public class WmiUnderOverModel extends WmiThreeArgumentMathModel implements WmiMathModel {

    /**
     * Attribute names matching the MathML munderover attributes; the attribute set keys use these
     * same strings.
     */
    public static final String ACCENT = "accent";
    public static final String ACCENT_UNDER = "accentunder";

    /**
     * One shared semantics instance, attached to every under-over model by the constructor.
     */
    private static final WmiImpliedSemantics IMPLIED_SEMANTICS = new WmiImpliedSemantics();

    /**
     * Constructor for an WmiUnderOverModel model
     * 
     * @param targetDoc The associated <code>MathDocumentModel</code>
     */
    public WmiUnderOverModel(WmiMathDocumentModel targetDoc, WmiModel base, WmiModel under, WmiModel over, WmiMathContext context) {

        super(targetDoc, base, under, over, context);

        // Set after super() so every instance carries the shared implied semantics from
        // construction.
        this.setSemantics(IMPLIED_SEMANTICS);
    }

    /**
     * This method should return the WmiModelTag id that corresponds to the
     * concrete WmiModel implementation.
     * 
     * @return WmiModelTag The tag representing this model.
     */
    public WmiModelTag getTag() {
        return WmiModelTag.MATH_UNDER_OVER;
    }

    /**
     * Set the <code>WmiAttributeSet</code> for this model.
     * 
     * @param attributes The new <code>WmiAttributeSet</code>.
     * @throws WmiNoWriteAccessException Thrown if this document is read-only.
     */
    public void setAttributes(WmiAttributeSet attributes) throws WmiNoWriteAccessException {
        // Only an under-over set is accepted. Any other set is logged and ignored, and the current
        // attributes stay in place.
        if (attributes instanceof WmiUnderOverAttributeSet) {
            super.setAttributes(attributes);
        } else {
            WmiErrorLog.log(new Exception("Invalid attribute set"));
        }
    }

    /**
     * Returns the set of attributes that this attribute provider can leverage.
     * 
     * @return the most applicable attribute set that this provider supports.
     */
    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiUnderOverAttributeSet();
    }

    /**
     * This method should return whether this model can be cross boundary
     * subselected. That is whether it makes sense to have a model between the
     * range's start and end model. For example if you selected the equation 0
     * &lt;=' 0 &lt;=' 1 and 0 was in another composite model like <msup> but 0,
     * 1 and the equation was in a math tableau. This would make sense so in this
     * case isCrossBoundarySubselectable would return true.
     * 
     * @return boolean Whether it makes sense to have an intermediate model
     *         between two cross boundary subselected models.
     */
    public boolean isCrossBoundarySubselectable() {
        return false;
    }

    /**
     * Returns true if the given child of this model must be displayed in
     * scriptsize. The base is displayed in full size; the under and over
     * scripts are displayed in scriptsize.
     */
    public boolean useScriptSize(WmiModel target) throws WmiNoReadAccessException {
        // Child 0 is the base and is full size. Under and over scripts are script size. With no
        // children there is nothing to compare against, so the answer is false.
        return getChildCount() > 0 ? target != getChild(0) : false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tallezo.mathdoc.model.WmiModel#getDeleteHandler()
     */
    public WmiDeleteHandler getDeleteHandler() {
        // The handler is created on first use and then reused for the life of this model.
        if (this.deleteHandler == null) {
            this.deleteHandler = new WmiUnderOverDeleteHandler(this);
        }
        return this.deleteHandler;
    }

    static public class WmiUnderOverAttributeSet extends WmiMathAttributeSet {

        static public final String[] ATTRIBUTES = {ACCENT, ACCENT_UNDER};
        /**
         * Under comes before over. These keys are appended after the general math keys in the
         * extended key set.
         */
        static public final WmiAttributeKey[] UNDER_OVER_KEYS = {new UnderKey(), new OverKey()};
        static public final WmiAttributeKey[] EXTENDED_KEYS_UNDEROVER = WmiAbstractArrayAttributeSet.createExtendedKeySet(WmiMathAttributeSet.getMathKeys(), UNDER_OVER_KEYS);

        /**
         * Each flag gets its own bit so accent and accentunder change the hash differently. With
         * accent alone the result is super ^ 0x80, with accentunder alone super ^ 0x20, and with
         * both super ^ 0xA0.
         */
        private static final int ACCENT_HASH_BIT = 0x80;
        private static final int ACCENT_UNDER_HASH_BIT = 0x20;

        /** Caches the attribute keys. */
        private static HashMap keyMap = null;
        /**
         * Both maps are static, so every instance of this set shares them.
         */
        private static HashMap cache = new HashMap();

        /**
         * Values of properties
         */
        protected boolean accentProperty = false;
        protected boolean accentUnderProperty = false;

        /**
         * WmiUnderOverAttributeSet Constructor
         */
        public WmiUnderOverAttributeSet() {
        }

        /**
         * WmiUnderOverAttributeSet Copy Constructor
         * 
         * @param attSet The WmiUnderOverAttributeSet to copy from
         */
        public WmiUnderOverAttributeSet(WmiUnderOverAttributeSet attSet) {
            super(attSet);
            // Both flags are copied so the new set is equal to the source.
            accentProperty = attSet.accentProperty;
            accentUnderProperty = attSet.accentUnderProperty;
        }

        /**
         * Create a copy of this attribute set.
         * 
         * @return WmiAttributeSet
         */
        public WmiAttributeSet copyAttributes() {
            return new WmiUnderOverAttributeSet(this);
        }

        /**
         * Add the values from the given <code>WmiAttributeSet</code> into this
         * set. Attributes in the given set will overwrite any existing
         * attributes in this set.
         * 
         * @param attributes The attribute set to add to this set.
         */
        public void addAttributes(WmiAttributeSet attributes) {
            super.addAttributes(attributes);

            // A plain under or over set carries only one of the flags. Only that flag is taken,
            // and the other flag keeps its current value.
            if (attributes instanceof WmiUnderOverAttributeSet) {
                WmiUnderOverAttributeSet newValues = (WmiUnderOverAttributeSet) attributes;
                accentUnderProperty = newValues.accentUnderProperty;
                accentProperty = newValues.accentProperty;
            } else if (attributes instanceof WmiUnderModel.WmiUnderAttributeSet) {
                WmiUnderModel.WmiUnderAttributeSet newValues = (WmiUnderModel.WmiUnderAttributeSet) attributes;
                accentUnderProperty = newValues.accentUnderProperty;
            } else if (attributes instanceof WmiOverModel.WmiOverAttributeSet) {
                WmiOverModel.WmiOverAttributeSet newValues = (WmiOverModel.WmiOverAttributeSet) attributes;
                accentProperty = newValues.accentProperty;
            }
        }

        public void modifyPendingForChanges(WmiModel[] models, WmiUnderOverAttributeSet updatedAttributes) {
            getAccent();
            updatedAttributes.getAccent();
            getAccentUnder();
            updatedAttributes.getAccentUnder();
        }

        /**
         * Get the value of the <code>accentunder</code> property.
         * 
         * @return <code>true</code> if the underscript is to be treated like an
         *         accent.
         */
        public boolean getAccentUnder() {
            return accentUnderProperty;
        }

        /**
         * Get the value of the <code>accent</code> property.
         * 
         * @return <code>true</code> if the overscript is to be treated like an
         *         accent.
         */
        public boolean getAccent() {
            return accentProperty;
        }

        /**
         * Tests the supplied object for equality against this one.
         * Completes as a strict equality test.
         * 
         * @param target The object to compare this object to.
         * @return true if the objects are equal, false otherwise.
         */
        public boolean equals(Object target) {
            boolean result = false;

            // The flags are compared only after super.equals succeeds and the target is also an
            // under-over set. Any other type is unequal.
            if (this == target) {
                result = true;
            } else if (super.equals(target)) {
                if (target instanceof WmiUnderOverAttributeSet) {
                    WmiUnderOverAttributeSet as = (WmiUnderOverAttributeSet) target;
                    result = (as.accentProperty == accentProperty && as.accentUnderProperty == accentUnderProperty);
                }
            }

            return result;
        }

        /**
         * Returns a hashcode for this object on the basis of the object's
         * values.
         * 
         * @return int Hashcode value for this object on the basis of the
         *         object's features.
         */
        public int hashCode() {
            // You must give this optional data its own hashbit, or you will
            // fail the symmetry test.
            int bits = super.hashCode();
            // Must stay in step with equals: every field compared there changes the hash here.
            bits ^= (accentProperty ? ACCENT_HASH_BIT : 0);
            bits ^= (accentUnderProperty ? ACCENT_UNDER_HASH_BIT : 0);

            return bits;
        }

        protected HashMap getKeyMap() {
            return keyMap;
        }

        public WmiAttributeKey[] getKeys() {
            return EXTENDED_KEYS_UNDEROVER;
        }

        protected void setKeyMap(HashMap map) {
            // This replaces the map for all instances, because keyMap is static.
            keyMap = map;
        }

        public HashMap getCache() {
            return cache;
        }

        static public class OverKey extends WmiBooleanAttributeKey {

            public OverKey() {
                super(ACCENT, false);
            }

            public boolean getBooleanValue(WmiAttributeSet attSet) {
                // The set passed in must be a WmiUnderOverAttributeSet, or this cast throws
                // ClassCastException.
                return ((WmiUnderOverAttributeSet) attSet).getAccent();
            }

            public void setBooleanValue(WmiAttributeSet attSet, boolean b) {
                ((WmiUnderOverAttributeSet) attSet).accentProperty = b;
            }
        }

        static public class UnderKey extends WmiBooleanAttributeKey {

            public UnderKey() {
                super(ACCENT_UNDER, false);
            }

            public boolean getBooleanValue(WmiAttributeSet attSet) {
                // The set passed in must be a WmiUnderOverAttributeSet, or this cast throws
                // ClassCastException.
                return ((WmiUnderOverAttributeSet) attSet).getAccentUnder();
            }

            public void setBooleanValue(WmiAttributeSet attSet, boolean b) {
                ((WmiUnderOverAttributeSet) attSet).accentUnderProperty = b;
            }
        }

    }

    public class WmiUnderOverDeleteHandler extends WmiAbstractMathDeleteHandler {

        /**
         * Constructor for WmiUnderOverDeleteHandler .
         * 
         */
        WmiUnderOverDeleteHandler(WmiUnderOverModel model) {

            this.model = model;
        }

        /**
         * {
         * 
         * @inheritDoc}
         * 
         * @see com.tallezo.mathdoc.model.WmiAbstractMathDeleteHandler#processRestructure(com.tallezo.mathdoc.model.WmiDeleteManager)
         */
        protected void processRestructure(WmiDeleteManager manager) throws WmiNoWriteAccessException, WmiNoReadAccessException, WmiModelIndexOutOfBoundsException {
            // Nothing is rebuilt unless at least one child was deleted.
            if (WmiModelUtil.getDeletedChildCount(this.model) > 0) {
                // Replace this model with one built from the children that remain
                WmiModel newComposite = null;
                WmiCompositeModel parent = WmiUnderOverModel.this.getParent();
                // The position is read before the replacement so the new model goes into the same
                // slot.
                int index = parent.indexOf(this.model);
                // Children are 0 base, 1 under, 2 over. When two of them are placeholders, the one
                // left is wrapped alone in an inline row.
                if (WmiUnderOverModel.this.getChild(0) instanceof WmiDeletePlaceholderModel && WmiUnderOverModel.this.getChild(1) instanceof WmiDeletePlaceholderModel) {
                    newComposite = new WmiInlineMathModel(WmiUnderOverModel.this.getDocument());
                    ((WmiCompositeModel) newComposite).appendChild(WmiUnderOverModel.this.getChild(2));
                } else if (WmiUnderOverModel.this.getChild(0) instanceof WmiDeletePlaceholderModel && WmiUnderOverModel.this.getChild(2) instanceof WmiDeletePlaceholderModel) {
                    newComposite = new WmiInlineMathModel(WmiUnderOverModel.this.getDocument());
                    ((WmiCompositeModel) newComposite).appendChild(WmiUnderOverModel.this.getChild(1));
                } else if (WmiUnderOverModel.this.getChild(1) instanceof WmiDeletePlaceholderModel && WmiUnderOverModel.this.getChild(2) instanceof WmiDeletePlaceholderModel) {
                    newComposite = new WmiInlineMathModel(WmiUnderOverModel.this.getDocument());
                    ((WmiCompositeModel) newComposite).appendChild(WmiUnderOverModel.this.getChild(0));
                }

                else {
                    // With one child deleted, the result keeps the two that remain. A missing base
                    // leaves under then over in a row. A missing under gives an over model. A
                    // missing over gives an under model.
                    if (WmiUnderOverModel.this.getChild(0) instanceof WmiDeletePlaceholderModel) {
                        newComposite = new WmiInlineMathModel(WmiUnderOverModel.this.getDocument());
                        ((WmiCompositeModel) newComposite).appendChild(WmiUnderOverModel.this.getChild(1));
                        ((WmiCompositeModel) newComposite).appendChild(WmiUnderOverModel.this.getChild(2));
                    } else if (WmiUnderOverModel.this.getChild(1) instanceof WmiDeletePlaceholderModel) {
                        newComposite = new WmiOverModel(WmiUnderOverModel.this.getDocument(), WmiUnderOverModel.this.getChild(0), WmiUnderOverModel.this.getChild(2), null);
                    } else if (WmiUnderOverModel.this.getChild(2) instanceof WmiDeletePlaceholderModel) {
                        newComposite = new WmiUnderModel(WmiUnderOverModel.this.getDocument(), WmiUnderOverModel.this.getChild(0), WmiUnderOverModel.this.getChild(1), null);
                    }

                }

                // This swaps this model for the rebuilt one at its old index in the parent.
                parent.replaceChild(newComposite, index);
            }
        }
    }

}
