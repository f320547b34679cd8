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
     * Guards loadCommands so that repeated calls create no duplicate color commands.
     */
    private static boolean COMMANDS_INITIALIZED = false;

    // Shading scheme value for a single color
    private static Integer SINGLE_COLOR = new Integer(6);

    // Color command names
    private final static String[] names = { "BLACK", "BLUE", "CYAN", "GOLD", "GRAY", "GREEN", "ORANGE", "RED", "YELLOW" };
    // RGB value for each color name
    private final static int[] values = { 0x000000, 0x0000FF, 0x00FFFF, 0xCC7F32, 0x808080, 0x00FF00, 0xFFC800, 0xFF0000,
            0xFFFF00 };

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
        // The command name is "Color." plus the color name, e.g. "Color.RED".
        super(COLOR + name, GfxAttributeKeys.COLOR_KEY, new Integer(value), false, false);

        WmiTaskMonitor.registerSafeReadOnlyCommand(this.getName());
    }

    protected boolean isSelected(PlotAttributeSet attributes) {
        // The literal 6 must match SINGLE_COLOR. A matching color under any other shading scheme
        // does not show as selected.
        return ((Integer) theValue).intValue() == attributes.getColor() && attributes.getShadingscheme() == 6;
    }

    protected void applyValue(PlotModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // The shading scheme is set together with the color so that isSelected can match
        // afterwards. Keys and values pair up by position.
        model.addAttributesAndPropagate(new InheritedAttributeKey[] { GfxAttributeKeys.SHADINGSCHEME_KEY, GfxAttributeKeys.COLOR_KEY },
                new Object[] { SINGLE_COLOR, theValue });
    }

}
