/*
 * Pairs seven named math space keywords with point-size strings and loads them into one shared
 * static map when the class is loaded, so callers look sizes up by keyword without creating an
 * instance.
 */
package com.tallezo.mathdoc.model.math;

import java.util.HashMap;

/**
 * WmiNamedSpace is a helper class that maps the named mathspace
 * keywords to their point values.
 */
public class WmiNamedSpace
{
    /**
     * Sizes rise 2pt per step, from 4pt here to 16pt for the very-very-thick keyword.
     */
    public static final String VERY_VERY_THIN = "veryverythinmathspace";
    public static final String VERY_VERY_THIN_POINT_VALUE= "4pt";
    public static final String VERY_THIN = "verythinmathspace";
    public static final String VERY_THIN_POINT_VALUE= "6pt";
    public static final String THIN = "thinmathspace";
    public static final String THIN_POINT_VALUE= "8pt";
    public static final String MEDIUM = "mediummathspace";
    public static final String MEDIUM_POINT_VALUE= "10pt";
    public static final String THICK = "thickmathspace";
    public static final String THICK_POINT_VALUE= "12pt";
    public static final String VERY_THICK = "verythickmathspace";
    public static final String VERY_THICK_POINT_VALUE= "14pt";
    public static final String VERY_VERY_THICK = "veryverythickmathspace";
    public static final String VERY_VERY_THICK_POINT_VALUE= "16pt";

    /**
     * Keys and values are both Strings: get of "thinmathspace" gives "8pt", and an unlisted
     * keyword gives null.
     */
    public static final HashMap MATHSPACE_VALUES = new HashMap();

    /**
     * Runs once at class initialisation, so the first lookup already sees all seven entries.
     */
    static
    {
        MATHSPACE_VALUES.put(VERY_VERY_THIN, VERY_VERY_THIN_POINT_VALUE);
        MATHSPACE_VALUES.put(VERY_THIN, VERY_THIN_POINT_VALUE);
        MATHSPACE_VALUES.put(THIN, THIN_POINT_VALUE);
        MATHSPACE_VALUES.put(MEDIUM, MEDIUM_POINT_VALUE);
        MATHSPACE_VALUES.put(THICK, THICK_POINT_VALUE);
        MATHSPACE_VALUES.put(VERY_THICK, VERY_THICK_POINT_VALUE);
        MATHSPACE_VALUES.put(VERY_VERY_THICK, VERY_VERY_THICK_POINT_VALUE);
    }


    /**
     * Empty Constructor
     */
    private WmiNamedSpace ()
    {

    }
}
