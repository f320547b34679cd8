package com.tallezo.mathdoc.components;

import java.awt.Dimension;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A simple Slider UI delegate for a Float Value Control. At the moment this
 * class is very simple a doesn't extend far beyond the basic slider. Currently
 * the sole purpose of this class is to provide support for JComboBoxes which
 * need to be able to query the JSliders about size information. 
 */
public class FloatValueControlSliderUI extends BasicSliderUI
{
    /**
     * The minimum width for the horizontal slider 
     */
    private static final int MIN_WIDTH = 20;
    /**
     * The preferred width for the horizontal slider 
     */
    private static final int PREF_WIDTH = 120;
    /**
     * The minimum height for the horizontal slider 
     */
    private static final int MIN_HEIGHT = 14;
    /**
     * The preferred height for the vertical slider 
     */
    private static final int PREF_HEIGHT = 120;

    /**
     * The getters hand out these shared static instances, so a caller that changes a returned
     * Dimension changes it for every slider using this delegate.
     */
    private static final Dimension PREFERRED_HORIZONTAL_SIZE = new Dimension(PREF_WIDTH, MIN_HEIGHT);
    private static final Dimension PREFERRED_VERTICAL_SIZE = new Dimension(MIN_HEIGHT, PREF_HEIGHT);
    private static final Dimension MINIMUM_HORIZONTAL_SIZE = new Dimension(MIN_WIDTH, MIN_HEIGHT); 
    /**
     * The vertical minimum is the horizontal minimum with the axes swapped: 14 wide by 20 tall.
     */
    private static final Dimension MINIMUM_VERTICAL_SIZE = new Dimension(MIN_HEIGHT, MIN_WIDTH);
    
    /**
     * Create a new instance of this object for the supplied slider.
     * 
     * @param slider
     *            the slider that is being managed by this UI delegate.
     */
    public FloatValueControlSliderUI(JSlider slider)
    {
        super(slider);
    }
    
    /**
     * Get the preferred size for a horizontal version of the slider.
     * 
     * @return the preferred horizontal size of the slider.
     */
    public Dimension getPreferredHorizontalSize()
    {
        // Returns the 120 by 14 constant whatever the slider's current bounds or value range.
        return PREFERRED_HORIZONTAL_SIZE;
    }
    
    /**
     * Get the preferred size for a vertical version of the slider.
     * 
     * @return the preferred vertical size of the slider.
     */
    public Dimension getPreferredVerticalSize()
    {
        return PREFERRED_VERTICAL_SIZE;
    }
    
    /**
     * Get the minimum size for a horizontal version of the slider.
     * 
     * @return the minimum horizontal size of the slider.
     */
    public Dimension getMinimumHorizontalSize()
    {
        return MINIMUM_HORIZONTAL_SIZE;
    }
    
    /**
     * Get the minimum size for a vertical version of the slider.
     * 
     * @return the minimum vertical size of the slider.
     */
    public Dimension getMinimumVerticalSize()
    {
        return MINIMUM_VERTICAL_SIZE;
    }

    /* (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicSliderUI#getTickLength()
     */
    protected int getTickLength()
    {
        // BasicSliderUI uses this when laying out and painting ticks, so every tick is 4 pixels
        // long regardless of slider size.
        return 4;
    }  
}
