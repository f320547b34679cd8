/*
 * Defines a component contract with one disposal method, plus constants that pair size codes 0 to
 * 3 with folder suffixes, and a control id of -1 for anonymous controls.
 */
package com.tallezo.mathdoc.components;

public interface WmiComponent
{
    public static final int DEFAULT_SIZE = 0;
    public static final String DEFAULT_FOLDER = "";

    public static final int MINI_SIZE = 1;
    public static final String MINI_FOLDER = "/mini";

    public static final int SMALL_SIZE = 2;
    public static final String SMALL_FOLDER = "/small";

    public static final int LARGE_SIZE = 3;
    public static final String LARGE_FOLDER = "/large";

    public static final int ANONYMOUS_CTRL_ID = -1;

    public void dispose();
}
