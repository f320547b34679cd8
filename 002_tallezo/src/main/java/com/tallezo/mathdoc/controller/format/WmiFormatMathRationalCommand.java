package com.tallezo.mathdoc.controller.format;

import com.tallezo.mathdoc.model.math.WmiFractionModel;

/**
 * Base class for commands that modify the attributes of a rational
 * (based on the current position marker in the math document). 
 * 
 * Uses the mechanism provided by WmiFormatMathModelAttributeCommand in 
 * which a subclass overrides the modifyAttribute method
 * to do the actual attribute modification.
 *
 */

public abstract class WmiFormatMathRationalCommand extends WmiFormatMathModelAttributeCommand {

    /**
     * Fixes the target class for every rational command, which is what makes their
     * WmiFractionModel casts hold.
     */
    protected WmiFormatMathRationalCommand(String name) {
        super(name, WmiFractionModel.class);
    }

}
