/*
 * Models a math operator token: its text, an attribute set holding spacing and boolean operator
 * properties, and an attached semantics object that turns it into a Dag. Two static string sets,
 * filled once at class load, sort operator text into bracket (type 5), keyword (type 4) or other
 * (type 3). The main constructor installs operator dictionary attributes, then uses that type to
 * copy style from the math context, then packs the set. The nested attribute set keeps seven
 * true/false properties, their matching "unset" states and a points-unit flag in one int, and its
 * keys convert between that int or the space floats and attribute strings. replaceText reinstalls
 * dictionary attributes after each edit, and forceSave asks for a save when bold is turned off on
 * a keyword operator.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayAttributeSet;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiBooleanAttributeKey;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFloatAttributeKey;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.util.WmiStringParseTools;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Implements the <b>mo</b> tag.
 *
 */
public class WmiMathOperatorModel extends WmiAbstractMathTokenModel implements WmiMathModel 
{
    /**
     * Global switch shared by every operator: while true, isStretchy returns false even when the
     * stretchy bit is set, but the bit itself is kept.
     */
    public static boolean disableStretchyOps = false;
    /**
     * Text that getType maps to type 5. Lookups compare the whole model text exactly and
     * case-sensitively.
     */
    private static HashSet normalStyleOperators = new HashSet();
    /**
     * Text that getType maps to type 4; forceSave also checks membership here.
     */
    private static HashSet keywordStyleOperators = new HashSet();
    private static HashSet infixKeywords = new HashSet();

    /**
     * Entries are compared with the literal model text, so "&verbar;" matches only that entity
     * spelling. The repeated add is harmless in a set.
     */
    private static void createNormalStyleMappings()
    {
        normalStyleOperators.add("[");
        normalStyleOperators.add("]");
        normalStyleOperators.add("{");
        normalStyleOperators.add("}");
        normalStyleOperators.add("(");
        normalStyleOperators.add(")");
        normalStyleOperators.add("&verbar;");
        normalStyleOperators.add("&verbar;");
    }


    /**
     * Multi-word entries such as "end do" match only text with exactly one space between the
     * words. The repeated adds of "in", "intersect" and "union" leave one entry each in the set.
     */
    private static void createKeywordStyleMappings()
    {
        keywordStyleOperators.add("and");
        keywordStyleOperators.add("not");
        keywordStyleOperators.add("or");
        keywordStyleOperators.add("xor");

        keywordStyleOperators.add("&DoubleRightArrow;");
        keywordStyleOperators.add("implies");
        keywordStyleOperators.add("local");
        keywordStyleOperators.add("global");
        keywordStyleOperators.add("description");
        keywordStyleOperators.add("option");
        keywordStyleOperators.add("proc");
        keywordStyleOperators.add("module");
        keywordStyleOperators.add("end");
        keywordStyleOperators.add("if");
        keywordStyleOperators.add("then");
        keywordStyleOperators.add("elif");
        keywordStyleOperators.add("else");
        keywordStyleOperators.add("fi");
        keywordStyleOperators.add("for");
        keywordStyleOperators.add("in");
        keywordStyleOperators.add("from");
        keywordStyleOperators.add("by");
        keywordStyleOperators.add("to");
        keywordStyleOperators.add("while");
        keywordStyleOperators.add("do");
        keywordStyleOperators.add("od");
        keywordStyleOperators.add("end do");
        keywordStyleOperators.add("read");
        keywordStyleOperators.add("save");
        keywordStyleOperators.add("stop");
        keywordStyleOperators.add("error");
        keywordStyleOperators.add("try");
        keywordStyleOperators.add("catch");
        keywordStyleOperators.add("finally");
        keywordStyleOperators.add("return");
        keywordStyleOperators.add("break");
        keywordStyleOperators.add("next");
        keywordStyleOperators.add("moddef");
        keywordStyleOperators.add("export");
        keywordStyleOperators.add("use");
        keywordStyleOperators.add("end if");
        keywordStyleOperators.add("end proc");
        keywordStyleOperators.add("end try");
        keywordStyleOperators.add("end use");
        keywordStyleOperators.add("end module");

        keywordStyleOperators.add("union");
        keywordStyleOperators.add("intersect");
        keywordStyleOperators.add("subset");
        keywordStyleOperators.add("minus");
        keywordStyleOperators.add("in");
        keywordStyleOperators.add("intersect");

        keywordStyleOperators.add("iff");
        keywordStyleOperators.add("nand");
        keywordStyleOperators.add("nor");

        keywordStyleOperators.add("mod");
        keywordStyleOperators.add("union");

        keywordStyleOperators.add("options");

    }


    /**
     * Runs once when the class loads, so both sets are filled before any constructor calls
     * getType.
     */
    static // initializer
    {
        createNormalStyleMappings();
        createKeywordStyleMappings();
    }


    /**
     * Extends the math attribute set with left and right spacing in em or points, a bit field of
     * operator properties, and a padding switch that zeroes spacing when off.
     */
    public static class WmiMathOperatorAttributeSet extends WmiMathAttributeSet
    {
        public static final String[] ATTRIBUTES = {FENCE, SEPARATOR, LSPACE, RSPACE, STRETCHY, SYMMETRIC, LARGEOP,
                                                   MOVABLELIMITS, ACCENT, "font_style_name", "size",
                                                   "foreground", "background"};
        /**
         * Each property takes one bit from 1 to 64; its "unset" bit is that bit times 128, e.g.
         * STRETCHY_STYLE 4 gives STRETCHY_UNSET_STYLE 512. PT_PADDING_STYLE marks spacing stored
         * in points rather than em.
         */
        public static final int FENCE_STYLE = 1;
        public static final int SEPARATOR_STYLE = 2;
        public static final int STRETCHY_STYLE = 4;
        public static final int SYMMETRIC_STYLE = 8;
        public static final int LARGEOP_STYLE = 16;
        public static final int MOVABLE_LIMITS_STYLE = 32;
        public static final int ACCENT_STYLE = 64;
        public static final int FENCE_UNSET_STYLE = 128;
        public static final int SEPARATOR_UNSET_STYLE = 256;
        public static final int STRETCHY_UNSET_STYLE = 512;
        public static final int SYMMETRIC_UNSET_STYLE = 1024;
        public static final int LARGEOP_UNSET_STYLE = 2048;
        public static final int MOVABLE_UNSET_LIMITS_STYLE = 4096;
        public static final int ACCENT_UNSET_STYLE = 8192;
        public static final int PT_PADDING_STYLE = 16384;
        /**
         * Multiplying a property bit by this factor gives its unset bit: LARGEOP_STYLE 16 * 128 =
         * 2048 = LARGEOP_UNSET_STYLE.
         */
        public static final int UNSET_FACTOR = FENCE_UNSET_STYLE;
        /**
         * The per-key attribute handlers, appended to the base math keys to form
         * EXTENDED_KEYS_OPERATOR, which getKeys returns.
         */
        public static final WmiAttributeKey[] OPERATOR_KEYS = new WmiAttributeKey[]{new FenceKey(),
                                                                                    new SeparatorKey(),
                                                                                    new StretchyKey(),
                                                                                    new SymmetricKey(),
                                                                                    new LargeOpKey(),
                                                                                    new MovableLimitsKey(),
                                                                                    new AccentKey(),
                                                                                    new LSpaceKey(),
                                                                                    new RSpaceKey()};
        /**
         * Largest difference in lspace or rspace that equals still treats as equal.
         */
        private static final float SPACE_TOLERANCE = 1e-6f;
        public static final WmiAttributeKey[] EXTENDED_KEYS_OPERATOR = WmiAbstractArrayAttributeSet
            .createExtendedKeySet(WmiMathAttributeSet.EXTENDED_KEYS, OPERATOR_KEYS);
        /**
         * Static, so one map is shared by every instance of this set class; it stays null until
         * setKeyMap is called.
         */
        private static HashMap keyMap = null;
        /**
         * Also static and shared by every instance; getCache hands it out.
         */
        private static HashMap cache = new HashMap();

        // Attributes

        protected float lspace = 0.0f;
        protected float rspace = 0.0f;
        /**
         * Holds property bits, unset bits and the PT_PADDING_STYLE flag together, so every write
         * to it must use masks and leave the other bits alone.
         */
        protected int operatorStyle = 0;

        /**
         * When false, getLSpace and getRSpace return 0, and LSpaceKey and RSpaceKey store 0
         * instead of the value they are given.
         */
        protected boolean operatorPadding = true; // on by default


        public WmiMathOperatorAttributeSet()
        {
            super();
        }


        /**
         * Copies the four operator fields after the base copy; copyAttributes relies on this
         * constructor.
         */
        public WmiMathOperatorAttributeSet(WmiMathOperatorAttributeSet source)
        {
            super(source);

            this.lspace = source.lspace;
            this.rspace = source.rspace;
            this.operatorStyle = source.operatorStyle;
            this.operatorPadding = source.operatorPadding;
        }


        /**
         * The operator fields are taken only when the source is also an operator set; in that case
         * operatorStyle is replaced as a whole, not OR-ed in, and otherwise the current values
         * stay.
         */
        public void addAttributes(WmiAttributeSet set)
        {
            super.addAttributes(set);
            
            if (set instanceof WmiMathOperatorAttributeSet){
                WmiMathOperatorAttributeSet source = (WmiMathOperatorAttributeSet) set;
                this.lspace = source.lspace;
                this.rspace = source.rspace;
                this.operatorStyle = source.operatorStyle;
                this.operatorPadding = source.operatorPadding;
            }
        }


        /**
         * Only flips the flag: spacing already stored stays, but the getters read it as 0 while
         * the flag is false.
         */
        public void enablePadding(boolean state)
        {
            this.operatorPadding = state;
        }


        /**
         * Clears both spaces and every style bit, including unset bits and the points flag;
         * operatorPadding is left as it is.
         */
        public void resetDefaultOperatorDictionaryAttributes()
        {
            this.lspace = 0;
            this.rspace = 0;
            this.operatorStyle = 0;
        }


        public WmiAttributeSet copyAttributes()
        {
            return new WmiMathOperatorAttributeSet(this);
        }


        public boolean isFence()
        {
            return hasOperatorStyle(FENCE_STYLE);
        }


        public boolean isSeparator()
        {
            return hasOperatorStyle(SEPARATOR_STYLE);
        }


        /**
         * A disabled padding flag hides the stored value without erasing it, so enabling padding
         * again brings it back.
         */
        public float getLSpace()
        {
            return operatorPadding ? lspace : 0;
        }


        public float getRSpace()
        {
            return operatorPadding ? rspace : 0;
        }


        public boolean isStretchy()
        {
            return !disableStretchyOps && hasOperatorStyle(STRETCHY_STYLE);
        }


        public boolean isSymmetric()
        {
            return hasOperatorStyle(SYMMETRIC_STYLE);
        }


        public boolean isLargeOp()
        {
            return hasOperatorStyle(LARGEOP_STYLE);
        }


        public boolean hasMovableLimits()
        {
            return hasOperatorStyle(MOVABLE_LIMITS_STYLE);
        }


        public boolean isAccent()
        {
            return hasOperatorStyle(ACCENT_STYLE);
        }


        /**
         * With a mask of several bits this is true if any one of them is set, e.g. 4 | 512 is true
         * for a set that has only the unset bit.
         */
        public boolean hasOperatorStyle(int style)
        {
            if ((this.operatorStyle & style) != 0){
                return true;
            }
            return false;
        }


        /**
         * state 1 sets the bit, state 0 clears it, and any other value sets the matching unset
         * bit. The true bit and the unset bit are handled on their own, so setting true or false
         * leaves an unset bit in place.
         */
        public void setOperatorStyle(int style, int state)
        {
            if (state == 1){
                this.operatorStyle |= style;
            }
            else if (state == 0){
                this.operatorStyle &= (~style);
            }
            else{
                // Example: style 4 with state 2 ORs in 4 * 128 = 512.
                this.operatorStyle |= (UNSET_FACTOR * style);
            }
        }


        /**
         * After the base class matches, operatorStyle must be identical, while lspace and rspace
         * may each differ by up to 1e-6. operatorPadding takes no part in the comparison.
         */
        public boolean equals(Object obj)
        {
            boolean equals = false;
            if (this == obj){
                equals = true;
            }
            else if (super.equals(obj) && obj instanceof WmiMathOperatorAttributeSet){
                WmiMathOperatorAttributeSet ref = (WmiMathOperatorAttributeSet) obj;

                equals = ref.operatorStyle == this.operatorStyle;
                if (Math.abs(this.lspace - ref.lspace) > SPACE_TOLERANCE){
                    equals = false;
                }
                else if (Math.abs(this.rspace - ref.rspace) > SPACE_TOLERANCE){
                    equals = false;
                    
                }
            }
            return equals;
        }


        /**
         * Spaces are scaled by 100000 and truncated before the XOR, e.g. 0.2777778 contributes
         * 27777.
         */
        public int hashCode()
        {
            int code = super.hashCode();
            code ^= this.operatorStyle;
            code ^= (int) (100000 * this.lspace);
            code ^= (int) (100000 * this.rspace);
            return code;
        }


        protected HashMap getKeyMap()
        {
            return keyMap;
        }


        public WmiAttributeKey[] getKeys()
        {
            return EXTENDED_KEYS_OPERATOR;
        }


        protected void setKeyMap(HashMap map)
        {
            keyMap = map;
        }


        public HashMap getCache()
        {
            return cache;
        }


        /**
         * Maps one named attribute onto one style bit with three states, "true", "false" and
         * "unset", matching the state values of setOperatorStyle.
         */
        public static class OperatorStyleKey extends WmiBooleanAttributeKey
        {
            private int styleBit;

            /**
             * These values are passed directly as the state argument of setOperatorStyle, so they
             * must stay 0, 1 and 2.
             */
            private static final int FALSE_VALUE = 0;
            private static final int TRUE_VALUE = 1;
            private static final int UNSET_VALUE = 2;
            public static final String UNSET = "unset";

            public OperatorStyleKey(String name, int styleBit)
            {
                super(name, false);
                this.styleBit = styleBit;
            }


            /**
             * Returns false for a set of any other type instead of casting it.
             */
            public boolean getBooleanValue(WmiAttributeSet set)
            {
                return (set instanceof WmiMathOperatorAttributeSet) ? ((WmiMathOperatorAttributeSet) set)
                    .hasOperatorStyle(this.styleBit) : false;
            }


            /**
             * Requires an operator set, since the cast throws otherwise. The true bit is tested
             * first, so a set with both the true and unset bits reports "true".
             */
            public Object getValue(WmiAttributeSet set)
            {
                if (((WmiMathOperatorAttributeSet) set).hasOperatorStyle(this.styleBit)){
                    return "true";
                }
                else if (((WmiMathOperatorAttributeSet) set).hasOperatorStyle(this.styleBit * UNSET_FACTOR)){
                    return UNSET;
                }

                return "false";
            }


            /**
             * Set the boolean value of this key
             *
             * @param set   Attribute set to update
             * @param value New boolean value of this key
             */
            public void setBooleanValue(WmiAttributeSet set, boolean value)
            {
                // Sets of other types are ignored.
                if (set instanceof WmiMathOperatorAttributeSet){
                    if (value){
                        ((WmiMathOperatorAttributeSet) set).setOperatorStyle(this.styleBit, TRUE_VALUE);
                    }
                    else{
                        ((WmiMathOperatorAttributeSet) set).setOperatorStyle(this.styleBit, FALSE_VALUE);
                    }
                }
            }


            public void setBooleanValue(WmiAttributeSet set, int value)
            {
                if (set instanceof WmiMathOperatorAttributeSet){
                    ((WmiMathOperatorAttributeSet) set).setOperatorStyle(this.styleBit, value);
                }
            }


            /**
             * Set the value for this key.  The value will be converted to a boolean if necessary.  If the string
             * cannot be parsed into a boolean, the default value for the key will be used.
             *
             * @param set   Attribute set to set the new value in
             * @param value String value representing the new value of the key
             */
            public void setStringValue(WmiAttributeSet set, String value)
            {
                // Matching ignores case, so "TRUE" and "Unset" are accepted; null or any other
                // text falls back to the key's default value, which the constructor sets to false.
                if (value != null){
                    if (value.compareToIgnoreCase("true") == 0){
                        this.setBooleanValue(set, TRUE_VALUE);
                    }
                    else if (value.compareToIgnoreCase("false") == 0){
                        this.setBooleanValue(set, FALSE_VALUE);
                    }
                    else if (value.compareToIgnoreCase(UNSET) == 0){
                        this.setBooleanValue(set, UNSET_VALUE);
                    }
                    else {
                        this.setBooleanValue(set, this.defaultValue);
                    }
                }
                else{
                    this.setBooleanValue(set, this.defaultValue);
                }
            }
        }


        /**
         * Each subclass below only ties an attribute name to its style bit; all behaviour lives in
         * OperatorStyleKey.
         */
        public static class FenceKey extends OperatorStyleKey
        {
            public FenceKey()
            {
                super(FENCE, FENCE_STYLE);
            }
        }

        public static class StretchyKey extends OperatorStyleKey
        {
            public StretchyKey()
            {
                super(STRETCHY, STRETCHY_STYLE);
            }
        }

        public static class SeparatorKey extends OperatorStyleKey
        {
            public SeparatorKey()
            {
                super(SEPARATOR, SEPARATOR_STYLE);
            }
        }


        public static class SymmetricKey extends OperatorStyleKey
        {
            public SymmetricKey()
            {
                super(SYMMETRIC, SYMMETRIC_STYLE);
            }
        }


        public static class LargeOpKey extends OperatorStyleKey
        {
            public LargeOpKey()
            {
                super(LARGEOP, LARGEOP_STYLE);
            }
        }


        public static class MovableLimitsKey extends OperatorStyleKey
        {
            public MovableLimitsKey()
            {
                super(MOVABLELIMITS, MOVABLE_LIMITS_STYLE);
            }
        }


        public static class AccentKey extends OperatorStyleKey
        {
            public AccentKey()
            {
                super(ACCENT, ACCENT_STYLE);
            }
        }


        /**
         * Parses MathML-style lengths for lspace and rspace: named spaces, em, ex and percent are
         * stored in em, and absolute units are converted to points and flagged with
         * PT_PADDING_STYLE.
         */
        public static class PaddingKey extends WmiFloatAttributeKey
        {
            /**
             * Factors to points (named pixels here): 72 per inch, 12 per pica, 72 / 2.54 =
             * 28.346457 per centimetre and a tenth of that per millimetre. ex is taken as 0.65 em,
             * and a percent as 0.01 em.
             */
            public static final int PICAS_TO_PIXELS = 12;
            public static final int INCHES_TO_PIXELS = 72;
            public static final float CENTIMETRES_TO_PIXELS = 28.346457f;
            public static final float MM_TO_PIXELS = 2.8346457f;
            public static final float EX_TO_EM = .65f;
            public static final float PERCENT_TO_EM = .01f;

            /**
             * Static and shared by all padding keys; setStringValue fills it the first time it
             * runs.
             */
            static HashMap nameMap = new HashMap();


            protected PaddingKey(String name, float defaultValue)
            {
                super(name, defaultValue);
            }


            public Object getValue(WmiAttributeSet set)
            {
                return getStringValue(set);
            }


            /**
             * The suffix follows the points flag, e.g. 0.2777778 in em gives "0.2777778em", and 12
             * with the flag set gives "12.0pt".
             */
            public String getStringValue(WmiAttributeSet set)
            {
                float value = getFloatValue(set);
                String suffix = "em";
                if (set instanceof WmiMathOperatorAttributeSet && (((WmiMathOperatorAttributeSet) set).operatorStyle & PT_PADDING_STYLE) != 0)
                    suffix = "pt";
                return Float.toString(value) + suffix;
            }


            public void setStringValue(WmiAttributeSet set, String value)
            {
                if (nameMap.size() == 0){
                    nameMap.put(VERYVERYTHIN_SPACE, new Float(VERYVERYTHIN_SPACE_VALUE));
                    nameMap.put(VERYTHIN_SPACE, new Float(VERYTHIN_SPACE_VALUE));
                    nameMap.put(THIN_SPACE, new Float(THIN_SPACE_VALUE));
                    nameMap.put(MEDIUM_SPACE, new Float(MEDIUM_SPACE_VALUE));
                    nameMap.put(THICK_SPACE, new Float(THICK_SPACE_VALUE));
                    nameMap.put(VERYTHICK_SPACE, new Float(VERYTHICK_SPACE_VALUE));
                }

                WmiMathOperatorAttributeSet opSet = null;
                if (set instanceof WmiMathOperatorAttributeSet)
                    opSet = (WmiMathOperatorAttributeSet) set;

                float fvalue = 0;
                // Named spaces must match exactly, e.g. "thickmathspace" gives 0.2777778 em and
                // clears the points flag.
                Object obj = nameMap.get((value));
                if (obj instanceof Float){
                    // one of the translatable Math Spaces...
                    fvalue = ((Float) obj).floatValue();
                    if (opSet != null)
                        opSet.operatorStyle &= (~PT_PADDING_STYLE);
                }
                else{
                    // Values of at most two characters are not parsed: they store 0 and leave the
                    // points flag unchanged.
                    if (value.length() > 2){
                        // The last one or two characters are taken as the unit, e.g. "150%" parses
                        // "150" and then becomes 1.5 em.
                        int suffixLength = value.endsWith("%") ? 1 : 2;

                        try{
                            // A parse failure leaves fvalue at 0, but the unit handling below
                            // still runs and updates the points flag.
                            fvalue = WmiStringParseTools.parseFloat(value, 0, value.length() - suffixLength);
                        }
                        catch (NumberFormatException e){
                        }

                        // Convert measurement units to Math Units (em)
                        if (value.endsWith("em")){
                            if (opSet != null)
                                opSet.operatorStyle &= (~PT_PADDING_STYLE);
                        }
                        else if (value.endsWith("ex")){
                            // Example: "2ex" gives 2 * 0.65 = 1.3 em.
                            fvalue *= EX_TO_EM;
                            if (opSet != null)
                                opSet.operatorStyle &= (~PT_PADDING_STYLE);
                        }
                        else if (value.endsWith("%")){
                            fvalue *= PERCENT_TO_EM;
                            if (opSet != null)
                                opSet.operatorStyle &= (~PT_PADDING_STYLE);
                        }
                        else {
                            // Every suffix other than em, ex and % sets the points flag, including
                            // an unknown unit that then stores 0.
                            if (opSet != null)
                                opSet.operatorStyle |= PT_PADDING_STYLE;

                            if (value.endsWith("cm")){
                                // Examples: "1cm" gives 28.346457 pt, and "3pc" gives 36 pt.
                                fvalue *= CENTIMETRES_TO_PIXELS;
                            }
                            else if (value.endsWith("mm")){
                                fvalue *= MM_TO_PIXELS;
                            }
                            else if (value.endsWith("in")){
                                fvalue *= INCHES_TO_PIXELS;
                            }
                            else if (value.endsWith("pc")){
                                fvalue *= PICAS_TO_PIXELS;
                            }
                            else if (value.endsWith("pt") || value.endsWith("px")){
                                // we're done
                            }
                            else{
                                // bad unit.
                                fvalue = 0;
                            }
                        }
                    }
                }

                // LSpaceKey and RSpaceKey override setFloatValue, so the result lands in lspace or
                // rspace, or as 0 while padding is off.
                setFloatValue(set, fvalue);
            }
        }


        /**
         * Defaults to the thick math space, 0.2777778 em; RSpaceKey mirrors it for rspace.
         */
        public static class LSpaceKey extends PaddingKey
        {

            public LSpaceKey()
            {
                super(LSPACE, THICK_SPACE_VALUE);
            }


            /**
             * Reads the raw field, ignoring the padding flag, and expects an operator set because
             * the cast throws otherwise.
             */
            public float getFloatValue(WmiAttributeSet set)
            {
                return ((WmiMathOperatorAttributeSet) set).lspace;
            }


            /**
             * While padding is off, 0 is stored and the given value is lost, so enabling padding
             * later does not bring it back.
             */
            public void setFloatValue(WmiAttributeSet set, float value)
            {
                ((WmiMathOperatorAttributeSet) set).lspace = ((WmiMathOperatorAttributeSet) set).operatorPadding ? value : 0;
            }
        }


        public static class RSpaceKey extends PaddingKey
        {

            public RSpaceKey()
            {
                super(RSPACE, THICK_SPACE_VALUE);
            }


            public float getFloatValue(WmiAttributeSet set)
            {
                return ((WmiMathOperatorAttributeSet) set).rspace;
            }


            public void setFloatValue(WmiAttributeSet set, float value)
            {
                ((WmiMathOperatorAttributeSet) set).rspace = ((WmiMathOperatorAttributeSet) set).operatorPadding ? value : 0;
            }
        }

    } // end class WmiMathOperatorAttributeSet


    // Names for each of the different attributes used
    public static final String FORM = "form";
    public static final String FENCE = "fence";
    public static final String SEPARATOR = "separator";
    public static final String LSPACE = "lspace";
    public static final String RSPACE = "rspace";
    public static final String STRETCHY = "stretchy";
    public static final String SYMMETRIC = "symmetric";
    public static final String MAXSIZE = "maxsize";
    public static final String MINSIZE = "minsize";
    public static final String LARGEOP = "largeop";
    public static final String MOVABLELIMITS = "movablelimits";
    public static final String ACCENT = "accent";

    // These values (in em) are used for translating the MathML Space values
    private static final float ZERO_SPACE_VALUE = 0.0f;
    /**
     * The named spaces go up in steps of 1/18 em: 1/18 = 0.0555556 up to 6/18 = 0.3333333.
     */
    private static final float VERYVERYTHIN_SPACE_VALUE = 0.0555556f;
    private static final float VERYTHIN_SPACE_VALUE = 0.1111111f;
    private static final float THIN_SPACE_VALUE = 0.1666667f;
    private static final float MEDIUM_SPACE_VALUE = 0.2222222f;
    private static final float THICK_SPACE_VALUE = 0.2777778f;
    private static final float VERYTHICK_SPACE_VALUE = 0.3333333f;

    // Values for the Form attribute
    public static final String PREFIX = "prefix";
    public static final String INFIX = "infix";
    public static final String POSTFIX = "postfix";

    // Values for the lspace and rspace attribute
    public static final String ZERO_SPACE = "0em";
    /**
     * Keys of PaddingKey.nameMap, matched exactly against lspace and rspace strings.
     */
    public static final String VERYVERYTHIN_SPACE = "veryverythinmathspace";
    public static final String VERYTHIN_SPACE = "verythinmathspace";
    public static final String THIN_SPACE = "thinmathspace";
    public static final String MEDIUM_SPACE = "mediummathspace";
    public static final String THICK_SPACE = "thickmathspace";
    public static final String VERYTHICK_SPACE = "verythickmathspace";

    /**
     * One instance is shared by every operator built through the constructors below.
     */
    private static final WmiImpliedSemantics IMPLIED_SEMANTICS = new WmiImpliedSemantics();

    private WmiMathSemantics semantics = null;


    /**
     * Delegates all setup to the context constructor and only then attaches the parent.
     */
    public WmiMathOperatorModel(WmiMathDocumentModel doc, String display, String semantics, WmiMathContext context,
                                WmiCompositeModel parent)
    {
        this(doc, display, semantics, context);
        this.parent = parent;
    }


    /**
     * The order matters: padding is set first so that spacing written by the dictionary honours
     * it, context style is copied second and can overwrite dictionary values, and pack() runs last
     * and replaces this.attributes. A write-access failure in the dictionary is logged, and
     * construction continues with whatever was installed.
     */
    public WmiMathOperatorModel(WmiMathDocumentModel doc, String display, String semantics, WmiMathContext context)
    {
        super(doc, semantics, context);
        this.attributes = createCompatibleAttributeSet();
        ((WmiMathOperatorAttributeSet) this.attributes).enablePadding(context.isOperatorPaddingEnabled());

        boolean dictionaryOperator = false;
        try{
            dictionaryOperator = WmiMathOperatorDictionary.installAttributes(this, this.attributes);
        }
        catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        }

        // The style type comes from the semantics string, e.g. "proc" gives 4, so the context
        // supplies keyword style.
        int type = getType(semantics);
        WmiMathAttributeSet styleFromContext = context.createAttributes(type);
        if (styleFromContext != null){
            ((WmiMathAttributeSet) this.attributes).copyMathAttributes(styleFromContext);
        }

        this.attributes = ((WmiMathOperatorAttributeSet) this.attributes).pack();

        setSemantics(IMPLIED_SEMANTICS);
    }


    /**
     * Takes the given attributes as they are: no dictionary lookup and no context style. Padding
     * stays on unless the given set is an operator set, because addAttributes then copies its
     * flag.
     */
    public WmiMathOperatorModel(WmiMathDocumentModel doc, String display, String semantics, WmiAttributeSet set)
    {
        super(doc, semantics);
        this.attributes = createCompatibleAttributeSet();
        this.attributes.addAttributes(set);
        this.attributes = ((WmiMathOperatorAttributeSet) this.attributes).pack();
        setSemantics(IMPLIED_SEMANTICS);
    }


    /**
     * We know everything about what is allowed so we don't need to use the MapleSyntax tables to narrow down the allowed
     * input.
     */
    protected boolean enableMapleSyntaxMapping()
    {
        return false;
    }


    /**
     * After the text changes, the dictionary attributes for the new text are written into the
     * current set, which is then stored back. A read-access failure is logged, while write-access
     * failures propagate to the caller.
     */
    public void replaceText(String text, int offset, int span) throws WmiModelIndexOutOfBoundsException,
        WmiNoWriteAccessException
    {
        super.replaceText(text, offset, span);
        try{
            WmiAttributeSet set = getAttributes();
            WmiMathOperatorDictionary.installAttributes(this, set);
            setAttributes(set);
        }
        catch (WmiNoReadAccessException e){
            WmiErrorLog.log(e);
        }
    }


    /**
     * Determines the style type of an operator from its content.
     *
     * @param content
     * @return 5 for bracket operators, 4 for keyword operators, 3 otherwise
     */
    public static int getType(String content)
    {
        // Examples: "(" gives 5, "and" gives 4, and "+" gives 3; bracket text wins because it is
        // tested first.
        int type = 3;
        if (normalStyleOperators.contains(content)){
            type = 5;
        }
        else if (keywordStyleOperators.contains(content)){
            type = 4;
        }

        return type;
    }


    public WmiModelTag getTag()
    {
        return WmiModelTag.MATH_OPERATOR;
    }


    public Dag toDag() throws WmiNoReadAccessException
    {
        // Returns null when no semantics object is attached.
        return (this.semantics != null) ? this.semantics.toDag(this) : null;
    }


    /**
     * Builds the split-off operator from the text after offset, used as both display and
     * semantics, through the context constructor, so dictionary attributes are looked up again for
     * that text. Current attributes must be a WmiFontAttributeSet for the cast.
     */
    protected WmiTextModel createSubModel(int offset) throws WmiNoReadAccessException
    {
        return new WmiMathOperatorModel(getDocument(), 
                                        getText().substring(offset), 
                                        getText().substring(offset),
                                        new WmiMathContext((WmiFontAttributeSet) getAttributes()));
    }


    public void setSemantics(WmiMathSemantics semantics)
    {
        this.semantics = semantics;
    }


    public WmiMathSemantics getSemantics()
    {
        return semantics;
    }


    protected WmiAttributeSet createCompatibleAttributeSet()
    {
        return new WmiMathOperatorAttributeSet();
    }


    public boolean isCrossBoundarySubselectable()
    {
        return false;
    }


    public boolean isSubselectable()
    {
        return true;
    }


    public boolean useScriptSize(WmiModel child) throws WmiNoReadAccessException
    {
        return false;
    }


    /**
     * Indicates whether this text model should check for quotes as allowed characters.
     */
    protected boolean checkForQuotes()
    {
        return false;
    } 


    /**
     * Determines whether this model should be forced to be saved.
     *
     * @param key   The attribute key which has been modified
     * @param value The new value of the attribute
     * @return <code>true</code> if this model should be forced to be saved.
     */
    public boolean forceSave(Object key, Object value)
    {
        // Only a bold attribute set to "false" can force a save, and only when the whole text is a
        // keyword operator, e.g. "and" but not "+".
        boolean save = false;
        if (key.toString().equals("bold") && value.toString().equals("false")){
            // A bold value of false could make this a normal-style operator
            // we must therefore save it so this attribute is preserved.
            try{
                String content = getAllText();
                save = keywordStyleOperators.contains(content);
            }
            catch (WmiNoReadAccessException e){
                WmiErrorLog.log(e);
            }
        }
        return save;
    }

}
