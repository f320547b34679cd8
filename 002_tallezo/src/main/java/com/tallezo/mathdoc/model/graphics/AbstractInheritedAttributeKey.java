package com.tallezo.mathdoc.model.graphics;

import com.tallezo.mathdoc.model.InheritedAttributeSet;
/**
 * Base key whose inheritance index is fixed at construction. The inheritance methods here report
 * no inheritance and ignore updates; subclasses override them to add inheritance.
 */
public abstract class AbstractInheritedAttributeKey implements InheritedAttributeKey {

    private final int inheritanceIndex;

    /**
     * Constructor for a key with the specified inheritance index.
     * 
     */
    public AbstractInheritedAttributeKey(int inheritanceIndex) {
        this.inheritanceIndex = inheritanceIndex;
    }

    /**
     * Constructor where the implementer of this key does not support
     * inherited attributes.
     * 
     */
    public AbstractInheritedAttributeKey() {
        // -1 marks a key that does not take part in inheritance, and no index is drawn from the
        // shared counter for it.
        this.inheritanceIndex = -1;
    }

    /**
     * Returns the inheritance index of this key.
     * @return The inheritance index or -1 if it does
     * not support inheritance.
     */
    protected int getInheritanceIndex() {
        return this.inheritanceIndex;
    }

    /**
     * Returns true if and only if the specified attribute is currently
     * inherited in the specified InheritedAttributeSet
     */
    @Override
    public boolean isInherited(InheritedAttributeSet attrSet) {
        return false;
    }

    /**
     * Sets whether the specified attribute is inherited in the specified
     * InheritedAttributeSet
     */
    @Override
    public void setInheritance(InheritedAttributeSet attrSet, boolean state) {
        // ignore.
    }
    
    //  inheritance indices
    private static int nextInheritanceIndex = 0;
    
    /**
     * Hands out 0, 1, 2, ... across every key in the process. The method is synchronized so that
     * two keys built at the same time never get the same index.
     */
    public static synchronized int getNextIndex() {
        return nextInheritanceIndex++;
    }
    
    /**
     * Returns the next index to be issued, which is also the number issued so far. After 0, 1 and
     * 2 have been given out, it returns 3.
     */
    public static synchronized int getHighestInheritanceIndex() {
        return nextInheritanceIndex;
    }
}
