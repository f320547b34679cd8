package com.tallezo.mathdoc.model;

import java.util.Set;

/**
 * An interface for an attribute set that allows arbitrary removal of attribute keys
 */
public interface WmiVariableKeyAttributeSet extends WmiAttributeSet
{

    /**
     * Removes keys by name; the set and array forms remove each name they hold.
     */
    public void removeAttribute(Object name);

    public void removeAttributes(Set attributeNames);

    public void removeAttributes(Object[] attributeArray);
}
