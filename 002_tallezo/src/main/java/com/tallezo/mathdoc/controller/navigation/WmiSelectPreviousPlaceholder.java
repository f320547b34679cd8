package com.tallezo.mathdoc.controller.navigation;

/**
 * The <code>WmiSelectPreviousPlaceholder</code> class defines a command which selects the
 * previous placeholder in a document.
 */
public class WmiSelectPreviousPlaceholder extends WmiSelectPlaceholder
{

    public WmiSelectPreviousPlaceholder()
    {
        super("select.placeholder.prev");
    }

    /**
     * Returning false makes the search walk siblings backwards and use lastIndexOf.
     */
    protected boolean scanForwards()
    {
        return false;
    }

}
