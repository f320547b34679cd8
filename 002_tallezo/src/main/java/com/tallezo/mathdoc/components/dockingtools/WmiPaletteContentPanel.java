/*
 * Supplies the flow layout it extends with the width to fill, a default item size and a baseline
 * for each item, all taken from the owning palette and the palette button factory.
 */
package com.tallezo.mathdoc.components.dockingtools;

import com.tallezo.mathdoc.components.WmiSmartFlowLayoutContentPanel;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.AbstractButton;

/**
 * JPanel subclass used as the parent of Java palette buttons. This class is responsible for
 * correctly calculating the content width and the baselines of its items.
 */
public class WmiPaletteContentPanel extends WmiSmartFlowLayoutContentPanel
{
    private static Dimension DEFAULT_PROTOTYPE_SIZE = new Dimension(26, 26);
    
    private WmiPalette palette;
    
    
    public WmiPaletteContentPanel(WmiPalette palette, int rowPadding, int columnPadding, 
                                  boolean uniformContentItemSize)
    {
        super(rowPadding, columnPadding, uniformContentItemSize);
        this.palette = palette;
    }


    protected int getContentWidth()
    {
        int width = 0;
        if (palette != null) {
            // The panel's x offset is kept on both sides, e.g. a palette parent 200 wide gives
            // 192, and with x = 5 the width is 182; without a palette the width is 0.
            width = palette.getContentWidth() - (2 * getX());
        }
        return width;
    }

    
    protected Dimension getDefaultPrototypeSize()
    {
        return DEFAULT_PROTOTYPE_SIZE;
    }

    
    protected int getBaseline(Component c)
    {
        int baseline = 0;
        if (c instanceof AbstractButton) {
            // Palette buttons report the baseline of their rendered MathML; other buttons fall
            // back to half their height.
            baseline = WmiPaletteButtonFactory.getBaseline((AbstractButton)c);
        }
        else if (c != null) {
            baseline = c.getHeight() / 2;
        }
        return baseline;    
    }

}
