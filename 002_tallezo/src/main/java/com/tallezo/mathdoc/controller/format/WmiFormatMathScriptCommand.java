/*
 * Commands that move a subscript or superscript by a fixed step. Each nested subclass fixes a
 * command name, the model class to target, the shift attribute key and a step of plus or minus
 * one. The inherited doCommand finds that model at the marker or among its ancestors and passes
 * its attribute set to modifyAttribute. It then stores the result, clears semantics up to the
 * wrapper model and updates the document.
 */
package com.tallezo.mathdoc.controller.format;

import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.math.WmiSubSupModel;
import com.tallezo.mathdoc.model.math.WmiSubscriptModel;
import com.tallezo.mathdoc.model.math.WmiSuperscriptModel;

/**
 * Encapsulation of a number of commands which can be modify the subscript/superscript
 * shifts on either sub/superscript, or subsup elements
 *
 */
public class WmiFormatMathScriptCommand extends WmiFormatMathModelAttributeCommand {

    /**
     * Name of the shift attribute that is read and rewritten; the same two keys serve both the
     * single-script models and the subsup model.
     */
    private String attributeKey;
    /**
     * Signed step added to the current shift. No bound is applied, so the decrease commands can
     * take a shift below zero, for example "0" becomes "-1".
     */
    private int shiftModification;

    /**
     * Called by the nested subclasses, each of which fixes the name, target model class, attribute
     * key and step.
     */
    protected WmiFormatMathScriptCommand(String name, Class targetModel, String attributeKey, int shiftMod){
        super(name, targetModel);
        this.attributeKey = attributeKey;
        this.shiftModification = shiftMod;
    }

    /**
     * Modifies the given attribute set, adding the shift modification
     * of this command to the current value of the shift attribute
     * 
     * @param attrs
     *            the AttributeSet used as a base
     * @return the modified attribute set
     */
    public WmiAttributeSet modifyAttribute(WmiAttributeSet attrs) {
        // The stored value keeps its type: a String is rewritten as a String and an Integer as an
        // Integer. Any other value, null included, is left unchanged.
        Object attr = attrs.getAttribute(attributeKey);
        if (attr instanceof String){
            try{
                // For example, "2" with a step of 1 becomes "3", while text that does not parse as
                // an int is replaced by "0" in the catch below.
                int value = Integer.parseInt((String)attr);
                // int addition wraps on overflow, so a step of 1 applied to Integer.MAX_VALUE
                // yields Integer.MIN_VALUE.
                value += shiftModification;
                attrs.addAttribute(attributeKey, Integer.toString(value));
            }catch(NumberFormatException nfe){
                // must be some invalid string; just reset the shift to 0
                attrs.addAttribute(attributeKey, "0");
            }
        }else if (attr instanceof Integer){
        	int value = ((Integer)attr).intValue();
        	value += shiftModification;
            attrs.addAttribute(attributeKey, new Integer(value));
        }
        return attrs;
    }


    public static class WmiFormatSuperscriptShiftIncreaseCommand extends WmiFormatMathScriptCommand{
        public WmiFormatSuperscriptShiftIncreaseCommand() {
            super("format.superscript.shift.increase", WmiSuperscriptModel.class, 
                    "superscriptshift", 1);
        }
    }

    public static class WmiFormatSubscriptShiftIncreaseCommand extends WmiFormatMathScriptCommand{
        public WmiFormatSubscriptShiftIncreaseCommand() {
            super("format.subscript.shift.increase", WmiSubscriptModel.class, 
                    "subscriptshift", 1);
        }
    }


    public static class WmiFormatSuperscriptShiftDecreaseCommand extends WmiFormatMathScriptCommand{
        public WmiFormatSuperscriptShiftDecreaseCommand() {
            super("format.superscript.shift.decrease", WmiSuperscriptModel.class, 
                    "superscriptshift", -1);
        }
    }

    public static class WmiFormatSubscriptShiftDecreaseCommand extends WmiFormatMathScriptCommand{
        public WmiFormatSubscriptShiftDecreaseCommand() {
            super("format.subscript.shift.decrease", WmiSubscriptModel.class, 
                    "subscriptshift", -1);
        }
    }

    /**
     * These variants target WmiSubSupModel while keeping the same two attribute keys, so within a
     * subsup element the key picks which script moves.
     */
    public static class WmiFormatSubSupSuperscriptShiftIncreaseCommand extends WmiFormatMathScriptCommand{
        public WmiFormatSubSupSuperscriptShiftIncreaseCommand() {
            super("format.subsup.superscript.shift.increase", WmiSubSupModel.class, 
                    "superscriptshift", 1);
        }
    }

    public static class WmiFormatSubSupSubscriptShiftIncreaseCommand extends WmiFormatMathScriptCommand{
        public WmiFormatSubSupSubscriptShiftIncreaseCommand() {
            super("format.subsup.subscript.shift.increase", WmiSubSupModel.class, 
                    "subscriptshift", 1);
        }
    }


    public static class WmiFormatSubSupSuperscriptShiftDecreaseCommand extends WmiFormatMathScriptCommand{
        public WmiFormatSubSupSuperscriptShiftDecreaseCommand() {
            super("format.subsup.superscript.shift.decrease", WmiSubSupModel.class, 
                    "superscriptshift", -1);
        }
    }

    public static class WmiFormatSubSupSubscriptShiftDecreaseCommand extends WmiFormatMathScriptCommand{
        public WmiFormatSubSupSubscriptShiftDecreaseCommand() {
            super("format.subsup.subscript.shift.decrease", WmiSubSupModel.class, 
                    "subscriptshift", -1);
        }
    }
}
