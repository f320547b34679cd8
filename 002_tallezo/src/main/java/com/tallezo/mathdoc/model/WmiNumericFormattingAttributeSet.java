/*
 * Declares an abstract, cloneable base for numeric display-formatting attribute sets, holding only
 * the string keys that name its settings, such as output masks, decimal places, thousands
 * grouping, negative-number style, currency symbol and exponent display.
 */
package com.tallezo.mathdoc.model;

/**
 * WmiNumericFormattingAttributeSet is the base class for attribute sets used to
 * control numerical display formatting.
 */
public abstract class WmiNumericFormattingAttributeSet implements WmiVariableKeyAttributeSet, Cloneable
{
    /**
     * Each key is a plain lowercase string, so changing a value changes the key under which that
     * setting is named.
     */
    public static final String OUTPUT_MASK = "outputmask";
    public static final String OUTPUT_MASK_IMPLICIT = "outputmaskimplicit";
    public static final String MASK_TYPE = "masktype";
    public static final String DECIMAL_PLACES = "decimalplaces";
    public static final String USE_THOUSANDS = "usethousands";
    public static final String NEGATIVE_NUMBERS = "negativenumbers";
    public static final String CURRENCY_SYMBOL = "currencysymbol";
    public static final String APPLY_INTEGER = "applyint";
    public static final String APPLY_RATIONAL = "applyrational";
    public static final String MINIMUM_EXPONENT = "minimumexponent";
    public static final String SHOW_POSITIVE = "showpositive";
    /**
     * The class declares no fields or methods beyond these constants.
     */
    public static final String ENGINEERING_NOTATION = "engineeringnotation";  
}
