package com.tallezo.mathdoc.model;

import java.util.HashMap;

/**
 * A tag for a node in a tree structure.
 * Every tag is registered by name when it is constructed.
 *
 */
public class WmiModelTag
{

    /**
     * The model tag representing a document.
     */
    public static final WmiModelTag DOCUMENT = new WmiModelTag("Document");

    /**
     * The model tag representing a paragraph.
     */
    public static final WmiModelTag PARAGRAPH = new WmiModelTag("Paragraph");

    /**
     * The tag for holding a text label.
     */
    public static final WmiModelTag TEXT_CONTAINER = new WmiModelTag("Text-container");

    /**
     * The tag for a text string.
     */
    public static final WmiModelTag TEXT = new WmiModelTag("Text");

    /**
     * The tag for a predefined label, such as "Example".
     */
    public static final WmiModelTag LABEL = new WmiModelTag("Label");

    /**
     * The tag for an ordinary plot component.
     */
    public static final WmiModelTag PLOT = new WmiModelTag("Plot");

    /** 
     * The tag used to wrap other metadata nodes in the content model.
     */
    public static final WmiModelTag METATAG_WRAPPER =
        new WmiModelTag("Metadata");

    /** 
     * The tag used for a top-level metadata table.
     */
    public static final WmiModelTag METADATA_TABLE =
        new WmiModelTag("Metadata-table");

    /** 
     * The tag used for a top-level metadata category.
     */
    public static final WmiModelTag METADATA_CATEGORY =
        new WmiModelTag("Metadata-category");

    /** 
     * The tag used for a content metadata attribute.
     */
    public static final WmiModelTag METADATA_ATTRIBUTE =
        new WmiModelTag("Metadata-attribute");

    /** 
     * The tag used for a custom metadata tag.
     */
    public static final WmiModelTag METADATA_TAG =
        new WmiModelTag("Metadata-tag");

    /** 
     * The tag used for containing Maple code.
     */
    public static final WmiModelTag MAPLE_CODE =
        new WmiModelTag("MapleCode");

    /** 
     * The tag used for a block of math content.
     */
    public static final WmiModelTag MATH =
        new WmiModelTag("Math");

    /** 
     * The tag for a MathML number element.
     */
    public static final WmiModelTag MATH_NUMERIC =
        new WmiModelTag("MN");

    /** 
     * The tag for a MathML identifier.
     */
    public static final WmiModelTag MATH_IDENTIFIER =
        new WmiModelTag("MI");

    /** 
     * The tag for MathML text values.
     */
    public static final WmiModelTag MATH_TEXT =
        new WmiModelTag("MTEXT");

    /** 
     * The tag for MathML error values.
     */
    public static final WmiModelTag MATH_ERROR =
        new WmiModelTag("MERROR");

    /** 
     * The tag for MathML operator values.
     */
    public static final WmiModelTag MATH_OPERATOR =
        new WmiModelTag("MO");

    /** 
     * The tag for MathML padded references.
     */
    public static final WmiModelTag MATH_PADDED =
        new WmiModelTag("MPADDED");

    /** 
     * The tag for MathML phantom references.
     */
    public static final WmiModelTag MATH_PHANTOM =
        new WmiModelTag("MPHANTOM");

    /** 
     * The tag for MathML fenced tags.
     */
    public static final WmiModelTag MATH_FENCED =
        new WmiModelTag("MFENCED");

    /** 
     * The tag for proxy/label tags. These are primarily internal,
     * and not exposed directly in the MathML. They let us retain
     * type information in the model.
     */
    public static final WmiModelTag MATH_PROXY_LABEL =
        new WmiModelTag("MPROXY");

    /** 
     * The tag for a MathML style declaration.
     */
    public static final WmiModelTag MATH_STYLE =
        new WmiModelTag("MSTYLE");

    /** 
     * The tag for MathML strings.
     */
    public static final WmiModelTag MATH_STRING =
        new WmiModelTag("MS");

    /** 
     * The tag for MathML rows.
     */
    public static final WmiModelTag MATH_ROW =
        new WmiModelTag("MROW");

    /** 
     * The tag for a MathML fraction.
     */
    public static final WmiModelTag MATH_FRAC =
        new WmiModelTag("MFRAC");

    /** 
     * The tag for a MathML superscript.
     */
    public static final WmiModelTag MATH_SUPERSCRIPT =
        new WmiModelTag("MSUP");

    /** 
     * The tag for a MathML subscript.
     */
    public static final WmiModelTag MATH_SUBSCRIPT =
        new WmiModelTag("MSUB");

    /** 
     * The tag for a MathML multi-scripts.
     */
    public static final WmiModelTag MATH_MULTISCRIPTS =
        new WmiModelTag("MMULTISCRIPTS");

    /** 
     * The tag label for a MathML prescripts.
     */
    public static final WmiModelTag MATH_PRESCRIPTS =
        new WmiModelTag("MPRESCRIPTS");

    /** 
     * The tag for a MathML ambiguous.
     */
    public static final WmiModelTag MATH_AMBIGUOUS =
        new WmiModelTag("MAMBIGUOUS");

    /** 
     * The tag for a MathML none.
     */
    public static final WmiModelTag MATH_NONE =
        new WmiModelTag("MNONE");

    /** 
     * The tag for a MathML square root.
     */
    public static final WmiModelTag MATH_SQUARE_ROOT =
        new WmiModelTag("MSQRT");

    /** 
     * The tag for a MathML nth root.
     */
    public static final WmiModelTag MATH_NROOT =
        new WmiModelTag("MROOT");

    /** 
     * The tag for a MathML Under-Over.
     */
    public static final WmiModelTag MATH_UNDER_OVER =
        new WmiModelTag("MUNDEROVER");

    /** 
     * The tag for a MathML Sub-Superscript.
     */
    public static final WmiModelTag MATH_SUB_SUP =
        new WmiModelTag("MSUBSUP");

    /** 
     * The tag for a MathML underscript.
     */
    public static final WmiModelTag MATH_UNDER =
        new WmiModelTag("MUNDER");

    /** 
     * The tag for a MathML overscript.
     */
    public static final WmiModelTag MATH_OVER =
        new WmiModelTag("MOVER");

    /** 
     * The tag for a MathML space.
     */
    public static final WmiModelTag MATH_SPACE =
        new WmiModelTag("MSPACE");

    /** 
     * The tag for a MathML table reference.
     */
    public static final WmiModelTag MATH_TABLE =
        new WmiModelTag("MTABLE");

    /** 
     * The tag for a MathML table row reference.
     */
    public static final WmiModelTag MATH_TABLE_ROW =
        new WmiModelTag("MTR");

    /** 
     * The tag for a MathML table row reference.
     */
    public static final WmiModelTag MATH_TABLE_LABELED_ROW =
        new WmiModelTag("MLABELEDTR");

    /** 
     * The tag for a MathML table cell reference.
     */
    public static final WmiModelTag MATH_TABLE_CELL =
        new WmiModelTag("MTD");

    /** 
     * The tag for a MathML table alignment group reference.
     */
    public static final WmiModelTag MATH_ALIGN_GROUP =
        new WmiModelTag("MALIGNGROUP");

    /** 
     * The tag for a MathML table alignment mark reference.
     */
    public static final WmiModelTag MATH_ALIGN_MARK =
        new WmiModelTag("MALIGNMARK");

    /** 
     * The tag for a MathML action reference.
     */
    public static final WmiModelTag MATH_ACTION =
        new WmiModelTag("MACTION");

    /** 
     * The tag for a MathML entity reference.
     */
    public static final WmiModelTag MATH_ENTITY =
        new WmiModelTag("MENTITY");

    /** 
     * The tag for a MathML glyph reference.
     */
    public static final WmiModelTag MATH_GLYPH =
        new WmiModelTag("MGLYPH");

    /** 
     * The tag for a MathML enclose reference.
     */
    public static final WmiModelTag MATH_ENCLOSE =
        new WmiModelTag("MENCLOSE");


////////////////////////////////////////////////////////////////////////////////
    // Tags for layout models
////////////////////////////////////////////////////////////////////////////////

    /**
     * The tag for a table.
     */
    public static final WmiModelTag TABLE = new WmiModelTag("Table");
    
    /**
     * The tag for a table row.
     */
    public static final WmiModelTag TABLE_ROW = new WmiModelTag("Table-Row");

    /**
     * The tag for a table column.
     */
    public static final WmiModelTag TABLE_COLUMN = new WmiModelTag("Table-Column");

    /**
     * The tag for a table cell.
     */
    public static final WmiModelTag TABLE_CELL = new WmiModelTag("Table-Cell");

    /**
     * The tag for a drawing style node.
     */
    public static final WmiModelTag DRAWING_STYLE = new WmiModelTag("Drawing-Style");

    /**
     * The tag for a drawing root node.
     */
    public static final WmiModelTag DRAWING_ROOT = new WmiModelTag("Drawing-Root");

    public static final WmiModelTag COMPOSED = new WmiModelTag("Composed");

    /**
     * getTag finds this tag by the name "Deleted", not by the field name.
     */
    public static final WmiModelTag DELETE_PLACEHOLDER = new WmiModelTag("Deleted");
    ////////////////////////////////////////////////////////////////////////////
    // Left without initializers: the tag constants above are created first
    // and must not have their counter and map reset afterwards.
    private static int nextID;

   /**
    * The keys are tag names exactly as passed to the constructor.
    */
   private static HashMap<String, WmiModelTag> nameMap;

    private String name;
    private int id;

    /**
     * Constructor for the WmiModelTag object.
     * @param name The name for this tag
     */
    protected WmiModelTag(String name)
    {
        this.name = name;
        // nextID starts at the default 0, so IDs follow construction order: DOCUMENT is 0,
        // PARAGRAPH 1, TEXT_CONTAINER 2. Tags created later, including by subclasses, continue the
        // sequence.
        this.id = nextID++;
        
        // The map is created lazily because static fields initialize in textual order. The
        // constants above run this constructor before the declarations of nextID and nameMap are
        // reached.
        if( nameMap == null )
        {
            nameMap = new HashMap<String, WmiModelTag>();
        }

        // A repeated name replaces the earlier entry. getTag then returns the most recently
        // constructed tag with that name, while both objects keep distinct IDs.
        nameMap.put( name, this );
    }
    
    /**
     * Returns the name of this model node.
     *
     * @return The name of this model node.
     */
    public String getName()
    {
        return this.name;
    }
    
    /**
     * Returns the name of this tag (same as getName)
     */
    public String toString()
    {
        return this.getName();
    }
    
    /**
     * IDs depend on the order tags are constructed, not on their names.
     */
    public int getID()
    {
        return this.id;
    }

    /**
     * The lookup is by exact, case-sensitive name, and an unregistered name yields null.
     */
    public static WmiModelTag getTag( String tagName )
    {
        return nameMap.get( tagName );
    }
}
