/*
 * Models a MathML menclose element: its children are drawn inside the notation held in its
 * attribute set. The constructor installs a fresh WmiMathEncloseAttributeSet and the shared
 * implied semantics, and toDag delegates to whatever semantics are set. The nested attribute set
 * extends the font attributes with one notation key, which defaults to "longdiv". NotationKey
 * reads and writes the notation field directly, and the set's equals and hashCode include the
 * notation.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayAttributeSet;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeMathModel;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiStringAttributeKey;

import java.util.HashMap;

/**
 * Implements the <b>menclose</b> tag: its children drawn inside the notation it names.
 */
public class WmiMathEncloseModel extends WmiAbstractArrayCompositeMathModel implements WmiMathModel {

    public static final String NOTATION = "notation";
    public static final String RADICAL = "radical";

    /**
     * One instance shared by every enclose model built with the default semantics.
     */
    private static final WmiImpliedSemantics IMPLIED_SEMANTICS = new WmiImpliedSemantics();

    private WmiMathSemantics semantics = null;

    public WmiMathEncloseModel(WmiMathDocumentModel doc) {
        super(doc);
        try {
            // A write-access failure is logged rather than thrown, and construction goes on to set
            // the semantics.
            this.setAttributes(this.createCompatibleAttributeSet());
        } catch (WmiNoWriteAccessException wae) {
            WmiErrorLog.log(wae);
        }
        this.setSemantics(IMPLIED_SEMANTICS);
    }

    public WmiModelTag getTag() {
        return WmiModelTag.MATH_ENCLOSE;
    }

    /**
     * Shown unless the document hides it.
     */
    public boolean isVisible() throws WmiNoReadAccessException {
        WmiMathDocumentModel doc = this.getDocument();
        // A model with no document counts as visible.
        return (doc == null) || !doc.isHidden(this);
    }

    public Dag toDag() throws WmiNoReadAccessException {
        // Without semantics there is no meaning, and null is returned.
        return this.semantics != null ? this.semantics.toDag(this) : null;
    }

    public void setSemantics(WmiMathSemantics semantics) {
        this.semantics = semantics;
    }

    public WmiMathSemantics getSemantics() {
        return this.semantics;
    }

    public boolean useScriptSize(WmiModel child) {
        return false;
    }

    public boolean forceSave(Object callingObject, Object param) {
        return false;
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiMathEncloseAttributeSet();
    }

    /**
     * The font attributes and the notation of an enclose model.
     */
    public static class WmiMathEncloseAttributeSet extends WmiFontAttributeSet {

        /** MathML default notation */
        public static final String DEFAULT_NOTATION = "longdiv";

        public static final WmiAttributeKey[] ENCLOSE_KEYS = {
            new NotationKey()
        };

        /**
         * Combines the font keys with ENCLOSE_KEYS through createExtendedKeySet; getKeys returns
         * this combined set.
         */
        public static final WmiAttributeKey[] EXTENDED_KEYS =
            WmiAbstractArrayAttributeSet.createExtendedKeySet(WmiFontAttributeSet.ATTRIBUTE_KEYS, ENCLOSE_KEYS);

        private static HashMap keyMap = null;

        /**
         * Static, so getCache hands every enclose attribute set the same map.
         */
        private static HashMap cache = new HashMap();

        private String notation = DEFAULT_NOTATION;

        public WmiMathEncloseAttributeSet() {
            super();
        }

        public WmiMathEncloseAttributeSet(WmiMathEncloseAttributeSet source) {
            super(source);
            this.notation = source.notation;
        }

        public String getNotation() {
            return notation;
        }

        /**
         * @return true when the notation asks for a radical sign
         */
        public boolean isRadical() {
            // Only the exact, case-sensitive notation "radical" counts; for example, "Radical"
            // gives false.
            return RADICAL.equals(notation);
        }

        public void addAttributes(WmiAttributeSet set) {
            super.addAttributes(set);
            if (set instanceof WmiMathEncloseAttributeSet) {
                // The notation is taken only from another enclose set; any other set changes only
                // the inherited attributes.
                this.notation = ((WmiMathEncloseAttributeSet) set).notation;
            }
        }

        public WmiAttributeSet copyAttributes() {
            return new WmiMathEncloseAttributeSet(this);
        }

        public boolean equals(Object obj) {
            // notation is never null here. It starts at the default, copies come from sets holding
            // non-null values, and NotationKey maps null to the default, so equals and hashCode
            // can dereference it.
            return super.equals(obj) && obj instanceof WmiMathEncloseAttributeSet
                && notation.equals(((WmiMathEncloseAttributeSet) obj).notation);
        }

        public int hashCode() {
            return super.hashCode() ^ notation.hashCode();
        }

        public WmiAttributeKey[] getKeys() {
            return EXTENDED_KEYS;
        }

        protected HashMap getKeyMap() {
            return keyMap;
        }

        protected void setKeyMap(HashMap map) {
            keyMap = map;
        }

        public HashMap getCache() {
            return cache;
        }

        public static class NotationKey extends WmiStringAttributeKey {
            public NotationKey() {
                super(NOTATION, DEFAULT_NOTATION);
            }

            public String getStringValue(WmiAttributeSet attrs) {
                return ((WmiMathEncloseAttributeSet) attrs).notation;
            }

            /**
             * A null value resets the notation to "longdiv" instead of storing null.
             */
            public void setStringValue(WmiAttributeSet attrs, String value) {
                ((WmiMathEncloseAttributeSet) attrs).notation = (value != null) ? value : DEFAULT_NOTATION;
            }
        }
    }
}
