package com.tallezo.mathdoc.model;

/**
 * Table row attributes
 * 
 */
public class WmiTableRowAttributeSet
    extends WmiGenericAttributeSet
{
    /**
     * The row key is "align", while the table uses "alignment". "separator" is the same key used
     * for columns.
     */
    public static final String ALIGNMENT = "align";
    
    public static final String SEPARATOR = "separator";
    
    /**
     * Equals ALIGNMENT_VALUES[ALIGN_TOP_INDEX].
     */
    public static final String DEFAULT_ALIGNMENT = "top";
    public static final Boolean DEFAULT_SEPARATOR = Boolean.TRUE;

    // Alignment values
    public static final String[] ALIGNMENT_VALUES = 
    {
        "top", "center", "bottom", "baseline"
    };
    
    /**
     * These indexes must match the positions in ALIGNMENT_VALUES.
     */
    public static final int ALIGN_TOP_INDEX = 0;
    public static final int ALIGN_CENTER_INDEX = 1;
    public static final int ALIGN_BOTTOM_INDEX = 2;
    public static final int ALIGN_BASELINE_INDEX = 3;
    /**
     * Number of alignment values, currently 4.
     */
    public static final int ALIGNMENT_OPTIONS = ALIGNMENT_VALUES.length;
    
    
    
    /**
     * Default constructor for table row attributes.
     *
     */
    public WmiTableRowAttributeSet()
    {
        addAttribute(ALIGNMENT, DEFAULT_ALIGNMENT);
        addAttribute(SEPARATOR, DEFAULT_SEPARATOR);
    }
    
    
    /**
     * Creates a new copy of this attribute set.
     *
     * @return A copy of this set.
     */
    public WmiAttributeSet copyAttributes()
    {
        // The copy starts from the defaults, and this set's entries are added over them.
        WmiTableRowAttributeSet copy = new WmiTableRowAttributeSet();
        copy.addAttributes(this);
        return copy;
    }
}
