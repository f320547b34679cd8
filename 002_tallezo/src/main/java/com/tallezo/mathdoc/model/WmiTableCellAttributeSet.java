package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;

public class WmiTableCellAttributeSet
    extends WmiGenericAttributeSet
{

    public static final String ROWSPAN = "rowspan";
    public static final String COLUMNSPAN = "columnspan";
    public static final Integer DEFAULT_ROWSPAN = new Integer(1);
    public static final Integer DEFAULT_COLUMNSPAN = new Integer(1);
    
    
    public WmiTableCellAttributeSet()
    {
        addAttribute(ROWSPAN, DEFAULT_ROWSPAN);
        addAttribute(COLUMNSPAN, DEFAULT_COLUMNSPAN);
    }
    
    
    public int getRowSpan()
    {
        return this.getIntAttribute(ROWSPAN);
    }
    
    
    public void setRowSpan(int rowspan)
    {
        this.addAttribute(ROWSPAN, new Integer(rowspan));
    }
    
    
    public int getColumnSpan()
    {
        return this.getIntAttribute(COLUMNSPAN);
    }    
    
    
    /**
     * The colour the cell is filled with, null when the cell has none.
     */
    public java.awt.Color getFillColor()
    {
        Object fill = this.getAttribute("fillcolor");
        return (fill instanceof java.awt.Color) ? (java.awt.Color) fill : null;
    }


    public int getIntAttribute(String attrName)
    {
        // Null and malformed values both give a span of 1.
        int span = 1;
        Object spanObj = this.getAttribute(attrName);
        if (spanObj instanceof Integer) {
            span = ((Integer) spanObj).intValue();
        } else if (spanObj != null) {
            String spanString = spanObj.toString();
            try {
                span = Integer.parseInt(spanString);
            } catch (NumberFormatException nfe) {
                // The parsed string is Malformed, just return the default.
                WmiErrorLog.log(nfe);
            }
        }
        return span;
    }

    
    /**
     * Creates a new copy of this attribute set.
     *
     * @return A copy of this set.
     */
    public WmiAttributeSet copyAttributes()
    {
        WmiAttributeSet copy = new WmiTableCellAttributeSet();
        // Every attribute is copied, the two spans and the fill colour among them.
        copy.addAttributes(this);
        return copy;
    }
    
}
