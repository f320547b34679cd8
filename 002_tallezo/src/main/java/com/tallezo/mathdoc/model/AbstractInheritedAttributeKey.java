package com.tallezo.mathdoc.model;

/**
 * This implementation of the InheritedAttributeKey interface maintains an index
 * number for use in determining its state of inheritance in an
 * InheritedAttributeSet. By default no attribute is reported as inherited.
 */
public abstract class AbstractInheritedAttributeKey implements InheritedAttributeKey {
    private final int inheritanceIndex;

    public AbstractInheritedAttributeKey(int inheritanceIndex) {
        this.inheritanceIndex = inheritanceIndex;
    }

    public AbstractInheritedAttributeKey() {
        // The no-argument form stores -1, so getInheritanceIndex returns -1 for a key built
        // without an index.
        this.inheritanceIndex = -1;
    }

    protected int getInheritanceIndex() {
        return this.inheritanceIndex;
    }

    public boolean isInherited(InheritedAttributeSet inheritedAttributeSet) {
        // Always false here, whatever set is passed; subclasses that track inheritance must
        // override both methods.
        return false;
    }

    public void setInheritance(InheritedAttributeSet inheritedAttributeSet, boolean isInherited) {
    }
}
