/*
 * Stores a paragraph layout style and converts between named string attributes and compact fields.
 * A single table of mappers, built once and shared by every instance, links each attribute name to
 * an object that reads or writes one field of the set passed in. Alignment, list type and
 * line-break mode are stored as indexes in separate bit groups of extendedStyle, and the initial
 * list value is stored in a fourth group. The style name is handled outside the table by
 * addAttribute and getAttribute. getBulletText uses the list type, the suffix and an item number
 * to build the label drawn before a list item.
 */
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.NoSuchElementException;

/** A set of layout style attributes. Alignment, list, line break and
 * initial list value settings are packed into a single bit set.
 */
public class WmiLayoutAttributeSet extends WmiAbstractMappedAttributeSet
    implements WmiStyleAttributeSet
{
    public static final String ALIGNMENT = "alignment"; //$NON-NLS-1$
    public static final String ALIGNMENT_LEFT = "left"; //$NON-NLS-1$
    public static final String ALIGNMENT_RIGHT = "right"; //$NON-NLS-1$
    public static final String ALIGNMENT_CENTRED = "centred"; //$NON-NLS-1$
    public static final String ALIGNMENT_JUSTIFY = "justify"; //$NON-NLS-1$

    public static final String LIST = "bullet"; //$NON-NLS-1$
    public static final String BULLETSUFFIX = "bulletsuffix"; //$NON-NLS-1$
    public static final String INITIAL_LIST_VALUE = "initial";  //$NON-NLS-1$
    /**
     * The 8-bit initial-value field holds 0 to 255, and 255 marks a negative value, so 254 is the
     * largest ordinary start value.
     */
    public static final int INITIAL_LIST_MAX_VALUE = 254;
    public static final String LIST_NONE = "none"; //$NON-NLS-1$
    public static final String LIST_DOT = "dot"; //$NON-NLS-1$
    public static final String LIST_DASH = "dash"; //$NON-NLS-1$
    public static final String LIST_INDENT = "indent"; //$NON-NLS-1$
    public static final String LIST_NUMERIC = "numeric"; //$NON-NLS-1$
    public static final String LIST_ALPHABETIC = "alphabetic"; //$NON-NLS-1$
    public static final String LIST_UPPER_ALPHABETIC = "ALPHABETIC"; //$NON-NLS-1$
    public static final String LIST_ROMAN = "roman"; //$NON-NLS-1$
    public static final String LIST_UPPER_ROMAN = "ROMAN"; //$NON-NLS-1$

    public static final String FIRST_INDENT = "firstindent"; //$NON-NLS-1$
    public static final String LEFT_MARGIN = "leftmargin"; //$NON-NLS-1$
    public static final String RIGHT_MARGIN = "rightmargin"; //$NON-NLS-1$

    public static final String LINESPACING = "linespacing"; //$NON-NLS-1$
    public static final String SPACE_ABOVE = "spaceabove"; //$NON-NLS-1$
    public static final String SPACE_BELOW = "spacebelow"; //$NON-NLS-1$

    public static final String LINEBREAK = "linebreak"; //$NON-NLS-1$
    public static final String LINEBREAK_SPACE = "space"; //$NON-NLS-1$
    public static final String LINEBREAK_ANY = "any"; //$NON-NLS-1$
    public static final String LINEBREAK_NEWLINE = "newline"; //$NON-NLS-1$

    public static final String PAGEBREAK_BEFORE = "pagebreak-before"; //$NON-NLS-1$

    public static final String STYLE_NAME = "layout_style_name"; //$NON-NLS-1$

    public static final String SET_PROPERTY = "true"; //$NON-NLS-1$
    public static final String UNSET_PROPERTY = "false"; //$NON-NLS-1$

    /**
     * Each fixed bullet ends with a space, the same way the numbered labels built in getBulletText
     * add " " after the suffix.
     */
    public static final String BULLET_DOT_TEXT = "\u2022 "; //$NON-NLS-1$ (bullet)
    public static final String BULLET_DASH_TEXT = "\u2013 "; //$NON-NLS-1$ (en-dash)
    public static final String BULLET_INDENT_TEXT = "  "; //$NON-NLS-1$ (space space)

    /**
     * isNumberedList compares the list setting with these five styles; they are the styles whose
     * label in getBulletText depends on the item number.
     */
    public static final String [] NUMBERED_LISTS = {
        LIST_NUMERIC, LIST_ALPHABETIC, LIST_UPPER_ALPHABETIC,
        LIST_ROMAN, LIST_UPPER_ROMAN
    };

    /**
     * Bit groups in extendedStyle: bits 0-1 alignment, bits 2-5 list type, bits 6-7 line break,
     * bits 10-17 initial list value; 0x400 is 1 << 10, the weight of the lowest initial-value bit.
     */
    private static final int JUSTIFY_STYLE    = 0x00000003;
    private static final int LIST_STYLE       = 0x0000003C;
    private static final int LINEBREAK_STYLE  = 0x000000C0;
    private static final int LIST_INITIAL_VALUE_STYLE = 0x0003FC00;
    private static final int LIST_INITIAL_VALUE_STYLE_FIRST_VALUE = 0x400;

    /**
     * Reported by getAttributeNames and getAttributeCount (12 keys) when the set has no style
     * name; STYLE_NAME is left out because it is not in the mapper table.
     */
    private static final String[] ATTRIBUTE_KEY_SET = new String[] {
        ALIGNMENT, LIST, FIRST_INDENT,
        LEFT_MARGIN, RIGHT_MARGIN,
        LINESPACING, SPACE_ABOVE, SPACE_BELOW,
        LINEBREAK, PAGEBREAK_BEFORE, INITIAL_LIST_VALUE, BULLETSUFFIX
    };

    /**
     * Used in place of ATTRIBUTE_KEY_SET once a style name is set, which adds STYLE_NAME for a
     * total of 13 keys.
     */
    private static final String[] NAMED_ATTRIBUTE_KEY_SET = new String[] {
        ALIGNMENT, LIST, FIRST_INDENT,
        LEFT_MARGIN, RIGHT_MARGIN,
        LINESPACING, SPACE_ABOVE, SPACE_BELOW,
        LINEBREAK, PAGEBREAK_BEFORE, STYLE_NAME, INITIAL_LIST_VALUE, BULLETSUFFIX
    };

    /**
     * Array position is the value stored in the bit group, so reordering changes how existing
     * extendedStyle values read back; index 0 ("left") is the value when extendedStyle is 0.
     */
    private static final String[] ALIGNMENT_SET = new String[] {
        ALIGNMENT_LEFT, ALIGNMENT_RIGHT,
        ALIGNMENT_CENTRED, ALIGNMENT_JUSTIFY
    };

    /**
     * Nine entries fit in the four list bits (16 slots); index 0, "none", is the default, and a
     * list index of 9 to 15 reads back as null.
     */
    private static final String[] LIST_SET = new String[] {
        LIST_NONE, LIST_DOT, LIST_DASH, LIST_INDENT, LIST_NUMERIC,
        LIST_ALPHABETIC, LIST_UPPER_ALPHABETIC, LIST_ROMAN, LIST_UPPER_ROMAN
    };

    /**
     * Index 0, "space", is the default line-break mode; index 3 of the two bits has no name and
     * reads back as null.
     */
    private static final String[] LINEBREAK_SET = new String[] {
        LINEBREAK_SPACE, LINEBREAK_ANY, LINEBREAK_NEWLINE
    };

    // -----------------------------------------------------------------------

    private static HashMap attributeMapper = null;

    // -----------------------------------------------------------------------

    private String styleName = null;
    /**
     * Space above and space below are kept in topMargin and bottomMargin through the SPACE_ABOVE
     * and SPACE_BELOW mappers.
     */
    private int leftMargin = 0;
    private int rightMargin = 0;
    private int topMargin = 0;
    private int bottomMargin = 0;
    private int firstIndent = 0;
    private float linespacing = 0.0f;
    private boolean pagebreakBefore = false;

    /**
     * Packed alignment, list type, line break and initial list value; changing one attribute
     * clears and rewrites only its own bit group.
     */
    private int extendedStyle = 0;
    private String bulletSuffix = ""; //$NON-NLS-1$

    // -----------------------------------------------------------------------

    public WmiLayoutAttributeSet() {
        this(null);
    }

    public WmiLayoutAttributeSet(String style) {
        this.styleName = style;
    }

    // -----------------------------------------------------------------------

    public static synchronized void initAttributeMapper() {
        // Replaces any existing table on every call, and its lock is the same class lock that
        // getAttributeMapperMap takes.
        attributeMapper = new HashMap();
        attributeMapper.put(ALIGNMENT, new WmiLayoutBitAttributeMapper(ALIGNMENT_SET, JUSTIFY_STYLE));
        attributeMapper.put(LIST, new WmiLayoutBitAttributeMapper(LIST_SET, LIST_STYLE));
        attributeMapper.put(FIRST_INDENT, new WmiFirstIndentMapper());
        attributeMapper.put(LINESPACING, new WmiLinespacingMapper());
        attributeMapper.put(LEFT_MARGIN, new WmiLeftMarginMapper());
        attributeMapper.put(RIGHT_MARGIN, new WmiRightMarginMapper());
        // SPACE_ABOVE and SPACE_BELOW map to the top and bottom margin fields; the attribute names
        // differ from the field names.
        attributeMapper.put(SPACE_ABOVE, new WmiTopMarginMapper());
        attributeMapper.put(SPACE_BELOW, new WmiBottomMarginMapper());
        attributeMapper.put(LINEBREAK, new WmiLayoutBitAttributeMapper(LINEBREAK_SET, LINEBREAK_STYLE));
        attributeMapper.put(PAGEBREAK_BEFORE, new WmiPagebreakMapper());
        attributeMapper.put(INITIAL_LIST_VALUE, new WmiInitialListValueMapper(LIST_INITIAL_VALUE_STYLE, LIST_INITIAL_VALUE_STYLE_FIRST_VALUE));
        attributeMapper.put(BULLETSUFFIX, new WmiBulletSuffixMapper());
    }

    public String getBulletText(int itemNumber) {
        String text = null;
        // getAttributeMapperMap builds the shared table if needed, so this call must come before
        // the static field is read directly on the next line.
        HashMap attributeMapper = this.getAttributeMapperMap();
        WmiAttributeMapper mapper = (WmiAttributeMapper) attributeMapper.get(LIST);
        WmiBulletSuffixMapper bulletSuffixMapper = (WmiBulletSuffixMapper) WmiLayoutAttributeSet.attributeMapper.get(BULLETSUFFIX);
        // The suffix is read through its mapper and goes between a numbered label and its trailing
        // space, e.g. "." gives "3. " for item 3 in a numeric list.
        String bulletSuffix = (String) bulletSuffixMapper.getAttribute(this);

        // The result stays null for "none", for an unknown list index, or when no LIST mapper is
        // found; callers get no label in these cases.
        if (mapper != null) {
            Object setting = mapper.getAttribute(this);
            if (setting != null) {
                if (setting.equals(WmiLayoutAttributeSet.LIST_DOT)) {
                    text = BULLET_DOT_TEXT;
                } else if (setting.equals(WmiLayoutAttributeSet.LIST_DASH)) {
                    text = BULLET_DASH_TEXT;
                } else if (setting.equals(WmiLayoutAttributeSet.LIST_INDENT)) {
                    text = BULLET_INDENT_TEXT;
                } else if (setting.equals(WmiLayoutAttributeSet.LIST_NUMERIC)) {
                    text = Integer.toString(itemNumber) + bulletSuffix + " "; //$NON-NLS-1$

                } else if (setting.equals(WmiLayoutAttributeSet.LIST_ALPHABETIC)) {
                    // With suffix ")", item 28 gives "ab) " because getLetters counts a=1 to z=26
                    // and then carries.
                    text = getLetters(itemNumber) + bulletSuffix + " "; //$NON-NLS-1$
                } else if (setting.equals(WmiLayoutAttributeSet.LIST_UPPER_ALPHABETIC)) {
                    text = getLetters(itemNumber).toUpperCase() +  bulletSuffix + " "; //$NON-NLS-1$
                } else if (setting.equals(WmiLayoutAttributeSet.LIST_ROMAN)) {
                    text = getRoman(itemNumber) + bulletSuffix + " "; //$NON-NLS-1$
                } else if (setting.equals(WmiLayoutAttributeSet.LIST_UPPER_ROMAN)) {
                    // Upper-case forms reuse the lower-case builders, so item 14 gives "XIV"
                    // followed by the suffix and a space.
                    text = getRoman(itemNumber).toUpperCase() + bulletSuffix + " "; //$NON-NLS-1$
                }
            }
        }

        return text;
    }

    private static String getLetters(int n) {
        StringBuffer buff = new StringBuffer();
        int digit;

        // Get the least-significant character.  We treat 'a' as 1,...,'z' as 26.
        // For the next character, we subtract that digit and divide by 26, so a
        // remainder of 0 is shown as 'z' and borrows from the next character.
        while (n > 0) {
            // Works like base 26 without a zero digit, so a remainder of 0 becomes 'z' and borrows
            // one from the next place; e.g. 28: digit 2 gives 'b', then (28-2)/26 = 1 gives 'a',
            // so "ab"; 26 gives "z". An n of 0 or below gives "".
            digit = n % 26;
            if (digit == 0) {
                digit = 26;
            }
            buff.insert(0, (char)('a' + digit - 1));
            n = (n - digit) / 26;
        }

        return buff.toString();
    }

    // Get the roman numeral for this number
    private static String getRoman(int n) {
        // Subtracts the largest numeral value first, using the subtractive pairs cm, cd, xc, xl,
        // ix and iv; e.g. 1994 gives m, cm, xc, iv = "mcmxciv". An n of 0 or below gives "", and
        // thousands just repeat 'm'.
        StringBuffer buff = new StringBuffer();

        while (n >= 1000) {
            buff.append('m');
            n -= 1000;
        }
        if (n >= 900) {
            buff.append("cm"); //$NON-NLS-1$
            n -= 900;
        }
        if (n >= 500) {
            buff.append('d');
            n -= 500;
        }
        if (n >= 400) {
            buff.append("cd"); //$NON-NLS-1$
            n -= 400;
        }
        while (n >= 100) {
            buff.append('c');
            n -= 100;
        }
        if (n >= 90) {
            buff.append("xc"); //$NON-NLS-1$
            n -= 90;
        }
        if (n >= 50) {
            buff.append('l');
            n -= 50;
        }
        if (n >= 40) {
            buff.append("xl"); //$NON-NLS-1$
            n -= 40;
        }
        while (n >= 10) {
            buff.append('x');
            n -= 10;
        }
        if (n == 9) {
            buff.append("ix"); //$NON-NLS-1$
            n -= 9;
        }
        if (n >= 5) {
            buff.append('v');
            n -= 5;
        }
        if (n >= 4) {
            buff.append("iv"); //$NON-NLS-1$
            n -= 4;
        }
        // Post-decrement adds one 'i' for each unit left, from 0 to 3.
        while (n-- >= 1) {
            buff.append('i');
        }

        return buff.toString();
    }

    /**
     * Returns the starting value of this list.
     */
    public int getInitialListValue() {
        int answer = 0;
        // Reads the shared table directly, so getAttributeMapperMap or initAttributeMapper must
        // have run first; the same holds for getListType and isNumberedList.
        WmiAttributeMapper mapper = (WmiAttributeMapper) attributeMapper.get(INITIAL_LIST_VALUE);
        if (mapper != null) {
            Object value = mapper.getAttribute(this);
            // A result that is not an Integer leaves 0; a stored negative start value reads back
            // as -1 through WmiInitialListValueMapper.fetch.
            if (value instanceof Integer) {
                answer = ((Integer)value).intValue();
            }
        }
        return answer;
    }

    /**
     * Returns the type of bullet used in this list.
     */
    public Object getListType() {
        Object type = null;

        WmiAttributeMapper mapper = (WmiAttributeMapper) attributeMapper.get(LIST);
        if (mapper != null) {
            type = mapper.getAttribute(this);
        }
        return type;
    }

    public int getIndent() {
        return firstIndent;
    }

    public String getStyleName() {
        return styleName;
    }

    public void setIndent(int firstIndent) {
        this.firstIndent = firstIndent;
    }

    public void setMargins(int left, int right, int top, int bottom) {
        this.leftMargin = left;
        this.rightMargin = right;
        this.topMargin = top;
        this.bottomMargin = bottom;
    }

    /**
     * Sets the layout style name and adds the attributes of the document's
     * layout style of that name, if there is one.
     */
    public void setNamedLayoutStyle(String value, WmiMathDocumentModel model) throws WmiNoReadAccessException {
        // The name is set even when the model has no style of that name, in which case no other
        // attributes change.
        setLayoutStyleName(value);
        if (value != null && model != null) {
            WmiStyleAttributeSet dstyle = model.getLayoutStyle(value);
            if (dstyle != null) {
                // The document style's attributes are added on top of the current values, so any
                // attribute that style supplies replaces the existing one.
                addAttributes(dstyle);
            }
        }
    }

    public void setLayoutStyleName(String value) {
        this.styleName = value != null ? value : null;
    }

    // -----------------------------------------------------------------------

    protected HashMap getAttributeMapperMap() {
        synchronized (WmiLayoutAttributeSet.class) {
            if (attributeMapper == null) {
                initAttributeMapper();
            }

            return attributeMapper;
        }
    }

    public void addAttribute(Object key, Object value) {
        if (key.equals(STYLE_NAME)) {
            // STYLE_NAME has no mapper, so it is stored here as the value's string form, and null
            // clears the name.
            setLayoutStyleName(value != null ? value.toString() : null);
        } else {
            super.addAttribute(key, value);
        }
    }

    public WmiAttributeSet copyAttributes() {
        WmiLayoutAttributeSet attrSet = new WmiLayoutAttributeSet(getStyleName());
        attrSet.setIndent(getIndent());
        attrSet.setMargins(leftMargin, rightMargin, topMargin, bottomMargin);
        // Copying extendedStyle carries alignment, list type, line break and initial list value
        // over together.
        attrSet.extendedStyle = extendedStyle;
        attrSet.linespacing = linespacing;
        attrSet.pagebreakBefore = pagebreakBefore;
        attrSet.bulletSuffix = this.bulletSuffix;

        return attrSet;
    }

    public Object getAttribute(Object name) {
        Object value = null;
        if (name.equals(STYLE_NAME)) {
            value = this.styleName;
        } else {
            value = super.getAttribute(name);
        }

        return value;
    }

    public int getAttributeCount() {
        // The style name decides which key list is used, so the count always matches what
        // getAttributeNames enumerates.
        return ((this.styleName == null) ? ATTRIBUTE_KEY_SET.length : NAMED_ATTRIBUTE_KEY_SET.length);
    }

    public Enumeration getAttributeNames() {
        return new WmiLayoutAttributeEnumeration(this.styleName == null ? ATTRIBUTE_KEY_SET : NAMED_ATTRIBUTE_KEY_SET);
    }

    /**
     * Check to see if this is a numbered list
     */
    public boolean isNumberedList(){
        boolean answer = false;
        // Stops at the first match among the five numbered styles; the dot, dash, indent and none
        // styles give false.
        WmiAttributeMapper mapper = (WmiAttributeMapper)attributeMapper.get(LIST);
        if (mapper != null) {
            Object setting = mapper.getAttribute(this);
            if (setting != null) {
                for (int i = 0; i < NUMBERED_LISTS.length && !answer; i++) {
                    answer = setting.equals(NUMBERED_LISTS[i]);
                }
            }
        }
        return answer;
    }

    // -----------------------------------------------------------------------

    protected static class WmiLayoutBitAttributeMapper implements WmiAttributeMapper {

        private Object[] values;
        private int groupBits;
        private int[] setBit;

        /**
         * values are the names for one bit group, and groupBits is the mask of that group; the
         * mask must be non-zero, because the scan stops only when it finds a set bit.
         */
        protected WmiLayoutBitAttributeMapper(Object[] values, int groupBits) {
            this.values = values;
            this.groupBits = groupBits;

            int temp = groupBits;
            int lowBit = 0;
            while ((temp & 0x01) == 0) {
                temp >>= 1;
                lowBit++;
            }

            setBit = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                // Each name's index is shifted to the group's lowest bit; e.g. LIST_STYLE 0x3C has
                // its lowest set bit at 2, so "dash" (index 2) is stored as 0x8.
                setBit[i] = (i << lowBit);
            }
        }

        public void addAttribute(WmiAttributeSet attr, Object value) {
            WmiLayoutAttributeSet attrSet = (WmiLayoutAttributeSet)attr;
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(value)) {
                    // Clears the whole group before setting the new index so no bits from the old
                    // value remain; a value not in the list leaves extendedStyle unchanged.
                    attrSet.extendedStyle = (attrSet.extendedStyle & ~groupBits);
                    attrSet.extendedStyle = (attrSet.extendedStyle | setBit[i]);
                    break;
                }
            }

        }

        public Object getAttribute(WmiAttributeSet attr) {
            Object value = null;
            WmiLayoutAttributeSet attrSet = (WmiLayoutAttributeSet)attr;
            // Only this group's bits are compared, so the other packed settings do not affect the
            // lookup; a group value that matches no name gives null.
            int targetValue = (attrSet.extendedStyle & groupBits);

            for (int i = 0; i < setBit.length; i++) {
                if (targetValue == setBit[i]) {
                    value = values[i];
                    break;
                }
            }

            return value;
        }
    }

    protected static class WmiFirstIndentMapper extends WmiAbstractMappedAttributeSet.WmiIntAttributeMapper {

        public WmiFirstIndentMapper() {
        }

        public void store(WmiAttributeSet attr, int value) {
            WmiLayoutAttributeSet attrSet = (WmiLayoutAttributeSet)attr;
            attrSet.firstIndent = value;
        }

        public int fetch(WmiAttributeSet attr) {
            WmiLayoutAttributeSet attrSet = (WmiLayoutAttributeSet)attr;
            return attrSet.firstIndent;
        }
    }

    protected static class WmiLinespacingMapper implements WmiAttributeMapper {

        public WmiLinespacingMapper() {
        }

        /**
         * A Float is used as is, other values are parsed from toString, and null or unparseable
         * text stores 0.0; e.g. "1.5" stores 1.5f.
         */
        public void addAttribute(WmiAttributeSet attr, Object value) {
            WmiLayoutAttributeSet attrSet = (WmiLayoutAttributeSet)attr;

            float fValue = 0.0f;
            if (value instanceof Float) {
                fValue = ((Float)value).floatValue();
            } else if (value != null) {
                try {
                    fValue = Float.parseFloat(value.toString());
                }
                catch (NumberFormatException numE) {
                    WmiErrorLog.log(numE);
                }
            }

            attrSet.linespacing = fValue;
        }

        public Object getAttribute(WmiAttributeSet attr) {
            WmiLayoutAttributeSet attrSet = (WmiLayoutAttributeSet)attr;
            float value = attrSet.linespacing;
            // Returns a new Float each time, so callers receive the numeric value and not a
            // string.
            return new Float(value);
        }
    }

    protected static class WmiLeftMarginMapper extends WmiAbstractMappedAttributeSet.WmiIntAttributeMapper {

        public void store(WmiAttributeSet attr, int value) {
            WmiLayoutAttributeSet attrSet = (WmiLayoutAttributeSet)attr;
            attrSet.leftMargin = value;
        }

        public int fetch(WmiAttributeSet attr) {
            WmiLayoutAttributeSet attrSet = (WmiLayoutAttributeSet)attr;
            return attrSet.leftMargin;
        }
    }

    protected static class WmiRightMarginMapper extends WmiAbstractMappedAttributeSet.WmiIntAttributeMapper {

        public void store(WmiAttributeSet attr, int value) {
            WmiLayoutAttributeSet attrSet = (WmiLayoutAttributeSet)attr;
            attrSet.rightMargin = value;
        }

        public int fetch(WmiAttributeSet attr) {
            WmiLayoutAttributeSet attrSet = (WmiLayoutAttributeSet)attr;
            return attrSet.rightMargin;
        }
    }

    protected static class WmiBulletSuffixMapper extends WmiAbstractMappedAttributeSet.WmiStringAttributeMapper {

        public void store(WmiAttributeSet attr, String value) {
            WmiLayoutAttributeSet attrSet = (WmiLayoutAttributeSet)attr;
            attrSet.bulletSuffix = value;
        }

        public String fetch(WmiAttributeSet attr) {
            WmiLayoutAttributeSet attrSet = (WmiLayoutAttributeSet)attr;
            return attrSet.bulletSuffix;
        }
    }

    protected static class WmiTopMarginMapper extends WmiAbstractMappedAttributeSet.WmiIntAttributeMapper {

        public void store(WmiAttributeSet attr, int value) {
            WmiLayoutAttributeSet attrSet = (WmiLayoutAttributeSet)attr;
            attrSet.topMargin = value;
        }

        public int fetch(WmiAttributeSet attr) {
            WmiLayoutAttributeSet attrSet = (WmiLayoutAttributeSet)attr;
            return attrSet.topMargin;
        }
    }

    protected static class WmiBottomMarginMapper extends WmiAbstractMappedAttributeSet.WmiIntAttributeMapper {

        public void store(WmiAttributeSet attr, int value) {
            WmiLayoutAttributeSet attrSet = (WmiLayoutAttributeSet)attr;
            attrSet.bottomMargin = value;
        }

        public int fetch(WmiAttributeSet attr) {
            WmiLayoutAttributeSet attrSet = (WmiLayoutAttributeSet)attr;
            return attrSet.bottomMargin;
        }
    }

    protected static class WmiPagebreakMapper extends WmiAbstractMappedAttributeSet.WmiStringBoolAttributeMapper {

        public void store(WmiAttributeSet attr, String value) {
            WmiLayoutAttributeSet attrSet = (WmiLayoutAttributeSet)attr;
            // Boolean.valueOf gives true only for "true" in any letter case; any other text or
            // null clears the flag.
            attrSet.pagebreakBefore = Boolean.valueOf(value).booleanValue();
        }

        public String fetch(WmiAttributeSet attr) {
            WmiLayoutAttributeSet attrSet = (WmiLayoutAttributeSet)attr;
            // Produces "true" or "false", the same strings as SET_PROPERTY and UNSET_PROPERTY.
            return String.valueOf(attrSet.pagebreakBefore);
        }
    }

    protected static class WmiInitialListValueMapper extends WmiAbstractMappedAttributeSet.WmiIntAttributeMapper {
        /**
         * mask selects the bit group, and first is the weight of its lowest bit, so multiplying or
         * dividing by it shifts a value into or out of place.
         */
        int mask;
        int first;

        public WmiInitialListValueMapper(int bitMask, int firstValue) {
            mask = bitMask;
            first = firstValue;
        }

        public void store(WmiAttributeSet attr, int value) {
            WmiLayoutAttributeSet attrSet = (WmiLayoutAttributeSet)attr;
            // Values above 254 are clamped to 254, and negative values become 0xFF, the marker
            // that fetch turns back into -1.
            if ( value > INITIAL_LIST_MAX_VALUE ) {
                value = INITIAL_LIST_MAX_VALUE;
            }
            else if( value < 0 ) {
                value = 0xFF;
            }
            int existingStyle = attrSet.extendedStyle;
            // Subtraction takes precedence over |, so the group is cleared first and then the
            // shifted value is ORed in; e.g. value 3 becomes 3 * 0x400 = 0xC00 in bits 10-17.
            int mappedValue = existingStyle - (existingStyle & mask) | (value * first);
            attrSet.extendedStyle = mappedValue;
        }

        public int fetch(WmiAttributeSet attr) {
            WmiLayoutAttributeSet attrSet = (WmiLayoutAttributeSet)attr;
            // Only 255, the negative marker, is above 254 in an 8-bit field, so only that stored
            // value reads back as -1.
            int value = (attrSet.extendedStyle & mask) / first;
            if (value > INITIAL_LIST_MAX_VALUE) {
                value = -1;
            }
            return value;
        }
    }

    // ---------------------------------------------------------------------------

    public static class WmiLayoutAttributeEnumeration implements Enumeration {

        private int index = 0;
        /**
         * The constructor always replaces this default with its argument, and the array is used as
         * given without a copy.
         */
        private String[] keys = ATTRIBUTE_KEY_SET;

        public WmiLayoutAttributeEnumeration(String[] keys) {
            this.keys = keys;
        }

        public boolean hasMoreElements() {
            // A null key array gives an empty enumeration.
            if ((keys != null) && (index < keys.length)) {
                return true;
            }

            return false;
        }

        public Object nextElement() {
            if (hasMoreElements()) {
                return keys[index++];
            }

            // Reading past the last key throws, as the Enumeration contract requires.
            throw new NoSuchElementException();
        }
    }
}
