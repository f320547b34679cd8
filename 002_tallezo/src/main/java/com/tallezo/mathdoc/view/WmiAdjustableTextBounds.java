package com.tallezo.mathdoc.view;

/**
 * This interface is used by view objects to communicate how their bounds
 * should be adjusted in text rendering contexts.
 */
public interface WmiAdjustableTextBounds
{

    /**
     * Computes the kerning adjustment to apply before this view.
     * The value may be negative.
     *
     * @return Projected kerning relative to this object's start boundary
     */
    public int computePreKernAdjustment();

    /**
     * Computes the kerning adjustment to apply after this view.
     * The value may be negative.
     *
     * @return Projected kerning relative to the end boundary
     */

    public int computePostKernAdjustment();

    /**
     * Vertical computation methods: projection of the space needed to
     * render above and below in the y-direction.
     */
    public int computeSpaceAbove();
    /**
     * Together with computeSpaceAbove, gives the vertical space needed above and below this view
     * in text rendering.
     */
    public int computeSpaceBelow();
}
