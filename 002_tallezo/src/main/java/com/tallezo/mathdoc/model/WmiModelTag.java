/*
 * Defines a fixed set of named tags for document model nodes as shared constants. Each tag is a
 * distinct instance with a display name and a numeric id. Ids come from a static counter, so the
 * built-in tags get 0, 1, 2 and so on in declaration order, and any later tag made through the
 * protected constructor takes the next number.
 */
package com.tallezo.mathdoc.model;

public class WmiModelTag {

    /**
     * Declaration order sets the ids: DOCUMENT is 0, PARAGRAPH 1, TEXT_CONTAINER 2 and TEXT 3.
     * Inserting a constant above another renumbers every tag after it, so an id kept from before
     * that change would then refer to a different tag.
     */
    public static final WmiModelTag DOCUMENT = new WmiModelTag("Document");

    public static final WmiModelTag PARAGRAPH = new WmiModelTag("Paragraph");

    public static final WmiModelTag TEXT_CONTAINER = new WmiModelTag("Text-container");

    public static final WmiModelTag TEXT = new WmiModelTag("Text");

    public static final WmiModelTag LABEL = new WmiModelTag("Label");

    public static final WmiModelTag PLOT = new WmiModelTag("Plot");

    public static final WmiModelTag METATAG_WRAPPER = new WmiModelTag("Metadata");

    public static final WmiModelTag METADATA_TABLE = new WmiModelTag("Metadata-table");

    public static final WmiModelTag METADATA_CATEGORY = new WmiModelTag("Metadata-category");

    public static final WmiModelTag METADATA_ATTRIBUTE = new WmiModelTag("Metadata-attribute");

    public static final WmiModelTag METADATA_TAG = new WmiModelTag("Metadata-tag");

    public static final WmiModelTag MAPLE_CODE = new WmiModelTag("MapleCode");

    /**
     * Most MATH_ tag names are MathML element names in capitals, such as MFRAC and MSQRT. getName
     * and toString return the name string, not the field name.
     */
    public static final WmiModelTag MATH = new WmiModelTag("Math");

    public static final WmiModelTag MATH_NUMERIC = new WmiModelTag("MN");

    public static final WmiModelTag MATH_IDENTIFIER = new WmiModelTag("MI");

    public static final WmiModelTag MATH_TEXT = new WmiModelTag("MTEXT");

    public static final WmiModelTag MATH_ERROR = new WmiModelTag("MERROR");

    public static final WmiModelTag MATH_OPERATOR = new WmiModelTag("MO");

    public static final WmiModelTag MATH_PADDED = new WmiModelTag("MPADDED");

    public static final WmiModelTag MATH_PHANTOM = new WmiModelTag("MPHANTOM");

    public static final WmiModelTag MATH_FENCED = new WmiModelTag("MFENCED");

    public static final WmiModelTag MATH_PROXY_LABEL = new WmiModelTag("MPROXY");

    public static final WmiModelTag MATH_STYLE = new WmiModelTag("MSTYLE");

    public static final WmiModelTag MATH_STRING = new WmiModelTag("MS");

    public static final WmiModelTag MATH_ROW = new WmiModelTag("MROW");

    public static final WmiModelTag MATH_FRAC = new WmiModelTag("MFRAC");

    public static final WmiModelTag MATH_SUPERSCRIPT = new WmiModelTag("MSUP");

    public static final WmiModelTag MATH_SUBSCRIPT = new WmiModelTag("MSUB");

    public static final WmiModelTag MATH_MULTISCRIPTS = new WmiModelTag("MMULTISCRIPTS");

    public static final WmiModelTag MATH_PRESCRIPTS = new WmiModelTag("MPRESCRIPTS");

    public static final WmiModelTag MATH_AMBIGUOUS = new WmiModelTag("MAMBIGUOUS");

    public static final WmiModelTag MATH_NONE = new WmiModelTag("MNONE");

    public static final WmiModelTag MATH_SQUARE_ROOT = new WmiModelTag("MSQRT");

    public static final WmiModelTag MATH_NROOT = new WmiModelTag("MROOT");

    public static final WmiModelTag MATH_UNDER_OVER = new WmiModelTag("MUNDEROVER");

    public static final WmiModelTag MATH_SUB_SUP = new WmiModelTag("MSUBSUP");

    public static final WmiModelTag MATH_UNDER = new WmiModelTag("MUNDER");

    public static final WmiModelTag MATH_OVER = new WmiModelTag("MOVER");

    public static final WmiModelTag MATH_SPACE = new WmiModelTag("MSPACE");

    public static final WmiModelTag MATH_TABLE = new WmiModelTag("MTABLE");

    public static final WmiModelTag MATH_TABLE_ROW = new WmiModelTag("MTR");

    public static final WmiModelTag MATH_TABLE_LABELED_ROW = new WmiModelTag("MLABELEDTR");

    public static final WmiModelTag MATH_TABLE_CELL = new WmiModelTag("MTD");

    public static final WmiModelTag MATH_ALIGN_GROUP = new WmiModelTag("MALIGNGROUP");

    public static final WmiModelTag MATH_ALIGN_MARK = new WmiModelTag("MALIGNMARK");

    public static final WmiModelTag MATH_ACTION = new WmiModelTag("MACTION");

    public static final WmiModelTag MATH_ENTITY = new WmiModelTag("MENTITY");

    public static final WmiModelTag MATH_GLYPH = new WmiModelTag("MGLYPH");

    public static final WmiModelTag MATH_ENCLOSE = new WmiModelTag("MENCLOSE");

    public static final WmiModelTag TABLE = new WmiModelTag("Table");

    public static final WmiModelTag TABLE_ROW = new WmiModelTag("Table-Row");

    public static final WmiModelTag TABLE_COLUMN = new WmiModelTag("Table-Column");

    public static final WmiModelTag TABLE_CELL = new WmiModelTag("Table-Cell");

    public static final WmiModelTag DRAWING_STYLE = new WmiModelTag("Drawing-Style");

    public static final WmiModelTag DRAWING_ROOT = new WmiModelTag("Drawing-Root");

    public static final WmiModelTag COMPOSED = new WmiModelTag("Composed");

    /**
     * No equals is defined, so tags compare by identity. Two tags built with the same name are
     * still distinct and get different ids.
     */
    public static final WmiModelTag DELETE_PLACEHOLDER = new WmiModelTag("Deleted");

    /**
     * Lists tags in an order of its own rather than declaration order, and holds only the tags
     * written here, so declaring a new constant does not add it. The trailing comma after
     * DRAWING_ROOT is allowed in Java array initializers.
     */
    public static final WmiModelTag[] ALL_MATHDOC_TAGS = {
            DOCUMENT,
            PARAGRAPH,
            TEXT_CONTAINER,
            TEXT,
            LABEL,
            PLOT,
            METATAG_WRAPPER,
            METADATA_TABLE,
            METADATA_CATEGORY,
            METADATA_ATTRIBUTE,
            METADATA_TAG,
            MAPLE_CODE,
            MATH,
            MATH_NUMERIC,
            MATH_IDENTIFIER,
            MATH_TEXT,
            MATH_OPERATOR,
            MATH_PHANTOM,
            MATH_FENCED,
            MATH_PROXY_LABEL,
            MATH_STYLE,
            MATH_STRING,
            MATH_ROW,
            MATH_FRAC,
            MATH_SUPERSCRIPT,
            MATH_SUBSCRIPT,
            MATH_MULTISCRIPTS,
            MATH_PRESCRIPTS,
            MATH_NONE,
            MATH_SQUARE_ROOT,
            MATH_NROOT,
            MATH_UNDER_OVER,
            MATH_SUB_SUP,
            MATH_UNDER,
            MATH_OVER,
            MATH_SPACE,
            MATH_TABLE,
            MATH_TABLE_CELL,
            MATH_ACTION,
            MATH_ENTITY,
            MATH_GLYPH,
            TABLE,
            TABLE_ROW,
            TABLE_COLUMN,
            TABLE_CELL,
            COMPOSED,
            DELETE_PLACEHOLDER,
            DRAWING_ROOT,
    };

    private String name;

    /**
     * Sequential id assigned when the tag is created.
     */
    private int id;

    /**
     * This field has no initializer, so it keeps the count reached by the constants above. Static
     * fields initialize in textual order, so writing = 0 here would reset the counter after the
     * constants were built and let later tags repeat their ids.
     */
    private static int nextID;

    /**
     * Subclasses can add tags through this constructor. Every construction uses up one id, even
     * when the tag is built only for a lookup.
     */
    protected WmiModelTag(String name) {
        this.name = name;
        this.id = nextID++;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the name so that tags print readably in logs and in string concatenation.
     */
    public String toString() {
        return this.getName();
    }

    /**
     * Ids start at 0 and are assigned without gaps, so they can serve as array indexes over the
     * tags created so far.
     */
    public int getID() {
        return id;
    }
}
