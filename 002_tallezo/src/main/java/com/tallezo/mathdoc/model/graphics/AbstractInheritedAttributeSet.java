package com.tallezo.mathdoc.model.graphics;

import com.tallezo.mathdoc.model.InheritedAttributeSet;
import com.tallezo.mathdoc.model.WmiAttributeSet;

public abstract class AbstractInheritedAttributeSet implements InheritedAttributeSet {
    
    /**
     * Returns true if and only if the specified InheritedAttributeKey is inherited.
     */
    @Override
    public boolean isInherited(Object key) {
        return false;
    }

    /**
     * Sets the inheritance state of the specified InheritedAttributeKey.
     */
    @Override
    public void setInherited(Object key, boolean state) {
        // Ignore.
    }
    /**
     * Sets the inherited state of all implemented attributes.
     */
    @Override
    public void setAllInherited(boolean state) {
        // Ignore.
    }

    /**
     * Sets the inherited attributes of this set from the specified set. The implementer
     * of this interface may support inherited attributes.
     */
    @Override
    public void setInheritedAttributesFromSet(WmiAttributeSet newInheritedSet) {
        // Ignore.
    }

    /**
     * Implementer may support inheritance of attributes. This method allows the
     * caller to add an attribute to the set explicitly. The attribute is marked
     * as not inherited.
     */
    public void addAttributeExplicitly(Object key, Object value) {
        // The attribute is stored first and then marked not inherited. setInherited does nothing
        // in this base class, so the mark only takes effect where a subclass overrides it.
        addAttribute(key, value);
        setInherited(key, false);
    }
    
}
