package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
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
import com.tallezo.mathdoc.model.WmiEnumeratedAttributeKey;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiIntAttributeKey;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPath;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiTextModel;

import java.util.HashMap;

/**
 * Fraction in the math model tree: child NUMERATOR_INDEX (0) is the numerator and child
 * DENOMINATOR_INDEX (1) is the denominator, tagged as MATH_FRAC.
 */
public class WmiFractionModel extends WmiTwoArgumentMathModel implements WmiMathModel
{
    private static final WmiImpliedSemantics IMPLIED_FRACTION_SEMANTICS = new WmiImpliedSemantics();

    /**
     * The index of the numerator in this model.
     */
    public static final int NUMERATOR_INDEX = 0;

    /**
     * The index of the denominator in this model.
     */
    public static final int DENOMINATOR_INDEX = 1;

    /**
     * Clone a denominator-oriented fraction model.
     *
     * @param denomModel The denominator-fraction model to clone.
     * @throws WmiNoReadAccessException
     */
    private WmiFractionModel(WmiFractionModel denomModel) throws WmiNoReadAccessException
    {
        super(denomModel.getDocument());

        // The denominator child is taken from denomModel as returned by getChild; no copy is made
        // here.
        this.children[DENOMINATOR_INDEX] = denomModel.getChild(DENOMINATOR_INDEX);

        // clone attrs, set style bit 128 on them, and set the implicit numerator to "1"
        WmiFractionAttributeSet fracAttrs = (WmiFractionAttributeSet)denomModel.getAttributes().copyAttributes();
        fracAttrs.setStyle(WmiFontAttributeSet.READ_ONLY_STYLE, true);
        this.attributes = fracAttrs;

        // The numerator gets its own copy of fracAttrs, made after style bit 128 is set, so its
        // context carries that bit but later edits to this fraction's attribute set do not reach
        // it.
        this.children[NUMERATOR_INDEX] = new WmiNumericModel(denomModel.getDocument(), "1", "1", new WmiMathContext((WmiFractionAttributeSet)fracAttrs.copyAttributes()));

        // Only the back-reference is set; denomModel's own children are not changed here.
        this.parent = denomModel;
    }

    /**
     * Create a new fraction model from the given numerator and denominator, using the given context.
     *
     * @param documentModel The document model.
     * @param numerator The numerator model.
     * @param denominator The denominator model.
     * @param context The context from which attributes will be set.
     * @throws WmiNoWriteAccessException
     */
    public WmiFractionModel(WmiMathDocumentModel documentModel, WmiModel numerator, WmiModel denominator, WmiMathContext context) throws WmiNoWriteAccessException
    {
        super(documentModel, numerator, denominator);
        setAttributes(context.createAttributes(2));
        setSemantics(IMPLIED_FRACTION_SEMANTICS);
    }

    /**
     * Create a new fraction model from the given children, using the given context.
     *
     * @param documentModel The document model.
     * @param children The numerator and denominator models.
     * @param context The context from which attributes will be set.
     */
    public WmiFractionModel(WmiMathDocumentModel documentModel, WmiMathModel[] children, WmiMathContext context)
    {
        super(documentModel);

        // The array is stored as given, so it must hold the numerator at 0 and the denominator at
        // 1.
        this.children = children;
        // The set is created first so that attributes is a WmiFractionAttributeSet; the context
        // attributes are then merged into it.
        this.attributes = createCompatibleAttributeSet();
        this.attributes.addAttributes(context.createAttributes(2));
        setSemantics(IMPLIED_FRACTION_SEMANTICS);
    }

    /**
     * Create an empty fraction model from the given context.
     *
     * @param documentModel The document model.
     * @param context The context from which attributes will be set.
     */
    public WmiFractionModel(WmiMathDocumentModel documentModel, WmiMathContext context)
    {
        // Children are left as the superclass constructor sets them.
        super(documentModel);
        this.attributes = createCompatibleAttributeSet();
        this.attributes.addAttributes(context.createAttributes(2));
        setSemantics(IMPLIED_FRACTION_SEMANTICS);
    }

    /**
     * Get a denominator-oriented fraction model for the given fraction. The returned model actually represents the
     * reciprocal of the given denominator.
     *
     * @param numFracModel The fraction model from which to create a denominator fraction.
     * @return The fraction model for the denominator of the given fraction. This actually represents 1/denominator.
     * @throws WmiNoReadAccessException
     */
    public static WmiFractionModel createDenominatorModel(WmiFractionModel numFracModel) throws WmiNoReadAccessException
    {
        // clone the denominator; the given fraction becomes the parent of the new model
        return new WmiFractionModel(numFracModel);
    }

    public WmiModelTag getTag()
    {
        return WmiModelTag.MATH_FRAC;
    }

    /**
     * Create an attribute set for the receiver.
     *
     * @return The new attribute set.
     */
    protected WmiAttributeSet createCompatibleAttributeSet()
    {
        return new WmiFractionAttributeSet();
    }

    public Dag toDag() throws WmiNoReadAccessException
    {
        WmiMathSemantics semantics = getSemantics();
        // Returns null when no semantics are set.
        return (semantics != null) ? semantics.toDag(this) : null;
    }

    public boolean isCrossBoundarySubselectable()
    {
        return false;
    }

    public WmiDeleteHandler getDeleteHandler()
    {
        // Created on first request and reused afterwards, one handler per model.
        if (this.deleteHandler == null)
        {
            this.deleteHandler = new WmiFractionDeleteHandler(this);
        }
        return this.deleteHandler;
    }

    /**
     * WmiAttributeSet class for fraction models. Fraction rendering supports alignment attributes which indicate
     * how the numerator and the denominator are to be aligned.
     *
     */
    public static class WmiFractionAttributeSet extends WmiMathAttributeSet
    {
        public static final String LINE_THICKNESS = "linethickness";
        public static final String DENOMINATOR_ALIGNMENT = "denomalign";
        public static final String NUMERATOR_ALIGNMENT = "numalign";
        public static final String BEVELLED = "bevelled";

        /**
         * The names of the attributes for fractions.
         */
        public static final String[] ATTR_NAMES = {LINE_THICKNESS, DENOMINATOR_ALIGNMENT, NUMERATOR_ALIGNMENT, BEVELLED, "foreground", "background"};

        public static final String ALIGN_LEFT = "left";
        public static final String ALIGN_CENTER = "center";
        public static final String ALIGN_RIGHT = "right";
        public static final String[] ALIGNMENT_OPTIONS = {ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT};
        /**
         * Index into ALIGNMENT_OPTIONS, so the default is 1, "center".
         */
        public static final int DEFAULT_ALIGNMENT = 1;

        public static final String LINE_THICKNESS_THIN = "thin";
        public static final String LINE_THICKNESS_MEDIUM = "medium";
        public static final String LINE_THICKNESS_THICK = "thick";

        /**
         * Default options for the fraction model attributes
         */
        private static final int DEFAULT_LINE_THICKNESS = 1;
        /**
         * A thickness of 1 is the same value setStringValue gives for "thin".
         */
        private static final boolean DEFAULT_BEVEL = false;

        public static final WmiAttributeKey[] FRACTION_KEYS =
        {
            new NumeratorAlignmentKey(),
            new DenominatorAlignmentKey(),
            new BevelKey(),
            new ThicknessKey()
        };

        /**
         * Keys for this set are the general math keys followed by FRACTION_KEYS.
         */
        public static final WmiAttributeKey[] EXTENDED_KEYS_FRAC = WmiAbstractArrayAttributeSet.createExtendedKeySet(WmiMathAttributeSet.getMathKeys(),FRACTION_KEYS);

        /**
         * Alignments (0 to 2) and thin-to-thick thickness (1 to 3) only touch low bits, so the
         * bevel flag is XORed in at 0x80, above them.
         */
        private static final int BEVEL_HASH_BIT = 0x80;

        /**
         * Static, so the key map is shared by every fraction attribute set; setKeyMap replaces it
         * for all of them.
         */
        private static HashMap keyMap;
        private static HashMap cache;
        private int linethickness = DEFAULT_LINE_THICKNESS;
        private int denomalign = DEFAULT_ALIGNMENT;
        private int numalign = DEFAULT_ALIGNMENT;
        private boolean isBevelled = DEFAULT_BEVEL;

        public WmiFractionAttributeSet()
        {
            super();
        }

        /**
         * Copy constructor. Creates a duplicate instance of the given attribute
         * set.
         *
         * @param attributes
         *                  The attribute set to replicate.
         */
        public WmiFractionAttributeSet(WmiFractionAttributeSet attributes)
        {
            super(attributes);
            this.denomalign = attributes.denomalign;
            this.numalign = attributes.numalign;
            this.linethickness = attributes.linethickness;
            this.isBevelled = attributes.isBevelled;
        }

        /**
         * Constructor.
         *
         * @param styleName
         *                  The String representation of the math style.
         */
        public WmiFractionAttributeSet(String styleName)
        {
            super();
            super.setFontStyleName(styleName);
        }

        public void addAttributes(WmiAttributeSet attributes)
        {
            // Base attributes are merged first; the four fraction fields are overwritten only when
            // the source is also a fraction set, otherwise they keep their current values.
            super.addAttributes(attributes);
            if (attributes instanceof WmiFractionAttributeSet)
            {
                WmiFractionAttributeSet fractionAttrs = (WmiFractionAttributeSet)attributes;
                this.denomalign = fractionAttrs.denomalign;
                this.numalign = fractionAttrs.numalign;
                this.linethickness = fractionAttrs.linethickness;
                this.isBevelled = fractionAttrs.isBevelled;
            }
        }

        public boolean isBevelled()
        {
            return this.isBevelled;
        }

        public int getLineThickness()
        {
            return this.linethickness;
        }

        public WmiAttributeSet copyAttributes()
        {
            return new WmiFractionAttributeSet(this);
        }

        public boolean equals(Object obj)
        {
            boolean equals = false;

            if (this == obj)
            {
                equals = true;
            }
            else if (super.equals(obj) && obj instanceof WmiFractionAttributeSet)
            {
                WmiFractionAttributeSet fractionKey = (WmiFractionAttributeSet)obj;
                equals = fractionKey.linethickness == this.linethickness &&
                         fractionKey.isBevelled == this.isBevelled &&
                         fractionKey.numalign == this.numalign &&
                         fractionKey.denomalign == this.denomalign;
            }
            return equals;
        }

        public int hashCode()
        {
            // Uses the same four fields as equals, so equal sets hash alike. Example: numalign 2,
            // denomalign 2 and thickness 1 give 2^2^1 = 1 XORed into the base hash.
            int code = super.hashCode();
            code ^= this.numalign;
            code ^= this.denomalign;
            code ^= this.linethickness;
            if (this.isBevelled)
            {
                code ^= BEVEL_HASH_BIT;
            }
            return code;
        }

        protected HashMap getKeyMap()
        {
            return keyMap;
        }

        public WmiAttributeKey[] getKeys()
        {
            return EXTENDED_KEYS_FRAC;
        }

        protected void setKeyMap(HashMap keyMap)
        {
            WmiFractionAttributeSet.keyMap = keyMap;
        }

        public HashMap getCache()
        {
            return cache;
        }

        public static class NumeratorAlignmentKey extends WmiEnumeratedAttributeKey
        {
            public NumeratorAlignmentKey()
            {
                super(NUMERATOR_ALIGNMENT, ALIGNMENT_OPTIONS, DEFAULT_ALIGNMENT);
            }

            /**
             * The attribute set passed to these keys must be a WmiFractionAttributeSet, or the
             * cast throws ClassCastException.
             */
            public int getIntValue(WmiAttributeSet attrs)
            {
                return ((WmiFractionAttributeSet)attrs).numalign;
            }

            /**
             * The value is an index into ALIGNMENT_OPTIONS: 0 left, 1 center, 2 right.
             */
            public void setIntValue(WmiAttributeSet attrs, int value)
            {
                ((WmiFractionAttributeSet)attrs).numalign = value;
            }
        }

        public static class DenominatorAlignmentKey extends WmiEnumeratedAttributeKey
        {
            public DenominatorAlignmentKey()
            {
                super(DENOMINATOR_ALIGNMENT, ALIGNMENT_OPTIONS, DEFAULT_ALIGNMENT);
            }

            public int getIntValue(WmiAttributeSet attrs)
            {
                return ((WmiFractionAttributeSet)attrs).denomalign;
            }

            public void setIntValue(WmiAttributeSet attrs, int value)
            {
                ((WmiFractionAttributeSet)attrs).denomalign = value;
            }
        }

        public static class BevelKey extends WmiBooleanAttributeKey
        {
            public BevelKey()
            {
                super(BEVELLED, DEFAULT_BEVEL);
            }

            public boolean getBooleanValue(WmiAttributeSet attrs)
            {
                return ((WmiFractionAttributeSet)attrs).isBevelled;
            }

            public void setBooleanValue(WmiAttributeSet attrs, boolean value)
            {
                ((WmiFractionAttributeSet)attrs).isBevelled = value;
            }
        }

        public static class ThicknessKey extends WmiIntAttributeKey
        {
            /**
             * Protected, yet still usable from FRACTION_KEYS because that array is built inside
             * the enclosing class.
             */
            protected ThicknessKey()
            {
                super(LINE_THICKNESS, DEFAULT_LINE_THICKNESS);
            }

            public int getIntValue(WmiAttributeSet attrs)
            {
                return ((WmiFractionAttributeSet)attrs).linethickness;
            }

            public void setIntValue(WmiAttributeSet attrs, int linethickness)
            {
                ((WmiFractionAttributeSet)attrs).linethickness = linethickness;
            }

            /**
             * Keywords are case-sensitive: "thin" gives 1, "medium" 2, "thick" 3. Any other string
             * is parsed as an integer, so "4" gives 4. Null, "Thin" or "2px" all fall back to 1.
             */
            public void setStringValue(WmiAttributeSet attrs, String value)
            {
                int iValue = DEFAULT_LINE_THICKNESS;
                if (value != null)
                {
                    if (value.equals(LINE_THICKNESS_THIN))
                    {
                        iValue = 1;
                    }
                    else if (value.equals(LINE_THICKNESS_MEDIUM))
                    {
                        iValue = 2;
                    }
                    else if (value.equals(LINE_THICKNESS_THICK))
                    {
                        iValue = 3;
                    }
                    else
                    {
                        try
                        {
                            iValue = Integer.parseInt(value);
                        }
                        catch (NumberFormatException e)
                        {
                            // leave iValue at whatever default we've set
                        }
                    }
                }
                setIntValue(attrs, iValue);
            }
        }

    }

    /**
     * Inner class, so it reads the owning fraction through WmiFractionModel.this.
     */
    public class WmiFractionDeleteHandler extends WmiAbstractMathDeleteHandler
    {
        WmiFractionDeleteHandler(WmiFractionModel model)
        {
            this.model = model;
        }

        /**
         * Processes changes to the WmiFractionModel that are resulting from a delete operation.
         */
        protected void processRestructure(WmiDeleteManager manager) throws WmiNoWriteAccessException, WmiNoReadAccessException, WmiModelIndexOutOfBoundsException
        {
            // Restructuring happens only when at least one child has been replaced by a delete
            // placeholder.
            if (WmiModelUtil.getDeletedChildCount(this.model) > 0)
            {
                WmiModel restructured = null;

                WmiCompositeModel myParent = WmiFractionModel.this.getParent();
                // The surviving child takes the fraction's slot at this index in the parent.
                int index = myParent.indexOf(this.model);

                // test to see if it is a denominator or numerator that was deleted
                if (WmiFractionModel.this.getChild(NUMERATOR_INDEX) instanceof WmiDeletePlaceholderModel)
                { // numerator was deleted
                    // pull out the denominator...
                    restructured = WmiFractionModel.this.getChild(DENOMINATOR_INDEX);
                    myParent.replaceChild(restructured, index);

                    // reset the model position to the start of the denominator
                    if (restructured instanceof WmiCompositeModel)
                    { // denominator is a composite
                        // The caret is placed at the beginning of the denominator, where the
                        // removed numerator used to start.
                        WmiModelPath leafPath = WmiModelUtil.mapBeginningOfCompositeModel((WmiCompositeModel) restructured);
                        WmiModelPosition leaf = leafPath.getModelPosition(restructured.getDocument());
                        manager.setModelToReposition(leaf);
                    }
                    else if (restructured instanceof WmiTextModel)
                    { // denominator is text
                        // Offset 0 is the start of the text.
                        manager.setModelToReposition(new WmiModelPosition(restructured, 0));
                    }
                }
                else if (WmiFractionModel.this.getChild(DENOMINATOR_INDEX) instanceof WmiDeletePlaceholderModel)
                { // denominator was deleted
                    // pull out the numerator...
                    restructured = WmiFractionModel.this.getChild(NUMERATOR_INDEX);
                    myParent.replaceChild(restructured, index);

                    // reset the model position to the -end- of the numerator
                    if (restructured instanceof WmiCompositeModel)
                    { // numerator is a composite
                        // The caret is placed at the end of the numerator, where the removed
                        // denominator used to follow.
                        WmiModelPath leafPath = WmiModelUtil.mapEndOfCompositeModel((WmiCompositeModel) restructured);
                        WmiModelPosition leaf = leafPath.getModelPosition(restructured.getDocument());
                        manager.setModelToReposition(leaf);
                    }
                    else if (restructured instanceof WmiTextModel)
                    { // numerator is text
                        WmiTextModel textModel = (WmiTextModel)restructured;
                        int modelLength = textModel.getLength();
                        // An offset equal to the length is the end of the text; for "ab" this is
                        // 2.
                        manager.setModelToReposition(new WmiModelPosition(restructured, modelLength));
                    }
                }
            }
        }
    }

}
