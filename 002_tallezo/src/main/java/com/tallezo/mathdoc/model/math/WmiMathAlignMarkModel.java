/*
 * Represents an alignment mark in a math document: a model that is always visible and whose only
 * own attribute is the edge it marks. The model creates its attributes as a
 * WmiMathAlignMarkAttributeSet. EdgeKey reads and writes that set's edge field by casting, so it
 * must only be given sets of that class. The edge starts as "left", both in the field and as the
 * key's default.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAbstractModel;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiStringAttributeKey;

import java.util.HashMap;

/**
 * Model for a math alignment mark (malignmark), carrying the edge it marks.
 */
public class WmiMathAlignMarkModel extends WmiAbstractModel {

    public WmiMathAlignMarkModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    public WmiModelTag getTag() {
        return WmiModelTag.MATH_ALIGN_MARK;
    }

    /**
     * Always true, so the mark counts as shown whatever the state of the document.
     */
    public boolean isVisible() throws WmiNoReadAccessException {
        return true;
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiMathAlignMarkAttributeSet();
    }

    public static class WmiMathAlignMarkAttributeSet extends WmiMathAttributeSet {

        public static final String EDGE = "edge";

        /**
         * Static, so the key map installed through setKeyMap is one map shared by every align mark
         * attribute set.
         */
        private static HashMap keyMap = null;

        public static final WmiAttributeKey[] ALIGN_MARK_KEYS = new WmiAttributeKey[] {
            new EdgeKey()
        };

        /** MathML default edge of a mark */
        private String edge = "left";

        public WmiMathAlignMarkAttributeSet() {
        }

        /**
         * Takes the edge from the source; copyAttributes builds its copy with this constructor.
         */
        public WmiMathAlignMarkAttributeSet(WmiMathAlignMarkAttributeSet source) {
            this.edge = source.edge;
        }

        public WmiAttributeKey[] getKeys() {
            return ALIGN_MARK_KEYS;
        }

        protected HashMap getKeyMap() {
            return keyMap;
        }

        protected void setKeyMap(HashMap map) {
            keyMap = map;
        }

        public static class EdgeKey extends WmiStringAttributeKey {
            public EdgeKey() {
                super(EDGE, "left");
            }

            public String getStringValue(WmiAttributeSet attrs) {
                return ((WmiMathAlignMarkAttributeSet) attrs).edge;
            }

            public void setStringValue(WmiAttributeSet attrs, String value) {
                ((WmiMathAlignMarkAttributeSet) attrs).edge = value;
            }
        }

        public WmiAttributeSet copyAttributes() {
            return new WmiMathAlignMarkAttributeSet(this);
        }

        public String getEdge() {
            return edge;
        }

        /**
         * Merges the inherited attributes first, then takes the edge only from another align mark
         * set; any other kind of set leaves the current edge as it is.
         */
        public void addAttributes(WmiAttributeSet attrs) {
            super.addAttributes(attrs);
            if (attrs instanceof WmiMathAlignMarkAttributeSet) {
                this.edge = ((WmiMathAlignMarkAttributeSet) attrs).edge;
            }
        }
    }
}
