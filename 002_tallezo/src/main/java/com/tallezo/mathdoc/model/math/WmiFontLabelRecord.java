package com.tallezo.mathdoc.model.math;

public class WmiFontLabelRecord {
    
    /**
     * The following classes indicate the kinds of attributes that 
     * can be set on elements in a math expression.
     */
    public final static int IDENTIFIER_TYPE = 0;
    public final static int KEYWORD_IDENTIFIER_TYPE = 1;
    public final static int NUMERIC_TYPE = 2;
    public final static int OPERATOR_TYPE = 3;
    public final static int KEYWORD_OPERATOR_TYPE = 4;
    public final static int OPERATOR_BRACKET_TYPE = 5;
    public final static int STRING_TYPE = 6;

    /**
     * Must stay one more than the highest type constant, STRING_TYPE at 6.
     */
    public final static int ATTRIBUTE_TABLE_SIZE = 7;

    private WmiMathAttributeSet[] attributes; // keeps the attribute sets for 
    // the different kinds of elements in the math expressions
    
    public WmiFontLabelRecord() {

        // Entries are null until setAttributesForType fills them.
        this.attributes = new WmiMathAttributeSet[ATTRIBUTE_TABLE_SIZE];
    }
    
    public WmiMathAttributeSet getAttributesForType(int type) {
        // type must be in 0..6, or the array access throws.
        return (attributes[type]);
    }
    
    public void setAttributesForType(int type, WmiMathAttributeSet set) {
        attributes[type] = set;
    }
        
}
