package com.tallezo.mathdoc.model;

import java.util.Enumeration;

/**
 * Utility class used for comparing attribute sets.
 *
 */
public class WmiAttributeComparator {

    private WmiAttributeComparator() {
        // not instantiable.
    }

    /**
     * Returns the common attributes of the provided attribute sets. Returns
     * <code>null</code> if one attribute set is null.
     * @param first WmiAttributeSet to find common attributes from
     * @param second WmiAttributeSet to find common attributes from
     * @return An attribute set containing all the common attributes
     */
    public static WmiGenericAttributeSet commonAttributes(WmiAttributeSet first, WmiAttributeSet second) {

        // Returns null if either set is null, or if no attribute matches. Equal sets are copied
        // whole.
        WmiGenericAttributeSet keepAttributes = null;
        if (first != null && second != null) {
            keepAttributes = new WmiGenericAttributeSet();
            if (isEqual(first, second)) {
                keepAttributes.addAttributes(first.copyAttributes());
            } else {
	            Enumeration names = first.getAttributeNames();
	            Object name = null;
	            Object firstAttr = null;
	            Object secondAttr = null;
	            while (names.hasMoreElements()) {
	                name = names.nextElement();
	                firstAttr = first.getAttribute(name);
	                secondAttr = second.getAttribute(name);
	                // A key is kept only when both sets hold equal values for it. The first set's
	                // value is the one stored.
	                if ((firstAttr != null) && (secondAttr != null) && (firstAttr.equals(secondAttr))) {
	                    keepAttributes.addAttribute(name, firstAttr);
	                }
	            }

	            if (keepAttributes.getAttributeCount() == 0) {
	                keepAttributes = null;
	            }
            }
        }
        return keepAttributes;
    }

    /**
     * Tests if two attribute sets are equal.
     * @param first WmiAttributeSet to compare.
     * @param second WmiAttributeSet to compare.
     * @return <code>true</code> if attribute sets are equal, <code>false</code> otherwise.
     */
    public static boolean isEqual(WmiAttributeSet first, WmiAttributeSet second) {
        boolean equal = false;
        // Sets with different counts are never equal. Otherwise every key of first must map to an
        // equal, non-null value in second, and the loop stops at the first mismatch. Both
        // arguments must be non-null.
        if (first.getAttributeCount() == second.getAttributeCount()) {
            equal = true;
            Enumeration keys = first.getAttributeNames();
            Object key = null;
            Object firstValue = null;
            Object secondValue = null;
            while ((equal == true) && keys.hasMoreElements()) {
                key = keys.nextElement();
                firstValue = first.getAttribute(key);
                secondValue = second.getAttribute(key);
                if ((secondValue == null) || (firstValue == null) || (firstValue.equals(secondValue) == false)) {
                    equal = false;
                }
            }
        }
        return equal;
    }

    /**
     * Returns the attributes of the first attribute set which are not equal in the second.
     * @param first WmiAttributeSet whose attributes are kept
     * @param second WmiAttributeSet whose equal attributes are removed
     * @return An attribute set containing the attributes of the first set that differ in the second,
     * or <code>null</code> if there are none
     */
    public static WmiGenericAttributeSet subtract(WmiAttributeSet first, WmiAttributeSet second) {

        // A null first gives null. A null second keeps every attribute of first. Example: first
        // {a=1, b=2} and second {a=1, b=3} give {b=2}. If nothing differs, the result is null
        // rather than an empty set.
        WmiGenericAttributeSet keepAttributes = null;
        if (first != null) {
            keepAttributes = new WmiGenericAttributeSet();
            Enumeration firstNames = first.getAttributeNames();
            Object key = null;
            Object firstValue = null;
            Object secondValue = null;
            while (firstNames.hasMoreElements()) {
                key = firstNames.nextElement();
                firstValue = first.getAttribute(key);
                if (second != null) {
                    secondValue = second.getAttribute(key);
                }
                if (firstValue == null) {
                	// A null value in first is kept, still as null, only when second has a value
                	// for the key.
                	if (secondValue != null) {
                		keepAttributes.addAttribute(key, firstValue);
                	}
                } else if ((secondValue == null) || (firstValue.equals(secondValue) == false)) {
                    keepAttributes.addAttribute(key, firstValue);
                }
            }

            if (keepAttributes.getAttributeCount() == 0) {
                keepAttributes = null;
            }
        }
        return keepAttributes;
    }
}
