package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiGenericAttributeSet;
import com.tallezo.util.WmiStringEnumeration;

import java.util.Arrays;
import java.util.Enumeration;

/**
 * This subclass of the class WmiGenericAttributeSet is used for storing
 * attributes extracted from <code>Maction</code> tags embedded in <code>Math</code>.
 * Only a limited number of attributes are allowed, so this class restricts
 * the attributes that can be retrieved based upon that class. 
 */
public class WmiMathActionAttributeSet extends WmiGenericAttributeSet implements WmiAttributeSet {
    
    public static final String SELECTION_KEY = "selection";
    public static final String ACTION_TYPE_KEY = "actiontype";
    public static final String TAG_ID_KEY = "tagID";

    /**
     * Order matters: getAttributeNames copies the keys in this order. "rtableid" has no named
     * constant but is still one of the fixed keys.
     */
    public static final String[] MACTION_ATTRIBUTE_KEY_SET = { SELECTION_KEY, ACTION_TYPE_KEY, 
                                                                TAG_ID_KEY, "rtableid"};

    public static final String SELECTION_PLACEHOLDER_ACTION_TYPE_VALUE = "tallezo:selection-placeholder";

    public static final String PLACEHOLDER_ACTION_TYPE_VALUE = "tallezo:placeholder";

    /**
     * dropChildPlaceholderWrappers matches this value to decide which nested wrappers to unwrap.
     */
    public static final String TASK_PLACEHOLDER_ACTION_TYPE_VALUE = "tallezo:task-placeholder";

    public static final String NUMERIC_FORMATTING_ACTION_TYPE_VALUE = "tallezo:numeric_formatting";

    public static final String ANNOTATION_PLACEHOLDER_ACTION_TYPE_VALUE = "tallezo:annotation-placeholder";

    public static final String ATOMIC_ACTION_TYPE_VALUE = "tallezo:atomic";

    /**
     * Overrides the addAttribute method in order to ensure that only values
     * that are valid for the <code>Maction</code> tag end up in the attribute set.
     */
    public void addAttribute(Object key, Object value)
    {
        // Keys that are not Strings are dropped without notice.
        if (key instanceof String)
        {
            // The selection attribute is a special case
            if (key.equals(SELECTION_KEY)) {
                // Only Integer values are accepted for the selection attribute.
                if (value instanceof Integer) {
                    // A selection value that is not an Integer is dropped without notice. For
                    // example, the String "2" is rejected while Integer 2 is stored.
                    super.addAttribute(key, value);
                }
            } else {
                // This isn't the special case, just add it normally.
                super.addAttribute(key, value);
            }
        }
    }
    
    /**
     * Creates a copy of this attribute set. Subclasses must override
     * this method in such a way as to ensure that the copy is of the
     * same type as the parent class. 
     * 
     * @return An <code>WmiAttributeSet</code> object of the same type as the parent that
     * has all of the same attributes as the this attribute set.
     */
    public WmiAttributeSet copyAttributes()
    {
        WmiMathActionAttributeSet clone = new WmiMathActionAttributeSet();
        clone.addAttributes(this);
        
        return clone;
    }
    
    /**
     * Gets the current number of attributes stored by this attribute set.
     * Even if a specific attribute is empty, it is counted. This method
     * makes no claim on the content of the attribute set, it only covers
     * the number of attributes (keys). 
     * 
     * @return The number of keys in the attribute set. This value is always
     * greater than or equal to zero.
     */
    public int getAttributeCount()
    {
        // The four fixed Maction keys are always counted, each once, with the other stored keys.
        // For example, a stored selection and one other attribute report 5.
        int count = super.getAttributeCount() + MACTION_ATTRIBUTE_KEY_SET.length;
        for (int i = 0; i < MACTION_ATTRIBUTE_KEY_SET.length; i++) {
            if (super.getAttribute(MACTION_ATTRIBUTE_KEY_SET[i]) != null) {
                count--;
            }
        }
        return count;
    }
    
    /**
     * Retrieves an enumeration over up the keys found in this attribute
     * set. The enumeration will include a key for every attribute, even
     * if that attribute has not been assigned a value.
     * 
     * @return an enumeration specifying all of the keys in this attribute
     * set.
     */
    public Enumeration getAttributeNames()
    {
        String[] targetArray = new String[this.getAttributeCount()];
        // The fixed keys always fill the front of the array, in MACTION_ATTRIBUTE_KEY_SET order.
        // The count above is never below 4, so the copy always fits.
        System.arraycopy(MACTION_ATTRIBUTE_KEY_SET, 0, targetArray, 0, MACTION_ATTRIBUTE_KEY_SET.length);
        Enumeration storedNames = super.getAttributeNames();
        for (int i = MACTION_ATTRIBUTE_KEY_SET.length; i < targetArray.length && storedNames.hasMoreElements(); ) {
            String name = (String) storedNames.nextElement();
            // A stored fixed key is already listed at the front.
            if (!Arrays.asList(MACTION_ATTRIBUTE_KEY_SET).contains(name)) {
                targetArray[i++] = name;
            }
        }
        return new WmiStringEnumeration(targetArray);
    }
}
