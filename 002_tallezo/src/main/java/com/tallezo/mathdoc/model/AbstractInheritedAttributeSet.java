package com.tallezo.mathdoc.model;

/**
 * Base implementation of the <CODE>InheritedAttributeSet</CODE> interface.
 * The inheritance methods are no-ops here, so no attribute is reported as
 * inherited.
 *
 */
public abstract class AbstractInheritedAttributeSet implements InheritedAttributeSet {

    /**
     * Returns whether the specified attribute element is inherited; always
     * false in this implementation.
     *
     * @param whichone  the identification of the attribute being checked.
     * @return false
     */
    public boolean isInherited(Object whichone) {
        return false;
    }

    /**
     * Sets whether the specified attribute is inherited; does nothing in this
     * implementation.
     *
     * @param whichone  the attribute of interest.
     * @param isInherited  the value of inheritance; true, if inherited.
     */
    public void setInherited(Object whichone, boolean isInherited) { }
    
    /**
     * Sets inheritance on or off for all attributes in this set of
     * attributes; does nothing in this implementation.
     * 
     * @param isInherited  value of inheritance; true, if inherited.
     */
    public void setAllInherited(boolean isInherited) { }
    
    /**
     * Sets inherited attributes from the given parent set; does nothing in
     * this implementation.
     * 
     * @param parentAttributeSet  a set of attributes whose values, if non-null,
     *        are to replace the values of the respective attributes in this set
     */
    public void setInheritedAttributesFromSet(WmiAttributeSet parentAttributeSet) { }
    
    
    /**
     * Adds an attribute to this set of attributes. In addition to setting the
     * attribute value as in addAttribute(), this method marks the attribute
     * as not inherited.
     *
     * @param key the attribute key.
     * @param value the value of the attribute.
     */
    public void addAttributeExplicitly(Object key, Object value) {
        // The value is stored first and the inherited flag cleared afterwards.
        addAttribute(key, value);
        // In this class setInherited does nothing, so the explicit mark is only recorded by
        // subclasses that override it.
        setInherited(key, false);
    }
}
