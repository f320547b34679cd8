/*
 * Holds attributes for math content by adding MathML presentation attributes and a semantics
 * string on top of the inherited font attributes. Constants name the MathML attributes,
 * mathvariant values, size keywords and semantics values, and a static table maps colour names to
 * hex strings. Nested key classes translate each MathML attribute into existing font state:
 * mathcolor and mathbackground become foreground and background, fontweight becomes bit 0x01 of
 * the extended style, mathsize becomes a point size, and mathvariant becomes a family plus bold
 * and italic styles, which decodeMathVariant reads back. Only semantics gets its own field; the
 * copy paths, addAttributes and equals carry it along. The key map and cache are static, so every
 * instance shares them.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayAttributeSet;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiColorAttributeKey;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiIntAttributeKey;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiStringAttributeKey;

import java.util.HashMap;
import java.util.HashSet;

public class WmiMathAttributeSet extends WmiFontAttributeSet {

    /**
     * Name of the attribute which holds the semantics of a math structure.
     */
    public static final String SEMANTICS = "Typesetting:-msemantics";

    /**
     * Attribute name handled by VariantKey; writes go to family and style, and reads come back
     * through decodeMathVariant rather than from a stored value.
     */
    public static final String MATH_VARIANT = "mathvariant";

    /** Semantics marker for atomic structures */
    public static final String ATOMIC = "atomic";

    /** MathML mathvariant "bold-italic" */
    public static final String BOLD_ITALIC = "bold-italic";

    /** MathML mathvariant "normal" */
    public static final String NORMAL = "normal";

    /** MathML mathvariant "double-struck" */
    public static final String DOUBLE_STRUCK = "double-struck";

    /** MathML mathvariant "bold-fraktur" */
    public static final String BOLD_FRAKTUR = "bold-fraktur";

    /** MathML mathvariant "script" */
    public static final String SCRIPT = "script";

    /** MathML mathvariant "bold-script" */
    public static final String BOLD_SCRIPT = "bold-script";

    /** MathML mathvariant "fraktur" */
    public static final String FRAKTUR = "fraktur";

    /** MathML mathvariant "sans-serif" */
    public static final String SANS_SERIF = "sans-serif";

    /** MathML mathvariant "bold-sans-serif" */
    public static final String BOLD_SANS_SERIF = "bold-sans-serif";

    /** MathML mathvariant "sans-serif-italic" */
    public static final String SANS_SERIF_ITALIC = "sans-serif-italic";

    /** MathML mathvariant "sans-serif-bold-italic" */
    public static final String SANS_SERIF_BOLD_ITALIC = "sans-serif-bold-italic";

    /** MathML mathvariant "monospace" */
    public static final String MONOSPACE = "monospace";

    /**
     * FontWeightKey compares incoming weights with this ignoring case, so "Bold" also sets the
     * bold bit.
     */
    public static final String WEIGHT_BOLD = "bold";

    /**
     * MathML names for the colour and size attributes; MathColorKey, MathBackgroundKey and
     * MathSizeKey map them onto the font set's foreground, background and size.
     */
    public static final String MATH_COLOR = "mathcolor";
    public static final String MATH_BACKGROUND = "mathbackground";
    public static final String MATH_SIZE = "mathsize";

    /**
     * Keywords that MathSizeKey recognises before treating a value as a dimension; NORMAL_SIZE has
     * the same text as the mathvariant NORMAL.
     */
    public static final String SMALL_SIZE  = "small";
    public static final String NORMAL_SIZE = "normal";
    public static final String BIG_SIZE    = "big";

    /**
     * Fixed dimensions that the size keywords resolve to; NORMAL_FONT_SIZE is also the base for %,
     * em and ex in dimensionToSize and the reference passed when parsing other dimensions.
     */
    public static final WmiDimensionUnit SMALL_FONT_SIZE = WmiDimensionUnit.createDimension("8pt", null);
    public static final WmiDimensionUnit NORMAL_FONT_SIZE = WmiDimensionUnit.createDimension("12pt", null);
    public static final WmiDimensionUnit BIG_FONT_SIZE = WmiDimensionUnit.createDimension("16pt", null);

    /*
     * Supported semantics values.
     */
    public static final String SEMANTICS_REAL = "real";
    /**
     * Plain string values; setSemantics stores whatever it is given without checking it against
     * this list.
     */
    public static final String SEMANTICS_INTEGER = "integer";
    public static final String SEMANTICS_RATIONAL = "rational";
    public static final String SEMANTICS_COMPLEX_POLAR = "complex-polar";
    public static final String SEMANTICS_COMPLEX_CARTESIAN = "complex-cartesian";
    public static final String SEMANTICS_CONSTANT = "constant";
    public static final String SEMANTICS_FUNCTION = "function";
    public static final String SEMANTICS_PREFIX = "prefix";
    public static final String SEMANTICS_INFIX = "infix";
    public static final String SEMANTICS_POSTFIX = "postfix";
    public static final String SEMANTICS_CARTESIAN_PRODUCT = "cartesianproduct";
    public static final String SEMANTICS_LIST = "list";
    public static final String SEMANTICS_LIST_NUMERIC = "list-numeric";
    public static final String SEMANTICS_LIST_LEXICOGRAPHIC = "list-lexicographic";
    public static final String SEMANTICS_SET = "set";
    public static final String SEMANTICS_SET_MULTISET = "multiset";
    public static final String SEMANTICS_SELECTOR = "selector";
    public static final String SEMANTICS_FN = "fn";
    public static final String SEMANTICS_BOUND_VARIABLE = "bound-variable";
    public static final String SEMANTICS_CONDITION = "condition";
    public static final String SEMANTICS_DECLARE = "declare";
    public static final String SEMANTICS_INVERSE = "inverse";
    public static final String SEMANTICS_POWER = "power";
    public static final String SEMANTICS_TRANSPOSE = "transpose";
    public static final String SEMANTICS_EXP = "exp";
    public static final String SEMANTICS_INTERVAL = "interval";
    public static final String SEMANTICS_ABS = "abs";
    public static final String SEMANTICS_CARD = "card";
    public static final String SEMANTICS_FLOOR = "floor";
    public static final String SEMANTICS_QUOTIENT = "quotient";
    public static final String SEMANTICS_CEILING = "ceiling";
    public static final String SEMANTICS_LAMBDA = "lambda";
    public static final String SEMANTICS_INTEGRAL = "integral";
    public static final String SEMANTICS_FORALL = "forall";
    public static final String SEMANTICS_CONJUGATE = "conjugate";
    public static final String SEMANTICS_EXISTS = "exists";
    public static final String SEMANTICS_DIFF = "diff";
    public static final String SEMANTICS_DEGREE = "degree";
    public static final String SEMANTICS_CURL = "curl";
    public static final String SEMANTICS_MEAN = "mean";
    public static final String SEMANTICS_SDEV = "sdev";
    public static final String SEMANTICS_MODE = "mode";
    public static final String SEMANTICS_VARIANCE = "variance";
    public static final String SEMANTICS_MEDIAN = "median";
    public static final String SEMANTICS_MOMENT = "moment";
    public static final String SEMANTICS_MOMENTABOUT = "momentabout";
    public static final String SEMANTICS_PARTIALDIFF = "partialdiff";
    public static final String SEMANTICS_DIVERGENCE = "divergence";
    public static final String SEMANTICS_LIMIT = "limit";
    public static final String SEMANTICS_LOW_LIMIT = "lowlimit";
    public static final String SEMANTICS_UP_LIMIT = "uplimit";
    public static final String SEMANTICS_LAPLACIAN = "laplacian";
    public static final String SEMANTICS_LOG = "log";
    public static final String SEMANTICS_PRODUCT = "product";
    public static final String SEMANTICS_SUM = "sum";
    public static final String SEMANTICS_TENDSTO = "tendsto";
    public static final String SEMANTICS_DETERMINANT = "determinant";
    public static final String SEMANTICS_MATRIX = "matrix";
    public static final String SEMANTICS_MATRIX_ROW = "matrixrow";
    public static final String SEMANTICS_VECTOR = "vector";

    /**
     * Font attribute names in MathML form; only FONT_FAMILY and FONT_WEIGHT have key classes among
     * MATH_KEYS.
     */
    public static final String COLOR = "color";

    public static final String FONT_FAMILY = "fontfamily";
    public static final String FONT_SIZE = "fontsize";
    public static final String FONT_STYLE = "fontstyle";
    public static final String FONT_WEIGHT = "fontweight";

    public static final String DO_NOT_PRUNE = "donotprune";

    /**
     * Ten MathML-facing attribute names, font ones and SEMANTICS included; MATHML_ATTR_NAMES_COUNT
     * is taken from its length.
     */
    public static final String[] MATHML_ATTR_KEYS = new String[]{
            MATH_COLOR, MATH_BACKGROUND, MATH_SIZE, MATH_VARIANT,
            COLOR, FONT_FAMILY, FONT_SIZE, FONT_STYLE, FONT_WEIGHT,
            SEMANTICS
    };

    /**
     * Seven key objects, one per nested key class; each one reads and writes an attribute through
     * the font set's own fields rather than a map.
     */
    public static final WmiAttributeKey[] MATH_KEYS = { new MathColorKey(), new MathBackgroundKey(),
            new FontFamilyKey(), new VariantKey(),
            new MathSizeKey(), new SemanticsKey(), new FontWeightKey(), };

    /**
     * Font keys combined with MATH_KEYS; both getKeys and getMathKeys return this same array.
     */
    public static final WmiAttributeKey[] EXTENDED_KEYS = WmiAbstractArrayAttributeSet.createExtendedKeySet(WmiFontAttributeSet.ATTRIBUTE_KEYS, MATH_KEYS);

    protected static final HashSet HANDLED_ATTR_KEYS = new HashSet();

    /** Special Semantics value for inert sections of mathml */
    public static final String INERT_SEMANTICS = "inert";


    /** Colour name for inert sections */
    public static final String INERT_COLOUR = "inert_colour";

    /**
     * Colour names map to hex strings. All keys are lower case and getColour lowercases its
     * argument, so lookups ignore case. A key that is put twice keeps the later value.
     */
    private static final HashMap COLOURS = new HashMap();
    static {
        COLOURS.put("black",  "0x000000");
        COLOURS.put("silver", "0xC0C0C0");
        COLOURS.put("gray",   "0xBEBEBE");
        COLOURS.put("grey",   "0xBEBEBE");
        COLOURS.put("white",  "0xFFFFFF");
        COLOURS.put("maroon", "0xB03060");
        COLOURS.put("red",    "0xFF0000");
        COLOURS.put("purple", "0x800080");
        COLOURS.put("fuchsia", "0xFF00FF");
        COLOURS.put("green", "0x008000");
        COLOURS.put("lime", "0x00FF00");
        COLOURS.put("olive", "0x808000");
        COLOURS.put("yellow", "0xFFFF00");
        COLOURS.put("navy", "0x000080");
        COLOURS.put("blue", "0x0000FF");
        COLOURS.put("teal", "0x008080");
        COLOURS.put("aqua", "0x00FFFF");
        COLOURS.put("ph_purple", "0xC800C8");
        COLOURS.put("ph_green", "0x00A050");
        // Inert colour
        COLOURS.put(INERT_COLOUR, "#909090");

        // The rest of them

        COLOURS.put("aliceblue",            "0xF0F8FF");
        COLOURS.put("antiquewhite",         "0xFAEBD7");
        COLOURS.put("aquamarine",           "0x7FFFD4");
        COLOURS.put("azure",                "0xF0FFFF");
        COLOURS.put("beige",                "0xF5F5DC");
        COLOURS.put("bisque",               "0xFFE4C4");
        COLOURS.put("blanchedalmond",       "0xFFEBCD");
        COLOURS.put("blueviolet",           "0x8A2BE2");
        COLOURS.put("brown",                "0xA52A2A");
        COLOURS.put("burlywood",            "0xDEB887");
        COLOURS.put("cadetblue",            "0x5F9EA0");
        COLOURS.put("chartreuse",           "0x7FFF00");
        COLOURS.put("chocolate",            "0xD2691E");
        COLOURS.put("coral",                "0xFF7F50");
        COLOURS.put("cornflowerblue",       "0x6495ED");
        COLOURS.put("cornsilk",             "0xFFF8DC");
        COLOURS.put("crimson",              "0xDC143C");
        COLOURS.put("cyan",                 "0x00FFFF");
        COLOURS.put("darkblue",             "0x00008B");
        COLOURS.put("darkcyan",             "0x008B8B");
        COLOURS.put("darkgoldenrod",        "0xB8860B");
        COLOURS.put("darkgray",             "0xA9A9A9");
        COLOURS.put("darkgreen",            "0x006400");
        COLOURS.put("darkkhaki",            "0xBDB76B");
        COLOURS.put("darkmagenta",          "0x8B008B");
        COLOURS.put("darkolivegreen",       "0x556B2F");
        COLOURS.put("darkorange",           "0xFF8C00");
        COLOURS.put("darkorchid",           "0x9932CC");
        COLOURS.put("darkred",              "0x8B0000");
        COLOURS.put("darksalmon",           "0xE9967A");
        COLOURS.put("darkseagreen",         "0x8FBC8F");
        COLOURS.put("darkslateblue",        "0x483D8B");
        COLOURS.put("darkslategray",        "0x2F4F4F");
        COLOURS.put("darkturquoise",        "0x00CED1");
        COLOURS.put("darkviolet",           "0x9400D3");
        COLOURS.put("deeppink",             "0xFF1493");
        COLOURS.put("deepskyblue",          "0x00BFFF");
        COLOURS.put("dimgray",              "0x696969");
        COLOURS.put("dodgerblue",           "0x1E90FF");
        COLOURS.put("firebrick",            "0xB22222");
        COLOURS.put("floralwhite",          "0xFFFAF0");
        COLOURS.put("forestgreen",          "0x228B22");
        COLOURS.put("gainsboro",            "0xDCDCDC");
        COLOURS.put("ghostwhite",           "0xF8F8FF");
        COLOURS.put("gold",                 "0xFFD700");
        COLOURS.put("goldenrod",            "0xDAA520");
        COLOURS.put("gray",                 "0xBEBEBE");
        COLOURS.put("greenyellow",          "0xADFF2F");
        COLOURS.put("honeydew",             "0xF0FFF0");
        COLOURS.put("hotpink",              "0xFF69B4");
        COLOURS.put("indianred",            "0xCD5C5C");
        COLOURS.put("indigo",               "0x4B0082");
        COLOURS.put("ivory",                "0xFFFFF0");
        COLOURS.put("khaki",                "0xF0E68C");
        COLOURS.put("lavender",             "0xE6E6FA");
        COLOURS.put("lavenderblush",        "0xFFF0F5");
        COLOURS.put("lawngreen",            "0x7CFC00");
        COLOURS.put("lemonchiffon",         "0xFFFACD");
        COLOURS.put("lightblue",            "0xADD8E6");
        COLOURS.put("lightcoral",           "0xF08080");
        COLOURS.put("lightcyan",            "0xE0FFFF");
        COLOURS.put("lightgoldenrodyellow", "0xFAFAD2");
        COLOURS.put("lightgray",            "0xD3D3D3");
        COLOURS.put("lightgreen",           "0x90EE90");
        COLOURS.put("lightpink",            "0xFFB6C1");
        COLOURS.put("lightsalmon",          "0xFFA07A");
        COLOURS.put("lightseagreen",        "0x20B2AA");
        COLOURS.put("lightskyblue",         "0x87CEFA");
        COLOURS.put("lightslategray",       "0x778899");
        COLOURS.put("lightsteelblue",       "0xB0C4DE");
        COLOURS.put("lightyellow",          "0xFFFFE0");
        COLOURS.put("limegreen",            "0x32CD32");
        COLOURS.put("linen",                "0xFAF0E6");
        COLOURS.put("magenta",              "0xFF00FF");
        COLOURS.put("mediumaquamarine",     "0x66CDAA");
        COLOURS.put("mediumblue",           "0x0000CD");
        COLOURS.put("mediumorchid",         "0xBA55D3");
        COLOURS.put("mediumpurple",         "0x9370DB");
        COLOURS.put("mediumseagreen",       "0x3CB371");
        COLOURS.put("mediumslateblue",      "0x7B68EE");
        COLOURS.put("mediumspringgreen",    "0x00FA9A");
        COLOURS.put("mediumturquoise",      "0x48D1CC");
        COLOURS.put("mediumvioletred",      "0xC71585");
        COLOURS.put("midnightblue",         "0x191970");
        COLOURS.put("mintcream",            "0xF5FFFA");
        COLOURS.put("mistyrose",            "0xFFE4E1");
        COLOURS.put("moccasin",             "0xFFE4B5");
        COLOURS.put("navajowhite",          "0xFFDEAD");
        COLOURS.put("oldlace",              "0xFDF5E6");
        COLOURS.put("olivedrab",            "0x6B8E23");
        COLOURS.put("orange",               "0xFFA500");
        COLOURS.put("orangered",            "0xFF4500");
        COLOURS.put("orchid",               "0xDA70D6");
        COLOURS.put("palegoldenrod",        "0xEEE8AA");
        COLOURS.put("palegreen",            "0x98FB98");
        COLOURS.put("paleturquoise",        "0xAFEEEE");
        COLOURS.put("palevioletred",        "0xDB7093");
        COLOURS.put("papayawhip",           "0xFFEFD5");
        COLOURS.put("peachpuff",            "0xFFDAB9");
        COLOURS.put("peru",                 "0xCD853F");
        COLOURS.put("pink",                 "0xFFC0CB");
        COLOURS.put("plum",                 "0xDDA0DD");
        COLOURS.put("powderblue",           "0xB0E0E6");
        COLOURS.put("rosybrown",            "0xBC8F8F");
        COLOURS.put("royalblue",            "0x4169E1");
        COLOURS.put("saddlebrown",          "0x8B4513");
        COLOURS.put("salmon",               "0xFA8072");
        COLOURS.put("sandybrown",           "0xF4A460");
        COLOURS.put("seagreen",             "0x2E8B57");
        COLOURS.put("seashell",             "0xFFF5EE");
        COLOURS.put("sienna",               "0xA0522D");
        COLOURS.put("skyblue",              "0x87CEEB");
        COLOURS.put("slateblue",            "0x6A5ACD");
        COLOURS.put("slategray",            "0x708090");
        COLOURS.put("snow",                 "0xFFFAFA");
        COLOURS.put("springgreen",          "0x00FF7F");
        COLOURS.put("steelblue",            "0x4682B4");
        COLOURS.put("tan",                  "0xD2B48C");
        COLOURS.put("thistle",              "0xD8BFD8");
        COLOURS.put("tomato",               "0xFF6347");
        COLOURS.put("turquoise",            "0x40E0D0");
        COLOURS.put("violet",               "0xEE82EE");
        COLOURS.put("wheat",                "0xF5DEB3");
        COLOURS.put("whitesmoke",           "0xF5F5F5");
        COLOURS.put("yellowgreen",          "0x9ACD32");
    }

    private static final int MATHML_ATTR_NAMES_COUNT = MATHML_ATTR_KEYS.length;


    /**
     * return the colour string registered for the given colour name
     * (a hexadecimal string like '0x12ef67'), or an empty string if unknown
     */
    public static String getColour(String name) {
        // A null name throws NullPointerException from toLowerCase; "Navy" is looked up as "navy".
        Object c = COLOURS.get(name.toLowerCase());
        if (c != null) {
            return c.toString();
        } else {
            // Unknown names give an empty string rather than null, so callers test for length
            // instead of null.
            return "";
        }
    }

    /**
     * Starts with the default font attributes and a null semantics.
     */
    public WmiMathAttributeSet() {
        super();
    }

    /**
     * Copies font attributes through the parent; semantics is taken only when the source is itself
     * a math set, otherwise it stays null.
     */
    public WmiMathAttributeSet(WmiFontAttributeSet fontAttributes) {
        super(fontAttributes);

        if (fontAttributes instanceof WmiMathAttributeSet) {
            WmiMathAttributeSet mathAttributes = (WmiMathAttributeSet)fontAttributes;
            semantics = mathAttributes.semantics;
        }
    }

    /**
     * A model counts as atomic when it is a leaf, meaning not a WmiCompositeModel, or when it is a
     * WmiMathModel whose semantics string contains "atomic". Any other composite model is not
     * atomic.
     */
    static public boolean testForAtomic(WmiModel model) throws WmiNoReadAccessException {

        boolean atomic = false;

        // The leaf test comes first, so a model that is both non-composite and a math model never
        // reaches the semantics check.
        if (!(model instanceof WmiCompositeModel)) {
            // Leaf models are by definition atomic
            atomic = true;
        } else if (model instanceof WmiMathModel) {
            WmiAttributeSet attributes = model.getAttributes();
            Object atomicAtt = attributes.getAttribute(WmiMathAttributeSet.SEMANTICS);
            // The match is a substring search, so "atomic" and any longer string that contains it,
            // such as "atomic-x", give true; a null or non-String attribute gives false.
            atomic = (atomicAtt instanceof String &&
                    ((String)atomicAtt).indexOf(WmiMathAttributeSet.ATOMIC) > -1);
        }
        return atomic;
    }

    /**
     * Copies the font attributes and then the semantics field, so afterwards this set compares
     * equal to source under equals as far as this class adds state.
     */
    public void copyMathAttributes(WmiMathAttributeSet source) {
        copyFontAttributes(source);
        this.semantics = source.semantics;
    }

    /**
     * Compares two sets for editing. Against another math set it uses this class's equals, which
     * also checks semantics. Against a plain font set it falls back to the font-only comparison.
     */
    public boolean isCompatibleEditAttributeSet(WmiFontAttributeSet attr) {

        boolean equals = false;
        if (attr instanceof WmiMathAttributeSet) {

            equals = equals((WmiMathAttributeSet)attr);
        } else {

            // Calling this.equals here would always be false, because equals requires a
            // WmiMathAttributeSet; the super call lets a plain font set match on font attributes
            // alone.
            equals = super.equals(attr);
        }

        return equals;
    }




    /**
     * Equal when the parent's font comparison holds and both are math sets with the same
     * semantics, where null matches only null.
     */
    public boolean equals(Object obj) {
        boolean equals = false;

        if(super.equals(obj) && obj instanceof WmiMathAttributeSet) {
            WmiMathAttributeSet candidate = (WmiMathAttributeSet)obj;
            String oSemantics = candidate.semantics;

            // Two null semantics match, as do "integer" and "integer". Null against "integer"
            // fails on both sides of the or.
            equals = (oSemantics == null) && (semantics == null) ||
                     (semantics != null) && semantics.equals(oSemantics);
        }

        return equals;
    }

    /**
     * Adds the given attributes; for a math attribute set the semantics
     * are taken over as well.
     */
    public void addAttributes(WmiAttributeSet attributes) {
        // The parent merges the font attributes first; then semantics is overwritten from a math
        // source, even when that source's semantics is null.
        super.addAttributes(attributes);

        if (attributes instanceof WmiMathAttributeSet) {
            WmiMathAttributeSet mathAttributes = (WmiMathAttributeSet)attributes;
            semantics = mathAttributes.semantics;
        }
    }

    /**
     * Used by SemanticsKey; semantics is kept only in this field and never goes through the
     * attribute map.
     */
    protected void setSemantics(String newValue) {
        semantics = newValue;
    }

    protected String getSemantics() {
        return semantics;
    }

    /**
     * Convert a MathML attribute dimension to a fontsize
     */
    private int dimensionToSize(WmiDimensionUnit fontSize, int oldSize) {

        int pxValue = 0;
        String unit = fontSize.getUnit();
        float unitsValue = fontSize.getUnitsValue();
        // px and pt are treated as equal, so "10.7px" and "10.7pt" both truncate to 10.
        if ("px".equals(unit) || "pt".equals(unit)) {
            pxValue = (int)unitsValue;
        } else if ("pc".equals(unit)) {
            // 1 pica = 12 points
            pxValue = Math.round(unitsValue * 12.0F);
        } else if ("in".equals(unit)) {
            // 1 inch = 72 points
            pxValue = Math.round(unitsValue * 72.0F);
        } else if ("cm".equals(unit)) {
            // 1 cm = 28.346457 points
            pxValue = Math.round(unitsValue * 28.346457F);
        } else if ("mm".equals(unit)) {
            // 1 mm = .1 cm = 2.8346457 points
            pxValue = Math.round(unitsValue * 28.346457F / 10.0F);
        } else if ("%".equals(unit)) {
            // For percentage, this is percentage of base font size
            // This may be 0, and that's ok
            pxValue = (int)(NORMAL_FONT_SIZE.getUnitsValue() * unitsValue /100.0);
        } else if ("em".equals(unit)) {
            // With the same base, "2em" gives 24 and "1.25em" gives 15.
            pxValue = (int)(NORMAL_FONT_SIZE.getUnitsValue() * unitsValue);
        } else if ("ex".equals(unit)) {
            // treated the same as em
            pxValue = (int)(NORMAL_FONT_SIZE.getUnitsValue() * unitsValue);
        }

        // The result goes straight to setSize through MathSizeKey, so a 0 from an unknown unit
        // sets size 0.
        return pxValue;
    }

    /**
     * Uses the copy constructor, so the copy includes semantics.
     */
    public WmiAttributeSet copyAttributes() {
        return new WmiMathAttributeSet(this);
    }




    /**
     * Rebuilds a mathvariant string from the current family and the bold and italic flags. It
     * reverses VariantKey.setStringValue: the ESSTIX families and "monospaced" map back to the
     * variant names they were set from. Other families are read by style alone.
     */
    private String decodeMathVariant() {

        String variant = NORMAL;
        // The family attribute is cast to String and dereferenced, so a missing family would throw
        // NullPointerException.
        String fontFam = (String)getAttribute("family");

        // Fraktur is recognised by name or by either ESSTIX family that VariantKey writes for
        // fraktur and bold-fraktur, and bold picks between the two.
        if (fontFam.equalsIgnoreCase(FRAKTUR) ||
            fontFam.equalsIgnoreCase("ESSTIXFive") ||
            fontFam.equalsIgnoreCase("ESSTIXFifteen")) {
            if (isBold()) {
                variant = BOLD_FRAKTUR;
            } else {
                variant = FRAKTUR;
            }
        }
        else if (fontFam.equalsIgnoreCase(SANS_SERIF)) {
            // Plain sans-serif is the default, replaced by an italic or bold form; bold with
            // italic gives SANS_SERIF_BOLD_ITALIC.
            variant = SANS_SERIF;
            if (isItalic() && isBold()) {
                variant = SANS_SERIF_BOLD_ITALIC;
            } else if (isItalic()) {
                variant = SANS_SERIF_ITALIC;
            } else if (isBold()) {
                variant = BOLD_SANS_SERIF;
            }
        }
        else if (fontFam.equalsIgnoreCase(SCRIPT) ||
                 fontFam.equalsIgnoreCase("ESSTIXThirteen")) {
            // A bold ESSTIXThirteen reads back as BOLD_SCRIPT, matching what VariantKey writes for
            // bold-script.
            if (isBold()) {
                variant = BOLD_SCRIPT;
            } else {
                variant = SCRIPT;
            }
        }
        else if (fontFam.equalsIgnoreCase(DOUBLE_STRUCK) ||
                 fontFam.equalsIgnoreCase("ESSTIXFourteen")) {
            // Double-struck ignores bold and italic, so styles on such a family do not show up in
            // the variant.
            variant = DOUBLE_STRUCK;
        }
        else if (fontFam.equalsIgnoreCase(MONOSPACE) ||
                 fontFam.equalsIgnoreCase("monospaced")) {
            variant = MONOSPACE;
        }
        else {
            // determine variant from style
            if (isItalic() && isBold()) {
                variant = BOLD_ITALIC;
            } else if (isItalic()) {
                variant = "italic";
            } else if (isBold()) {
                variant = "bold";
            }
        }
        return variant.toString();
    }

    /**
     * The key map is a static field, so the map set or returned here is shared by all instances.
     */
    protected HashMap getKeyMap() {
        return keyMap;
    }

    public WmiAttributeKey[] getKeys() {
        return EXTENDED_KEYS;
    }

    public static WmiAttributeKey[] getMathKeys() {
        return EXTENDED_KEYS;
    }


    /**
     * Replaces the shared static map, so a call on any instance affects every WmiMathAttributeSet.
     */
    protected void setKeyMap(HashMap map) {
        keyMap = map;
    }

    private static HashMap keyMap = null;
    /**
     * A single static map returned to every instance through getCache.
     */
    private static HashMap cache = new HashMap();

    public HashMap getCache() {
        return cache;
    }

    /**
     * The only state this class adds; it is null until set by SemanticsKey, a copy, or
     * addAttributes.
     */
    private String semantics;


    /**
     * Maps mathcolor onto the font foreground. Casting to WmiFontAttributeSet throws
     * ClassCastException for other attribute set types.
     */
    public static class MathColorKey extends WmiColorAttributeKey {

        public MathColorKey() {
            super(WmiMathAttributeSet.MATH_COLOR, WmiFontAttributeSet.DEFAULT_FOREGROUND);
        }

        public String getStringValue(WmiAttributeSet attrs) {
            return ((WmiFontAttributeSet)attrs).getForegroundColorString();
        }

        public int getIntValue(WmiAttributeSet attrs) {
            return ((WmiFontAttributeSet)attrs).getForeground();
        }

        public void setIntValue(WmiAttributeSet attrs, int value) {
            ((WmiFontAttributeSet)attrs).setForeground(value);
        }
    }

    /**
     * Maps mathbackground onto the font background, with the integer 0xFFFFFF as its default.
     */
    public static class MathBackgroundKey extends WmiColorAttributeKey {

        public MathBackgroundKey() {
            super(WmiMathAttributeSet.MATH_BACKGROUND, 0xFFFFFF);
        }

        public String getStringValue(WmiAttributeSet attrs) {
            return ((WmiFontAttributeSet)attrs).getBackgroundColorString();
        }

        public int getIntValue(WmiAttributeSet attrs) {
            return ((WmiFontAttributeSet)attrs).getBackground();
        }

        public void setIntValue(WmiAttributeSet attrs, int value) {
            ((WmiFontAttributeSet)attrs).setBackground(value);
        }
    }

    /**
     * Maps fontfamily straight onto the font family; the default is the font set's DEFAULT_FAMILY.
     */
    public static class FontFamilyKey extends WmiStringAttributeKey {

        public FontFamilyKey() {
            super(WmiMathAttributeSet.FONT_FAMILY, WmiFontAttributeSet.DEFAULT_FAMILY);
        }

        public String getStringValue(WmiAttributeSet attrs) {
            return ((WmiFontAttributeSet)attrs).getFamily();
        }

        public void setStringValue(WmiAttributeSet attrs, String value) {
            ((WmiFontAttributeSet)attrs).setFamily(value);
        }
    }

    /**
     * Maps fontweight onto bit 0x01 of the extended style. Reading gives "bold" or null, so any
     * weight other than bold reads back as null.
     */
    public static class FontWeightKey extends WmiStringAttributeKey {

        public FontWeightKey() {
            super(WmiMathAttributeSet.FONT_WEIGHT, null);
        }

        public String getStringValue(WmiAttributeSet attrs) {
            return ((WmiFontAttributeSet)attrs).isBold() ? "bold" : null;
        }

        public void setStringValue(WmiAttributeSet attrs, String value) {

            boolean setBold = false;

            if (value != null) {
                // Matching ignores case. Null and any other word, such as "normal", leave setBold
                // false and clear the bit.
                setBold = value.toString().compareToIgnoreCase(WEIGHT_BOLD) == 0;
            }

            WmiFontAttributeSet fontAttrs = (WmiFontAttributeSet)attrs;
            // The style is read, changed at one bit and written back, so the other extended style
            // bits keep their values.
            int style = fontAttrs.getExtendedStyle();

            if (setBold) {

                // set bold bit to 1
                style = style | 0x01;
            } else {

                // set bold bit to 0
                style = style & ~0x01;
            }

            // For example, style 0x06 with "bold" becomes 0x07; style 0x07 with "normal" becomes
            // 0x06.
            fontAttrs.setExtendedStyle(style);
        }
    }

    /**
     * Reads and writes the semantics field directly. The cast needs a WmiMathAttributeSet, and the
     * default is null.
     */
    public static class SemanticsKey extends WmiStringAttributeKey {

        public SemanticsKey() {
            super(WmiMathAttributeSet.SEMANTICS, null);
        }

        public String getStringValue(WmiAttributeSet attrs) {
            return ((WmiMathAttributeSet)attrs).getSemantics();
        }

        public void setStringValue(WmiAttributeSet attrs, String value) {
            ((WmiMathAttributeSet)attrs).setSemantics(value);
        }
    }

    /**
     * Maps mathsize onto the font size, with 12 as the key's default. Values are accepted as plain
     * integers, size keywords or MathML dimensions.
     */
    public static class MathSizeKey extends WmiIntAttributeKey {

        public MathSizeKey() {
            super(WmiMathAttributeSet.MATH_SIZE, 12);
        }

        public int getIntValue(WmiAttributeSet attrs) {
            return ((WmiFontAttributeSet)attrs).getSize();
        }

        public void setIntValue(WmiAttributeSet attrs, int value) {
            ((WmiFontAttributeSet)attrs).setSize(value);
        }

        public void setStringValue(WmiAttributeSet attrs, String value) {

            // 12 is only a starting value: one branch or the other below always overwrites ival
            // before it is stored.
            int ival = 12;
            try {
                // Integers win first, so "14" sets size 14; a null value throws
                // NullPointerException here, before any other check.
                ival = Integer.parseInt(value.toString());
            } catch (NumberFormatException nfe) {

                // not a number. try a MathML font size
                WmiDimensionUnit fontSize = null;
                // The keywords are matched exactly; "small" resolves to the 8pt dimension and then
                // to size 8 in dimensionToSize, while "Small" falls through to dimension parsing.
                if (value.equals(SMALL_SIZE)) {
                    fontSize = SMALL_FONT_SIZE;
                } else if (value.equals(NORMAL_SIZE)) {
                    fontSize = NORMAL_FONT_SIZE;
                } else if (value.equals(BIG_SIZE)) {
                    fontSize = BIG_FONT_SIZE;
                } else {
                    // Anything else, such as "2em" or "150%", is parsed as a dimension with
                    // NORMAL_FONT_SIZE passed as the reference.
                    fontSize = WmiDimensionUnit.createDimension(value.toString(), NORMAL_FONT_SIZE);
                }

                int oldSize = getIntValue(attrs);

                // The cast needs a WmiMathAttributeSet, because dimensionToSize is an instance
                // method of this class.
                ival = ((WmiMathAttributeSet)attrs).dimensionToSize(fontSize, oldSize);
            }

            // Both branches end here, so a dimension with an unknown unit stores size 0.
            setIntValue(attrs, ival);
        }
    }

    /**
     * Maps mathvariant onto family and style. Unlike the other keys it checks the set's type, so a
     * plain font set reads null and ignores writes.
     */
    public static class VariantKey extends WmiStringAttributeKey {

        public VariantKey() {
            super(WmiMathAttributeSet.MATH_VARIANT, null);
        }

        /**
         * The variant is worked out on each read from family and styles; nothing stores the string
         * that was last set.
         */
        public String getStringValue(WmiAttributeSet attrs) {
            return (attrs instanceof WmiMathAttributeSet) ? ((WmiMathAttributeSet)attrs).decodeMathVariant() : null;
        }

        /**
         * Applies a MathML mathvariant to the font family and style.
         * Style 1 is bold, style 2 is italic.
         */
        public void setStringValue(WmiAttributeSet attrSet, String value) {

            // Writes only switch bold or italic on and only replace the family where the variant
            // names one. Earlier styles are never cleared, so "normal" or "italic" on a bold set
            // leaves it bold.
            if (attrSet instanceof WmiMathAttributeSet) {

                WmiMathAttributeSet attrs = (WmiMathAttributeSet)attrSet;

                // An exact, case-sensitive match is needed. A null value throws
                // NullPointerException, and unknown values fall through every branch unchanged.
                if (value.equals(NORMAL)) {
                    // do nothing
                } else if (value.equals("bold")) {
                    // Only the style changes here; the family stays as it was, so
                    // decodeMathVariant reads "bold" only when that family is not one of the
                    // special ones.
                    attrs.setStyle(WmiFontAttributeSet.BOLD_STYLE, true);
                } else if (value.equals("italic")) {
                    attrs.setStyle(WmiFontAttributeSet.ITALIC_STYLE, true);
                } else if (value.equals(BOLD_ITALIC)) {
                    attrs.setStyle(WmiFontAttributeSet.BOLD_STYLE, true);
                    attrs.setStyle(WmiFontAttributeSet.ITALIC_STYLE, true);
                } else if (value.equals(SANS_SERIF)) {
                    // Sets the family to the text that decodeMathVariant matches for SANS_SERIF,
                    // so a read gives the variant back.
                    attrs.setFamily("sans-serif");
                } else if (value.equals(BOLD_SANS_SERIF)) {
                    attrs.setFamily("sans-serif");
                    attrs.setStyle(WmiFontAttributeSet.BOLD_STYLE, true);
                } else if (value.equals(SANS_SERIF_ITALIC)) {
                    attrs.setFamily("sans-serif");
                    attrs.setStyle(WmiFontAttributeSet.ITALIC_STYLE, true);
                } else if (value.equals(SANS_SERIF_BOLD_ITALIC)) {
                    attrs.setFamily("sans-serif");
                    attrs.setStyle(WmiFontAttributeSet.BOLD_STYLE, true);
                    attrs.setStyle(WmiFontAttributeSet.ITALIC_STYLE, true);
                } else if (value.equals(MONOSPACE)) {
                    // The family written here is "monospaced", which the variant read back also
                    // accepts as monospace.
                    attrs.setFamily("monospaced");
                } else if (value.equals(SCRIPT)) { 
                    // script is mapped to ESSTIXThirteen
                     attrs.setFamily("ESSTIXThirteen");
                } else  if (value.equals(BOLD_SCRIPT)) {
                    // bold-script is mapped to ESSTIXThirteen/bold
                     attrs.setFamily("ESSTIXThirteen");
                     // decodeMathVariant reads ESSTIXThirteen with bold as BOLD_SCRIPT, completing
                     // the round trip.
                     attrs.setStyle(WmiFontAttributeSet.BOLD_STYLE, true);
                } else if (value.equals(DOUBLE_STRUCK)) {
                    // double-struck is mapped to ESSTIXFourteen
                    attrs.setFamily("ESSTIXFourteen");
                } else if (value.equals(FRAKTUR)) {
                    // fraktur is mapped to ESSTIXFive
                    attrs.setFamily("ESSTIXFive");
                } else if (value.equals(BOLD_FRAKTUR)) {
                    // bold-fraktur is mapped to ESSTIXFifteen/bold
                    attrs.setFamily("ESSTIXFifteen");
                    // decodeMathVariant reads ESSTIXFifteen with bold as BOLD_FRAKTUR; without
                    // bold the same family reads back as FRAKTUR.
                    attrs.setStyle(WmiFontAttributeSet.BOLD_STYLE, true);
                }
            }
        }
    }




}
