/*
 * Records, as single bits of one long, which layout attributes of a math array model were set
 * explicitly, and copies those attributes into an attribute set. Each attribute name gets a
 * one-bit flag, and a static map turns a flag back into its name. setModifiedFlag and setModified
 * record bits and isModified tests them. setAttributes walks the flags in bit order, taking the
 * model's own value for marked attributes and a style value for the others, then passes the set to
 * the inherited setAttributes.
 */
package com.tallezo.mathdoc.model;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

import java.util.HashMap;

public class WmiAbstractArrayCompositeMathModel extends WmiAbstractArrayCompositeModel implements WmiValidForTypeMK {
    /**
     * Default value for a Long integer used as a bit field.
     */
    public static final long UNSET = 0;

    /**
     * Each flag is a distinct power of two from 2^0 up to 2^33, so any combination can be ORed
     * into one long without overlap.
     */
    public static final long SUBSCRIPTSHIFT_FLAG = 1;
    public static final long SUPERSCRIPTSHIFT_FLAG = 2;
    /**
     * Math.pow returns a double; the cast to long is exact for these small powers of two, for
     * example 2^2 gives 4.
     */
    public static final long LINETHICKNESS_FLAG = (long) Math.pow(2, 2);
    public static final long NUMALIGN_FLAG = (long) Math.pow(2, 3);
    public static final long DENOMALIGN_FLAG = (long) Math.pow(2, 4);
    public static final long BEVELLED_FLAG = (long) Math.pow(2, 5);
    public static final long OPEN_FLAG = (long) Math.pow(2, 6);
    public static final long CLOSE_FLAG = (long) Math.pow(2, 7);
    public static final long SEPARATORS_FLAG = (long) Math.pow(2, 8);
    public static final long NOTATION_FLAG = (long) Math.pow(2, 9);
    public static final long ACCENTUNDER_FLAG = (long) Math.pow(2, 10);
    public static final long ACCENT_FLAG = (long) Math.pow(2, 11);
    public static final long CONSTRAINTS_FLAG = (long) Math.pow(2, 12);
    public static final long ALIGN_FLAG = (long) Math.pow(2, 13);
    public static final long ROW_ALIGN_FLAG = (long) Math.pow(2, 14);
    public static final long COLUMN_ALIGN_FLAG = (long) Math.pow(2, 15);
    public static final long GROUP_ALIGN_FLAG = (long) Math.pow(2, 16);      
    public static final long ALIGNMENT_SCOPE_FLAG = (long) Math.pow(2, 17);  
    public static final long COLUMN_WIDTH_FLAG = (long) Math.pow(2, 18);      
    public static final long ROW_SPACING_FLAG = (long) Math.pow(2, 19);
    public static final long COLUMN_SPACING_FLAG = (long) Math.pow(2, 20);
    public static final long ROW_LINES_FLAG = (long) Math.pow(2, 21);
    public static final long COLUMN_LINES_FLAG = (long) Math.pow(2, 22);
    public static final long FRAME_FLAG = (long) Math.pow(2, 23);
    public static final long FRAME_SPACING_FLAG = (long) Math.pow(2, 24);
    public static final long EQUAL_ROWS_FLAG = (long) Math.pow(2, 25);
    public static final long EQUAL_COLUMNS_FLAG = (long) Math.pow(2, 26);
    public static final long DISPLAY_STYLE_FLAG = (long) Math.pow(2, 27);
    public static final long SIDE_FLAG = (long) Math.pow(2, 28);
    public static final long MIN_LABEL_SPACING_FLAG = (long) Math.pow(2, 29);
    public static final long ROW_SPAN_FLAG = (long) Math.pow(2, 30);
    public static final long COLUMN_SPAN_FLAG = (long) Math.pow(2, 31);
    /**
     * 2^32 is 4294967296, which is beyond int range, so the flags and the modified field have to
     * be long.
     */
    public static final long SELECTION_KEY_FLAG = (long) Math.pow(2, 32);
    public static final long ACTION_TYPE_KEY_FLAG = (long) Math.pow(2, 33);
    
    /**
     * Keyed by boxed Long flag values. Lookups build a new Long with the same value, which works
     * because Long compares by value.
     */
    private static HashMap attributeMap;
    
    static{
        attributeMap = new HashMap();
        
        // setAttributes derives its keys from the map size alone, so the entries must stay
        // consecutive powers of two starting at 1. With 34 entries the keys are 2^0 through 2^33,
        // and adding a flag without an entry would break that.
        attributeMap.put(new Long(SUBSCRIPTSHIFT_FLAG), "subscriptshift");
        attributeMap.put(new Long(SUPERSCRIPTSHIFT_FLAG), "superscriptshift");
        attributeMap.put(new Long(LINETHICKNESS_FLAG), "linethickness");
        attributeMap.put(new Long(NUMALIGN_FLAG), "numalign");
        attributeMap.put(new Long(DENOMALIGN_FLAG), "denomalign");
        attributeMap.put(new Long(BEVELLED_FLAG), "bevelled");
        attributeMap.put(new Long(OPEN_FLAG), "open");
        attributeMap.put(new Long(CLOSE_FLAG), "close");
        attributeMap.put(new Long(SEPARATORS_FLAG), "separators");
        attributeMap.put(new Long(NOTATION_FLAG), "notation");
        attributeMap.put(new Long(ACCENTUNDER_FLAG), "accentunder");
        attributeMap.put(new Long(ACCENT_FLAG), "accent");
        attributeMap.put(new Long(CONSTRAINTS_FLAG), "constraints");
        attributeMap.put(new Long(ALIGN_FLAG), "align");
        attributeMap.put(new Long(ROW_ALIGN_FLAG), "rowalign");
        attributeMap.put(new Long(COLUMN_ALIGN_FLAG), "columnalign");
        attributeMap.put(new Long(GROUP_ALIGN_FLAG), "groupalign");         
        attributeMap.put(new Long(ALIGNMENT_SCOPE_FLAG), "alignmentscope"); 
        attributeMap.put(new Long(COLUMN_WIDTH_FLAG), "columnwidth");       
        attributeMap.put(new Long(ROW_SPACING_FLAG), "rowspacing");
        attributeMap.put(new Long(COLUMN_SPACING_FLAG), "columnspacing");
        attributeMap.put(new Long(ROW_LINES_FLAG), "rowlines");
        attributeMap.put(new Long(COLUMN_LINES_FLAG), "columnlines");
        attributeMap.put(new Long(FRAME_FLAG), "frame");
        attributeMap.put(new Long(FRAME_SPACING_FLAG), "framespacing");
        attributeMap.put(new Long(EQUAL_ROWS_FLAG), "equalrows");
        attributeMap.put(new Long(EQUAL_COLUMNS_FLAG), "equalcolumns");
        attributeMap.put(new Long(DISPLAY_STYLE_FLAG), "displaystyle");
        attributeMap.put(new Long(SIDE_FLAG), "side");
        attributeMap.put(new Long(MIN_LABEL_SPACING_FLAG), "minlabelspacing");
        attributeMap.put(new Long(ROW_SPAN_FLAG), "rowspan");
        attributeMap.put(new Long(COLUMN_SPAN_FLAG), "columnspan");
        attributeMap.put(new Long(SELECTION_KEY_FLAG), "selection");
        attributeMap.put(new Long(ACTION_TYPE_KEY_FLAG), "actiontype");
    }
    
    /**
     * Starts as UNSET (0), meaning no attribute is marked as explicitly set.
     */
    private long modified = UNSET;
    
    /**
     * Creates an array composite with no children.
     */
    public WmiAbstractArrayCompositeMathModel() {
        super();
    }

    /**
     * Creates an array composite with no children.
     */
    public WmiAbstractArrayCompositeMathModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    /**
     * Creates an array composite and assigns the specified children to it.
     */
    public WmiAbstractArrayCompositeMathModel(WmiMathDocumentModel doc, WmiModel[] children) throws WmiInvalidModelInitializationException {
        // The base constructor sets this model as the parent of each child and fails with
        // WmiInvalidModelInitializationException if any child refuses.
        super(doc, children);
    }

    /**
     * Supplies no tag of its own.
     */
    public WmiModelTag getTag() {
        return null;
    }

    public boolean isVisible() throws WmiNoReadAccessException {
        return false;
    }

    /**
     * Never asks for any key or value to be force-saved.
     */
    public boolean forceSave(Object key, Object value) {
        return false;
    }

    public boolean suppliesOwnTypeMK() {
        return false;
    }

    /**
     * Returns no type, consistent with suppliesOwnTypeMK reporting false.
     */
    public Dag getTypeMk() {
        return null;
    }

    /**
     * Marks a property as modified by setting the appropriate bit in the modified property
     * held by the model.
     */
    public void setModifiedFlag(long flag){
        // OR keeps the bits already set; with modified 1 and flag 4 the result is 5. Several flags
        // may be passed at once.
        modified |= flag;
    }
    
    /**
     * Sets all modified flags to the value of modified.
     */
    public void setModified(long modified){
        // Replaces every bit at once, so passing UNSET clears all marks.
        this.modified = modified;
    }
    
    /**
     * Returns the value held in modified.
     */
    public long getModified(){
        // The raw bit field, which can be handed back to setModified to restore the same marks.
        return modified;
    }
    
    /**
     * Returns true if any of the properties represented by flag have been modified.
     */
    public boolean isModified(long flag){
        // True when any bit of flag is set, not only when all are; with modified 5 and flag 6, 5 &
        // 6 is 4, so the result is true.
        if((modified & flag) != 0){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Fills set attribute by attribute, giving an explicitly modified value priority over the
     * style value for the same name.
     */
    public void setAttributes(WmiAttributeSet set, HashMap styleAttributes) throws WmiNoWriteAccessException {
        
        // i runs from 0 to size-1, so index takes each flag value 2^i in turn.
        for(int i = 0; i < attributeMap.size(); ++i){              
            //Construct the flag value for the attribute.
            long index = (long)Math.pow(2, i);
            
            //Using the flag, get the attribute name string.
            String attributeName = (String)attributeMap.get(new Long(index));    
            
            //look at the attribute in the attributes member variable.
            if(isModified(index)){
                // For a marked attribute, the value comes from the model's own attributes and no
                // style value is consulted.
                set.addAttribute(attributeName, super.attributes.getAttribute(attributeName));
            }
            else if(set instanceof WmiAbstractArrayAttributeSet && ((WmiAbstractArrayAttributeSet)set).locateKey(attributeName) != null 
                    && styleAttributes.get(attributeName) != null){
                // An unmarked attribute is copied from the style only when the set is an array
                // attribute set that already locates the key and the style holds a non-null value;
                // otherwise that name is left as the set has it.
                set.addAttribute(attributeName, styleAttributes.get(attributeName));
            }
        }
        
        // Runs only after every flag has been checked, so the inherited call receives the marked
        // values and the style fallbacks together.
        super.setAttributes(set);
    }
}
