/*
 * Builds one command for each named color; each sets a plot's color and switches its shading
 * scheme to single color in a single step. The name and value tables are paired by index, and
 * loadCommands creates the whole set once. isSelected shows a command as checked only when both
 * the color and the single-color scheme match, which mirrors the two keys that applyValue writes
 * together.
 */
package com.tallezo.mathdoc.controller.plot;

import com.tallezo.mathdoc.controller.WmiTaskMonitor;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics.GfxAttributeKeys;
import com.tallezo.mathdoc.model.graphics.InheritedAttributeKey;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotModel;

public class PlotColorAttributeCommand extends PlotSingleAttributeCommand {

    private static final long serialVersionUID = -7235257547555058757L;

    private static final String COLOR = "Color.";

    /**
     * Set after the first loadCommands call, so later calls create no duplicate commands.
     */
    private static boolean COMMANDS_INITIALIZED = false;

    // Shading scheme value for a single color
    private static Integer SINGLE_COLOR = new Integer(GfxAttributeKeys.SHADING_SINGLE_COLOUR_VALUE);

    // Color command names
    private final static String[] names = { "BLACK", "BLUE", "CYAN", "GOLD", "GRAY", "GREEN", "ORANGE", "RED", "YELLOW" };
    // RGB value for each color name
    private final static int[] values = { GfxAttributeKeys.COLOR_BLACK_VALUE, GfxAttributeKeys.COLOR_BLUE_VALUE,
            GfxAttributeKeys.COLOR_CYAN_VALUE, GfxAttributeKeys.COLOR_GOLD_VALUE, GfxAttributeKeys.COLOR_GRAY_VALUE,
            GfxAttributeKeys.COLOR_GREEN_VALUE, GfxAttributeKeys.COLOR_ORANGE_VALUE, GfxAttributeKeys.COLOR_RED_VALUE,
            GfxAttributeKeys.COLOR_YELLOW_VALUE };

    /**
     * names[i] is paired with values[i], so the two arrays must keep the same length and order.
     * For example, index 7 gives the command "Color.RED" with COLOR_RED_VALUE.
     */
    public static void loadCommands() {
        if (!COMMANDS_INITIALIZED) {
            // Create a command for each color
            for (int i = 0; i < names.length; ++i) {
                new PlotColorAttributeCommand(names[i], values[i]);
            }
            COMMANDS_INITIALIZED = true;
        }
    }

    public PlotColorAttributeCommand(String name, int value) {
        super(COLOR + name, GfxAttributeKeys.COLOR_KEY, new Integer(value), false, false);

        WmiTaskMonitor.registerSafeReadOnlyCommand(this.getName());
    }

    protected boolean isSelected(PlotAttributeSet attributes) {
        // The scheme must match SINGLE_COLOR. A matching color under any other shading scheme
        // does not show as selected.
        return ((Integer) theValue).intValue() == attributes.getColor() && attributes.getShadingscheme() == GfxAttributeKeys.SHADING_SINGLE_COLOUR_VALUE;
    }

    /**
     * Writes the shading scheme and the color together. A color applied under another scheme would
     * not be checked, because isSelected also requires the single-color scheme.
     */
    protected void applyValue(PlotModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        model.addAttributesAndPropagate(new InheritedAttributeKey[] { GfxAttributeKeys.SHADINGSCHEME_KEY, GfxAttributeKeys.COLOR_KEY },
                new Object[] { SINGLE_COLOR, theValue });
    }

}
