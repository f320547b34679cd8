package com.tallezo.mathdoc.model;

/**
 * A <code>WmiAttributeKey</code> performs the function of translating the user's
 * choice of attribute identifier into the
 * object that some attribute set keeps as an identifier of each
 * attribute stored in its list.  InheritedAttributeKey extends the attribute key
 * interface with the ability to query and set inheritance of its
 * corresponding attribute value in an <code>InheritedAttributeSet</code>.
 *
 */
public interface InheritedAttributeKey extends WmiAttributeKey {


    /**
     * Returns true if the attribute element described by this key is
     * inherited.
     *
     * @param inheritedAttributeSet the set to which the key refers.
     * @return true if the attribute element is inherited in the specified set.
     */
     public boolean isInherited(InheritedAttributeSet inheritedAttributeSet);

    /**
     * Sets whether the specified attribute is inherited, or not.
     *
     * @param inheritedAttributeSet the set to which the key refers.
     * @param isInherited the value of inheritance; true, if inherited.
     */
     public void setInheritance(InheritedAttributeSet inheritedAttributeSet, boolean isInherited);
}
