/*
 * Defines one command for each name in names, paired by index with a packed 0xRRGGBB value in
 * values, that sets a plot's color. Applying it also sets the shading scheme to single color and
 * clears the libdefault flag on both keys. loadCommands builds them once, and isSelected reports a
 * match only when both the color and that shading scheme agree.
 */
package com.tallezo.mathdoc.controller.plot;

import com.tallezo.mathdoc.controller.WmiTaskMonitor;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics.GfxAttributeKeys;
import com.tallezo.mathdoc.model.graphics.InheritedAttributeKey;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotModel;

/**
 * This command handles attribute changes for red, green, blue, ... colors
 */
public class PlotColorAttributeCommand extends PlotSingleAttributeCommand {

    private static final long serialVersionUID = -7235257547555058757L;

    private final static String COLOR = "Color.";

    private static boolean COMMANDS_INITIALIZED = false;
    /**
     * Parallel to values by index, so "RED" goes with 0xff0000; the loop runs over names.length,
     * so both arrays must stay the same length.
     */
    private static final String[] names = {"BLACK", "BLUE", "CYAN", "GOLD", "GRAY", "GREEN", "ORANGE", "RED", "YELLOW"};
    private static final int[] values = {0x000000, 0x0000ff, 0x00ffff, 0xcc7f32, 0x808080, 0x00ff00, 0xffc800, 0xff0000, 0xffff00};

    // Shading scheme value for a single solid color
    private static Integer SINGLE_COLOR = new Integer(6);

    /**
     * Create all subtools at initialization time, so we don't have to create them on the fly...
     */
    public static void loadCommands() {
        if (!COMMANDS_INITIALIZED) {
            for (int i = 0; i < names.length; i++) {
                // Each command is named "Color." plus the entry, e.g. "Color.BLUE".
                new PlotColorAttributeCommand(names[i], values[i]);
            }
            COMMANDS_INITIALIZED = true;
        }
    }

    private PlotColorAttributeCommand(final String key, final int value) {
        super(COLOR + key, GfxAttributeKeys.COLOR_KEY, new Integer(value), false, true, true);
        WmiTaskMonitor.registerSafeReadOnlyCommand(getName());
    }

    @Override
    protected boolean isSelected(final PlotAttributeSet attributes) {
        // Red under any shading scheme other than 6, the value SINGLE_COLOR holds, is not reported
        // as selected.
        return ((Integer)theValue).intValue() == attributes.getColor() && attributes.getShadingscheme() == 6;
    }

    @Override
    protected void applyValue(final PlotModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        final InheritedAttributeKey[] keys = new InheritedAttributeKey[]{GfxAttributeKeys.SHADINGSCHEME_KEY, GfxAttributeKeys.COLOR_KEY};
        // The keys and values arrays pair by index: shading scheme first, then color.
        model.addAttributesAndPropagate(keys, new Object[]{SINGLE_COLOR,theValue});

        // Reset the "libdefault" flag by hand
		PlotAttributeSet attributes = (PlotAttributeSet)model.getAttributes();
        // keys[0] is the shading scheme and keys[1] the color, so both written attributes lose
        // their libdefault flag.
        attributes.setLibdefault(keys[0], false);
        attributes.setLibdefault(keys[1], false);
    }
}
