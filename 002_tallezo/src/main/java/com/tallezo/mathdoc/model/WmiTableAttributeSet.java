package com.tallezo.mathdoc.model;

import java.util.ArrayList;

/**
 * An attribute set for a table model.  The attributes defined
 * here determine the style and behaviour of the entire table.
 * A value for each of these attributes is set on every table
 * model, as there are defaults provided for every data type.
 * 
 */
public class WmiTableAttributeSet
    extends WmiGenericAttributeSet
{
    /**
     * Width is either an Integer, taken as an absolute width scaled by zoom, or a string such as
     * "100%" that is taken as a percentage of the break width.
     */
    public static final String WIDTH = "width";
    
    public static final String EXTERIOR = "exterior";
    public static final String INTERIOR = "interior";
    
    public static final String SHOW_GROUP = "showgroup";
    public static final String SHOW_INPUT = "showinput";
    public static final String SHOW_LABEL = "showlabel";
    
    public static final String PAGEBREAK = "pagebreak";
    
    public static final String EXECUTION_ORDER = "order";
    public static final String ALIGNMENT = "alignment";
    
    public static final String RANDOMIZED = "randomized";
    public static final String RANDOMIZED_ROW_ORDER = "randomizedroworder";
    
    public static final String POST_EXECUTE = "postexecute";
    
    // Value names for EXTERIOR
    public static final String[] EXTERIOR_STYLES = 
    {
        "all", "none", "top", "bottom", "left", "right", "horizontal", "vertical"
    };
    
    // Value names for PAGEBREAK
    public static final String[] PAGEBREAK_OPTIONS = 
    {
        "none", "row", "cell"
    };
    
    /**
     * These indexes must match the positions in PAGEBREAK_OPTIONS.
     */
    public static final int NO_PAGEBREAK_INDEX = 0;
    public static final int ROW_PAGEBREAK_INDEX = 1;
    public static final int CELL_PAGEBREAK_INDEX = 2;
    
    // Value names for ORDER
    public static final String[] ORDER_OPTIONS =
    {
        "row", "column"
    };
    
    /**
     * These indexes must match the positions in ORDER_OPTIONS. Tables compare against the "column"
     * entry to choose column-wise traversal.
     */
    public static final int ROW_ORDER_INDEX = 0;
    public static final int COLUMN_ORDER_INDEX = 1;
    
    // Value names for INTERIOR
    public static final String[] INTERIOR_STYLES =
    {
        "all", "none", "group"
    };
    
    // Value names for the ALIGNMENT
    public static final String ALIGN_LEFT = "left";
    public static final String ALIGN_CENTER = "center";
    public static final String ALIGN_RIGHT = "right";
    
    // Values for the POST_EXECUTE
    public static final String[] POST_EXECUTE_OPTIONS =
    {
        "insert", "advance"
    };
    
    /**
     * These indexes must match the positions in POST_EXECUTE_OPTIONS.
     */
    public static final int POST_EXECUTE_INSERT_INDEX = 0;
    public static final int POST_EXECUTE_ADVANCE_INDEX = 1;
    
    public static final String DEFAULT_EXTERIOR_STYLE = "all";
    public static final String DEFAULT_INTERIOR_STYLE = "group";
    /**
     * Upper limit that update() applies to percentage widths of tables nested directly in a cell.
     */
    public static final String MAX_INNER_TABLE_WIDTH = "100%";
    public static final String DEFAULT_WIDTH = MAX_INNER_TABLE_WIDTH;
    /**
     * Flags are stored as the strings "true" and "false", not as Boolean objects.
     */
    public static final String DEFAULT_SHOW_GROUP = "true";
    public static final String DEFAULT_SHOW_INPUT = "true";
    public static final String DEFAULT_SHOW_LABEL = "true";
    public static final String DEFAULT_PAGEBREAK = "cell";
    public static final String DEFAULT_ORDER = "row";
    public static final String DEFAULT_ALIGN = "left";
    public static final String DEFAULT_RANDOMIZED = "false";
    /**
     * Null means no shuffled row order is stored. randomizeRowOrder(false) writes null back as
     * well.
     */
    public static final ArrayList DEFAULT_RANDOMIZED_ROW_ORDER = null;
    public static final String DEFAULT_POST_EXECUTE = "insert";

    
    /**
     * Every key gets a default value here, so a fresh table set never lacks an attribute.
     */
    public WmiTableAttributeSet()
    {
        addAttribute(WIDTH, DEFAULT_WIDTH);
        
        addAttribute(EXTERIOR, DEFAULT_EXTERIOR_STYLE);
        addAttribute(INTERIOR, DEFAULT_INTERIOR_STYLE);
        
        addAttribute(SHOW_GROUP, DEFAULT_SHOW_GROUP);
        addAttribute(SHOW_INPUT, DEFAULT_SHOW_INPUT);
        addAttribute(SHOW_LABEL, DEFAULT_SHOW_LABEL);
        
        addAttribute(PAGEBREAK, DEFAULT_PAGEBREAK);
        addAttribute(EXECUTION_ORDER, DEFAULT_ORDER);
        
        addAttribute(ALIGNMENT, DEFAULT_ALIGN);
        
        addAttribute(POST_EXECUTE, DEFAULT_POST_EXECUTE);
        addAttribute(RANDOMIZED, DEFAULT_RANDOMIZED);
        addAttribute(RANDOMIZED_ROW_ORDER, DEFAULT_RANDOMIZED_ROW_ORDER);
    }
    
    
    /**
     * Creates a new copy of this attribute set.
     *
     * @return A copy of this set.
     */
    public com.tallezo.mathdoc.model.WmiAttributeSet copyAttributes()
    {
        // The copy starts from all defaults, and this set's entries are then added over them.
        WmiTableAttributeSet copy = new WmiTableAttributeSet();
        copy.addAttributes(this);
        return copy;
    }
    
}
