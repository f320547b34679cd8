package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractModel;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiStringAttributeKey;

import java.util.HashMap;

/**
 * Model for a math alignment group, carrying its group alignment attribute.
 */
public class WmiMathAlignGroupModel extends WmiAbstractModel{

    public WmiMathAlignGroupModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    /**
     * If the attributes cannot be written, the failure is only logged and the model keeps its
     * default attributes.
     */
    public WmiMathAlignGroupModel(WmiMathDocumentModel doc, WmiAttributeSet attrs) {
        super(doc);

        try {
            this.setAttributes(attrs);
        } catch (WmiNoWriteAccessException wae) {
            WmiErrorLog.log(wae);
        }
    }

    /**
     * Retrieves the tag associated with this model. Each model in the model
     * tree has a specific type (e.g. paragraph) which is represented by
     * a specific tag.
     *
     * @return The model tag for this particular model object.
     */
    public WmiModelTag getTag() {
        return WmiModelTag.MATH_ALIGN_GROUP;
    }

    /**
     * Determines if the model is visible on the screen.
     *
     * @return <code>true</code> always.
     * @throws com.tallezo.mathdoc.exception.WmiNoReadAccessException  if the query of the model
     *          fails because of locks on the document.
     */
    public boolean isVisible() throws WmiNoReadAccessException {
        return true;
    }

    /**
     * Retrieves an empty <code>WmiAttributeSet</code> object of the same type as
     * the class that owns the attribute set.
     *
     * @return An <code>WmiAttributeSet</code> object of an appropriate type for this object.
     */
    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiMathAlignGroupAttributeSet();
    }

    public static class WmiMathAlignGroupAttributeSet extends WmiMathAttributeSet {

        /**
         * Possible values for the alignment.
         */
        public static final String LEFT = "left";
        public static final String RIGHT = "right";
        public static final String CENTER = "center";
		public static final String DECIMALPOINT = "decimalpoint";

        /**
         * The key map is static, so all instances of this set share one cached map through
         * getKeyMap and setKeyMap.
         */
        private static HashMap keyMap = null;


        public static final String GROUP_ALIGN = "groupalign";
        public static final String[] ATTRIBUTES = new String[]{GROUP_ALIGN};
        /**
         * This single key instance is shared by every set and returned from getKeys without
         * copying.
         */
        public static final WmiAttributeKey[] ALIGN_GROUP_KEYS = new WmiAttributeKey[] {
            new GroupAlignKey()
        };
        /**
         * The default is the empty string, matching the GroupAlignKey default. It is none of the
         * listed alignment values.
         */
        private String groupAlign = "";

        public WmiMathAlignGroupAttributeSet() {
        }

        public WmiMathAlignGroupAttributeSet(WmiMathAlignGroupAttributeSet source){
            this.groupAlign = source.groupAlign;
        }

        /**
         * The keys stored by this attribute set.
         * @return a cached instance of the keys available with this attribute set
         */
        public WmiAttributeKey[] getKeys() {
            return ALIGN_GROUP_KEYS;
        }

        protected HashMap getKeyMap() {
            return keyMap;
        }

        protected void setKeyMap(HashMap map) {
            keyMap = map;
        }

        public static class GroupAlignKey extends WmiStringAttributeKey {
            public GroupAlignKey() {
                super(GROUP_ALIGN, "");
            }

            public String getStringValue(WmiAttributeSet attrs) {
                // The cast requires this set type. Any other attribute set throws
                // ClassCastException.
                return ((WmiMathAlignGroupAttributeSet)attrs).groupAlign;
            }

            public void setStringValue(WmiAttributeSet attrs, String value) {
                ((WmiMathAlignGroupAttributeSet)attrs).groupAlign = value;
            }
        }

        public WmiAttributeSet copyAttributes(){
            return new WmiMathAlignGroupAttributeSet(this);
        }

        public String getGroupAlign() {
            return groupAlign;
        }

        /**
         * Only groupalign is accepted, and other names are ignored. The value must be non-null,
         * because toString is called on it.
         */
        public void addAttribute(Object name, Object value) {

            if (GROUP_ALIGN.equals(name)) {
                this.groupAlign = value.toString();
            }
        }

        public void addAttributes(WmiAttributeSet attrs){
            // After the base copy, a source of the same type overwrites groupAlign directly, so
            // both sets end with equal alignment values.
            super.addAttributes(attrs);
            if (attrs instanceof WmiMathAlignGroupAttributeSet) {
                WmiMathAlignGroupAttributeSet source = (WmiMathAlignGroupAttributeSet)attrs;
                this.groupAlign = source.groupAlign;
            }
        }
    }
}
