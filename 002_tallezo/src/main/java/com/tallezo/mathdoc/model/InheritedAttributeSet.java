package com.tallezo.mathdoc.model;

/**
 * The <CODE>InheritedAttributeSet</CODE> interface uses the
 * <CODE>WmiAttributeSet</CODE> interface to tie attributes to models. Each
 * element in the set that it represents has inheritance associated with it.
 *
 */
public interface InheritedAttributeSet extends WmiAttributeSet {

    /**
     * Returns true if the specified attribute element is inherited.
     *
     * @param whichone  the identification of the attribute being checked.
     */
    public boolean isInherited(Object whichone);

    /**
     * Explicitly sets whether the specified attribute is inherited, or not.
     *
     * @param whichone  the attribute of interest.
     * @param isInherited  the value of inheritance; true, if inherited.
     */
    public void setInherited(Object whichone, boolean isInherited);
    
    /**
     * Explicitly sets inheritance on or off for all attributes in this set of
     * attributes.  isInherited may only indicate to explicitly turn on or off
     * all attributes in the set, rather than relying on the individual attribute
     * objects to report inheritance. 
     * 
     * @param isInherited  value of inheritance; true, if inherited.
     */
    public void setAllInherited(boolean isInherited);

    /**
     * Sets any attributes which are inherited and whose parents in the given
     * set have non-null value to the value of those parent attributes.
     * 
     * @param parentAttributeSet  a set of attributes whose values, if non-null,
     *        are to replace the values of the respective attributes in this set
     */
    public void setInheritedAttributesFromSet(WmiAttributeSet parentAttributeSet);
    
}
