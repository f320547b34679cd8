package com.tallezo.mathdoc.model.graphics;

import com.tallezo.mathdoc.model.InheritedAttributeSet;
import com.tallezo.mathdoc.model.WmiAttributeKey;

/**
 * Interface for child attribute keys that want to participate in 
 * inheritance scenarios.
 */
public interface InheritedAttributeKey extends WmiAttributeKey {
    
    /**
     * Inheritance is tracked per attribute set, so one key may be inherited in one set and not in
     * another.
     */
    boolean isInherited( InheritedAttributeSet set );
    
    void setInheritance( InheritedAttributeSet set, boolean inherit );

    /**
     * The value as a double (keys hold at most float precision).
     */
    default double getDoubleValue( com.tallezo.mathdoc.model.WmiAttributeSet set ) {
        return getFloatValue( set );
    }

}
