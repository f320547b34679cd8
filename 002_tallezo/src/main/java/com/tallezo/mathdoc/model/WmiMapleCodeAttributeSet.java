package com.tallezo.mathdoc.model;

/**
 * Represents the attributes that decorate the embedded <code>MapleCode</code> component.
 */


public class WmiMapleCodeAttributeSet extends WmiGenericAttributeSet {

    public static final String ACTION = "action";
    /**
     * Attribute key names for this set; ACTION is the only one listed.
     */
    private static final String[] KEYS =
    {   ACTION,
    };
}
