/*
 * Adds one "number" attribute, kept in its own field, on top of the metatag attribute set; every
 * other key is handled by the superclass. The count and the name enumeration always include this
 * key, even when no number has been set.
 */
package com.tallezo.mathdoc.model;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Attribute set for Annotation Meta Tag models
 *
 */
public class WmiAnnotationAttributeSet extends WmiMetatagAttributeSet {
    private static final int NUMBER_OF_ATTRIBUTES = 1;

    public static final String NUMBER = "number";
    private String number = null;

    /**
     * Constructor
     */
    public WmiAnnotationAttributeSet()
    {
        super();
    }

    /**
     * @see WmiGenericAttributeSet#addAttribute(java.lang.Object, java.lang.Object)
     */
    public void addAttribute(Object key, Object value)
    {
        // Keys are compared by reference, so only the NUMBER constant or an interned "number"
        // literal reaches this branch. A null value throws NullPointerException from toString.
        if (key == NUMBER)
        {
            this.number = value.toString();
        } else {
            super.addAttribute(key, value);
        }
    }

    /**
     * @see WmiGenericAttributeSet#getAttribute(java.lang.Object)
     */
    public Object getAttribute(Object key)
    {
        Object answer = null;
        if (key == NUMBER)
        {
            answer = this.number;
        } else {
            answer = super.getAttribute(key);
        }
        return answer;
    }

    /**
     * @see WmiGenericAttributeSet#getAttributeCount()
     */
    public int getAttributeCount()
    {
        // Counts one extra for number whether or not it has been set.
        return super.getAttributeCount() + NUMBER_OF_ATTRIBUTES;
    }

    /**
     * @see WmiGenericAttributeSet#getAttributeNames()
     */
    public Enumeration getAttributeNames()
    {

        Vector names = new Vector();

        Enumeration en = super.getAttributeNames();
        while (en.hasMoreElements())
        {
            names.add(en.nextElement());
        }
        // NUMBER is appended after the superclass names, so it always comes last in the
        // enumeration.
        names.add(NUMBER);

        return names.elements();

    }
    /**
     * @see WmiAttributeSet#copyAttributes()
     */
    public WmiAttributeSet copyAttributes()
    {

        // The copy gets tagId and number through these assignments only.
        WmiAnnotationAttributeSet copy = new WmiAnnotationAttributeSet();
        copy.tagId = tagId;

        copy.number = this.number;


        return copy;
    }


}
