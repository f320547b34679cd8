package com.tallezo.mathdoc.model;

import java.util.Enumeration;

/**
 * <code>WmiAttributeSet</code> is a set of attribute/value pairs. Each pair 
 * define an attribute (defined by a <code>WmiAttributeName</code> object) of an 
 * element in math or text, and its value. Based on the attribute, the actual value 
 * type can be different. For example, the boldface attribute is either true or false, 
 * or the color attribute which can hold a <code>Color</code> object.
 * <p>
 * Note: the attribute's value is typically a <code>WmiAttributeValue</code> object
 * to support immutable attribute values.
 *
 */
public interface WmiAttributeSet {

	/**
	 * Adds a single attribute and its value to the set.
	 * @param attr
	 * 			the attribute (a <code>WmiAttributeName</code> object)
	 * @param value
	 * 			the attribute's value (a <code>WmiAttributeValue</code> object)
	 */
	public void addAttribute(Object attr, Object value);
	
	/**
	 * Returns a copy of the current attribute set.
	 * @return a copy of current attribute set.
	 */
	public WmiAttributeSet copyAttributes();

    
	/**
	 * Returns the value of a given attribute in the set.
	 * 
	 * @param attr
	 * 		the attribute of interest
	 * @return
	 * 		the attribute's value, a <code>WmiAttributeValue</code> object.
	 */
    public Object getAttribute(Object attr);
    
    
    /**
     * Adds all the attributes from an attribute set.
     * 
     * @param attrSet
     * 		the attribute set to be added.
     */
    public void addAttributes(WmiAttributeSet attrSet);
    
    /**
     * For each attribute name in the <code>names</code> array, add the 
     * corresponding attribute value from <code>values</code> array.
     * 
     * @param names
     * 		an array of attribute names.
     * @param values
     * 		an array of attribute values.
     */
    public void addAttributes(Object[] names, Object[] values);

    /**
     * Returns the number of attributes in this set.
     *
     * @return
     *       number of attributes in the set
     */
    int getAttributeCount();
    

    /**
     * Returns an enumeration of attribute names.
     *
     * @return
     *      an enumeration of attribute names
     */
    public Enumeration getAttributeNames();
}
